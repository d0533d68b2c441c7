/*
 * Configuration for an instrumentation backend; findClass names the InstBackend class it
 * configures.
 */
package brateria.nik.psim.base.inst;

public interface InstBackendConfigBean {

    public Class<? extends InstBackend> findClass();

}
