/*
 * Holds one routing-table entry: a prefix learned from a peer, tied to an attribute-list id kept
 * in an ALStore. It compares itself with other entries by asking the store to run the BGP decision
 * over their two attribute lists. It also checks whether the store still maps its prefix to the
 * same list on its session. Withdrawn routes use the `ALStore.WITHDRAW_AL` id.
 */
package brateria.nik.psim.bgp;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import brateria.nik.psim.bgp.attr.ALStore;

public class RIBEntry implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * Fields are package-private and final, so entries are immutable value objects that other
     * classes in the package read directly.
     */
    final int peerId;
    final int alId;
    final boolean active;
    final int prefix;
    final Object protocolSpecificInfo;
    
    public RIBEntry(int peerId, int alId, int prefix, boolean active, Object protocolSpecificInfo)
    {
        this.peerId = peerId;
        this.alId = alId;
        this.active = active;
        this.prefix = prefix;
        this.protocolSpecificInfo = protocolSpecificInfo;
    }
    
    public RIBEntry(int peerId, int alId, int prefix, boolean active)
    {
        this(peerId, alId, prefix, active, null);
    }
    
    @Override
    public String toString()
    {
        if (protocolSpecificInfo == null)
            return "P: " + prefix + " PE: " + peerId + " AL: " + alId;
        else
            return "P: " + prefix + " PE: " + peerId + " AL: " + alId + " INF: " + protocolSpecificInfo;
    }

    /**
     * Equality uses peer, attribute list, prefix, active and protocolSpecificInfo, as hashCode
     * does.
     */
    @Override
    public boolean equals(Object obj)
    {
        if (obj == null)
            return false;
        
        if (getClass() != obj.getClass())
            return false;
        
        RIBEntry other = (RIBEntry) obj;
        
        if (peerId != other.peerId)
            return false;
        
        if (alId != other.alId)
            return false;
        
        if (prefix != other.prefix)
            return false;
        
        if (active != other.active)
            return false;
        
        return Objects.equals(protocolSpecificInfo, other.protocolSpecificInfo);
    }

    @Override
    public int hashCode()
    {
        // Uses the same five fields as `equals`, so equal entries always hash alike. A null
        // `protocolSpecificInfo` counts as 0.
        int hash = 7;
        hash = 19 * hash + peerId;
        hash = 19 * hash + alId;
        hash = 19 * hash + (active?1:0);
        hash = 19 * hash + prefix;
        hash = 19 * hash + (protocolSpecificInfo!=null?protocolSpecificInfo.hashCode():0);
        return hash;
    }
    
    /**
     * A missing competitor counts as a loss for it, so any entry beats null.
     */
    public boolean pairwiseBetter(RIBEntry other, EBGPRouter router, ALStore store)
    {
        if (other == null)
            return true;
        
        return pairwiseBetter(other.alId, router, store);
    }
    
    /**
     * Returns true when this entry's attribute list wins against `otherAl` for the given router. A
     * withdrawal always loses: with `alId` 3 and `otherAl` -1 the result is true, and swapped it
     * is false. The store decides only when both ids are real lists.
     */
    public boolean pairwiseBetter(int otherAl, EBGPRouter router, ALStore store)
    {
        List<Integer> list = new ArrayList<>(2);
        list.add(otherAl);
        list.add(alId);
        
        // Two withdrawals give no winner, so they are rejected rather than given an arbitrary
        // order.
        if (otherAl == ALStore.WITHDRAW_AL && alId == ALStore.WITHDRAW_AL)
            throw new IllegalStateException("Comparing withdraw with withdraw");
        
        if (otherAl == ALStore.WITHDRAW_AL)
            return true;
        
        if (alId == ALStore.WITHDRAW_AL)
            return false;
        
        // The competitor is listed first and this entry second. The entry wins only if the store's
        // chosen id equals its own.
        return alId == store.decideFor(router, list);
    }

    public int getPeerId()
    {
        return peerId;
    }

    public int getAlId()
    {
        return alId;
    }

    public int getPrefix()
    {
        return prefix;
    }
    
    public Object getProtocolSpecificInfo()
    {
        return protocolSpecificInfo;
    }
    
    /**
     * Valid means the store still records this same attribute-list id for this prefix on the
     * session keyed by (router address, peer, VPN). A session with no map at all makes the entry
     * stale.
     */
    public boolean stillValid(EBGPRouter router, ALStore store, int vpnId)
    {
        HashMap<Integer, Integer> updates;

        if ((updates = store.getUpdatesForSession(router.getAddress(), peerId, vpnId)) != null)
        {
            // The prefix may have been withdrawn while the session still carries others
            Integer current = updates.get(prefix);
            return current != null && alId == current;
        }
        
        return false;
    }
}
