/*
 * Abstract hook whose exec receives a simulator and a map of string keys to objects.
 */
package brateria.nik.psim.base.inst;

import java.util.Map;

import brateria.nik.psim.base.Simulator;

public abstract class InstHelper {

    public abstract void exec(Simulator sim, Map<String, Object> map);
}
