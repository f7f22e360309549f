package com.ixlafen.fdm.loader;

import com.ixlafen.fdm.common.DataSource;
import com.ixlafen.fdm.common.Status;
import com.ixlafen.fdm.insert.Record;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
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

    /**
     * Reads the next line as UTF-8. RandomAccessFile.readLine gives one char per byte, so those
     * bytes are decoded again. Null at end of file.
     */
    static String readLine(RandomAccessFile fd) throws IOException {
        String line = fd.readLine();
        return (line == null) ? null : new String(line.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
    }
}
