/*
 * Holds DUAL state for one destination prefix: the distances, successor, query origin, active
 * flag, an opaque info object, a bit set of causes and a list of per-neighbor records. The fields
 * are package-private, so code outside this package reads them through getters and changes them
 * through a PrefixStateStore. The boolean helpers test combinations of Cause bits in causes.
 */
package brateria.nik.psim.dual.prefix_state;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import brateria.nik.psim.dual.Cause;

public class PrefixStateData implements Serializable {
	private static final long serialVersionUID = 1L;

	private int prefix;
	
	//Sorry about the unitialised numbers - it should never be 0 when this is read as it should 
	//be immeadiately overwritten and never read before then.
	final List<PerNeighborData> neighborData = new ArrayList<PerNeighborData>();
	/**
	 * Bit set of Cause masks, ORed in by setCause and zeroed by clearCauses.
	 */
	int causes;
	int successor;
	int distance;
	int feasibleDistance;
	int distanceToReport;
	boolean active;
	int queryOrigin;
	Object info;
	
	public Object getInfo() {
		return info;
	}

	public int getSuccessor() {
		return successor;
	}

	public int getDistance() {
		return distance;
	}

	public int getFeasibleDistance() {
		return feasibleDistance;
	}

	public int getDistanceToReport() {
		return distanceToReport;
	}

	public boolean isActive() {
		return active;
	}

	public int getQueryOrigin() {
		return queryOrigin;
	}

	/**
	 * Returns the live list, so records later added by addNeighborData are visible to anyone
	 * holding it.
	 */
	public List<PerNeighborData> getNeighborData() {
		return neighborData;
	}

	/**
	 * Leaves prefix at 0; MemPrefixStateStore uses the int constructor instead.
	 */
	public PrefixStateData() {}
	
	public PrefixStateData(final int prefix) {
		this.prefix = prefix;
	}
	
	public int getPrefix() {
		return prefix;
	}
	
	/**
	 * Scans the list in order and returns the first record for the neighbor, or null if there is
	 * none.
	 */
	public PerNeighborData findNeighborData(int neighbor) {
		
		for(PerNeighborData data : neighborData) {
			if(data.getNeighbor() == neighbor)
				return data;
		}
		return null;
	}
	
	private boolean causePresent(Cause cause) {
	  // True if any bit of the cause's mask is also set in causes.
	  return (cause.mask & causes) != 0;
	}
	
	public boolean fcMetOrInfDist() {
    return causePresent(Cause.FC_SATISFIED) || causePresent(Cause.INF_DIST);
  }
	
	public boolean fcMetQuery() {
	  return causePresent(Cause.FC_SATISFIED) && causePresent(Cause.QUERY);
	}
	
	public boolean fcUnmet() {
	  return !causePresent(Cause.FC_SATISFIED);
	}
	
	public boolean queryNotFromS() {
	  return causePresent(Cause.QUERY) && !causePresent(Cause.QUERY_FROM_S);
	}
	
	public boolean linkCostChangeOrDistIncrease() {
	  return causePresent(Cause.LINK_COST_CHANGE) || causePresent(Cause.INCREASE_D);
	}
	
	public boolean queryFromS() {
	  return causePresent(Cause.QUERY_FROM_S);
	}
	
	public boolean lastReply() {
	  return causePresent(Cause.LAST_REPLY);
	}
	
	public boolean distIncrease() {
	  return causePresent(Cause.INCREASE_D);
	}
	
	/**
	 * Names each set cause in a fixed order, padded with a space on each side. Returns an empty
	 * string when none of the listed causes is set.
	 */
	public String prettyPrintCauses() {
	  StringBuilder sb = new StringBuilder();
	  if(causePresent(Cause.LAST_REPLY))
      sb.append(" LAST_REPLY ");
    if(causePresent(Cause.QUERY_FROM_S))
      sb.append(" QUERY_FROM_S ");
    if(causePresent(Cause.INCREASE_D))
      sb.append(" INCREASE_D ");
    if(causePresent(Cause.FC_SATISFIED))
      sb.append(" FC_SATISFIED ");
    if(causePresent(Cause.LINK_COST_CHANGE))
      sb.append(" LINK_COST_CHANGE ");
    if(causePresent(Cause.INF_DIST))
      sb.append(" INF_DIST ");
    if(causePresent(Cause.UPDATE))
      sb.append(" UPDATE ");
    if(causePresent(Cause.QUERY))
      sb.append(" QUERY ");
    if(causePresent(Cause.REPLY))
      sb.append(" REPLY ");
    
    return sb.toString();
	}
}
