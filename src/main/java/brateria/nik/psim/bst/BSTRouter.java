package brateria.nik.psim.bst;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import brateria.nik.psim.base.AddSimObjectEvent;
import brateria.nik.psim.base.Link;
import brateria.nik.psim.base.Router;
import brateria.nik.psim.base.SimObject;
import brateria.nik.psim.bgp.EBGPRouter;
import brateria.nik.psim.bgp.RIBEntry;
import brateria.nik.psim.instrumentation.ExitPointSwitchInstHelper;

/**
 * Node in BSTW.  
 */
public class BSTRouter extends EBGPRouter {
        
    /**
     * Generation counter shared by all routers. getGen returns the value before advancing it, so
     * the first router gets -1, the next 0, and so on.
     */
    private static int lastGen=-1;
    
    /**
     * Returns the current generation # and advances the counter. 
     * NOTE: This is NOT thread-safe. 
     */
    private static int getGen(){
        return lastGen++;
    }
    
    /* Tuple of (entry point address, generation). Used as a key to store per-router sequences for message processing. */
    private class BSTEntryPointTuple{
        final int address;
        final int gen;
        public BSTEntryPointTuple(int address,int gen){
            this.address=address;
            this.gen=gen;
        }
        
        @Override
        public boolean equals(Object obj) {
            if(obj instanceof BSTEntryPointTuple){
                BSTEntryPointTuple o=(BSTEntryPointTuple)obj;
                return o.address==address && o.gen==gen;
            }
            return false;
        }

        @Override
        public int hashCode() {
            // Must stay consistent with equals: both use only address and gen.
            int hash = 3;
            hash = 37 * hash + this.address;
            hash = 37 * hash + this.gen;
            return hash;
        }
        
        
    }
    
    private final Set<Integer> neighbors=new HashSet<>();
    //Map from entry point addresses to sequence # used - used to filter out messages
    private final Map<BSTEntryPointTuple,Integer> entrySequences=new HashMap<>();
    private final int gen;
    //Counters - for instrumentation
    private int externalUpdatesRecv;
    private int internalUpdatesRecv;
    private int updatesSent;
    private int updatesSentBR;
    //BR is Border Router 
    private int updatesRecvBR;
    private int fibUpdates;
    private int fibUpdatesBR;
    private int fibAddsDels;
    private int fibAddsDelsBR;
    
    public BSTRouter(Integer address) {
        super(address);
        this.gen = getGen();
    }

    @Override
    public SimObject clone() {
        // A failed router comes back as a new BSTRouter with the same address.
        return new BSTRouter(address);
    }

    
    /**
     * Returns seq of last message received from entry point 
     * @param address
     * @param gen
     */
    private Integer getEntrySequence(int address, int gen){
        return entrySequences.get(new BSTEntryPointTuple(address, gen)); 
    }
    
    /**
     * Updates seq of last message received from entry point 
     * @param address
     * @param gen
     * @param seq
     */
    private void updateEntrySequence(int address, int gen, int seq){
        entrySequences.put(new BSTEntryPointTuple(address, gen),seq); 
    }
  
    /**
     * Increments own sequence, returns new one. 
     */
    private int incrementOwnSequence(){
        // The router's own sequence lives in the same map under its own key. Its own broadcasts
        // that come back through neighbors are therefore dropped by the sequence filter. The first
        // call returns 0.
        BSTEntryPointTuple key=new BSTEntryPointTuple(address, gen);
        Integer curr=entrySequences.get(key);
        if(curr==null) curr=-1;
        entrySequences.put(key, curr+1);
        return curr+1;
    }
    
    @Override
    public void attach(Link link, Router otherEndpoint) {
        super.attach(link,otherEndpoint);
        neighbors.add(otherEndpoint.getAddress());
    }
    
    @Override
    public void detach(Router otherEndpoint) {
        super.detach(otherEndpoint);
        neighbors.remove(otherEndpoint.getAddress());
    }
    
    @Override
    public void updatePrefix(int peer, int prefix,int vpnId,int newAttrListId) {
        super.updatePrefix(peer, prefix,vpnId,newAttrListId); //must be done first
        
        // Only peers numbered above 10000 count as external updates. Updates applied from
        // handleBSTWUpdateMessage pass the entry point address as the peer.
        if(peer > LOCAL_SPLIT){
            info("Received eBGP update for {0} al {1}", prefix,newAttrListId);
            
            externalUpdatesRecv++;
            
            if(isBR()){
                updatesRecvBR++;
            }
        }
    }

    void sendUpdate(int prefix,int alId,int vpnId) {
        List<Integer> toUpdate = new ArrayList<>();
        List<Integer> toWithdraw = new ArrayList<>();

        // alId -1 marks a withdraw. Each message carries exactly one prefix, in one of the two
        // lists.
        if (alId != -1) {
            toUpdate.add(prefix);
        } else {
            toWithdraw.add(prefix);
        }
        // src, dest and entryPoint are all this router. A fresh sequence per message lets each
        // receiver accept it once.
        BSTUpdateMessage msg = new BSTUpdateMessage(address, address, toUpdate, toWithdraw, alId, vpnId,address,incrementOwnSequence(),gen);
        
        bcastMessage(msg);
    }
    
