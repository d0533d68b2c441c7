/*
 * Base for configuration steps that apply a change to a sim object inside a simulator. Tokens sort
 * by ascending priority, so a token with priority 1 compares before one with priority 5.
 */
package brateria.nik.psim.base;

import java.beans.ConstructorProperties;

public abstract class ConfigToken implements Comparable<ConfigToken> {
    private final int priority;

    @ConstructorProperties({"priority"})
    public ConfigToken(int priority) {
        this.priority = priority;
    }

    @Override
    public int compareTo(ConfigToken otherToken) {
        return priority-otherToken.priority;
    }

    public int getPriority() {
        return priority;
    }

    public abstract void applyConfig(SimObject target, Simulator sim);

}
