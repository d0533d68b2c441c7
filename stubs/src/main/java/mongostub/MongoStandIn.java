/*
 * Stand-in for a MongoDB server, for running and testing psim's MongoDB instrumentation backend on
 * this machine, where no MongoDB server can be installed. It serves mongo-java-server's in-memory
 * backend on 127.0.0.1 at the port given as the first argument and stays up until killed; all data
 * is lost when it stops.
 */
package mongostub;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import de.bwaldvogel.mongo.bson.Document;
import de.bwaldvogel.mongo.exception.MongoServerError;
import de.bwaldvogel.mongo.exception.MongoServerException;
import io.netty.channel.Channel;

public class MongoStandIn {

    /**
     * The in-memory backend, adapted to the 2.x Java driver that psim uses.
     */
    static class Backend extends MemoryBackend {
        @Override
        public Document handleCommand(Channel channel, String databaseName, String command, Document query) {
            // The 2.x driver's DBCollection.dropIndexes() sends deleteIndexes, the old name of
            // dropIndexes.
            if (command.equals("deleteIndexes")) {
                Document renamed = new Document("dropIndexes", query.get("deleteIndexes"));
                renamed.put("index", query.get("index"));
                return handleCommand(channel, databaseName, "dropIndexes", renamed);
            }
            try {
                return super.handleCommand(channel, databaseName, command, query);
            } catch (MongoServerException ex) {
                // A MongoDB server answers a failed command with ok: 0 and keeps the connection.
                Document reply = new Document("ok", 0);
                reply.put("errmsg", ex.getMessageWithoutErrorCode());
                if (ex instanceof MongoServerError) {
                    reply.put("code", ((MongoServerError) ex).getCode());
                }
                return reply;
            }
        }
    }

    public static MongoServer start(int port) {
        MongoServer server = new MongoServer(new Backend());
        server.bind("127.0.0.1", port);
        return server;
    }

    public static void main(String[] args) throws InterruptedException {
        int port = Integer.parseInt(args[0]);
        start(port);
        System.out.println("MongoDB stand-in listening on 127.0.0.1:" + port);
        Thread.currentThread().join();
    }
}
