/*
 * Generates random BGP announcements and withdrawals for test scenarios. It can inject them
 * straight into a running simulator through its management bean, or write them as YAML documents
 * to a file. Border routers, external peers and remote AS numbers come as parallel arrays indexed
 * together. Prefixes are numbered from MIN_PREF, and each prefix's announcement per remote AS
 * carries one random attribute list. The static fields hold the results of the most recent
 * generation call.
 */
package brateria.nik.psim.bgp.attr;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

import brateria.nik.psim.bgp.BGPSimMXBean;
import brateria.nik.psim.bgp.EBGPRouter;
import brateria.nik.psim.bgp.EBGPSessionConfigToken;

public class AttrGen
{
    public static final int MIN_LP = 0;
    public static final int MAX_LP = 100;
    public static final int MIN_AS_MEMBER = 220;
    public static final int MAX_AS_MEMBER = 550;
    public static final int MIN_AS_LEN = 2;
    public static final int MAX_AS_LEN = 7;
    public static final int MIN_ORIG = 0;
    public static final int MAX_ORIG = 3;
    public static final int MIN_MED = 0;
    public static final int MAX_MED = 10;
    public static final int N_PREF = 1;
    public static final int MIN_PREF = 10000;
    public static final float START_AT = 15.0f;
    public static final float END_AT = 50.0f;
    /**
     * With both bounds equal, the VPN range is empty, so generated entries all use this single
     * value.
     */
    public static final int MIN_VPN = -1;
    public static final int MAX_VPN = -1;
    
    /**
     * BRS, PEERS and RAS are parallel: index j pairs border router BRS[j] with peer PEERS[j] in
     * remote AS RAS[j].
     */
    public static final int BRS[] = {1, 2};
    public static final int PEERS[] = {11000, 12000};
    public static final int RAS[] = {110, 111};
    
    public static final float WITHDRAW_CHANCE = 0.5f;
    
    /**
     * Shared static state, replaced at the start of each generate call.
     */
    static ArrayList<HashMap<String, Object>> dataToYaml;
    static ArrayList<AttrList> data;
    static Random rnd;
    
    /**
     * Flattens the four attributes into a string-keyed map for YAML. The AS path is copied into a
     * fresh ArrayList.
     */
    static HashMap<String, Object> alToYaml(AttrList al)
    {
        HashMap<String, Object> returnMap = new HashMap<>();
        
        returnMap.put("as_path", new ArrayList<>(al.asPath));
        returnMap.put("loc_pref", al.locPref);
        returnMap.put("origin", al.origin);
        returnMap.put("med", al.med);
        
        return returnMap;
    }
    
    /**
     * Announces one prefix at a random time in [atMin, atMax). For example, atMin 15, atMax 50 and
     * a draw of 0.2 give 22. Local preference, path length, origin and MED are fixed by passing
     * each as both bounds; only the AS members vary, within 500..800.
     */
    public static void updateSingle(BGPSimMXBean sim, Random rnd, int pref, int br, int peer, int ra, int vpn, float atMin, float atMax, int lpref, int pathLen, int origin, int med) throws RemoteException
    {
        ArrayList<Integer> toUpdate = new ArrayList<>();
        float at = (atMax - atMin)*rnd.nextFloat() + atMin;
        
        AttrList al = AttrList.genRandom(rnd, lpref, lpref, 500, 800, pathLen, pathLen, origin, origin, med, med, br, ra);
        
        toUpdate.add(pref);
        
        sim.sendEBGPUpdate(peer, br, toUpdate, al.locPref, al.origin, al.med, al.asPath, vpn, at);
    }
    
    /**
     * Same announcement as above, but at exactly the given time.
     */
    public static void updateSingle(BGPSimMXBean sim, Random rnd, int pref, int br, int peer, int ra, int vpn, float at, int lpref, int pathLen, int origin, int med) throws RemoteException
    {
        ArrayList<Integer> toUpdate = new ArrayList<>();
        
        AttrList al = AttrList.genRandom(rnd, lpref, lpref, 500, 800, pathLen, pathLen, origin, origin, med, med, br, ra);
        
        toUpdate.add(pref);
        
        sim.sendEBGPUpdate(peer, br, toUpdate, al.locPref, al.origin, al.med, al.asPath, vpn, at);
    }
    
