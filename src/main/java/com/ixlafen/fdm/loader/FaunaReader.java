/*
 * Reads every document of a Fauna collection on a background thread, one page at a time at a
 * single snapshot timestamp, and queues each document as a Record. open takes the client
 * connection from the GUI's connect panel and prepares the thread; start, hasMore, rowStatus and
 * shutdown then control it as a single worker. A source whose type is not COLLECTION gets no
 * thread, so open returns OK but nothing is read. The snapshot time is kept in Config so that
 * later readers reuse it, and the static prev_timestamp makes the time line print only when it
 * changes.
 */
package com.ixlafen.fdm.loader;

import com.ixlafen.fdm.Main;
import com.ixlafen.fdm.common.Config;
import com.ixlafen.fdm.common.DataSource;
import com.ixlafen.fdm.common.FaunaObject;
import com.ixlafen.fdm.common.Status;
import com.ixlafen.fdm.gui.PanelSourceConnect;
import com.ixlafen.fdm.insert.Record;
import com.faunadb.client.FaunaClient;
import com.faunadb.client.query.Expr;
import com.faunadb.client.query.Language;
import com.faunadb.client.types.Field;
import com.faunadb.client.types.Value;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingDeque;

public class FaunaReader extends AbstractDataInput {

    Thread t;
    Loader loader;
    FaunaObject fd;
    LinkedBlockingDeque<Record> docQue;
    private FaunaClient conn = null;
    /**
     * Volatile so rowStatus sees the loader thread's count; only that thread increments it.
     */
    private volatile long rows = 0;
    private long timestamp = -1;
    /**
     * Static, so it is shared by all FaunaReader instances in the process.
     */
    private static long prev_timestamp = -1;
    private boolean get_history = false;
    private static final Field AFTER = Field.at("after");

    @Override
    public Status open(DataSource fd, LinkedBlockingDeque docQue) {
        this.fd = (FaunaObject) fd;
        this.docQue = docQue;

        if (this.fd.getType().compareTo(FaunaObject.FaunaSchemaType.COLLECTION) != 0) {
            t = null;
            conn = null;
            if (timestamp < 0) {
                timestamp = System.currentTimeMillis();
            }
            return Status.OK;
        }

        if (Main.dsPanel != null && Main.dsPanel instanceof PanelSourceConnect) {
            PanelSourceConnect psc = (PanelSourceConnect) Main.dsPanel;
            conn = psc.fcon.getConnection();
        }

        if (conn == null) {
            return Status.ERROR;
        }

        loader = new Loader(fd.getSourceName());
        t = new Thread(loader);

        return Status.OK;
    }

    public boolean start() {
        if (t != null) {
            t.start();
        }

        return true;
    }

    public boolean hasMore() {
        if (t != null) {
            return t.isAlive();

        } else {
            return false;
        }
    }

    public long rowStatus() {
        return rows;
    }

    public long shutdown() {

        try {
            if (t != null) {
                t.join();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return rows;
    }

    public class Loader implements Runnable {

        String colname = null;

        public Loader(String collection) {
            colname = collection;
        }

        @SuppressWarnings("unchecked")
        public void run() {
            final int arrayFetchSize = 1000;
            Value result = null;

            // The snapshot is read from Config in microseconds. A negative value means none has
            // been chosen yet, so the current time in milliseconds times 1000 becomes the snapshot
            // and is stored for every later reader.
            timestamp = Config.getSnapShotTimeMicros();
            if (timestamp < 0) {
                timestamp = System.currentTimeMillis() * 1000; // Use System Timestamp (microseconds)
                Config.setSnapShotTimeMicros(timestamp);
            }
            if (timestamp != prev_timestamp) {
                // Dividing by 1000 turns the microseconds back into the milliseconds that Date
                // expects.
                String timeText = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(timestamp / 1000));
                Main.out.println("Reading data at " + timeText + "  Fauna Timestamp: " + timestamp);
                prev_timestamp = timestamp;
            }

            Expr projection_op = null;
            // With get_history false, as it is initialised, each ref on a page is mapped through
            // Get to its document. Otherwise each ref expands to a page of its events at the
            // snapshot.
            if (get_history) {
                projection_op = Language.Lambda(
                        Language.Value("myref"),
                        Language.Paginate(Language.Events(Language.Var("myref"))).size(1000).ts(timestamp));
            } else {
                projection_op = Language.Lambda(
                        Language.Value("myref"),
                        Language.Get(Language.Var("myref")));
            }

            // Pages of 1000 refs are read at the fixed snapshot timestamp, so every page sees the
            // collection as it was at that same point in time.
            Expr op = Language.Map(Language.Paginate(Language.Documents(Language.Collection(colname))).size(arrayFetchSize).ts(timestamp),
                    projection_op);

            while (op != null) {

                try {
                    // Blocks on each page in turn. An interrupted or failed query stops the
                    // reader, and the rows already queued are kept.
                    result = conn.query(op).get();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    break;
                } catch (ExecutionException e) {
                    e.printStackTrace();
                    break;
                }

                Optional aCursor = result.getOptional(AFTER);
                // The next query repeats the same snapshot with the after cursor. With no cursor
                // this is the last page, so op is cleared and the loop ends once this page's rows
                // are queued.
                if (aCursor.isPresent()) {
                    op = Language.Map(Language.Paginate(Language.Documents(Language.Collection(colname))).size(arrayFetchSize).ts(timestamp).after(result.at("after")),
                            projection_op);

                } else {
                    op = null;
                }
                Value.ArrayV data = (Value.ArrayV) result.at("data");
                int i = 0;
                Value row;
                // Asking for an index past the last element yields no value, so orNull returns
                // null and the scan of this page ends.
                while ((row = data.at(i++).orNull()) != null) {

                    // rows counts every returned element, including ones skipped below for lacking
                    // a ref, data or ts.
                    rows++;
                    Optional<Value.RefV> optRef = row.at("ref").to(Value.RefV.class).getOptional();
                    Optional<Value.ObjectV> optData = row.at("data").to(Value.ObjectV.class).getOptional();
                    Optional<Long> optTS = row.at("ts").to(Long.class).getOptional();

                    if (optData.isPresent() && optRef.isPresent() && optTS.isPresent()) {
                        long id = 0;
                        try {
                            // A ref id that is not a number leaves id at 0.
                            id = Long.parseLong(optRef.get().getId());

                        } catch (NumberFormatException e) {

                        }

                        Record rec = new Record();
                        rec.setInData(optData.get());
                        rec.setTsMicroSeconds(optTS.get());
                        rec.setCollectionName(fd.getCollectionName());
                        rec.setId(id);
                        addItem(docQue, rec);

                    }
                }
            }

        }
    }
}
