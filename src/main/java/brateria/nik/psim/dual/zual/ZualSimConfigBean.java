/*
 * Plugs ZualSimulator into the BGP configuration by returning one from createSim, built with the
 * given Random.
 */
package brateria.nik.psim.dual.zual;

import java.util.Random;

import brateria.nik.psim.base.Simulator;
import brateria.nik.psim.bgp.BGPSimConfigBean;

public class ZualSimConfigBean extends BGPSimConfigBean {
	
	@Override
	public Simulator createSim(Random rnd) {
		return new ZualSimulator(rnd);
	}
}
