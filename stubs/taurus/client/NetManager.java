// Stand-in for the taurus client library: replies and events of every TaurusClient wait here
// until processEvents() runs them on the calling thread.
package taurus.client;

import com.taurus.core.util.Logger;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class NetManager {
    private static final Logger log = Logger.getLogger(NetManager.class);
    private static final Queue<Runnable> QUEUE = new ConcurrentLinkedQueue<>();

    static void post(Runnable task) {
        QUEUE.add(task);
    }

    public static void processEvents() {
        Runnable task;
        while ((task = QUEUE.poll()) != null) {
            try {
                task.run();
            } catch (Exception e) {
                log.error("net event failed", e);
            }
        }
    }
}
