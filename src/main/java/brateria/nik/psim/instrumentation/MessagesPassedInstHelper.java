/*
 * Copies per-link and per-router message counters into nested string-keyed maps. A single pass
 * over all simulation objects sorts each one by type: links go to the link-usage map, and routers
 * go to the separate sent and received maps. All three maps are then stored in the tokens map.
 */
package brateria.nik.psim.instrumentation;

import gnu.trove.iterator.TIntIntIterator;
import gnu.trove.procedure.TObjectProcedure;

import java.util.HashMap;
import java.util.Map;

import brateria.nik.psim.base.Link;
import brateria.nik.psim.base.Router;
import brateria.nik.psim.base.SimObject;
import brateria.nik.psim.base.Simulator;
import brateria.nik.psim.base.inst.InstHelper;

public class MessagesPassedInstHelper extends InstHelper
{

    @SuppressWarnings("unchecked")
    @Override
    public void exec(Simulator sim, Map<String, Object> tokens)
    {
        final Map<String, Map<String, Integer>> mapLink =
            new HashMap<String, Map<String, Integer>>();
        final Map<String, Map<String, Integer>> mapSent =
            new HashMap<String, Map<String, Integer>>();
        final Map<String, Map<String, Integer>> mapReceived =
            new HashMap<String, Map<String, Integer>>();

        sim.executeProcedure(new TObjectProcedure<SimObject>()
        {
            @Override
            public boolean execute(SimObject simObject)
            {
                // Link is tested before Router. An object that is both types would be counted only
                // as a link.
                if (simObject instanceof Link)
                {
                    Link link = (Link) simObject;
                    Map<String, Integer> messagesPassed =
                        new HashMap<String, Integer>();
                    // The Trove int-to-int counters are copied into a HashMap with string keys.
                    // The iterator must call advance() before key() and value() can be read.
                    TIntIntIterator it = link.getMessagesPassed().iterator();
                    while (it.hasNext())
                    {
                        it.advance();
                        messagesPassed.put(String.valueOf(it.key()), it.value());
                    }
                    // Entries are keyed by toString(), so two links that print the same text share
                    // one slot and the later one wins.
                    mapLink.put(link.toString(), messagesPassed);

                }
                else if (simObject instanceof Router)
                {
                    Router router = (Router) simObject;
                    Map<String, Integer> messagesSent =
                        new HashMap<String, Integer>();
                    // The sent and received counters use separate iterators, and each one is
                    // copied into its own map.
                    TIntIntIterator it = router.getSentMessagesCounters().iterator();
                    while (it.hasNext())
                    {
                        it.advance();
                        messagesSent.put(String.valueOf(it.key()), it.value());
                    }

                    Map<String, Integer> messagesReceived =
                        new HashMap<String, Integer>();
                    TIntIntIterator it1 = router.getReceivedMessagesCounters().iterator();
                    while (it1.hasNext())
                    {
                        it1.advance();
                        messagesReceived.put(String.valueOf(it1.key()), it1.value());
                    }


                    // The same router.toString() key is used in both maps, so a router's sent and
                    // received counts can be matched by key.
                    mapSent.put(router.toString(), messagesSent);
                    mapReceived.put(router.toString(), messagesReceived);
                }
                return true;
            }
        });
        // All three maps are stored together, even when they are empty.
        tokens.put(Constants.LINK_USAGE, mapLink);
        tokens.put(Constants.MESSAGES_SENT, mapSent);
        tokens.put(Constants.MESSAGES_RECEIVED, mapReceived);
    }
}
