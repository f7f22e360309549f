package com.ixlafen.fdm.loader;

import com.ixlafen.fdm.common.DataSource;
import com.ixlafen.fdm.common.Status;
import com.ixlafen.fdm.insert.Record;

import java.util.concurrent.LinkedBlockingDeque;

/**
 * AbstractDataInput
 *
 * Base class for readers that feed Records into the document queue.
 *
 */

public abstract class AbstractDataInput {

    public abstract Status open(DataSource fd, LinkedBlockingDeque docQue);

    public abstract boolean start();
    public abstract boolean hasMore();

    public abstract long rowStatus();
    public abstract long shutdown();

    /**
     * Loops until the item is queued. add throws IllegalStateException when a bounded deque is
     * full, so this waits 10 ms and retries, and it never returns without adding.
     */
    public static void addItem(LinkedBlockingDeque docQue, Record item) {
        boolean added = false;
        do {
            try {
                docQue.add(item);
                added = true;
            } catch(IllegalStateException ise) {
                try { Thread.sleep(10);} catch(Exception e) {};
            }
        } while(added != true);
    }
}
