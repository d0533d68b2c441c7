/*
 * Immutable record of a requested switch: the prefix, the AL to switch to, and the unactivated AL
 * that must still exist when the reply arrives.
 */
package brateria.nik.psim.soup.loup;

public class PendingAlChange {
	final int prefix;
	final int al;
	final int unactivatedAl;

	public PendingAlChange(int prefix, int al, int unactivatedAl) {
		this.prefix = prefix;
		this.al = al;
		this.unactivatedAl = unactivatedAl;
	}

	@Override
	public String toString() {
		return "PendingAlChange{" +
				"prefix=" + prefix +
				", al=" + al +
				", unactivatedAl=" + unactivatedAl +
				'}';
	}
}
