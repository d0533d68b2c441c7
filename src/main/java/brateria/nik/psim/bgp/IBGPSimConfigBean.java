/*
 * Configuration that makes a run use an IBGPSimulator built from the given random source.
 */
package brateria.nik.psim.bgp;

import java.util.Random;

import brateria.nik.psim.base.Simulator;

public class IBGPSimConfigBean extends BGPSimConfigBean {
	
	@Override
	public Simulator createSim(Random rnd) {
		return new IBGPSimulator(rnd);
	}

}
