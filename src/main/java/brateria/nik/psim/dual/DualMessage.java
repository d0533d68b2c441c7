/*
 * Carries one DUAL distance message (update, query or reply) for a prefix, with an optional extra
 * info object. On delivery it passes its source, prefix, distance, type and info to the receiving
 * DualRouter, and it reports a numeric type code used for instrumentation.
 */
package brateria.nik.psim.dual;

import brateria.nik.psim.base.Message;
import brateria.nik.psim.base.Router;

public class DualMessage extends Message{

    final MessageType type;
    final int prefix;
    final int distance;
    final Object info;

    
    public DualMessage(int src, int dest, int prefix, int distance,MessageType type,Object info) {
        super(src,dest,true);
        this.distance = distance;
        this.prefix = prefix;
        this.type = type;
        this.info=info;
    }
    
    @Override
    protected void onReceive() {
        DualRouter router = (DualRouter)this.receivedAtRouter;
        // A router that is no longer in the simulation ignores the message silently.
        if(router.isInSim()){
            // Only messages whose trace holds exactly two entries are handled; a trace of any
            // other length is logged and the message is dropped.
            if(getTraceSize()!=2){
                router.info("Will ignore message {0} - bad trace {1}", this,getTrace());
                return;
            }
            router.handleMessage(src, prefix ,distance,type,info);
        }
        
    }

    @Override
    protected void onDiscard() {
    }

    @Override
    public int getType() {
        // prefixes from 10000 on are external routes
        if(prefix < Router.LOCAL_SPLIT){
            // For example, an UPDATE for a prefix below the split goes to the last branch and
            // returns 40, and the same type at or above the split returns 42.
            if(type==MessageType.QUERY){
                return Constants.MSG_TYPE_DBF_MSG_QUERY;
            }else if(type==MessageType.REPLY){
                return Constants.MSG_TYPE_DBF_MSG_REPLY;
            }else{
                return Constants.MSG_TYPE_DBF_MSG_UPDATE;
            }
        }else{
            if(type==MessageType.QUERY){
                return Constants.MSG_TYPE_DBF_MSG_EXTERNAL_ROUTE_QUERY;
            }else if(type==MessageType.REPLY){
                return Constants.MSG_TYPE_DBF_MSG_EXTERNAL_ROUTE_REPLY;
            }else{
                return Constants.MSG_TYPE_DBF_MSG_EXTERNAL_ROUTE_UPDATE;
            }
        }
    }
    
    
}
