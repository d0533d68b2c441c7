/*
 * Makes BGP simulation configuration create a BST simulator from the given random source.
 */
package brateria.nik.psim.bst;

import java.util.Random;

import brateria.nik.psim.base.Simulator;
import brateria.nik.psim.bgp.BGPSimConfigBean;

public class BSTSimConfigBean extends BGPSimConfigBean {

    @Override
    public Simulator createSim(Random rnd){
        return new BSTSimulator(rnd);
    }
    
}
