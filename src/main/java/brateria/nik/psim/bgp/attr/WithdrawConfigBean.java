package brateria.nik.psim.bgp.attr;

/**
 * Withdraw counterpart of UpdateConfigBean, with the same prefix, peer and timing properties but
 * no route attributes or churn settings. Unset fields stay at 0, 0.0 or null.
 */
public class WithdrawConfigBean {

    private int prefix;
    private String br;

    private int remote_peer;
    private int remote_as;
    private float at_min;
    private float at_max;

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

}
