/*
 * Holds, for one prefix, the distance one neighbor last reported, whether a reply from it is
 * awaited, and an opaque info object. The package-private fields are set by the store in this
 * package.
 */
package brateria.nik.psim.dual.prefix_state;

import java.io.Serializable;

public class PerNeighborData implements Serializable {
	int reportedDistance;
	boolean expectingReply;
	
	final int neighbor;
	
	Object info;
	
	public PerNeighborData(int neighbor) {
		this.neighbor = neighbor;
	}
	
	public int getReportedDistance() {
		return reportedDistance;
	}

	public boolean isExpectingReply() {
		return expectingReply;
	}

	public int getNeighbor() {
		return neighbor;
	}

	public Object getInfo() {
		return info;
	}
}
