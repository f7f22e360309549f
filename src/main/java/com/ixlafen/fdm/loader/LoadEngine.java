/*
 * Coordinates a whole load: the constructor checks the selected source, creates two bounded queues
 * and picks an inserter. run then moves each selected data source through reader, converter and
 * inserter. Every reader fills docQue, a single JsonConverter thread built over docQue and
 * convertQue sits between them, and a single inserter thread is built on convertQue, so all
 * sources share one converter and one inserter. Sources are handled one after another, and each
 * reader is opened, started and joined before the next. A timer prints status from its own thread,
 * and shutdown stops the timer and converter and waits for both worker threads.
 */
package com.ixlafen.fdm.loader;

import com.ixlafen.fdm.Main;
import com.ixlafen.fdm.common.Config;
import com.ixlafen.fdm.common.DataSource;
import com.ixlafen.fdm.common.FaunaKey;
import com.ixlafen.fdm.common.FaunaObject;
import com.ixlafen.fdm.common.Status;
import com.ixlafen.fdm.converter.JsonConverter;
import com.ixlafen.fdm.gui.PanelSourceConnect;
import com.ixlafen.fdm.insert.AbstractInsert;
import com.ixlafen.fdm.insert.JsonFile;
import com.ixlafen.fdm.insert.MultiBatchAsyncSimpleJSONInsert;
import com.ixlafen.fdm.insert.NullDeviceInsert;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * Main Engine for running the Fauna Loader.
 *
 */
public class LoadEngine implements Runnable {


    private AbstractDataInput reader = null;
    private AbstractInsert inserter = null;

    private LinkedBlockingDeque docQue = null;
    private LinkedBlockingDeque convertQue = null;

    /**
     * The capacity of each queue, and also the denominator printQ uses for its fill percentage.
     */
    private static final int DocQueSize = 300;
    private static final int ConvertQueSize = 300;

    private long cnt = 0;
    private long size = 0;
    long startTime = 0;

    /**
     * Becomes true only when the constructor reaches its end; every early return leaves it false.
     */
    boolean setup = false;

    ArrayList<? extends DataSource> dsList;

    DataSource statusFile = null;

    JsonConverter converter;

    Timer timer;
    private Thread insertThread = null;
    private Thread convertThread = null;
    private Exception startupException = null;

    private Main main;

    /**
     * Each failed check prints a message and returns with setup still false, so isSetup tells
     * whether run can proceed.
     */
    public LoadEngine(Main main)
    {
        this.main = main;

        // first make sure that source is setup and ready

        if (com.ixlafen.fdm.Main.dsPanel == null) {
            com.ixlafen.fdm.Main.out.println("Data source is not setup.");
            return;
        }

        // A PanelSourceConnect whose fcon is null stops setup here.
        if (com.ixlafen.fdm.Main.dsPanel instanceof PanelSourceConnect ) {
            PanelSourceConnect p = (PanelSourceConnect) com.ixlafen.fdm.Main.dsPanel;
            if (p.fcon == null) {
                com.ixlafen.fdm.Main.out.println("Unable to connect to source database.");
                return;
            }
        }

        Object ds = com.ixlafen.fdm.Main.dsPanel.getDataSource();
        // Only an ArrayList is accepted as the source list; any other value leaves dsList null and
        // ends setup at the next check.
        if (ds instanceof ArrayList) dsList = (ArrayList<? extends DataSource>) ds;
        else com.ixlafen.fdm.Main.out.println("Source contains no data.");


        // if there was no data source, then no sense continuing on.
        if (this.dsList==null) return;
        if (this.dsList.size()==0) {
            com.ixlafen.fdm.Main.out.println("No documents/records in the source.");
            return;
        }


        docQue = new LinkedBlockingDeque(DocQueSize);
        convertQue = new LinkedBlockingDeque(ConvertQueSize);

        // TODO Build drop down menu to select inserter

        try {
            // Config chooses the inserter: a dry run to a null target, files in an export
            // directory, or otherwise the destination key held by Main.
            if (Config.isInsertTargetNull()) {
                inserter = new NullDeviceInsert(convertQue);
                com.ixlafen.fdm.Main.out.println("Execute a dry run, nothing will be inserted.");
            }
            else if ( Config.isInsertTargetDir()) {
                inserter = new JsonFile(convertQue, dsList);
                File fd = new File(Config.getExportDirectory());
                com.ixlafen.fdm.Main.out.println(String.format("Output to directory [%s].", fd.getAbsolutePath()));
            }else {
                // The cast requires main.destination to hold a FaunaKey; any other type throws
                // here and is caught below.
                FaunaKey targetKey = (FaunaKey) main.destination;
                inserter = new MultiBatchAsyncSimpleJSONInsert(targetKey, convertQue, dsList);
            }
        }
        catch (Exception e)
        {
            // The failure is kept for getStartupException. At this point shutdown finds no timer
            // or threads and only clears Main.format.
            startupException = e;
            shutdown();
            return;
        }

        TimerTask repeatedTaskStatus = new TimerTask() {
            @Override
            public void run() {
                String tmp = status();
                if (tmp.length() > 0) com.ixlafen.fdm.Main.out.println(tmp);
            }
        };


        timer = new Timer("Timer");

        long delay = 5000L;
        long period = 5000L;
        // The first status line appears after 5 seconds and then every 5 seconds; empty status
        // strings are not printed.
        timer.scheduleAtFixedRate(repeatedTaskStatus, delay, period);

        setup = true;
    }

