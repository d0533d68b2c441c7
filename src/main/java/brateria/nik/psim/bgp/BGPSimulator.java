package brateria.nik.psim.bgp;

import java.util.List;
import java.util.Random;

import brateria.nik.psim.base.AddSimObjectEvent;
import brateria.nik.psim.base.Simulator;
import brateria.nik.psim.bgp.attr.ALStore;
import brateria.nik.psim.bgp.attr.AttrList;

/**
 * Simulator class for BGP. The simulator owns an ALStore and registers it as
 * an object in the scheduler on construction. It provides helper functions
 * through which external EBGP update and withdraw messages can be injected to
 * the simulator, and through which consistency test events can be scheduled.
 * <p>
 * The simulator implements the BGPSimMXBean interface and is ready for JMX.
 */
public abstract class BGPSimulator extends Simulator implements BGPSimMXBean {
	private final ALStore store = new ALStore();

	public BGPSimulator(Random rnd) {
		super(rnd);
		// The store is added through the event queue, so it enters the simulation when the
		// scheduler runs this first event, before any message enqueued later for the same time.
		enqueueEvent(new AddSimObjectEvent(store));
	}

	/**
	 * Sends an EBGP update message to the local router from the outside world
	 * with the specified parameters
	 * 
	 * @param remote
	 *            external peer address
	 * @param local
	 *            local peer address
	 * @param toUpdate
	 *            list of prefixes to be updated
	 * @param locPref
	 *            local preference for all prefixes in toUpdate
	 * @param origin
	 *            origin code for all prefixes in toUpdate
	 * @param med
	 *            MED for all prefixes in toUpdate
	 * @param asPath
	 *            asPath for all prefixes in toUpdate
	 * @param vpnId
	 *            VPN id for the update
	 * @param at
	 *            time at which the message is injected
	 * @see FakeEBGPUpdateMessage
	 */
	public void sendEBGPUpdate(int remote, int local, List<Integer> toUpdate,
			int locPref, int origin, int med, List<Integer> asPath, int vpnId,
			float at) {
		// The last argument is the local address, used as the next hop of the attribute list.
		AttrList al = new AttrList(asPath, locPref, origin, med, local);
		// Messages carry only the id returned by the store, so every prefix in toUpdate shares
		// this one registered attribute list.
		Integer newAlId = store.registerAL(al);
		// An update has a prefix list and an AL id but a null withdraw list.
		FakeEBGPUpdateMessage msg = new FakeEBGPUpdateMessage(remote, local,
				toUpdate, null, newAlId, vpnId, false);
		enqueueEvent(new AddSimObjectEvent(msg), at);
	}

	/**
	 * Sends an EBGP withdraw message to the local router from the outside
	 * world, withdrawing the given list of prefixes in the given vpnId
	 * 
	 * @param remote
	 *            external peer address
	 * @param local
	 *            local peer address
	 * @param toWithdraw
	 *            list of prefixes to be withdrawn
	 * @param vpnId
	 *            VPN id for the withdrawal
	 * @param at
	 *            time at which the message is injected
	 * @see FakeEBGPUpdateMessage
	 */
	public void sendEBGPWithdraw(int remote, int local,
			List<Integer> toWithdraw, int vpnId, float at) {
		// A withdrawal has the opposite shape to an update: no update list, no AL id, only the
		// prefixes to withdraw.
		FakeEBGPUpdateMessage msg = new FakeEBGPUpdateMessage(remote, local,
				null, toWithdraw, null, vpnId, false);
		enqueueEvent(new AddSimObjectEvent(msg), at);
	}

	public void enqueueTestConsistencyEvent(boolean testIBGP,
			boolean testPartition, float at) {
		enqueueEvent(new TestConsistencyEvent(testIBGP, testPartition), at);
	}

	public ALStore getStore() {
		return store;
	}
}
