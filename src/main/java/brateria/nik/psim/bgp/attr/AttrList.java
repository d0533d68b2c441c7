package brateria.nik.psim.bgp.attr;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Random;

import brateria.nik.psim.base.Router;
import brateria.nik.psim.base.RoutingEntry;

/*
 * The attributes used in BGP advertisements and attached to routes in the BGP table
 * of multiple routers.
 */
public class AttrList implements Serializable{

    /**
     * Fixed serialization id; keep it unchanged while field layout stays compatible, or serialized
     * instances stop loading.
     */
    private static final long serialVersionUID = 5586039741601321932L;

    /**
     * Stored by reference: the constructor and copyWithDifferentNextHop share the caller's list
     * rather than copying it. The last element is read as the neighbour AS.
     */
    public final List<Integer> asPath;
    public final int locPref;
    public final int origin;
    public final int med;
    public final int nextHop;
    /**
     * Null for every instance built by the five-argument constructor; only the VPN-membership
     * constructor sets it.
     */
    public final List<Integer> vpnMembership;
    // When deciding, the as path only makes sense in comparison to another as path with the same neighbour
    // so we pre-cache it for later comparisons
    private int neighborAs;
    // Id in the BGPStore
    private int storeId;

    public AttrList(List<Integer> asPath,
            int locPref,
            int origin,
            int med,
            int nextHop) {
        super();
        this.asPath = asPath;
        this.locPref = locPref;
        this.origin = origin;
        this.med = med;
        this.nextHop = nextHop;
        this.vpnMembership = null;
    }

    /**
     * VPN-membership form: all numeric attributes are -1 and the AS path is empty, so
     * getNeighborAs throws on such an instance.
     */
    public AttrList(List<Integer> vpnMembership) {
    	this.asPath = new ArrayList<Integer>();
        this.locPref = -1;
        this.origin = -1;
        this.med = -1;
        this.nextHop = -1;
        this.vpnMembership = vpnMembership;
    }

    // Same attributes with another next hop
    public AttrList copyWithDifferentNextHop(int newNextHop) {
        // The copy shares the same asPath list and always has a null vpnMembership.
        return new AttrList(asPath, locPref, origin, med, newNextHop);
    }

    public boolean willLoop(int asNum) {
        return this.asPath.contains(asNum);
    }

    @Override 
    public String toString() {
         return "LP: " + this.locPref + " NH: " + this.nextHop + " ASP: " + this.asPath + " OR: " + this.origin + " MED: " + this.med;
    }

    /**
     * Takes the tail of the path, which genRandomASPath fills with lastAS. Throws
     * IndexOutOfBoundsException on an empty path.
     */
    public int getNeighborAs() {
        return this.asPath.get(this.asPath.size() - 1);
    }