    /**
     * Withdraws one prefix at a random time in [atMin, atMax); `ra` is not used.
     */
    public static void withdrawSingle(BGPSimMXBean sim, Random rnd, int pref, int br, int peer, int ra, int vpn, float atMin, float atMax) throws RemoteException
    {
        float at = (atMax - atMin)*rnd.nextFloat() + atMin;
        ArrayList<Integer> toWithdraw = new ArrayList<>();
        
        toWithdraw.add(pref);
        sim.sendEBGPWithdraw(peer, br, toWithdraw, vpn, at);
    }
    
    /**
     * Withdraws one prefix at exactly the given time.
     */
    public static void withdrawSingle(BGPSimMXBean sim, Random rnd, int pref, int br, int peer, int ra, int vpn, float at) throws RemoteException
    {
        ArrayList<Integer> toWithdraw = new ArrayList<>();
        
        toWithdraw.add(pref);
        sim.sendEBGPWithdraw(peer, br, toWithdraw, vpn, at);
    }
    
    /**
     * Attaches a session config token to the border router's simulation object, naming the peer,
     * remote AS and VPN.
     */
    public static void openExtSession(BGPSimMXBean sim, int br, int peer, int ra, int vpn) throws RemoteException
    {
        sim.addConfigToken(EBGPRouter.getLongSimObjectId(br), new EBGPSessionConfigToken(peer, ra, vpn));
    }
    
    /**
     * For each prefix and each index j, sends an update from peers[j] to brs[j] in vpns[j] at a
     * time in [startAt, endAt). It may also schedule a later withdrawal. brs, peers and vpns must
     * be at least as long as ras.
     */
    public static void generateToSim(BGPSimMXBean sim, int npref, float wChance, int[] brs, int[] peers, int[] ras, int[] vpns, float startAt, float endAt, float minWithdrawWait, Random rnd) throws RemoteException
    {
        data = new ArrayList<>();
        
        for (int i = 0; i < npref; i++)
        {
            // Per-prefix cache, so repeated AS numbers in ras share one attribute list for that
            // prefix.
            HashMap<Integer, AttrList> remoteAttrs = new HashMap<>();
            int prefix = MIN_PREF + i;
            
            for (int j = 0; j < ras.length; j++)
            {
                int remoteAs = ras[j];
                ArrayList<Integer> toUpdate = new ArrayList<>();
                float injectAt = (endAt - startAt)*rnd.nextFloat() + startAt;
                toUpdate.add(prefix);
                
                AttrList al;
                if ((al = remoteAttrs.get(remoteAs)) == null)
                {
                    al = AttrList.genRandom(rnd, MIN_LP, MAX_LP, MIN_AS_MEMBER, MAX_AS_MEMBER, MIN_AS_LEN, 
                            MAX_AS_LEN, MIN_ORIG, MAX_ORIG, MIN_MED, MAX_MED, 999, remoteAs);
                }
                
                remoteAttrs.put(remoteAs, al);
                
                sim.sendEBGPUpdate(peers[j], brs[j], toUpdate, al.locPref, al.origin, al.med, al.asPath, vpns[j], injectAt);
            
                if (rnd.nextFloat() < wChance)
                {
                    // The withdrawal window is [endAt + wait, 2*endAt + wait); endAt 50 and wait 5
                    // give [55, 105). That starts at or after endAt whenever the wait is
                    // non-negative, so the check below mainly guards against a negative wait.
                    float withdrawMin = endAt + minWithdrawWait;
                    float withdrawMax = 2.f*endAt + minWithdrawWait;
                    float withdrawAt = (withdrawMax - withdrawMin)*rnd.nextFloat() + withdrawMin;
                    
                    if (!(withdrawAt > injectAt))
                        throw new IllegalStateException("Unable to withdraw before add");
                    
                    sim.sendEBGPWithdraw(peers[j], brs[j], toUpdate, vpns[j], withdrawAt);
                }
            }
        }
        
        // Session tokens are added only after every update and withdrawal has been queued.
        for (int i = 0; i < brs.length; i++)
        {
            sim.addConfigToken(EBGPRouter.getLongSimObjectId(brs[i]), new EBGPSessionConfigToken(peers[i], ras[i], vpns[i]));
        }
    }
    
