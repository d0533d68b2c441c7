/*
 * Keeps a central registry of attribute lists under sequential integer ids. It also records, for
 * each eBGP session keyed by local peer, remote peer and VPN, which attribute-list id each prefix
 * was last announced with. Decisions resolve ids to lists and delegate to `AttrList.decide`,
 * returning the winner's id. `getModelDecisionForRouter` pools every session's announcement for a
 * prefix in a VPN to give a reference decision. A list must be registered before any session
 * update can name its id.
 */
package brateria.nik.psim.bgp.attr;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import brateria.nik.psim.base.Router;
import brateria.nik.psim.base.SimObject;
import brateria.nik.psim.base.Simulator;

/**
 * Attribute List Store which keeps all attribute lists registered
 * with the simulator and allows the performing of pair-wise comparisons.
 */
public class ALStore extends SimObject
{
    /**
     * Hashtable based key class which pairs three integers.
     */
    private class EBGPEntryKey
    {
        /**
         * Value key for `ebgpEntries`; `equals` and `hashCode` both cover exactly these three
         * fields.
         */
        final int localPeer;
        final int remotePeer;
        final int vpnId;
        
        public EBGPEntryKey(int localPeer, int remotePeer, int vpnId)
        {
            this.localPeer = localPeer;
            this.remotePeer = remotePeer;
            this.vpnId = vpnId;
        }
        
        @Override
        public boolean equals(Object other)
        {
            if (!(other instanceof EBGPEntryKey))
                return false;
            
            EBGPEntryKey otherKey = (EBGPEntryKey) other;
            
            return otherKey.localPeer == localPeer &&
                    otherKey.remotePeer == remotePeer &&
                    otherKey.vpnId == vpnId;
        }
        
        @Override
        public int hashCode()
        {
            int hash = 3;
            hash = 37 * hash + this.localPeer;
            hash = 37 * hash + this.remotePeer;
            hash = 37 * hash + this.vpnId;
            return hash;
        }

        @Override
        public String toString()
        {
            return "EBGPEntryKey{" + "localPeer=" + localPeer + ", remotePeer=" + remotePeer + ", vpnId=" + vpnId + '}';
        }
    }
    
    /**
     * Sentinel id for a withdrawal. `registerAL` starts at 0 and only counts up, so no registered
     * list ever receives this id.
     */
    public static final int WITHDRAW_AL = -1;
    
    /**
     * Maps (local peer, remote peer, VPN) to a map from prefix to the attribute-list id last
     * announced for it.
     */
    private final HashMap<EBGPEntryKey, HashMap<Integer, Integer>> ebgpEntries;
    private final HashMap<Integer, AttrList> alMapping = new HashMap<>();
    /**
     * Every VPN that has received an update. Withdrawals never remove entries from it.
     */
    private final Set<Integer> vpnSeen = new HashSet<>();

    /**
     * Next id to hand out; it is incremented after each registration.
     */
    private int lastAlId = 0;
    
    public ALStore()
    {
        super(getLongSimObjectId());
        
        ebgpEntries = new HashMap<>();
    }
    
    public HashMap<EBGPEntryKey, HashMap<Integer, Integer>> getEbgpEntries()
    {
        return ebgpEntries;
    }
    
    /**
     * Union of prefixes announced on any session in the VPN. It returns an empty set when the VPN
     * has none.
     */
    public Set<Integer> prefixesInStore(int vpnId)
    {
        Set<Integer> returnSet = new HashSet<>();
        
        for (Map.Entry<EBGPEntryKey, HashMap<Integer, Integer>> entry : ebgpEntries.entrySet())
        {
            if (entry.getKey().vpnId != vpnId)
                continue;
            
            returnSet.addAll(entry.getValue().keySet());
        }
        
        return returnSet;
    }
    
    public Set<Integer> getVpnSeen()
    {
        return Collections.unmodifiableSet(vpnSeen);
    }
    
    /**
     * Stores the list under the next id and writes that id back into the list. Registering the
     * same list twice gives it two mappings, and the list keeps the later id.
     */
    public int registerAL(AttrList al)
    {
        info("Registered mapping ({0}) -> {1}", al, lastAlId);
        alMapping.put(lastAlId, al);
        al.setStoreId(lastAlId);
        
        lastAlId++;
        
        return al.getStoreId();
    }
    
    public AttrList getAL(int alId)
    {
        return alMapping.get(alId);
    }
    
