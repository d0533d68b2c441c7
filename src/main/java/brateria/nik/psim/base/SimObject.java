package brateria.nik.psim.base;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Level;

@SuppressWarnings("PMD.TooManyMethods")
public abstract class SimObject {

	/**
	 * The simulator which we exist in
	 */
	protected Simulator sim;

	/**
	 * A unique identifier for this object.
	 */
	protected final long objectId;

	/**
	 * The list of objects that depend on us. We take care of cascading
	 * deletions of these objects below.
	 */
	private final List<SimObject> dependents = new ArrayList<SimObject>();

	/**
	 * The list of objects that can't be added to the Sim unless they're in it.
	 */
	private final List<SimObject> dependsOn = new ArrayList<SimObject>();

	/**
	 * The time that we were added to the Sim, or -1 if we have not been
	 * added.
	 */
	private float addedAt = -1.0f;

	public SimObject(long objectId) {
		this.objectId = objectId;
	}

	/**
	 * Falls back to the static logger while the object is not in a sim.
	 */
	private void logMessage(Level level, String format, Object... args) {
		if (sim == null) {
			Simulator.logStatic(level, this, format, args);
		} else {
			sim.log(level, this, format, args);
		}
	}

	public final void warn(String format, Object... args) {
		logMessage(Level.WARN, format, args);
	}

	public final void error(String format, Object... args) {
		logMessage(Level.ERROR, format, args);
	}

	public final void debug(String format, Object... args) {
		logMessage(Level.DEBUG, format, args);
	}

	public final void info(String format, Object... args) {
		logMessage(Level.INFO, format, args);
	}

	/**
	 * Perform operations prior to being added to the sim.
	 * 
	 * @param sim
	 *            The sim we are about to be added to
	 * @return Whether the object knows enough about the sim that it can be
	 *         added
	 */
	protected abstract boolean preAdd(Simulator sim);

	/**
	 * Perform operations after being added to the sim.
	 * 
	 * @param sim
	 *            The sim we have just been added to
	 */
	protected abstract void postAdd(Simulator sim);

	protected abstract void preRemove(Simulator sim);

	protected abstract void postRemove(Simulator sim);

	/**
	 * Return a modifier for this object for the purposes of calculating the
	 * precedence of the add or remove operation for this object.
	 * 
	 * @return A modifier for the underlying precedence
	 */
	protected abstract int getPrecedenceModifier();

	/**
	 * The genuine 'add to sim' function, to be called internally.
	 * 
	 * @param sim
	 *            The sim which we are being added to
	 */
	protected final void addToSim(Simulator sim) {

		// -1 means never added; resetState() restores it so the object can be added again.
		if (addedAt != -1.0f) {
			throw new UnsupportedOperationException(
					"Tried to add sim object twice");
		}

		// Check that our dependencies can live with this, otherwise barf
		for (SimObject depObject : dependsOn) {
			if (!sim.containsSimObject(depObject.objectId)) {
				throw new UnsupportedOperationException(
						"Cannot add - bad dependency");
			}
		}

		// Set only after every dependency check passes, so a failed add leaves the object out of
		// the sim.
		addedAt = sim.getTime();
		this.sim = sim;
		debug("Added to sim");

	}

	/**
	 * 
	 * Remove this object and all dependents from the sim
	 * 
	 * @param recoverInMin
	 *            Minimum time in which the object will attempt to re-add itself
	 *            to the simulation
	 * @param recoverInMax
	 *            Maximum time in which the object may cause the recover of the
	 *            subtree of objects it contains to be attempted.
	 * 
	 *            If recoverInMax <= 0.0f then this subtree will not be
	 *            re-added.
	 */
	protected final void removeFromSim(float recoverInMin, float recoverInMax) {
		debug("About to remove from sim");
		// sim is cleared first, so isInSim() is already false during the cascade. A dependency
		// cycle leading back here therefore skips this object, and logging goes through the static
		// logger.
		Simulator tmpSim = sim;
		sim = null;

		// Remove dependents
		for (SimObject depObject : dependents) {
			// Don't remove nonexistent objects
			if (depObject.isInSim()) {
				// Dependents are given the window [recoverInMax, 2*recoverInMax - recoverInMin],
				// so they come back no earlier than the parent's latest time. Example: min 2, max
				// 5 gives 5 to 8.
				tmpSim.removeSimObject(depObject, recoverInMax, 2
						* recoverInMax - recoverInMin);
				depObject.dependsOn.remove(this);
				debug("I am no longer the parent of {0}", depObject);
			}
		}

		// Cleared after the loop rather than removed inside it, since removing inside would break
		// the iteration.
		dependents.clear();

		for (SimObject depObject : dependsOn) {
			if (depObject == this) {
				throw new IllegalArgumentException("Cannot depend on itself "
						+ this);
			}
			if (depObject.isInSim()) {
				depObject.dependents.remove(this);
				depObject.debug("I am no longer the parent of {0}", this);
			}
		}
		dependsOn.clear();

		// Drawn before the check below, so the RNG advances even when the object is not re-added.
		float recoverIn = (recoverInMax - recoverInMin)
				* tmpSim.getRng().nextFloat() + recoverInMin;

		if (recoverInMax > 0.0f) {
			// A clone is queued, not this instance. The base clone() returns null, so subclasses
			// that recover must override it.
			tmpSim.enqueueEvent(new AddSimObjectEvent(this.clone()), recoverIn);
		}
	}

	public final boolean isInSim() {
		return sim != null;
	}

	public final Simulator getSim() {
		return sim;
	}

	public final float addedAt() {
		return addedAt;
	}

	protected void resetState() {
		if (isInSim()) {
			throw new IllegalStateException("Tried to reset a live object");
		}
		addedAt = -1.0f;
		dependents.clear();
		dependsOn.clear();
	}

	/**
	 * Creates a bi-directional relationship between this object and another.
	 * This code is for recording this relationship and has no code relating
	 * to add/fail behaviour.
	 * 
	 * @param otherObject
	 *            The object that cannot exist without this object
	 */
	protected final void addDependentSimObject(SimObject otherObject) {
		debug("I am the parent of {0}", otherObject);
		dependents.add(otherObject);
		otherObject.dependsOn.add(this);
	}

	/**
	 * 
	 * Remove a relationship between this object and another.
	 * 
	 * @param o
	 *            The object to be removed
	 */
	protected final void removeDependentSimObject(SimObject o) {
		debug("I am no longer the parent of {0}", o);
		dependents.remove(o);
		o.dependsOn.remove(this);
	}

	public final boolean isParentOf(SimObject o) {
		return dependents.contains(o);
	}

	public final boolean isChildOf(SimObject o) {
		return dependsOn.contains(o);
	}

	public final long getObjectId() {
		return objectId;
	}

	@Override
	public SimObject clone() {
		return null;
	}
	
	@Override
	public String toString() {
		return "SOJ " + objectId;
	}

}
