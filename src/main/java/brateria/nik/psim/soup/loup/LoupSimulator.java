/*
 * Simulator for Loup routers. Adding a device enqueues a new LoupRouter at the given time, and
 * random failure events are restricted to the LoupRouter class.
 */
package brateria.nik.psim.soup.loup;

import java.util.Random;

import brateria.nik.psim.base.AddSimObjectEvent;
import brateria.nik.psim.base.RndFailMultiSimObjectsEvent;
import brateria.nik.psim.bgp.BGPSimulator;

public class LoupSimulator extends BGPSimulator {

	public LoupSimulator(Random rnd) {
		super(rnd);
	}

	public void enqueueAddDeviceEvent(int address, float at) {
		LoupRouter r = new LoupRouter(address);

		enqueueEvent(new AddSimObjectEvent(r), at);
	}

	public void enqueueRndFailDevices(float from, float until,
									  float meanDownTime, float meanTimeUntilFail) {
		// The event gets until, meanTimeUntilFail and then meanDownTime; from is the time the
		// event is enqueued.
		enqueueEvent(new RndFailMultiSimObjectsEvent(until, meanTimeUntilFail, meanDownTime, LoupRouter.class), from);
	}
}
