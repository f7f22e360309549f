/*
 * Loads queued records into Fauna in batches and manages the schema around the load. Construction
 * opens the connection, removes selected schema objects marked REPLACE, then creates collections
 * and other non-Fauna-object sources, retrying each. execute() turns each record into an insert
 * expression and buffers it, and each full buffer becomes one asynchronous Do transaction tracked
 * in a deque of futures. insertGovernor caps how many rows are sent per second. shutdown() flushes
 * the partial buffer, waits for every pending transaction, then creates indexes, functions and
 * roles before closing the connection.
 */
package com.ixlafen.fdm.insert;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixlafen.fdm.Main;
import com.ixlafen.fdm.common.Config;
import com.ixlafen.fdm.common.DataSource;
import com.ixlafen.fdm.common.FaunaConnection;
import com.ixlafen.fdm.common.FaunaKey;
import com.ixlafen.fdm.common.FaunaObject;
import com.ixlafen.fdm.common.Status;
import com.faunadb.client.FaunaClient;
import com.faunadb.client.query.Expr;
import com.faunadb.client.types.Field;
import com.faunadb.client.types.Value;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedList;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

import static com.faunadb.client.query.Language.*;

public class MultiBatchAsyncSimpleJSONInsert extends AbstractInsert {
    /**
     * Timeout in seconds (24 hours) for every blocking wait on a query future.
     */
    private static final long WAITTIME = 60*60*24;

    private FaunaClient con;
    private ObjectMapper mapper;
    /**
     * Futures of submitted batch transactions, oldest at the head; completed ones are removed only
     * from the front.
     */
    private Deque<CompletableFuture<Value>> bulkLoadQue = null;
    /**
     * Insert expressions waiting for the next batch; flushed once it reaches batchSize.
     */
    private ArrayList<Expr> bulkInserts = new ArrayList<Expr>();
    private int batchSize = 100;
    /**
     * Number of outstanding batches above which a flush pauses briefly.
     */
    private int numBatches = 4;
    private static final int MAXBATCHSIZE = 1000;
    private static final int MAXNUMBATCHES = 50;

    /**
     * Start (epoch ms) and row count of the current one-second throttle window.
     */
    private long last_insert_time = 0;
    private long last_insert_count = 0;
    /**
     * A value of zero or less turns the throttle off.
     */
    int max_rate_sec = Main.getRowsPerSecond();

    /**
     * Schema counters; collections is counted in schemaStart, the rest in schemaFinish, and all
     * are reported together at the end.
     */
    private int collections = 0;
    private int indexes = 0;
    private int functions = 0;
    private int roles = 0;

    private ArrayList<? extends DataSource> dsList = null;

    public MultiBatchAsyncSimpleJSONInsert(FaunaKey conKey, LinkedBlockingDeque ops, ArrayList<? extends DataSource> dsList) throws Exception {
        super(ops);
        this.dsList = dsList;

        // Configured transaction size capped at 1000, e.g. a setting of 5000 gives batches of
        // 1000.
        batchSize = Math.min(Config.getTxnSize(), MAXBATCHSIZE);
        max_rate_sec = Main.getRowsPerSecond();
        connection = new FaunaConnection(
                conKey.getKey(),
                conKey.getHost(),
                conKey.getPort(),
                conKey.getProtocol());

        // setup() must run first because the schema steps query through con.
        setup();
        schemaStart();
    }

