/*
 * Streams one S3 object line by line on a background thread and turns each line into a Record on
 * the shared document queue. open picks CSV or JSON-lines mode from the source's type and takes
 * the S3 client from the AWS source panel. start launches the thread, hasMore reports whether it
 * is still alive, and shutdown waits for it and returns the row count. The loader thread is the
 * only writer of rows, and rowStatus reads it while the thread runs.
 */
package com.ixlafen.fdm.loader;

import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.S3Object;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.ixlafen.fdm.Main;
import com.ixlafen.fdm.common.AWSObject;
import com.ixlafen.fdm.common.CSVUtils;
import com.ixlafen.fdm.common.Config;
import com.ixlafen.fdm.common.DataSource;
import com.ixlafen.fdm.common.Status;
import com.ixlafen.fdm.gui.PanelSourceAWS;
import com.ixlafen.fdm.insert.Record;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingDeque;

public class AWSReader extends AbstractDataInput {

    Thread t;
    Loader loader;
    AWSObject fd;
    LinkedBlockingDeque<Record> docQue;
    /**
     * Volatile so rowStatus and shutdown, called from other threads, see the loader thread's
     * latest count; only the loader thread increments it.
     */
    private volatile long rows = 0;
    /**
     * Set in open. At most one of csvType and jsonLineType can be true; if neither is, run stops
     * at the first non-empty line.
     */
    boolean csvType = false;
    boolean jsonLineType = false;
    AmazonS3 s3Client = null;

    @Override
    public Status open(DataSource fd, LinkedBlockingDeque docQue) {
        this.fd = (AWSObject) fd;
        this.docQue = docQue;
        // type 3 is CSV, type 2 is JSON lines
        csvType = (this.fd.getType() == 3);
        jsonLineType = (this.fd.getType() == 2);

        // The client comes from the current GUI source panel. open returns ERROR when that panel
        // is absent, is not an AWS panel, or returns a null client.
        if (Main.dsPanel != null && Main.dsPanel instanceof PanelSourceAWS) {
            PanelSourceAWS psAWS = (PanelSourceAWS) Main.dsPanel;
            s3Client = psAWS.getS3Client();
        }

        if (s3Client == null) {
            return Status.ERROR;
        }

        loader = new AWSReader.Loader(fd.getSourceName());
        // The thread is only created here, and start must be called to run it. On a reader that
        // never opened successfully t is null, so start does nothing, hasMore is false and
        // shutdown returns 0.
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
            // A thread that has not been started yet also reports false here.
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
                // Blocks until the whole object has been read, so the returned count is final.
                t.join();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return rows;
    }

    public class Loader implements Runnable {

        /**
         * Null until the first non-empty CSV line, which processCSV keeps as the column names.
         */
        ArrayList<String> csvHeader;
        String colname = null;
        ObjectMapper mapper = new ObjectMapper();

        public Loader(String collection) {
            colname = collection;
        }

        private void processCSV(String line ) {
            if (Config.getDebugHeavy()) {
                Main.out.println("LINE: " + line);
            }

            if (line == null && line.length()==0) {
                return;
            } else if (csvHeader == null) {
                // The header line is not a document, so it is not counted.
                csvHeader = CSVUtils.parseLine(line);
                return;
            } else {
                rows += 1;
            }

            // Each field is paired with the header column at the same index. A short row leaves
            // later columns out, and fields beyond the header are dropped. Example: header a,b,c
            // and row 1,2 give {"a":"1","b":"2"}.
            ArrayList<String> row = CSVUtils.parseLine(line);
            ObjectNode obj = mapper.createObjectNode();
            int len = Math.min(row.size(), csvHeader.size());
            for (int i=0 ; i<len ; i++) {
                String fieldValue = row.get(i);
                String fieldName = csvHeader.get(i);

                //TODO: need to apply value formatting here.
                obj.put(fieldName, fieldValue);
            }

            // Make the open task from the json object
            Record rec = new Record(obj, fd.getCollectionName());
            // addItem retries every 10 ms while the queue is full, so the reader waits instead of
            // losing the record.
            addItem(docQue, rec);
        }

        private void processJsonLine(String line ) {

            // Make the open task from the json object line
            Record rec = new Record(line, fd.getCollectionName());
            rows += 1;
            addItem(docQue, rec);
        }

        public void run() {

            S3Object os = fd.getS3Object();
            // The object is fetched again by bucket and key through the client, so the content
            // stream comes from this request.
            S3Object s3o = s3Client.getObject(os.getBucketName(), os.getKey());
            InputStream is = s3o.getObjectContent();
            String line="";

            try {
                // Objects are read as UTF-8, whatever the platform default charset.
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));

                if (is != null) {
                    while((line = reader.readLine()) != null) {
                        // Blank lines are skipped for both formats, so they are neither a header
                        // nor a row.
                        if ( line.length() == 0 ) {
                            continue;
                        }

                        if(csvType) {
                            processCSV(line);
                        } else if ( jsonLineType ) {
                            processJsonLine(line);
                        } else {
                            Main.out.println(String.format("File type was not recoginized %s", fd.getName()));
                            break;
                        }
                    }
                }
            }
            catch(IOException eio) {
                Main.out.println(String.format("ERROR while reading from aws %s.  %s", fd.getName(), eio.getMessage()));
            } finally {
                // Closing in finally releases the stream whether reading ended normally, by error
                // or by the unknown-type break; any failure while closing is ignored.
                try { is.close(); } catch (Throwable ignore) {}
            }
        }
    }

}
