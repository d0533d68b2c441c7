package brateria.nik.psim.dual;

import java.util.Random;

import brateria.nik.psim.base.SimConfigBean;
import brateria.nik.psim.base.Simulator;

/**
 * Runs the pure DUAL IGP: a DualSimulator, whose devices are DualRouters.
 */
public class DualSimConfigBean extends SimConfigBean {

    @Override
    public Simulator createSim(Random rnd) {
        return new DualSimulator(rnd);
    }
}
