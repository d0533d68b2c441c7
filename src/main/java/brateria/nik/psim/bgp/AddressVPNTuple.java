/*
 * Immutable pair of address and VPN id that works as a value key: equals compares both ints and
 * hashCode mixes them, so equal tuples hash alike.
 */
package brateria.nik.psim.bgp;

public class AddressVPNTuple {
    private final int address;
    private final int vpnId;
    /**
     * The first argument, named peerId, is stored as the address.
     */
    public AddressVPNTuple(int peerId, int vpnId) {
        this.address = peerId;
        this.vpnId = vpnId;
    }

    /**
     * @return the address
     */
    public int getAddress() {
        return address;
    }

    /**
     * @return the vpnId
     */
    public int getVpnId() {
        return vpnId;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof AddressVPNTuple)) return false;
        AddressVPNTuple otherTuple = (AddressVPNTuple) other;
        if ((otherTuple.address == this.address) && (otherTuple.vpnId == this.vpnId)) return true;
        return false;
    }

    @Override
    public String toString() {
        return "(address: " + address + " vpn: " + vpnId + ")";
    }

    @Override
    public int hashCode() {
        // With address 1 and vpn 2: 37*7+1=260, then 37*260+2=9622.
        int hash = 7;
        hash = 37 * hash + address;
        hash = 37 * hash + vpnId;
        return hash;
    }
}
