/*
 * Configuration bean whose createSim override builds a LoupSimulator using the given random
 * source.
 */
package brateria.nik.psim.soup.loup;

import java.util.Random;

import brateria.nik.psim.base.Simulator;
import brateria.nik.psim.bgp.BGPSimConfigBean;

public class LoupSimConfigBean extends BGPSimConfigBean {
	@Override
	public Simulator createSim(Random rnd) {
		return new LoupSimulator(rnd);
	}
}
