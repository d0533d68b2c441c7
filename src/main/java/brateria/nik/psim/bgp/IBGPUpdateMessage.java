/*
 * iBGP message for one VPN that carries prefixes to update, all sharing one attribute list id, and
 * prefixes to withdraw. On receipt it hands itself to the receiving IBGPRouter, which applies the
 * updates and then the withdrawals. Its type is a withdraw only when it carries more withdrawn
 * than updated prefixes.
 */
package brateria.nik.psim.bgp;

import java.util.ArrayList;

import brateria.nik.psim.base.Message;

public class IBGPUpdateMessage extends Message {
	private final ArrayList<Integer> toUpdate;
	private final ArrayList<Integer> toWithdraw;
	private final int alId;
	private final int vpnId;
	private final int type;
	
	public IBGPUpdateMessage(int src, int dest, ArrayList<Integer> toUpdate, 
			ArrayList<Integer> toWithdraw, int alId, int vpnId) {
		super(src, dest, true);
		this.toUpdate = toUpdate;
		this.toWithdraw = toWithdraw;
		this.alId = alId;
		this.vpnId = vpnId;
		// The type is fixed here, so prefixes added later through addToUpdate do not change it. A
		// message built with two empty lists, as sendIBGPUpdate does, counts as an update.
		if (toWithdraw.size() > toUpdate.size()) {
			this.type = Constants.MSG_TYPE_BGP_WITHDRAW;
		} else {
			this.type = Constants.MSG_TYPE_BGP_UPDATE;
		}
	}

	@Override
	public void onReceive() {
		IBGPRouter router = (IBGPRouter) receivedAtRouter;
		router.handleIBGPUpdateMessage(this);
	}
	
	void addToUpdate(Integer prefix) {
		this.toUpdate.add(prefix);
	}

	public int getVpnId() {
		return vpnId;
	}
	
	public int getAlId() {
		return alId;
	}

	public ArrayList<Integer> getToUpdate() {
		return toUpdate;
	}

	public ArrayList<Integer> getToWithdraw() {
		return toWithdraw;
	}

	public String toString() {
		return super.toString() + " to up: " + this.toUpdate + " to w: " + this.toWithdraw
				+ " alId: " + this.alId;
	}

	@Override
	public void onDiscard() {
	}

	@Override
	public int getType() {
		return type;
	}

	@Override
	public String getDesc() {
		// Chooses update or withdraw text by whether toUpdate is empty, not by type.
		if (!toUpdate.isEmpty()) {
			return super.toString() + " iBGP UDPATE\nprefixes: " + toUpdate + "\nattr: " + alId;
		}
		return super.toString() + " iBGP WITHDRAW\nprefixes: " + toWithdraw;
	}

}
