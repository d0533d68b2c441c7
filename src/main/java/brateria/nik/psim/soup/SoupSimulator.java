/*
 * Simulator that schedules soup routers. Adding a device enqueues an add event for a new
 * SoupRouter at the given time, and random failure events target the SoupRouter class.
 */
package brateria.nik.psim.soup;

import java.util.Random;

import brateria.nik.psim.base.AddSimObjectEvent;
import brateria.nik.psim.base.RndFailMultiSimObjectsEvent;
import brateria.nik.psim.bgp.BGPSimulator;

/**
 * Implements the soup routing protocol (based on BGP).
 */
public class SoupSimulator extends BGPSimulator {
	public SoupSimulator(Random rnd) {
		super(rnd);
	}

	public void enqueueAddDeviceEvent(int address, float at) {
		SoupRouter r = new SoupRouter(address);

		enqueueEvent(new AddSimObjectEvent(r), at);
	}

	public void enqueueRndFailDevices(float from, float until,
									  float meanDownTime, float meanTimeUntilFail) {
		// The event gets until, meanTimeUntilFail and then meanDownTime, which is a different
		// order from this method's parameters; from is the time the event is enqueued.
		enqueueEvent(new RndFailMultiSimObjectsEvent(until, meanTimeUntilFail, meanDownTime, SoupRouter.class), from);
	}
}
