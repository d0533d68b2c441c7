/*
 * Configuration bean whose createSim override builds a SoupSimulator using the given random
 * source.
 */
package brateria.nik.psim.soup;

import java.util.Random;

import brateria.nik.psim.base.Simulator;
import brateria.nik.psim.bgp.BGPSimConfigBean;

public class SoupSimConfigBean extends BGPSimConfigBean {
	@Override
	public Simulator createSim(Random rnd) {
		return new SoupSimulator(rnd);
	}
}
