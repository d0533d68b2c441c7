/*
 * Schedules the creation of DualRouter devices and random failures among them on the base
 * simulator.
 */
package brateria.nik.psim.dual;

import java.util.Random;

import brateria.nik.psim.base.AddSimObjectEvent;
import brateria.nik.psim.base.RndFailMultiSimObjectsEvent;
import brateria.nik.psim.base.Simulator;

public class DualSimulator extends Simulator{

    public DualSimulator(Random rnd) {
        super(rnd);
    }
    
    public void enqueueAddDeviceEvent(int address,float at){
        DualRouter r = new DualRouter(address);        
        enqueueEvent(new AddSimObjectEvent(r),at);
    }
    
    /**
     * Starting at from, failures and recoveries strike only DualRouter objects until the time
     * until.
     */
    public void enqueueRndFailDevices(float from,float until,float meanDownTime,float meanTimeUntilFail){
        enqueueEvent(new RndFailMultiSimObjectsEvent(until, meanTimeUntilFail, meanDownTime, DualRouter.class),from);
    }

}
