package brateria.nik.psim.base.inst;

import java.util.ArrayList;
import java.util.List;

/**
 * Instrumentation sampling settings. By default data is queried every 1.0 time units from -1.0
 * until 100.0.
 */
public class InstConfigBean {

    /**
     * Tokens that must match the tokens on returned InstData for it to be saved
     * (or send to the backend for filtering).
     */
    private List<String> inst_tokens = new ArrayList<String>();
    /**
     * Period in simulator time to query instrumentation data.
     */
    private float period = 1.0f;

    /**
     * Tokens that must match the tokens on returned InstData for it to be saved
     * (or send to the backend for filtering).
     */
    public List<String> getInst_tokens() {
        // Returns the stored list itself, so changes made by the caller alter this configuration.
        return inst_tokens;
    }

    /**
     * Tokens that must match the tokens on returned InstData for it to be saved
     * (or send to the backend for filtering).
     */
    public void setInst_tokens(List<String> inst_tokens) {
        // Keeps the given list by reference; null is stored as given.
        this.inst_tokens = inst_tokens;
    }

    /**
     * Period in simulator time to query instrumentation data.
     */
    public float getPeriod() {
        return period;
    }

    /**
     * Period in simulator time to query instrumentation data.
     */
    public void setPeriod(float period) {
        this.period = period;
    }
    /**
     * Time to start the query process at
     */
    private float start_at = -1.0f;

    /**
     * Time to start the query process at
     */
    public float getStart_at() {
        return start_at;
    }

    /**
     * Time to start the query process at
     */
    public void setStart_at(float start_at) {
        this.start_at = start_at;
    }
    /**
     * Time to stop the query process at
     */
    private float stop_at = 100.0f;

    /**
     * Time to stop the query process at
     */
    public float getStop_at() {
        return stop_at;
    }

    /**
     * Time to stop the query process at
     */
    public void setStop_at(float stop_at) {
        this.stop_at = stop_at;
    }
}
