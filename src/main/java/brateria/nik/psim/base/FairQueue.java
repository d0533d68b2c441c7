package brateria.nik.psim.base;

import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * Round-robin over sources: each source gets its own deque, kept in order of first arrival.
 */
public class FairQueue {
    private HashMap<Integer,Deque<Message>> queues = new HashMap<>();
    private int index;
    private ArrayList<Integer> queueIndices = new ArrayList<>();

    public void enqueue(Message msg) {
        Deque<Message> queue;
        if ((queue = queues.get(msg.src)) == null) {
            queue = new LinkedList<>();
            queues.put(msg.src, queue);
            queueIndices.add(msg.src);
        }
        queue.add(msg);
    }

    public Message dequeue() {
        Message msg = null;
        // The slot advances by one per call and wraps to 0 after the last source.
        if (index >= queueIndices.size()-1) {
            index = -1;
        }
        index++;
        // Callers must check getSize() first, because with no sources queueIndices.get throws.
        Deque<Message> queue = queues.get(queueIndices.get(index));
        // Takes the oldest message from that source.
        msg = queue.pollFirst();
        // An emptied source is dropped, so a later message from it is appended as a new last slot.
        // The slot steps back, so the source that moves into it is served next.
        if (queue.size() == 0) {
            queues.remove(queueIndices.get(index));
            queueIndices.remove(index);
            index--;
        }

        return msg;
    }

    public int getSize() {
        int totalSize = 0;
        for (Deque<Message> queue : queues.values()) {
            totalSize += queue.size();
        }
        return totalSize;
    }

    public interface FairQueueClient {

    }
}
