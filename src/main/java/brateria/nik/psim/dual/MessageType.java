/*
 * The three kinds of DUAL message that DualMessage carries.
 */
package brateria.nik.psim.dual;

public enum MessageType {
    UPDATE,QUERY,REPLY;
}
