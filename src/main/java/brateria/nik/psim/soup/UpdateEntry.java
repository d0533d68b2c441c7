/*
 * Immutable value carrying one update: sequence number, al, prefix, origin router, activation type
 * and a placeholder flag, exposed through getters and printed by toString.
 */
package brateria.nik.psim.soup;

public class UpdateEntry {
	private final int seq;
	private final int al;
	private final int prefix;
	private final int origin;
	private final ActivationType type;
	// not actually added, just used to propagate knowledge
	private final boolean placeholder;

	/**
	 * Values are stored as given, with no checks. LoupRouter.addUnactivated reads the type,
	 * origin, prefix and al from the entry, and al == -1 means no candidate there.
	 */
	public UpdateEntry(int seq, int al, int prefix, int origin, ActivationType type, boolean placeholder) {
		this.seq = seq;
		this.al = al;
		this.prefix = prefix;
		this.origin = origin;
		this.type = type;
		this.placeholder = placeholder;
	}

	public int getSeq() {
		return seq;
	}

	public int getAl() {
		return al;
	}

	public int getPrefix() {
		return prefix;
	}

	public int getOrigin() {
		return origin;
	}

	public ActivationType getType() {
		return type;
	}

	public boolean isPlaceholder() {
		return placeholder;
	}

	@Override
	public String toString() {
		return "UpdateEntry{" +
				"seq=" + seq +
				", al=" + al +
				", prefix=" + prefix +
				", origin=" + origin +
				", type=" + type +
				", placeholder=" + placeholder +
				'}';
	}
}
