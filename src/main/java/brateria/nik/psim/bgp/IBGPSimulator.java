/*
 * BGP simulator whose devices are IBGPRouters. Adding a device schedules a new router for the
 * given time, and random failures are scheduled from time from onward for IBGPRouter objects.
 */
package brateria.nik.psim.bgp;

import java.util.Random;

import brateria.nik.psim.base.AddSimObjectEvent;
import brateria.nik.psim.base.RndFailMultiSimObjectsEvent;

public class IBGPSimulator extends BGPSimulator {

	public IBGPSimulator(Random rnd) {
		super(rnd);
	}
	
	public void enqueueAddDeviceEvent(int address, float at) {
		IBGPRouter r = new IBGPRouter(address);
		enqueueEvent(new AddSimObjectEvent(r), at);
	}
	
	public void enqueueRndFailDevices(float from, float until, float meanDownTime, float meanTimeUntilFail) {
		enqueueEvent(new RndFailMultiSimObjectsEvent(until, meanTimeUntilFail, meanDownTime, IBGPRouter.class), from);
	}

}
