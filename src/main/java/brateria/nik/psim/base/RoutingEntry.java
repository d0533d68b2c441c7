/*
 * Immutable pair of next-hop address and integer cost with value equality; recomputeSP compares
 * freshly computed entries with the table's own through equals to decide whether to rewrite a
 * route.
 */
package brateria.nik.psim.base;

import java.io.Serializable;

/**
 * Simply a tuple representing IGP routing entries
 */
public class RoutingEntry implements Serializable {
    private static final long serialVersionUID = 6143938670883326800L;

    private final int nextHop;
    private final int cost;

    public RoutingEntry(int nextHop, int cost) {
        this.nextHop = nextHop;
        this.cost = cost;
    }

    public int getNextHop() {
        return nextHop;
    }

    public int getCost() {
        return cost;
    }

    @Override
    public String toString() {
        return "nextHop: " + nextHop + " cost: " + cost;
    }

    @Override
    public boolean equals(Object other) {
        // instanceof is also false for null.
        if (!(other instanceof RoutingEntry)) {
            return false;
        }

        RoutingEntry otherEntry = (RoutingEntry) other;

        if (otherEntry.nextHop == nextHop && otherEntry.cost == cost) {
            return true;
        }

        return false;
    }

    @Override
    public int hashCode() {
        // The hash comes from the text, which contains exactly the two compared fields, so equal
        // entries hash alike.
        return this.toString().hashCode();
    }
}