    /**
     * Always returns true; failures only show up as messages and, for collections, an IGNORE data
     * policy.
     */
    private boolean schemaStart() {
        int cnt = 0;
        int maxretry=12;
        int sleeptime=5;
        FaunaObject fo = null;

        // Check if removing Fauna Objects
        for (DataSource fd : dsList) {
            if (fd instanceof FaunaObject) {
                removeFaunaObjects();
                break;
            }
        }

        for (DataSource fd : dsList) {
            if ((fd.createStatement() != null) && (fd.isSelected() == true)) {
                fo = null;
                if (fd instanceof FaunaObject) {
                    fo = (FaunaObject)fd;
                    // Indexes, functions and roles are skipped here and created in schemaFinish
                    // after the data is loaded; non-Fauna-object sources are created here.
                    if (fo.getType() != FaunaObject.FaunaSchemaType.COLLECTION)
                        continue;
                    collections++;
                    Main.fos.logln(String.format("Creating %s(\"%s\")",
                    fo.getType(),fo.getCollectionName()));
                }

                // Up to 12 attempts five seconds apart; a successful attempt breaks out with cnt
                // below maxretry.
                for (cnt = 0; cnt < maxretry; cnt++) {
                    try {
                        con.query(fd.createStatement()).get(WAITTIME, TimeUnit.SECONDS);
                        break;
                    } catch (Exception e) {
                        Main.out.println(String.format(
                                "Error creating %s named %s  -- try %d of %d\n%s",
                                fd.getSourceTypeName(), fd.getSourceName(),cnt+1,maxretry,e.getMessage()));

                        try {
                            Main.out.println(String.format("Waiting %d seconds before retrying.",sleeptime));
                            TimeUnit.SECONDS.sleep(sleeptime);
                        } catch (Exception e2) {}
                    }
                }
                // Only Fauna objects get a fallback; another source that fails every attempt is
                // just left with its error messages.
                if ((cnt >= maxretry) && (fo != null)) {
                    Main.out.println(String.format("Unable to create %s named %s set to ignore.",
                            fd.getSourceTypeName(), fd.getSourceName()));
                    fo.setDataPolicy(FaunaObject.DataPolicy.IGNORE);
                }
            }
        }
        return true;
    }


    /**
     * Deletes each selected Fauna object whose schema policy is REPLACE, if it exists, and counts
     * the deletions by type.
     */
    private void removeFaunaObjects() {
        Expr deleteRef;
        int dcollections = 0;
        int dindexes = 0;
        int dfunctions = 0;
        int droles = 0;
        Value result = null;

        for (DataSource fd : dsList) {
            if ((fd.isSelected() == true) && (fd instanceof FaunaObject)) {
                // Check all objects, remove and replace if needed
                FaunaObject fo = (FaunaObject) fd;

                if (fo.getSchemaPolicy() != FaunaObject.SchemaPolicy.REPLACE)
                    continue;

                if (fo.getType() == FaunaObject.FaunaSchemaType.COLLECTION) {
                    deleteRef = Collection(fo.getCollectionName());
                }
                else if (fo.getType() == FaunaObject.FaunaSchemaType.INDEX) {
                    deleteRef = Index(fo.getCollectionName());
                }
                else if (fo.getType() == FaunaObject.FaunaSchemaType.FUNCTION) {
                    deleteRef = Function(fo.getCollectionName());
                }
                else if (fo.getType() == FaunaObject.FaunaSchemaType.ROLE) {
                    deleteRef = Role(fo.getCollectionName());
                }
                else
                    continue;

                try {
                    // The If/Exists guard makes a missing object return false instead of failing
                    // the query.
                    result = con.query(If(Exists(deleteRef),Delete(deleteRef),Value(false))).get(WAITTIME, TimeUnit.SECONDS);
                } catch (Exception e) {
                    Main.out.println(String.format(
                             "Error replacing %s named %s\n%s",
                                fd.getSourceTypeName(), fd.getSourceName(),e.getMessage() ));
                    continue;
                }
                // Only a deleted object's document carries a ref, so a false result is not counted
                // as a removal.
                Optional<Value> optRef = result.getOptional(Field.at("ref"));
                if (optRef.isPresent()) {
                    if (fo.getType() == FaunaObject.FaunaSchemaType.COLLECTION) {
                        dcollections++;
                    }
                    else if (fo.getType() == FaunaObject.FaunaSchemaType.INDEX) {
                        dindexes++;
                    }
                    else if (fo.getType() == FaunaObject.FaunaSchemaType.FUNCTION) {
                        dfunctions++;
                    }
                    else if (fo.getType() == FaunaObject.FaunaSchemaType.ROLE) {
                        droles++;
                    }
                    Main.fos.logln(String.format("Removed %s(\"%s\")",
                            fo.getType(),fo.getCollectionName()));
                }

            }
        }
        Main.fos.logln(String.format("Removed Collections: %d Indexes: %d Functions: %d Roles: %d",
                dcollections,dindexes,dfunctions,droles));
        // After any removal, waits ten seconds before objects with the same names are recreated.
        if ((dcollections+dindexes+dfunctions+droles) > 0) {
            int sleeptime = 10;
            Main.out.println(String.format("Waiting %d seconds for schema cache to clear.",sleeptime));
            try {TimeUnit.SECONDS.sleep(sleeptime);} catch (Exception e) {}
        }
    }



