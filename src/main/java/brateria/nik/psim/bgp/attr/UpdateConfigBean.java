package brateria.nik.psim.bgp.attr;

/**
 * Config bean. Each getX/setX pair exposes a property named in snake_case, e.g. as_path_len. Unset
 * fields stay at 0, 0.0 or null.
 */
public class UpdateConfigBean {

    private int as_path_len;
    private int loc_pref;
    private int origin;
    private int med;
    private int prefix;
    private String br;

    private int remote_peer;
    private int remote_as;
    private float at_min;
    private float at_max;

    /**
     * Defaults to one churn event, with both local-preference deltas at 0, when the fields are
     * never set.
     */
    private int churn_num = 1;
    private float churn_interval_min;
    private float churn_interval_max;
    private int churn_lp_delta_first = 0;
    private int churn_lp_delta_second = 0;

    /**
     * @return the as_path_len
     */
    public int getAs_path_len() {
        return as_path_len;
    }

    /**
     * @param as_path_len the as_path_len to set
     */
    public void setAs_path_len(int as_path_len) {
        this.as_path_len = as_path_len;
    }

    /**
     * @return the at_max
     */
    public float getAt_max() {
        return at_max;
    }

    /**
     * @param at_max the at_max to set
     */
    public void setAt_max(float at_max) {
        this.at_max = at_max;
    }

    /**
     * @return the at_min
     */
    public float getAt_min() {
        return at_min;
    }

    /**
     * @param at_min the at_min to set
     */
    public void setAt_min(float at_min) {
        this.at_min = at_min;
    }

    /**
     * @return the br
     */
    public String getBr() {
        return br;
    }

    /**
     * @param br the br to set
     */
    public void setBr(String br) {
        this.br = br;
    }

    /**
     * @return the loc_pref
     */
    public int getLoc_pref() {
        return loc_pref;
    }

    /**
     * @param loc_pref the loc_pref to set
     */
    public void setLoc_pref(int loc_pref) {
        this.loc_pref = loc_pref;
    }

    /**
     * @return the med
     */
    public int getMed() {
        return med;
    }

    /**
     * @param med the med to set
     */
    public void setMed(int med) {
        this.med = med;
    }

    /**
     * @return the origin
     */
    public int getOrigin() {
        return origin;
    }

    /**
     * @param origin the origin to set
     */
    public void setOrigin(int origin) {
        this.origin = origin;
    }

    /**
     * @return the prefix
     */
    public int getPrefix() {
        return prefix;
    }

    /**
     * @param prefix the prefix to set
     */
    public void setPrefix(int prefix) {
        this.prefix = prefix;
    }

    /**
     * @return the remote_as
     */
    public int getRemote_as() {
        return remote_as;
    }

    /**
     * @param remote_as the remote_as to set
     */
    public void setRemote_as(int remote_as) {
        this.remote_as = remote_as;
    }

    /**
     * @return the remote_peer
     */
    public int getRemote_peer() {
        return remote_peer;
    }

    /**
     * @param remote_peer the remote_peer to set
     */
    public void setRemote_peer(int remote_peer) {
        this.remote_peer = remote_peer;
    }

	/**
	 * @return the churn_interval_max
	 */
	public float getChurn_interval_max() {
		return churn_interval_max;
	}

	/**
	 * @param churn_interval_max the churn_interval_max to set
	 */
	public void setChurn_interval_max(float churn_interval_max) {
		this.churn_interval_max = churn_interval_max;
	}

	/**
	 * @return the churn_interval_min
	 */
	public float getChurn_interval_min() {
		return churn_interval_min;
	}

	/**
	 * @param churn_interval_min the churn_interval_min to set
	 */
	public void setChurn_interval_min(float churn_interval_min) {
		this.churn_interval_min = churn_interval_min;
	}

	/**
	 * @return the churn_num
	 */
	public int getChurn_num() {
		return churn_num;
	}

	/**
	 * @param churn_num the churn_num to set
	 */
	public void setChurn_num(int churn_num) {
		this.churn_num = churn_num;
	}

	/**
	 * @return the churn_lp_delta_second
	 */
	public int getChurn_lp_delta_second() {
		return churn_lp_delta_second;
	}

	/**
	 * @param churn_lp_delta_second the churn_lp_delta_second to set
	 */
	public void setChurn_lp_delta_second(int churn_lp_delta_second) {
		this.churn_lp_delta_second = churn_lp_delta_second;
	}

	/**
	 * @return the churn_lp_delta_first
	 */
	public int getChurn_lp_delta_first() {
		return churn_lp_delta_first;
	}

	/**
	 * @param churn_lp_delta_first the churn_lp_delta_first to set
	 */
	public void setChurn_lp_delta_first(int churn_lp_delta_first) {
		this.churn_lp_delta_first = churn_lp_delta_first;
	}


}
