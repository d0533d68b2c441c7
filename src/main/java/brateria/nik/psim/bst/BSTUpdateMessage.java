/*
 * Carries one BSTW route update or withdrawal, flooded between routers. Each copy keeps the entry
 * point, its generation and a sequence number, and the receiving BSTRouter uses these to drop
 * repeats before it applies and forwards the message. Delivery calls onReceive, which hands the
 * message to the router at which it arrived. Forwarded copies come from makeCopy, so only the
 * source and destination change from hop to hop.
 */
package brateria.nik.psim.bst;

import java.util.Collections;
import java.util.List;

import brateria.nik.psim.base.Message;
import brateria.nik.psim.instrumentation.Constants;

public class BSTUpdateMessage extends Message{

    private final List<Integer> toUpdate;
    private final List<Integer> toWithdraw;
    private final int alId;
    private final int vpnId;
    private final int bstSeq;        //seq number for bcast
	private final int entryPoint; //address of bcaster
	private final int gen;
    private final int type;
    
    
    public BSTUpdateMessage(int src, int dest, List<Integer> toUpdate, List<Integer> toWithdraw,int alId,int vpnId,
            int entryPoint,int bstSeq,int gen){
        super(src, dest, true);
        // toWithdraw is a read-only view and toUpdate stays open to addToUpdate; copies made by
        // makeCopy share the same underlying lists.
        this.toUpdate = toUpdate;
        this.toWithdraw = Collections.unmodifiableList(toWithdraw);
        this.alId=alId;      
        this.vpnId=vpnId;
		this.bstSeq=bstSeq;
		this.entryPoint=entryPoint;
		this.gen=gen;
        // A tie, including two empty lists, counts as an update; for example, a withdrawal of one
        // prefix (toWithdraw size 1, toUpdate size 0) gets the withdraw type.
        if(toWithdraw.size()>toUpdate.size()){
            type=Constants.MSG_TYPE_BSTW_WITHDRAW;
        }else{
            type=Constants.MSG_TYPE_BSTW_UPDATE;
        }
        
    }
    
    
    
    @Override
    public void onReceive() {
        // The receiving router must be a BSTRouter, or this cast throws.
        BSTRouter router = (BSTRouter) (receivedAtRouter);
        router.handleBSTWUpdateMessage(this);
    }
    
    /**
     * This changes the list shared with every copy made by makeCopy, and it throws if the caller
     * passed in a read-only list.
     */
    void addToUpdate(Integer prefix){
        toUpdate.add(prefix);
    }
    
    public int getVpnId(){
        return vpnId;
    }

    public int getAlId() {
        return alId;
    }

    public List<Integer> getToUpdate() {
        return toUpdate;
    }

    public List<Integer> getToWithdraw() {
        return toWithdraw;
    }

    //Needed since forwarding changes the from and to addresses
    public BSTUpdateMessage makeCopy(BSTUpdateMessage oldMsg,int newSrc,int newDest){
        // Keeps the entry point, sequence and generation unchanged, so every router filters all
        // copies of one broadcast under the same key.
        return new BSTUpdateMessage(newSrc, newDest, toUpdate, toWithdraw, alId, vpnId, entryPoint, bstSeq, gen);        
    }
    
    @Override
    public String toString() {
        return super.toString() + " to up: " + toUpdate + " to w: " + toWithdraw + " alId: " + alId + " bstSeq: " + bstSeq + " entryPoint: " + entryPoint;
    }

    @Override
    public void onDiscard() {
    }

	public int getEntryPoint(){
		return entryPoint;
	}
	
	public int getGen(){
		return gen;
	}

    public int getBSTSeq() {
        return bstSeq;
    }

    @Override
    public int getType() {
        return type;
    }

    @Override
    public String getDesc() {
       // The label depends on whether toUpdate is empty, not on type, so a message that has both
       // updated and withdrawn prefixes is described as an update.
       if(!toUpdate.isEmpty()){
			return super.toString()+" iBGP UDPATE\nprefixes: " + toUpdate + "\nattr: "+alId;
		}else{
			return super.toString()+" iBGP WITHDRAW\nprefixes: " + toWithdraw;
		}
    }      
}
