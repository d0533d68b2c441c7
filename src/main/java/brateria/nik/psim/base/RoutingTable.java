package brateria.nik.psim.base;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * Interface for a routing table
 */
public interface RoutingTable {
    /**
     * Get a HashMap routingTable that maps next hop to destinations for a set of given destinations
     * Nothing is done to remove redundant routes as they define abstraction of a routing table
     */
    Map<Integer, Set<Integer>> nextHopToDestMap (Collection<Integer> dests);

    /**
     * Router's table returns null when no route is known. For the router's own address it returns
     * a zero-cost entry pointing to itself.
     */
    RoutingEntry getRoutingEntry (int address);

    /**
     * Router's table returns -1 when no route is known.
     */
    int getNextHopTo(int address);

    /**
     * Get all known addresses in this routing table
     */
    Set<Integer> getAddresses();

    /**
     * Router's table replaces any existing route to address.
     */
    void addRoute (int address, int nextHop, int metric);

    void delRoute (int address);

    void deleteAllVia(int nextHop);

    /**
     * Get number of entries in routing table
     */
    int numRecords();

    /**
     * Empty routing table
     */
    void clear ();
}