    /* Full BGP route selection, here's a little rundown
     *
     * 1. Eliminate all paths whose next hop is not in the routing table (can't use them, eliminate)
     * 2. LOCAL_PREF Choose highest (eliminate)
     * 3. AS path length Choose shortest (eliminate)
     * 4. Origin Choose lowest, IGP < EGP < INCOMPLETE (eliminate)
     * 5. MED Lowest one chosen, but MED only counted for same next AS (eliminate per AS)
     * 6. Routes with us as next hop (eBGP) preferred against received ones, if there are any (eliminate)
     * 7. Walk and choose paths with lower cost to next hop (route) (eliminate)
     * 8. Lowest next hop (last)
     */
    static AttrList decide(Router r, ArrayList<AttrList> options) {

        // A bit of an n2
        AttrList[] cached = new AttrList[options.size()];
        // Every step below filters this one array in place. The write index cachedSize never
        // passes the read index i, so no survivor is overwritten before it is read.
        int cachedSize = 0;

        // Empty input throws. Input where no next hop is reachable returns null instead.
        if (options.isEmpty()) {
            throw new IllegalStateException("Nothing to choose");
        }

        // 1. Eliminate all paths whose next hop is not in the routing table
        int max = options.size();
        for (int i = 0; i < max; ++i) {
            boolean reachable = r.getRoutingTable().getRoutingEntry(options.get(i).nextHop) != null;
            if (reachable) {
                cached[cachedSize] = options.get(i);
                cachedSize++;
            } else {
                System.out.println("Can't reach " + options.get(i).nextHop + " from " + r.getAddress());
            }
        }

        // No reachable route
        if (cachedSize == 0) {
            return null;
        }

        // There is only one already !
        if (cachedSize == 1) {
            return cached[0];
        }

        // 2. LOCAL_PREF Choose highest (eliminate)
        max = cachedSize;
        {
            // Starts at -1, so only local preferences of -1 or more can win. If every one is
            // lower, nothing survives and the check below throws.
            int bestLocPref = -1;
            int currLocPref;
            for (int i = 0; i < max; ++i) {
                currLocPref = cached[i].locPref;
                // A new best restarts the survivor list at slot 0. Example: locPref 100, 200, 200
                // gives [100], then [200], then [200, 200].
                if (currLocPref > bestLocPref) {
                    bestLocPref = currLocPref;
                    cachedSize = 0;
                    cached[cachedSize] = cached[i];
                    cachedSize++;
                } else if (currLocPref == bestLocPref) {
                    cached[cachedSize] = cached[i];
                    cachedSize++;
                }
            }
        }

        if (cachedSize == 0) {
            throw new IllegalStateException("Bad state after LOC_PREF in decision");
        }

        if (cachedSize == 1) {
            return cached[0];
        }

        // 3. AS path length Choose shortest (eliminate)
        max = cachedSize;
        {
            int bestAsLen = Integer.MAX_VALUE;
            int currAsLen;
            for (int i = 0; i < max; ++i) {
                currAsLen = cached[i].asPath.size();
                // Cached on the shared object for every step-2 survivor, because step 5 reads it.
                // It is recomputed on each call, so a -1 mark left by an earlier MED step is
                // overwritten before use. Needs a non-empty path.
                cached[i].neighborAs = cached[i].getNeighborAs();
                if (currAsLen < bestAsLen) {
                    bestAsLen = currAsLen;
                    cachedSize = 0;
                    cached[cachedSize] = cached[i];
                    cachedSize++;
                } else if (currAsLen == bestAsLen) {
                    cached[cachedSize] = cached[i];
                    cachedSize++;
                }
            }
        }
        if (cachedSize == 0) {
            throw new IllegalStateException("Bad state after AS_LEN in decision");
        }

        if (cachedSize == 1) {
            return cached[0];
        }

        // 4. Origin Choose lowest, IGP < EGP < INCOMPLETE
        max = cachedSize;
        {
            int bestOrigin = Integer.MAX_VALUE;
            int currOrigin;
            for (int i = 0; i < max; ++i) {
                currOrigin = cached[i].origin;
                if (currOrigin < bestOrigin) {
                    bestOrigin = currOrigin;
                    cachedSize = 0;
                    cached[cachedSize] = cached[i];
                    cachedSize++;
                } else if (currOrigin == bestOrigin) {
                    cached[cachedSize] = cached[i];
                    cachedSize++;
                }
            }
        }

        if (cachedSize == 0) {
            throw new IllegalStateException("Bad state after ORIGIN in decision");
        }

        if (cachedSize == 1) {
            return cached[0];
        }
        
        // 5. MED Lowest one chosen, but MED only counted for same next AS (eliminate per AS)
        max = cachedSize;

        // Eliminate if the AS is the same and the MED isn't small enough, then eliminate non-eliminated (we needed it for later)
        for (int i = 0; i < max; ++i) {
            for (int j = 0; j < max; ++j) {
                // -1 marks a route as eliminated. The lowest-MED route of each neighbour AS is
                // never marked, so every higher-MED route with that AS meets it unmarked. Example:
                // same AS with MED 1, 2, 3 keeps only MED 1. Ties at the minimum all survive.
                if (cached[i].neighborAs != -1 && cached[i].neighborAs == cached[j].neighborAs && cached[i].med > cached[j].med) {
                    cached[i].neighborAs = -1;
                }
            }
        }

        // Compaction runs as a separate pass so the marking loop above compares against the full,
        // unshrunk set.
        cachedSize = 0;
        for (int i = 0; i < max; ++i) {
            if (cached[i].neighborAs != -1) {
                cached[cachedSize] = cached[i];
                cachedSize++;
            }
        }

        if (cachedSize == 0) {
            throw new IllegalStateException("Bad state after MED in decision");
        }

        if (cachedSize == 1) {
            return cached[0];
        }

        // 6. Routes with us as next hop (eBGP) preferred against received ones; if none, all are kept
        max = cachedSize;
        {
            boolean ebgpSeen = false;
            for (int i = 0; i < max; ++i) {
                if (cached[i].nextHop == r.getAddress()) {
                    // The first route with this router as next hop discards all earlier ones. If
                    // none match, cachedSize stays at max and everything is kept.
                    if (ebgpSeen == false) {
                        cachedSize = 0;
                        ebgpSeen = true;
                    }
                    cached[cachedSize] = cached[i];
                    cachedSize++;
                }
            }
        }

        if (cachedSize == 0) {
            throw new IllegalStateException("Bad state after EBGPvsIBGP in decision");
        }

        if (cachedSize == 1) {
            return cached[0];
        }

        // 7. Walk and choose paths with lower cost to next hop (route)
        max = cachedSize;
        {
            // Costs are compared as floats. Exactly equal costs are kept together for the next-hop
            // tie-break.
            float bestDist = Float.MAX_VALUE;
            float currDist;
            RoutingEntry re;

            for (int i = 0; i < max; ++i) {
                // There should be a path, still doesn't hurt
                if ((re = r.getRoutingTable().getRoutingEntry(cached[i].nextHop)) != null) {
                    currDist = re.getCost();
                    if (currDist < bestDist) {
                        bestDist = currDist;
                        cachedSize = 0;
                        cached[cachedSize] = cached[i];
                        cachedSize++;
                    } else if (currDist == bestDist) {
                        cached[cachedSize] = cached[i];
                        cachedSize++;
                    }
                } else {
                    throw new IllegalStateException("Unreachable next hop in decision");
                }
            }
        }

        if (cachedSize == 0) {
            throw new IllegalStateException("Bad state after CLOSEST_EXIT in decision");
        }

        if (cachedSize == 1) {
            return cached[0];
        }

        // 8. Any, we choose by lowest next hop id
        max = cachedSize;
        {
            int bestPeer = Integer.MAX_VALUE;
            int currPeer;
            for (int i = 0; i < max; ++i) {
                currPeer = cached[i].nextHop;
                if (currPeer < bestPeer) {
                    bestPeer = currPeer;
                    cachedSize = 0;
                    cached[cachedSize] = cached[i];
                    cachedSize++;
                } else if (currPeer == bestPeer) {
                    cached[cachedSize] = cached[i];
                    cachedSize++;
                }
            }
        }
        if (cachedSize == 0) {
            throw new IllegalStateException("Bad state after NEXT_HOP in decision");
        }

        // When several survivors share the lowest next hop, the one that came first in options
        // wins.
        return cached[0];
    }