    /**
     * Send a withdraw for a prefix
     */
    void sendWithdraw(int prefix,int vpnId){
        sendUpdate(prefix, -1,vpnId);
    }
    
    /**
     * Handle received BSTW update message. 
     */
    void handleBSTWUpdateMessage(BSTUpdateMessage msg) {
        info("Received BST update {0} added at: {1} seq: {2}", msg, msg.addedAt(), msg.getSeq());
        
        internalUpdatesRecv++;
        if(isBR()){
            updatesRecvBR++;
        }
        
        //filter based on seq number
        Integer currSeq=getEntrySequence(msg.getEntryPoint(),msg.getGen());
        if(currSeq!=null && currSeq>=msg.getBSTSeq()){
            info("Stopped BST update {0}", msg);
            return;
        }
		// Recorded before the prefixes are applied and the message is forwarded.
		updateEntrySequence(msg.getEntryPoint(), msg.getGen(), msg.getBSTSeq());

        for (Integer prefix : msg.getToUpdate()) {
            updatePrefix(msg.getEntryPoint(), prefix, msg.getVpnId(), msg.getAlId());
        }
        for (Integer prefix : msg.getToWithdraw()) {
            withdrawPrefix(msg.getEntryPoint(), prefix, msg.getVpnId());
        }
        
        // Forwarded to every neighbor except the previous hop.
        bcastMessage(msg);
        
    }
    
    void bcastMessage(BSTUpdateMessage msg){
               
        for(Integer neighbor: neighbors){
            // msg.src is the previous hop, because forwarded copies set src to the forwarding
            // router.
            if(neighbor!=msg.src){
                updatesSent++;
                if(isBR()){
                    updatesSentBR++;
                }
                //Make a copy for forwarding; keep original intact
                BSTUpdateMessage newMsg = msg.makeCopy(msg,address,neighbor);
                sim.enqueueEvent(new AddSimObjectEvent(newMsg));
            }
        }
    }
    
    /**
     * Can NOT change or create new prefixes!!! 
     * @param prefix 
     */
    @Override
    protected void activeBgpRouteUpdated(int peer, int prefix,int vpnId, RIBEntry oldEntry, RIBEntry newEntry){
        // Both entries present counts as a route change. Exactly one null counts as an add or a
        // delete.
        if((oldEntry!=null) && (newEntry!=null)){
            fibUpdates++;
            if(isBR()){
                fibUpdatesBR++;
            }
        } else{ // one entry is null - an add or a delete
            fibAddsDels++;
            if(isBR()){
                fibAddsDelsBR++;
            }
        }
        info("BST active prefix changed for {0} {1} -> {2} (peer {3})", prefix, oldEntry, newEntry, peer);
        if(newEntry==null) {
            if (oldEntry ==null) throw new IllegalStateException("null updated to null");
            // Only changes whose route comes from an eBGP peer are announced by this router.
            if(isPeerEBGP(oldEntry.getPeerId(), vpnId)) {
                sendWithdraw(prefix,vpnId);
            }
        }else{
            if(isPeerEBGP(newEntry.getPeerId(), vpnId)){
                sendUpdate(prefix, newEntry.getAlId(),vpnId);
            }else if(oldEntry!=null && isPeerEBGP(oldEntry.getPeerId(), vpnId)){
                    // If the new isn't EBGP route, we know that if the old was EBGP we have
                    // to *withdraw* it (independnet if we have any other EBGP routes)
                    sendWithdraw(prefix,vpnId);
            }
        }
        //inst helper
        
        Integer newLocalNextHop;
        ExitPointSwitchInstHelper helper;
        // handle nexthop info if necessary
        if(newEntry!=null && (newLocalNextHop = getLocalNextHopTo(newEntry.getAlId()))!=null){
            helper = new ExitPointSwitchInstHelper(prefix, newLocalNextHop, getGlobalNextHopTo(newEntry.getAlId()), getAddress());
        } else {
            helper = new ExitPointSwitchInstHelper(prefix, -1, -1, getAddress());
        }
        sim.dumpOneInstHelper(helper);
    }

    @Override
    public int getNumExternalUpdatesRecv() {
        return externalUpdatesRecv;
    }

    @Override
    public int getNumInternalUpdatesRecv() {
        return internalUpdatesRecv;
    }

    @Override
    public int getNumUpdatesSent() {
        return updatesSent;
    }
    
    @Override
    public int getNumUpdatesSentBR() {
        return updatesSentBR;
    }

    @Override
    public int getNumUpdatesRecvBR() {
        return updatesRecvBR;
    }

    @Override
    public int getNumFIBAddsDels() {
        return fibAddsDels;
    }

    @Override
    public int getNumFIBUpdates() {
        return fibUpdates;
    }
    
    @Override
    public int getNumFIBAddsDelsBR() {
        return fibAddsDelsBR;
    }

    @Override
    public int getNumFIBUpdatesBR() {
        return fibUpdatesBR;
    }
    
    
}