    public void addUpdateForSession(int localPeer, int remotePeer, int prefix, int vpnId,
            int alId)
    {
        HashMap<Integer, Integer> secondaryMap;
        EBGPEntryKey key = new EBGPEntryKey(localPeer, remotePeer, vpnId);
        
        // Validated before the session map is created, so a bad id never leaves an empty map
        // behind.
        if (!alMapping.containsKey(alId))
            throw new IllegalArgumentException("Bad attribute list ID " + alId);
        
        if ((secondaryMap = ebgpEntries.get(key)) == null)
        {
            secondaryMap = new HashMap<>();
            ebgpEntries.put(key, secondaryMap);
        }
        
        // A new announcement for the same prefix replaces the previous id; each session keeps one
        // id per prefix.
        secondaryMap.put(prefix, alId);
        vpnSeen.add(vpnId);
    }
    
    public void withdrawUpdateForSession(int localPeer, int remotePeer, int prefix, int vpnId)
    {
        HashMap<Integer, Integer> secondaryMap;
        EBGPEntryKey key = new EBGPEntryKey(localPeer, remotePeer, vpnId);
        
        if ((secondaryMap = ebgpEntries.get(key)) != null)
        {
            secondaryMap.remove(prefix);
            
            // Empty session maps are dropped, so `getUpdatesForSession` returns null once a
            // session has no prefixes. RIBEntry.stillValid then reports false.
            if (secondaryMap.isEmpty())
                ebgpEntries.remove(key);
        }
    }
    
    public HashMap<Integer, Integer> getUpdatesForSession(int localPeer, int remotePeer, int vpnId)
    {
        EBGPEntryKey key = new EBGPEntryKey(localPeer, remotePeer, vpnId);
        
        return ebgpEntries.get(key);
    }
    
    /**
     * Resolves each id to its list, throwing on an unknown id, and returns the store id of the
     * list `AttrList.decide` picks. It returns null when no list is picked.
     */
    public Integer decideFor(Router router, Collection<Integer> attrIds)
    {
        ArrayList<AttrList> attrs = new ArrayList<>();
        
        for (Integer attrId : attrIds)
        {
            AttrList al;

            if ((al = alMapping.get(attrId)) == null)
                throw new IllegalArgumentException("Bad attribute list ID " + attrId);

            attrs.add(al);
        }
        
        AttrList bestAl = AttrList.decide(router, attrs);
        
        if (bestAl == null)
            return null;
        
        return bestAl.getStoreId();
    }
    
    public boolean pairwiseCompare(Router router, int alOne, int alTwo)
    {
        List<Integer> list = new ArrayList<>(2);
        list.add(alOne);
        list.add(alTwo);
        
        // Order is alOne then alTwo. For example, with ids 2 and 5, the result is true only if the
        // decision returns 2.
        return alOne == decideFor(router, list);
    }
    
    /**
     * Returns a virtual BGP decision that describes what the decision for a prefix should be.
     */
    public Integer getModelDecisionForRouter(Router router, int prefix, int vpnId)
    {
        // Collects the id announced for the prefix on every session of the VPN, whatever the local
        // peer. This is the full candidate set a router would see if it heard every announcement.
        ArrayList<Integer> attrIds = new ArrayList<>();
        
        for(Map.Entry<EBGPEntryKey, HashMap<Integer, Integer>> entry : ebgpEntries.entrySet())
        {
            if (entry.getKey().vpnId != vpnId)
                continue;
            
            HashMap<Integer, Integer> secondaryMap = entry.getValue();
            Integer attrId;
            
            if ((attrId = secondaryMap.get(prefix)) != null)
            {
                attrIds.add(attrId);
            }
        }
        
        return decideFor(router, attrIds);
    }

    @Override
    protected boolean preAdd(Simulator sim)
    {
        return true;
    }

    @Override
    protected void postAdd(Simulator sim) { }

    @Override
    protected void preRemove(Simulator sim) { }

    @Override
    protected void postRemove(Simulator sim) { }

    @Override
    public int getPrecedenceModifier()
    {
        // Precedence offset this object reports to the simulator.
        return -100;
    }
    
    public static String getSimObjectId()
    {
        return "ALStore";
    }
    
    public static long getLongSimObjectId()
    {
        // Fixed id passed by the constructor to SimObject, so every ALStore instance carries the
        // same id.
        return -8070450532247928833L;
    }
}
