/*
 * Defines the keys under which the instrumentation helpers file their results in the shared tokens
 * map, plus integer message-type codes. The keys are compared by value, not by name:
 * PrefixStateInstHelper matches status strings against the PREFIX_STATE_* values with equals.
 * Because of this, giving two keys the same string would make their entries collide.
 */
package brateria.nik.psim.instrumentation;

public class Constants
{

    /**
     * The private constructor stops the class being instantiated, since it only holds static
     * values.
     */
    private Constants()
    {
    }


    /**
     * These are top-level keys in the tokens map. Each helper stores its whole result under one or
     * more of them, so the string values must stay distinct.
     */
    public static String PREFIXES_STORED = "0";
    public static String GRAPH = "1";

    //Simulator-level stats
    public static String SIM_PROFILE = "2";
    /**
     * These are nested keys inside the map that SimProfileInstHelper stores under SIM_PROFILE, not
     * keys in the tokens map itself.
     */
    public static String SIM_PROFILE_QUEUE_OCCUPANCY = "3";
    public static String SIM_PROFILE_ACTIVE_OBJECTS = "4";

    public static String TOTAL_LINK_USAGE = "5";
    public static String LINK_USAGE = "6";

    public static String GENERAL_BGP_STATS = "7";
    public static String UPDATES_RECEIVED_INTERNAL = "9";

    public static String UPDATES_RECEIVED_EXTERNAL = "10";
    public static String UPDATES_SENT = "11";

    public static String UPDATES_RECEIVED_AT_BRS = "14";

    public static String UPDATES_SENT_AT_BRS = "15";
    public static String SIM_PROFILE_SET_STORE_SIZE = "16";

    public static String SIM_PROFILE_LOG_STORE_SIZE = "17";
    public static String SIM_PROFILE_LIST_STORE_SIZE = "18";

    /**
     * The first two are top-level keys. The four after them serve twice: as each router's status
     * value in the breakdown map and as counter keys in the totals map.
     */
    public static String PREFIX_STATE_BREAKDOWN = "19";
    public static String PREFIX_STATE_TOTAL = "20";
    public static String PREFIX_STATE_CORRECT_EXIT = "21";
    public static String PREFIX_STATE_INCORRECT_EXIT = "22";
    public static String PREFIX_STATE_LOOP = "23";
    public static String PREFIX_STATE_HOLE = "24";

    public static String FIB_UPDATES = "25";
    public static String FIB_UPDATES_BR = "26";

    public static String FIB_ADDSDELS = "27";
    public static String FIB_ADDSDELS_BR = "28";

    public static String EXIT_POINT_SWITCH = "29";
    public static String GLOBAL_NEXT_HOP_SWITCH = "30";


    public static String MESSAGES_SENT = "31";
    public static String MESSAGES_RECEIVED = "32";

    /**
     * These are int codes, kept apart from the string keys above. A code such as 21 does not clash
     * with the string "21", because they are different types and are used in different places.
     */
    public static int MSG_TYPE_BGP_KEEPALIVE = 20;
    public static int MSG_TYPE_BGP_UPDATE = 21;
    public static int MSG_TYPE_BGP_WITHDRAW = 22;

    public static int MSG_TYPE_ERIC_WS = 23;
    public static int MSG_TYPE_ERIC_CHILD = 24;
    public static int MSG_TYPE_ERIC_LOG_UPDATE = 25;
    public static int MSG_TYPE_ERIC_LOG_WITHDRAW = 26;
    public static int MSG_TYPE_BST_UPDATE = 27;
    public static int MSG_TYPE_BST_WITHDRAW = 28;

    public static int MSG_TYPE_EBGP_UPDATE = 29;
    public static int MSG_TYPE_BSTW_UPDATE = 30;
    public static int MSG_TYPE_BSTW_WITHDRAW = 31;


    public static int MSG_TYPE_ERIC_NOT_USING_REQUEST = 32;
    public static int MSG_TYPE_ERIC_NOT_USING_REPLY = 33;


    public static int MSG_TYPE_LOOP_CHATTY_UPDATE = 34;
    public static int MSG_TYPE_LOOP_CHATTY_ACTIVATION = 35;

    public static int MSG_TYPE_LOOP_2PC_COMMIT = 36;

    public static int MSG_TYPE_LOOP_2PC_COMMIT_ACK = 37;

    public static int MSG_TYPE_LOOP_2PC_LEAF_COMMIT = 38;

    public static int MSG_TYPE_DBF_MSG_QUERY = 39;
    public static int MSG_TYPE_DBF_MSG_UPDATE = 40;
    public static int MSG_TYPE_DBF_MSG_REPLY = 41;

    public static int MSG_TYPE_DBF_MSG_EXTERNAL_ROUTE_UPDATE = 42;
    public static int MSG_TYPE_DBF_MSG_EXTERNAL_ROUTE_QUERY = 43;
    public static int MSG_TYPE_DBF_MSG_EXTERNAL_ROUTE_REPLY = 44;

    public static int MSG_TYPE_LOOP_CHATTY_WITHDRAW = 45;
}
