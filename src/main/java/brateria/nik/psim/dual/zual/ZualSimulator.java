/*
 * A BGP simulator whose devices are ZualRouter instances. Each add-device event creates one at the
 * given address, and random failures are scheduled over ZualRouter objects.
 */
package brateria.nik.psim.dual.zual;

import java.util.Random;

import brateria.nik.psim.base.AddSimObjectEvent;
import brateria.nik.psim.base.RndFailMultiSimObjectsEvent;
import brateria.nik.psim.bgp.BGPSimulator;

public class ZualSimulator extends BGPSimulator {
	
	public ZualSimulator(Random rnd) {
		super(rnd);
	}
	
	@Override
	public void enqueueAddDeviceEvent(int address, float at) {
		ZualRouter r = new ZualRouter(address);
		
		enqueueEvent(new AddSimObjectEvent(r), at);
	}
	
	@Override
	public void enqueueRndFailDevices(float from, float until, float meanDownTime, float meanTimeUntilFail) {
		// The event is queued at from and takes until, then mean time until failure, then mean
		// downtime. That order differs from this method's own parameter order.
		enqueueEvent(new RndFailMultiSimObjectsEvent(
				until,
				meanTimeUntilFail,
				meanDownTime,
				ZualRouter.class),
				from);
	}

}
