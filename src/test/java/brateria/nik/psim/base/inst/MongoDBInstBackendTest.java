/*
 * Tests the MongoDB instrumentation backend against an in-memory MongoDB server started inside the
 * test. The first test runs the example with a MongoDB backend and a YAML backend recording the
 * same pass. It compares their document counts and inspects one stored dump. The second test
 * checks that preparing a pass with a MongoDB backend that has no host is refused.
 */
package brateria.nik.psim.base.inst;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBObject;
import com.mongodb.Mongo;

import brateria.nik.psim.base.Scripts;
import brateria.nik.psim.base.SimConfigBean;
import de.bwaldvogel.mongo.MongoServer;
import mongostub.MongoStandIn;

public class MongoDBInstBackendTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String scriptWithBackends(String backends) throws Exception {
		String script = Scripts.example();
		// Cuts the example at its inst_backends key and appends the given backends, so that key
		// and everything after it must come last in the example. GeneralBGPStatsInstHelper is also
		// dropped from the helper list.
		script = script.substring(0, script.indexOf("inst_backends:"));
		return script.replace("GeneralBGPStatsInstHelper, ", "") + "inst_backends:\n" + backends;
	}

	private static int documents(String yaml) {
		// Counts lines starting with --- in multiline mode. Limit -1 keeps trailing empty pieces,
		// so n markers always give n + 1 pieces and the count is n.
		return yaml.split("(?m)^---", -1).length - 1;
	}

	@Test
	public void dumpsAndMessagesLandInTheCollections() throws Exception {
		int port;
		// Binding port 0 lets the OS pick a free port, which is released at once so the server can
		// bind it.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		MongoServer server = MongoStandIn.start(port);
		try {
			File base = new File(tmp.getRoot(), "run");
			Scripts.run(scriptWithBackends(
					"  - !!brateria.nik.psim.base.inst.MongoDBInstBackendConfigBean\n"
					+ "    database_host: 127.0.0.1\n    database_port: " + port + "\n"
					+ "    database_name: psim\n    database_collection_prefix: run\n"
					+ "    database_record_messages: true\n"
					+ "  - !!brateria.nik.psim.base.inst.YamlInstBackendConfigBean\n"
					+ "    yaml_file_base: " + base + "\n    yaml_record_messages: true\n"));
			String inst = new String(Files.readAllBytes(new File(base + "_0_inst.yaml").toPath()), "UTF-8");
			String msg = new String(Files.readAllBytes(new File(base + "_0_msg.yaml").toPath()), "UTF-8");

			DB db = new Mongo("127.0.0.1", port).getDB("psim");
			// The YAML files are the reference: the collections named prefix_pass.inst and
			// prefix_pass.msg, here run_0.inst and run_0.msg, must hold one document per YAML
			// document.
			assertEquals(documents(inst), db.getCollection("run_0.inst").count());
			assertEquals(documents(msg), db.getCollection("run_0.msg").count());
			// The dump is found by its at field, 290. Under key "0" its map holds one entry per
			// router, six in all, and router 2's entry maps -1 to 1.
			DBObject last = db.getCollection("run_0.inst").findOne(new BasicDBObject("at", 290.0f));
			Map<?, ?> stored = (Map<?, ?>) ((Map<?, ?>) last.get("map")).get("0");
			assertEquals(6, stored.size());
			assertEquals(1, ((Map<?, ?>) stored.get("2")).get("-1"));
		} finally {
			server.shutdownNow();
		}
	}

	@Test
	public void backendWithoutHostIsRefused() throws Exception {
		SimConfigBean bean = Scripts.load(scriptWithBackends(
				"  - !!brateria.nik.psim.base.inst.MongoDBInstBackendConfigBean\n    database_name: psim\n"));
		try {
			Scripts.prepare(bean, 1, 0);
			fail("no host accepted");
		} catch (IllegalArgumentException ex) {
			assertEquals("No database host", ex.getMessage());
		}
	}
}
