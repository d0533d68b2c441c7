package brateria.nik.psim.soup;

/**
 * All three fields are final and set only here, so an activation cannot change after construction
 * and one instance can be shared by several messages.
 */
public class Activation {

	private final int seq;		//the activation sequence number
	private final int origin;	//the origin address of this activation
	private final int prefix;	//the prefix that the sequence number is associated with 
	
	public Activation(int seq, int origin, int prefix){
		this.seq = seq;
		this.origin = origin;
		this.prefix = prefix;
	}

	/**
	 * @return the seq
	 */
	public int getSeq() {
		return seq;
	}

	/**
	 * @return the origin
	 */
	public int getOrigin() {
		return origin;
	}

	/**
	 * @return the prefix
	 */
	public int getPrefix() {
		return prefix;
	}

	@Override
	public String toString() {
		return "Activation{seq=" + seq + ", origin=" + origin + ", prefix="
				+ prefix + '}';
	}
}
