package brateria.nik.psim.soup;

/**
 * Selects the direction in which a node searches around a prefix.
 */
public enum ActivationType {
	FORWARD,	//for forward activations a node is looking for the topological ancestors of a prefix (i.e. out neighbors of the node)
	BACKWARD	//for backward activation a node is looking for the topological descendants of a prefix (i.e. the alternate entries of the prefix)
}
