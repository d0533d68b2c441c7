/*
 * Holds the message type codes for DUAL messages, picked by DualMessage.getType.
 */
package brateria.nik.psim.dual;

public class Constants {


    private Constants() {
    }
    
    public static int MSG_TYPE_DBF_MSG_QUERY = 39;
    public static int MSG_TYPE_DBF_MSG_UPDATE = 40;
    public static int MSG_TYPE_DBF_MSG_REPLY = 41;
    
    /**
     * These external-route codes apply to prefixes at or above Router.LOCAL_SPLIT.
     */
    public static int MSG_TYPE_DBF_MSG_EXTERNAL_ROUTE_UPDATE = 42;
    public static int MSG_TYPE_DBF_MSG_EXTERNAL_ROUTE_QUERY = 43;
    public static int MSG_TYPE_DBF_MSG_EXTERNAL_ROUTE_REPLY = 44;
    

}