    public void run()
    {
        // Created here rather than in the constructor, so shutdown can tell from a null converter
        // that run never started.
        converter = new JsonConverter(docQue, convertQue);


        insertThread = new Thread(inserter, "inserter");
        insertThread.start();

        convertThread = new Thread(converter, "Fauna converter");
        convertThread.start();


        com.ixlafen.fdm.Main.out.println(String.format("Starting Load at %s.", (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).format(new Date())));

        for (DataSource currentFile : dsList) {
            cnt = 0;



            // if the UI did not auto click the selected checkbox, we should do a reality check before processing

            size = currentFile.length();

            // Unselected sources are reported and skipped.
            if (!currentFile.isSelected())
            {
                com.ixlafen.fdm.Main.out.println(String.format("%s %s -> %s skipped                                       ",
                        currentFile.getSourceTypeName(),
                        currentFile.getSourceName(),
                        currentFile.getCollectionName()));
                continue;
            }

            // ignore collections with a data policy of IGNORE
            if (currentFile instanceof FaunaObject) {
                // Fauna schema objects other than collections are skipped without a message, while
                // collections with an IGNORE policy are skipped with one.
                if (((FaunaObject) currentFile).getType() != FaunaObject.FaunaSchemaType.COLLECTION) continue;
                else if (((FaunaObject) currentFile).getDataPolicy() == FaunaObject.DataPolicy.IGNORE) {
                    com.ixlafen.fdm.Main.out.println(String.format("%s %s -> %s skipped  (data policy = IGNORE)                     ",
                            currentFile.getSourceTypeName(),
                            currentFile.getSourceName(),
                            currentFile.getCollectionName()));
                    continue;
                }
            }

            // Set before the reader opens so the status timer reports this source; after the loop
            // it still points at the last source processed.
            statusFile = currentFile;

            // Each source supplies its own reader, but all readers feed the same docQue.
            reader = currentFile.getDataQue();
            if (reader==null)
            {
                com.ixlafen.fdm.Main.out.println("Unable to find a loader for " + currentFile.getSourceName());
                continue;
            }

            if (reader.open(currentFile, this.docQue)==Status.OK)
            {
                startTime = System.currentTimeMillis();
                reader.start();

                // Blocks until this source is fully read, so the timing covers reading only;
                // records may still sit in the queues or be in insertion when the line is printed.
                cnt = reader.shutdown();


                String errMsg = "";
                if (inserter.getTxWithErrors()>0)
                    errMsg = String.format("ERRORS %d txn ", inserter.getTxWithErrors());

                String dtype = currentFile.getSourceTypeName();
                // Example: 2500 ms gives 2.5 sec, and a 5242880-byte source with 1000 rows then
                // reports 5120 KB, 2.000 MB/sec and 400.0 docs/sec.
                double duration = (float) (System.currentTimeMillis() - startTime) / 1000.0;

                com.ixlafen.fdm.Main.out.println(String.format("%s%s %s -> %s documents %d size %d KB  execution time: %8.3f sec  %5.3f MB/sec  %5.1f docs/sec",
                        errMsg,
                        dtype,
                        currentFile.getSourceName(),
                        currentFile.getCollectionName(),
                        cnt,
                        size/1024,
                        duration,
                        (size/1048576.0)/duration,
                        cnt/duration));
            }
            else
            {
                com.ixlafen.fdm.Main.out.println("Unable to start load for " + currentFile.getSourceName());
            }
        }


        // Joins both worker threads, so the finish line is printed only after the converter and
        // inserter threads have ended.
        shutdown();

        com.ixlafen.fdm.Main.out.println(String.format("FDM finished at %s.", (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).format(new Date())));


    }

    public void shutdown()
    {
        if (timer != null) timer.cancel();

        // The converter is stopped and joined first, and the inserter thread is joined only after
        // the converter thread has ended.
        if (converter != null)
        {
            converter.stop();

            try {
                convertThread.join();
            } catch (Exception e) {
                com.ixlafen.fdm.Main.out.println("Join convert thread." + e);
            }
        }

        if (insertThread != null)
        {
            try {
                insertThread.join();
            } catch (Exception e) {
                com.ixlafen.fdm.Main.out.println("Join insert thread." + e);
            }
        }
        // Cleared on every shutdown, including the one after a failed setup.
        com.ixlafen.fdm.Main.format = null;
    }


    public String status()
    {
        // Stays empty until a source is active, and while the current source has no loader. The
        // reader is the one from the last source opened.
        if (reader == null || statusFile==null) return "";

        // Elapsed time is measured from when the current source's reader was started.
        double duration = (float)(System.currentTimeMillis() - startTime)/1000.0;
        return String.format("%s %s -> %s loaded %d  execution time: %8.3f sec  ReadQ %s  ConvertQ %s",
                statusFile.getSourceTypeName(),
                statusFile.getSourceName(),
                statusFile.getCollectionName(),
                reader.rowStatus(),
                duration,
                printQ(docQue, DocQueSize),
                printQ(convertQue, ConvertQueSize));

    }

    private String printQ(LinkedBlockingDeque que, int max)
    {
        // Example: 150 items in a queue of capacity 300 prints "50% - 150".
        double per = (que.size() / (double) max)*100.0;
        return String.format("%3.0f%% - %d", per, que.size());
    }

    public Exception getStartupException() {
        return startupException;
    }

    public boolean isSetup() {
        return setup;
    }

    public ArrayList<? extends DataSource> getDsList() {
        return dsList;
    }
}