    /**
     * Creates the deferred indexes, functions and roles once, with no retry; a failure is printed
     * and the next object is tried.
     */
    private boolean schemaFinish() {
        FaunaObject fo ;

        for (DataSource fd : dsList) {
            if ((fd.createStatement() != null) && (fd.isSelected() == true) && (fd instanceof FaunaObject)) {
                fo = (FaunaObject)fd;

                if (fo.getType() == FaunaObject.FaunaSchemaType.COLLECTION)
                    continue;

                switch (fo.getType()) {
                    case COLLECTION:
                        collections++;
                        break;
                    case INDEX:
                        indexes++;
                        break;
                    case FUNCTION:
                        functions++;
                        break;
                    case ROLE:
                        roles++;
                        break;
                }
                Main.fos.logln(String.format("Creating %s(\"%s\")",
                        fo.getType(),fo.getCollectionName()));
                try {
                    con.query(fd.createStatement()).get(WAITTIME, TimeUnit.SECONDS);
                } catch (Exception e) {
                    Main.out.println(String.format(
                            "Error creating %s named %s\n%s",
                            fd.getSourceTypeName(), fd.getSourceName(),e.getMessage()));
                }
            }
        }

        // The summary is written only when at least one collection was created at start.
        if (collections > 0)
            Main.fos.logln(String.format("Collections: %d Indexes: %d Functions: %d Roles: %d",
                collections,indexes,functions,roles));

        return true;
    }

    /*
     * All worker setup goes here.
     */
    private boolean setup() {
        con = connection.getConnection();
        mapper = new ObjectMapper();
        bulkInserts = new ArrayList<Expr>();
        bulkLoadQue = new LinkedList<CompletableFuture<Value>>();

        return true;
    }

    @Override
    public Status execute() {
        Record rec = null;
        int i = 1;
        long tm = 0;
        Expr expr = null;
        // Runs until the worker is stopped and the queue is empty, so records still queued after
        // the stop are processed.
        while (running == true || ops.size() > 0) {
            try {
                // Polls without waiting after a record, and waits 10 microseconds after an empty
                // poll.
                rec = (Record) ops.poll(tm, TimeUnit.MICROSECONDS);
            } catch (Exception e) {
            }
            tm = 0;

            if (rec == null) {
                tm = 10;
                continue;
            }

            expr = stmtAdd(rec);

            // Records that cannot become an expression are counted as row errors and dropped.
            if (expr == null) {
                incRowsWithErrors();
                continue;
            }

            doBatchInsert(expr);
        }
        return Status.OK;
    }


    private void doSimpleInsert(Expr expr) {
        try {
            con.query(expr).get();
        } catch (Exception e) {
            Main.out.println("Error process document.\n" + expr );
            return;
        }
    }

    /**
     * Rows are counted as inserted when buffered, before their batch transaction has completed.
     */
    private void doBatchInsert(Expr expr) {
        bulkInserts.add(expr);
        incRowsInserted();
        if (bulkInserts.size() >= batchSize) {
            insertBatchFlush();
        }
    }

    /**
     * Returns the write expression for one record, or null when it failed conversion or has no
     * collection name.
     */
    private Expr stmtAdd(Record rec) {
        String cName;

        // Failed conversions are appended to the violations file with message, error count,
        // collection and raw input.
        if (rec.isConvertFailed()) {
            cName = Config.getFaunaViolations();
            try {
                BufferedWriter out = new BufferedWriter(new FileWriter(cName, true));
                out.newLine();
                out.write("Message:  " + rec.getMessage());
                out.newLine();
                out.write("ErrorCount: " + rec.getErrorCnt());
                out.newLine();
                out.write("Collection: " + rec.getCollectionName() );
                out.newLine();
                out.write("raw: " + rec.getInData().toString() );
                out.newLine();
                out.close();
            } catch (IOException e) {
                Main.out.println("Unable to log load error to file."+e);
            }
            return null;
        }

        // With an id, Insert writes the document at that ref with the record's microsecond
        // timestamp as a create event.
        if (rec.hasID) {
            if ((rec.collectionName == null) || (rec.collectionName.length() < 1)) {
                Main.out.println("BAD missing collecitonName");
                return null;
            } else {
                Expr ref = Ref(Collection(rec.collectionName), Value(rec.id)) ;
                return Insert(ref,Value(rec.ts),Action.CREATE,Obj("data",rec.data));
            }
        }

        if ((rec.collectionName == null) || (rec.collectionName.length() < 1)) {
            Main.out.println("BAD missing collecitonName");
            return null;
        } else {
            // Only reached without an id, so the collection itself is used and Fauna assigns the
            // document id.
            Expr ref = (rec.hasID) ? Ref(Collection(rec.collectionName), Value(rec.id)) : Collection(rec.collectionName);
            return Create(ref, Obj("data",rec.data));
        }
    }


