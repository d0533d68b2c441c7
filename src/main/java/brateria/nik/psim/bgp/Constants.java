/*
 * Integer codes for BGP keepalive, update, withdraw and eBGP update message types.
 */
package brateria.nik.psim.bgp;

public class Constants {
	public static int MSG_TYPE_BGP_KEEPALIVE=20;
	public static int MSG_TYPE_BGP_UPDATE=21;
	public static int MSG_TYPE_BGP_WITHDRAW=22;
	public static int MSG_TYPE_EBGP_UPDATE=29;

	private Constants() {
	};
}
