/*
 * Entry point that reads the YAML script named by --script into a SimConfigBean and runs its
 * passes through a SimRunner sized by the bean's pass count, thread count and pool size. For each
 * pass, prepare builds and configures a fresh Simulator and, when MBeans are enabled, registers it
 * under a name holding the pass number; finalize unregisters that same name. Any exception from
 * the run prints its message and ends the process with status 99.
 */
package brateria.nik.psim.base;

import com.beust.jcommander.JCommander;
import com.beust.jcommander.Parameter;

import java.io.FileReader;
import java.io.Reader;
import java.lang.management.ManagementFactory;
import java.util.Random;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.yaml.snakeyaml.Yaml;

public class Main
{
    static private class Arguments {
        /**
         * JCommander rejects the command line when --script is missing, since the option is
         * required.
         */
        @Parameter(names = "--script", description = "YAML simulation script", required = true)
        String script;
    }
    /**
     * Each pass is seeded with its pass number plus the script's base seed. The same Random is
     * shared by createSim and configSim, so changing the order of these calls changes the run.
     */
    public static void main(String[] args) throws Exception {
        final Yaml yaml = new Yaml();
        MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
        Arguments arguments = new Arguments();
        new JCommander(arguments, args);

        final SimConfigBean configBean;
        try (Reader reader = new FileReader(arguments.script)) {
            // The script must load as a SimConfigBean, otherwise the cast throws.
            configBean = (SimConfigBean) yaml.load(reader);
        }

        // Read once before any pass, because prepare overwrites the bean's seed. With base 100,
        // pass 2 gets 102 rather than a seed built on an earlier pass's value.
        final long baseSeed = configBean.getSeed();

        SimRunner runner = new SimRunner(configBean.getN_passes(), configBean.getN_threads(), configBean.getPool_size()) {
            @Override
            public Simulator prepare(long pass) throws Exception {
                configBean.setSeed(pass+baseSeed);
                Random rnd = new Random(pass+baseSeed);
                Simulator sim = configBean.createSim(rnd);
                sim.setPass(pass);
                configBean.configSim(sim, rnd);
                configBean.configInstTokens(sim);
                configBean.configInstBackends(sim, pass);

                if (configBean.isEnable_mbeans()) {
                    // Must match the name built in finalize so that the same bean is unregistered.
                    ObjectName simMXBeanName = new ObjectName("base.main:type=Sim_(pass "+pass+")");
                    mbs.registerMBean(sim, simMXBeanName);
                }
                return sim;
            }
            @Override
            public void finalize(long pass) throws Exception {
                if (configBean.isEnable_mbeans()) {
                    ObjectName simMXBeanName = new ObjectName("base.main:type=Sim_(pass "+pass+")");
                    mbs.unregisterMBean(simMXBeanName);
                }
            }
        };
        try {
            runner.runSims();
        } catch (Exception ex) {
            System.out.println(ex.getMessage());
            System.exit(99);
        }
    }
}
