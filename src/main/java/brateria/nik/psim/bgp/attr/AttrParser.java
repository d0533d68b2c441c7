package brateria.nik.psim.bgp.attr;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

import brateria.nik.psim.bgp.AddressVPNTuple;
import brateria.nik.psim.bgp.BGPSimMXBean;
import brateria.nik.psim.bgp.EBGPRouter;
import brateria.nik.psim.bgp.EBGPSessionConfigToken;

/*
 * Yaml literal parser for bgp messages.
 *
 * Each event is sent to the simulation with a timestamp associated to know when to treat it.
 *
 * Format for updates
 * - attr_list: up to 4 attributes with nice names
 * 		loc_pref: local pref (bgp route selection rule)
 * 		origin: origin (bgp route selection rule)
 * 		med: multi-exit discriminator (bgp route selection rule)
 * 		as_path: list of ASes the announcement went through
 * - to_update: [list of prefixes/addresses/... to affect]
 * - vpn: vpn id, default is -1
 * - at: time to push this config message
 * - local_peers: [a list of router addresses]
 * - remote_peers: [a list of router addresses, this list will be zipped with local_peers]
 *
 * Format for withdraws is the same
 * - to_withdraw: [list of prefixes/addresses/... to affect]
 */
public class AttrParser {

    /**
     * Static state shared by all parse calls and cleared at the start of each one. The key is
     * (local peer, VPN) and the value is the remote peer. A later event for the same key replaces
     * the earlier one.
     */
    private static HashMap<AddressVPNTuple, Integer> ebgpSessionsPeer = new HashMap<AddressVPNTuple, Integer>();
    /**
     * Maps a remote peer to the AS taken from the last element of as_path. The last event seen for
     * that peer wins.
     */
    private static HashMap<Integer, Integer> ebgpSessionsAS = new HashMap<Integer, Integer>();

    /**
     * Missing keys default to 0 and unknown keys are ignored. Each value must load as a YAML
     * integer or integer list, or the casts throw ClassCastException.
     */
    private static AttrList parseAttList(Map<String, Object> map, int nextHop) {
        int locPref = 0;
        int origin = 0;
        int med = 0;

        ArrayList<Integer> asPath = new ArrayList<Integer>();

        for (Map.Entry<String, Object> mapEntry : map.entrySet()) {
            if (mapEntry.getKey().equals("loc_pref")) {
                locPref = (Integer) mapEntry.getValue();
            } else if (mapEntry.getKey().equals("origin")) {
                origin = (Integer) mapEntry.getValue();
            } else if (mapEntry.getKey().equals("med")) {
                med = (Integer) mapEntry.getValue();
            } else if (mapEntry.getKey().equals("as_path")) {
                asPath.addAll((ArrayList<Integer>) mapEntry.getValue());
            }
        }
        return new AttrList(asPath, locPref, origin, med, nextHop);
    }