    /**
     * Throttles, submits the buffer as one asynchronous transaction, then collects finished
     * batches from the head of the queue.
     */
    private Status insertBatchFlush() {
        insertGovernor(bulkInserts.size());

        // Do returns its last expression's value, so the trailing Null keeps the transaction from
        // returning the last document.
        bulkInserts.add(Null());
        CompletableFuture<Value> insertOp = con.query(Do(bulkInserts));
        bulkLoadQue.add(insertOp);
        int size = bulkLoadQue.size();

        // With more than numBatches in flight, waits 20 ms once to give earlier batches time to
        // finish; it does not block until the queue shrinks.
        if (size > numBatches) {
            try {Thread.sleep(20);} catch (InterruptedException e) {e.printStackTrace();}
        }

        try {
            insertOp = bulkLoadQue.peek();
            // Stops at the first batch still running, so batches are collected in submission
            // order.
            while (insertOp != null && insertOp.isDone() == true) {
                insertOp = bulkLoadQue.pop();
                insertOp.get(WAITTIME, TimeUnit.SECONDS);
                if (insertOp.isCompletedExceptionally())
                    this.incTxWithErrors();

                insertOp = bulkLoadQue.peek();
            }
        } catch (Exception e) {
            this.incTxWithErrors();
            System.err.println("Exception while trying bulk insert."+e);
            // The buffer is cleared on both paths so the next batch starts empty.
            bulkInserts.clear();
            return Status.ERROR;
        }

        bulkInserts.clear();
        return Status.OK;
    }

    /**
     * Waits in order for every outstanding batch, up to WAITTIME each, and stops with ERROR at the
     * first one that fails.
     */
    private Status insertBatchDrain() {
        CompletableFuture<Value> insertOp = null;

        do {
            try {
                while (bulkLoadQue.size() > 0) {
                    insertOp = bulkLoadQue.pop();
                    insertOp.get(WAITTIME, TimeUnit.SECONDS);
                    if (insertOp.isCompletedExceptionally())
                        this.incTxWithErrors();
                }
            } catch (Exception e) {
                this.incTxWithErrors();
                System.err.println("Failed to drain insert queue." +e);
                bulkInserts.clear();
                return Status.ERROR;
            }
        } while (bulkLoadQue.size() > 0);

        return Status.OK;
    }

    /**
     * Keeps a one-second window; e.g. with a limit of 1000 and 900 rows sent 400 ms into the
     * window, a batch of 100 reaches 1000, sleeps 600 ms and opens a new window with 100.
     */
    private void insertGovernor(int cnt) {
        long current_time = System.currentTimeMillis();
        long diff_time = current_time - last_insert_time;
        // More than a second since the window opened (true on the first call, as the start is 0)
        // opens a new window with this batch.
        if (diff_time > 1000) {
            last_insert_time = current_time;
            last_insert_count = cnt;
            return;
        } else if (max_rate_sec > 0 && last_insert_count + cnt >= max_rate_sec) {
            try {
                Thread.sleep(1000 - diff_time);
            } catch (InterruptedException e) {
            }
            // The sleep ends the window; this batch opens the next one.
            last_insert_time = System.currentTimeMillis();
            last_insert_count = cnt;
        } else {
            last_insert_count += cnt;
            return;
        }
    }

    @Override
    public long shutdown() {
        // Flushes the last partial batch, so rows not reaching batchSize are still sent.
        if (bulkInserts.size() > 0)
            insertBatchFlush();
        if (bulkInserts.size() != 0)
            Main.out.println(String.format("ERROR Shutdown BulkInsert %d left" , bulkInserts.size()));

        insertBatchDrain();
        if (bulkLoadQue.size() != 0)
            Main.out.println(String.format("ERROR Shutdown Insert Queue %d left" , bulkLoadQue.size()));
        // Indexes, functions and roles are created only after every batch has been waited for.
        schemaFinish();
        connection.close();

        // Returns rows buffered for insert, including those in batches that failed.
        return getRowsInserted();
    }
}