    // Utility function for random gen
    private static ArrayList<Integer> genRandomASPath(Random rnd, int minLen, int maxLen, int minAS, int maxAS, int lastAS) {
        final ArrayList<Integer> returnList = new ArrayList<Integer>();

        // Half-open range: minLen 2, maxLen 5 gives a length of 2 to 4. maxLen below minLen makes
        // nextInt throw. A length of 0 gives an empty path.
        final int len = (maxLen == minLen ? minLen : minLen + rnd.nextInt(maxLen - minLen));

        for (int i = 0;i < len;++i) {
            if (i == len - 1) {
                // The final hop is always lastAS, which getNeighborAs later returns.
                returnList.add(lastAS);
            } else {
                // AS numbers are drawn from [minAS, maxAS), so maxAS itself never appears unless
                // it equals minAS.
                returnList.add(minAS == maxAS ? minAS : minAS + rnd.nextInt(maxAS - minAS));
            }
        }

        return returnList;
    }

    public static AttrList genRandom(Random rnd,
            int minLP, int maxLP,
            int minAS, int maxAS,
            int minASLen, int maxASLen,
            int minOrig, int maxOrig,
            int minMed, int maxMed,
            int nextHop,
            int lastAS) {
        // Each attribute uses the same half-open draw. Example: minLP 100, maxLP 110 yields 100 to
        // 109.
        int locPref = (maxLP == minLP ? minLP : minLP + rnd.nextInt(maxLP - minLP));
        int origin = (maxOrig == minOrig ? minOrig : minOrig + rnd.nextInt(maxOrig - minOrig));
        int med = (maxMed == minMed ? minMed : minMed + rnd.nextInt(maxMed - minMed));

        return new AttrList(genRandomASPath(rnd, minASLen, maxASLen, minAS, maxAS, lastAS),
                locPref,
                origin,
                med,
                nextHop);
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof AttrList)) {
            return false;
        }

        AttrList otherAttr = (AttrList) other;


        // neighborAs and storeId are ignored. Two lists with the same attributes are equal
        // regardless of store slot.
        if (!(otherAttr.asPath.equals(this.asPath) &&
                otherAttr.locPref == this.locPref &&
                otherAttr.med == this.med &&
                otherAttr.nextHop == this.nextHop &&
                otherAttr.origin == this.origin &&
                Objects.equals(otherAttr.vpnMembership, this.vpnMembership))) {
            return false;
        }

        return true;
    }

    @Override 
    public int hashCode() {
        int hash = 7;
        // vpnMembership is left out of the hash. This stays consistent with equals, since equal
        // objects still hash alike.
        hash = 61 * hash + (this.asPath != null ? this.asPath.hashCode() : 0);
        hash = 61 * hash + this.locPref;
        hash = 61 * hash + this.origin;
        hash = 61 * hash + this.med;
        hash = 61 * hash + this.nextHop;
        return hash;
    }

    /**
     * Returns 0 until setStoreId is called.
     */
    public int getStoreId() {
        return this.storeId;
    }

    public void setStoreId(int storeId) {
        this.storeId = storeId;
    }
}
