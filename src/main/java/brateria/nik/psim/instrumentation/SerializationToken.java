/*
 * Pairs a simulation timestamp with a map of recorded values. Tokens can be sorted by time, and
 * each one can be written to a MongoDB collection as a single document.
 */
package brateria.nik.psim.instrumentation;

import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.mongodb.WriteConcern;

import org.yaml.snakeyaml.Yaml;

public class SerializationToken implements Comparable<SerializationToken>
{
    private static Yaml yaml = new Yaml();
    private float timestamp;
    private DBObject mappings;

    public SerializationToken(float timestamp, DBObject mappings)
    {
        this.timestamp = timestamp;
        // The mappings object is kept by reference, so later changes to it show up in toString and
        // in dumpToMongo.
        this.mappings = mappings;
    }

    public DBObject getMappings()
    {
        return mappings;
    }

    public float getTimestamp()
    {
        return timestamp;
    }

    @Override
    public String toString()
    {
        return timestamp + " : " + mappings;
    }

    @Override
    public int compareTo(SerializationToken o)
    {
        // Ordering is by timestamp alone. Tokens with equal times compare as 0 even when their
        // mappings differ, and Float.compare places NaN after every other value.
        return Float.compare(timestamp, o.timestamp);
    }

    /**
     * Each call builds a new document holding "at" and "map" with no _id. save therefore inserts a
     * fresh record every time, and WriteConcern.SAFE waits for the server to acknowledge the
     * write.
     */
    public void dumpToMongo(DBCollection collection)
    {


        DBObject record = new BasicDBObject();
        record.put("at", timestamp);
        record.put("map", mappings);
        collection.save(record, WriteConcern.SAFE);
    }
}
