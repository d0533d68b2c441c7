/*
 * Adds BST-specific device scheduling to the BGP simulator: each added device is a new BSTRouter,
 * and random failures target only BSTRouter instances.
 */
package brateria.nik.psim.bst;

import java.util.Random;

import brateria.nik.psim.base.AddSimObjectEvent;
import brateria.nik.psim.base.RndFailMultiSimObjectsEvent;
import brateria.nik.psim.bgp.BGPSimulator;

public class BSTSimulator extends BGPSimulator {

    public BSTSimulator(Random rnd) {
        super(rnd);
    }

    @Override
    public void start() {
        super.start(); 
    }
 
    public void enqueueAddDeviceEvent(int address,float at){
        BSTRouter r = new BSTRouter(address);        
        enqueueEvent(new AddSimObjectEvent(r),at);
    }
	
	/**
	 * The failure event gets the end time, then the mean time until failure, then the mean down
	 * time, and is itself scheduled at from.
	 */
	public void enqueueRndFailDevices(float from,float until,float meanDownTime,float meanTimeUntilFail){
	    enqueueEvent(new RndFailMultiSimObjectsEvent(until, meanTimeUntilFail, meanDownTime, BSTRouter.class),from);
	}
    
}