    public static void generateToFile(String filename, 
            int npref, float wChance, 
            int[] brs, int[] peers, int[] ras, 
            float startAt, float endAt, int minVPN, 
            int maxVPN, Random rnd) throws IOException
    {
        data = new ArrayList<>();
        dataToYaml = new ArrayList<>();
        
        for (int i = 0; i < npref; i++)
        {
            HashMap<Integer, AttrList> remoteAttrs = new HashMap<>();
            int prefix = MIN_PREF + i;
            // An empty VPN range yields its lower bound
            int vpnId = maxVPN > minVPN ? rnd.nextInt(maxVPN - minVPN) + minVPN : minVPN;
            
            // Unlike generateToSim, one VPN id is chosen per prefix and shared by all its
            // announcements.
            for (int j = 0; j < ras.length; j++)
            {
                int remoteAs = ras[j];
                ArrayList<Integer> toUpdate = new ArrayList<>();
                ArrayList<Integer> localPeers = new ArrayList<>();
                ArrayList<Integer> remotePeers = new ArrayList<>();
                HashMap<String, Object> mapToYaml = new HashMap<>();
                float injectAt = (endAt - startAt)*rnd.nextFloat() + startAt;
                
                localPeers.add(brs[j]);
                remotePeers.add(peers[j]);
                toUpdate.add(prefix);
                
                AttrList al;
                if ((al = remoteAttrs.get(remoteAs)) == null)
                {
                    al = AttrList.genRandom(rnd, MIN_LP, MAX_LP, MIN_AS_MEMBER, MAX_AS_MEMBER, MIN_AS_LEN, 
                            MAX_AS_LEN, MIN_ORIG, MAX_ORIG, MIN_MED, MAX_MED, 999, remoteAs);
                }
                
                remoteAttrs.put(remoteAs, al);
                
                mapToYaml.put("attr_list", alToYaml(al));
                mapToYaml.put("at", injectAt);
                mapToYaml.put("to_update", toUpdate);
                mapToYaml.put("local_peers", localPeers);
                mapToYaml.put("remote_peers", remotePeers);
                mapToYaml.put("vpn", vpnId);
                dataToYaml.add(mapToYaml);
                
                if (rnd.nextFloat() < wChance)
                {
                    // The withdrawal time falls in [injectAt, 50), a bound that does not follow
                    // endAt. If injectAt is 50 or more, the range is empty or reversed.
                    float withdrawAt = (50.0f - injectAt)*rnd.nextFloat() + injectAt;
                    
                    // Strictly later times only. A draw of 0 gives withdrawAt equal to injectAt
                    // and no withdrawal; a reversed range never passes.
                    if (withdrawAt > injectAt)
                    {
                        // The withdrawal entry copies the update's prefix and peer lists, so the
                        // dump has no aliases, and follows it in the output.
                        mapToYaml = new HashMap<>();
                        
                        mapToYaml.put("attr_list", alToYaml(al));
                        mapToYaml.put("at", withdrawAt);
                        mapToYaml.put("to_withdraw", new ArrayList<>(toUpdate));
                        mapToYaml.put("local_peers", new ArrayList<>(localPeers));
                        mapToYaml.put("remote_peers", new ArrayList<>(remotePeers));
                        mapToYaml.put("vpn", vpnId);
                        dataToYaml.add(mapToYaml);
                    }
                }
           }
        }
        
        // Makes the dump begin with an explicit document start marker.
        DumperOptions options = new DumperOptions();
        options.setExplicitStart(true);
        Yaml yaml = new Yaml(options);
        
        yaml.dumpAll(dataToYaml.iterator());
        
        Writer out = new OutputStreamWriter(new FileOutputStream(filename));
        
        try
        {
            // Writes the whole list as one document, through a writer using the platform default
            // charset. The finally block closes the file even if writing fails.
            out.write(yaml.dump(dataToYaml));
        }
        finally
        {
            out.close();
        }
    }
    
    public static void main(String[] args) throws IOException
    {
        // Seeded with 1, so each run writes the same attrs.yaml to the working directory. With one
        // prefix and two remote ASes, prefix 10000 gets two announcements.
        generateToFile("attrs.yaml", N_PREF, WITHDRAW_CHANCE, BRS, PEERS, RAS, START_AT, END_AT, MIN_VPN, MAX_VPN, new Random(1));
    }
}
