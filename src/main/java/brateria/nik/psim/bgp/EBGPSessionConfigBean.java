/*
 * Holds one eBGP session setting, a br string, the remote peer address and the remote AS number,
 * through plain getters and setters.
 */
package brateria.nik.psim.bgp;

/**
 * A simple data Bean for eBGP session configurations
 */

public class EBGPSessionConfigBean {
	private String br;
	private int remote_peer;
	private int remote_as;

	public String getBr() {
		return br;
	}

	public void setBr(String br) {
		this.br = br;
	}

	public int getRemote_as() {
		return remote_as;
	}

	public void setRemote_as(int remote_as) {
		this.remote_as = remote_as;
	}

	public int getRemote_peer() {
		return remote_peer;
	}

	public void setRemote_peer(int remote_peer) {
		this.remote_peer = remote_peer;
	}

}
