/*
 * Adds up the message counters of all links into one network-wide total per counter key. The
 * result is stored under TOTAL_LINK_USAGE, unlike MessagesPassedInstHelper, which keeps a separate
 * entry for each link.
 */
package brateria.nik.psim.instrumentation;

import gnu.trove.iterator.TIntIntIterator;
import gnu.trove.procedure.TObjectProcedure;

import java.util.HashMap;
import java.util.Map;

import brateria.nik.psim.base.Link;
import brateria.nik.psim.base.SimObject;
import brateria.nik.psim.base.Simulator;
import brateria.nik.psim.base.inst.InstHelper;

public class TotalMessagesInstHelper extends InstHelper
{

    @SuppressWarnings("unchecked")
    @Override
    public void exec(Simulator sim, Map<String, Object> tokens)
    {
        // The map is shared by every link visited, so each link's counts are added to the running
        // totals.
        final Map<String, Integer> messagesPassed = new HashMap<String, Integer>();
        sim.executeProcedure(new TObjectProcedure<SimObject>()
        {
            @Override
            public boolean execute(SimObject simObject)
            {
                if (simObject instanceof Link)
                {
                    Link link = (Link) simObject;

                    TIntIntIterator it = link.getMessagesPassed().iterator();
                    while (it.hasNext())
                    {
                        it.advance();

                        Integer curr;
                        // A key seen for the first time starts at 0. For example, link A with
                        // {21:3} and link B with {21:4, 22:1} give {"21":7, "22":1}.
                        if ((curr = messagesPassed.get(String.valueOf(it.key()))) == null)
                        {
                            curr = 0;
                        }
                        // The Integer sum is not checked for overflow, so very large totals wrap
                        // around to negative values.
                        messagesPassed.put(String.valueOf(it.key()), curr + it.value());
                    }
                }
                return true;
            }
        });
        tokens.put(Constants.TOTAL_LINK_USAGE, messagesPassed);
    }
}