    private static void parseEvent(Map<String, Object> map, BGPSimMXBean sim) throws RemoteException {

        ArrayList<Integer> toUpdate = new ArrayList<Integer>();
        ArrayList<Integer> toWithdraw = new ArrayList<Integer>();
        ArrayList<Integer> localPeers = new ArrayList<Integer>();
        ArrayList<Integer> remotePeers = new ArrayList<Integer>();
        float at = 0;
        int vpnId = -1;

        Map<String, Object> rawAl = null;
        for (Map.Entry<String, Object> mapEntry : map.entrySet()) {
            if (mapEntry.getKey().equals("attr_list")) {
                rawAl = (Map<String, Object>) mapEntry.getValue();
            } else if (mapEntry.getKey().equals("to_update")) {
                toUpdate.addAll((ArrayList<Integer>) mapEntry.getValue());
            } else if (mapEntry.getKey().equals("at")) {
                // The value must load as a Double, e.g. 1.0. A bare 1 loads as Integer and this
                // cast throws.
                at = ((Double) mapEntry.getValue()).floatValue();
            } else if (mapEntry.getKey().equals("to_withdraw")) {
                toWithdraw.addAll((ArrayList<Integer>) mapEntry.getValue());
            } else if (mapEntry.getKey().equals("local_peers")) {
                localPeers.addAll((ArrayList<Integer>) mapEntry.getValue());
            } else if (mapEntry.getKey().equals("remote_peers")) {
                remotePeers.addAll((ArrayList<Integer>) mapEntry.getValue());
            } else if (mapEntry.getKey().equals("vpn")) {
                vpnId = (Integer) mapEntry.getValue();
            }
        }
        // The two peer lists are paired by index, so their lengths must match.
        if (localPeers.size() != remotePeers.size()) {
            throw new IllegalArgumentException("Bad config");
        }
        for (int i = 0; i < remotePeers.size(); ++i) {
            // Parse the attlist first, so we extract the next hop. An event without one, such as a
            // withdraw-only event, keeps the remote AS that an earlier event gave the peer.
            AttrList al = rawAl == null ? null : parseAttList(rawAl, localPeers.get(i));
            Integer remoteAS = al == null ? ebgpSessionsAS.get(remotePeers.get(i)) : al.getNeighborAs();

            if (!toUpdate.isEmpty()) {
                sim.sendEBGPUpdate(remotePeers.get(i),
                        localPeers.get(i),
                        toUpdate,
                        al.locPref,
                        al.origin,
                        al.med,
                        al.asPath,
                        vpnId,
                        at);
            }
            if (!toWithdraw.isEmpty()) {
                sim.sendEBGPWithdraw(remotePeers.get(i), localPeers.get(i), toWithdraw, vpnId, at);
            }
            // Sessions are recorded for withdraw events too, not only updates.
            ebgpSessionsPeer.put(new AddressVPNTuple(localPeers.get(i), vpnId), remotePeers.get(i));
            ebgpSessionsAS.put(remotePeers.get(i), remoteAS);

        }
    }

    private static void parseChunk(Yaml yaml, String chunk, BGPSimMXBean sim) throws RemoteException {
        ArrayList<Map<String, Object>> data = (ArrayList<Map<String, Object>>) yaml.load(chunk);
        for (Map<String, Object> map : data) {
            parseEvent(map, sim);
        }
    }

    /**
     * Reads the file one character at a time and hands each complete chunk to YAML. Each chunk
     * must load as a list of event maps.
     */
    public static void parse(BGPSimMXBean sim, String fileName) throws IOException {

        ebgpSessionsAS.clear();
        ebgpSessionsPeer.clear();

        Yaml yaml = new Yaml();
        System.out.println("Parsing started");

        int curr_char_int;
        char curr_char;
        String buffer = "";

        /* For yaml to parse we need a minimum of content, here we read until the start of the
         * element of the next event. This is, as is, pretty strict in the format, be careful
         */
        try (BufferedReader br = new BufferedReader(new FileReader(fileName))) {
            while ((curr_char_int = br.read()) != -1){
                curr_char = (char) curr_char_int;
                // A '-' at the start of a line ends the chunk once a '[' has been seen in it; a '-'
                // inside an event, such as a negative number's, does not.
                if (curr_char == '-' && buffer.endsWith("\n") && buffer.contains("[")) {
                    parseChunk(yaml, buffer, sim);
                    // The new chunk starts with the '-' that triggered the flush, so it still loads
                    // as a YAML list item.
                    buffer = Character.toString(curr_char);
                } else {
                    buffer += curr_char;
                }
            }
        }
        // What is left at the end of the file is its last event.
        if (buffer.contains("[")) {
            parseChunk(yaml, buffer, sim);
        }

        // Sends one session token per (local peer, VPN) pair. The remote AS is looked up through
        // the remote peer.
        for (Map.Entry<AddressVPNTuple, Integer> sessionEntry : ebgpSessionsPeer.entrySet()) {
            sim.addConfigToken(EBGPRouter.getLongSimObjectId(sessionEntry.getKey().getAddress()),
                    new EBGPSessionConfigToken(sessionEntry.getValue(),
                    ebgpSessionsAS.get(sessionEntry.getValue()),
                    sessionEntry.getKey().getVpnId()));
        }

        System.out.println("Parsing done");
    }
}
