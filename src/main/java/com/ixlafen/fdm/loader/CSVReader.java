/*
 * Reads a CSV file in parallel by splitting its bytes into contiguous blocks, one thread per
 * block, with each thread turning its lines into Records named by the file's header row. open
 * sizes the blocks and creates their threads, start launches them, hasMore polls their states,
 * rowStatus sums their live counts, and shutdown joins every thread before summing. Each thread
 * opens its own RandomAccessFile and rereads the header from offset 0, so the threads share only
 * the file, the queue and their own DataBlock.
 */
package com.ixlafen.fdm.loader;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.ixlafen.fdm.Main;
import com.ixlafen.fdm.common.CSVUtils;
import com.ixlafen.fdm.common.Config;
import com.ixlafen.fdm.common.DataSource;
import com.ixlafen.fdm.common.LoadFile;
import com.ixlafen.fdm.common.Status;
import com.ixlafen.fdm.insert.Record;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingDeque;

public class CSVReader extends AbstractDataInput {

    final static int KB = 1024;
    final static int MB = KB * KB;
    /**
     * Target block size of 25 MB; together with max_threads it fixes how many blocks assignBlocks
     * makes.
     */
    final static int min_blocksize = 25 * MB;
    final static int max_threads = 15;
    DataBlock blocks[];
    LoadFile master_fd;
    LinkedBlockingDeque docQue;
    private BufferedReader rd;
    private SimpleDateFormat df;

    final static String isoDatePattern = "yyyy-MM-dd'T'HH:mm:ss'Z'";
    final static SimpleDateFormat FaunaTSFormat = new SimpleDateFormat(isoDatePattern);

    public CSVReader() {
    }

    @Override
    public Status open(DataSource fd, LinkedBlockingDeque docQue) {

        master_fd = (LoadFile)fd;
        this.docQue = docQue;

        blocks = assignBlocks(master_fd);
        return Status.OK;
    }

    @Override
    public boolean start() {

        for (DataBlock b : blocks) {
            if (b.status == BlockState.ASSIGNED) {
                b.thread.start();
            }
        }

        return true;
    }

    @Override
    public boolean hasMore() {

        for(DataBlock b : blocks) {
            if (b.status != BlockState.DONE) {
                return true;
            }
        }

        return false;
    }

    @Override
    public long shutdown() {

        long rows=0;
        for (DataBlock b : blocks) {
            try {
                if (Config.getDebugMed()) {
                    Main.out.println(String.format("Block %d rows %d", b.blockid, b.rows_read));
                }
                b.thread.join();
                rows += b.rows_read;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        return rows;
    }

    @Override
    public long rowStatus() {

        long rows=0;
        for (DataBlock b : blocks) {
            if (Config.getDebugMed()) {
                Main.out.println(String.format("Block %d rows %d", b.blockid, b.rows_read));
            }
            rows += b.rows_read;
        }

        return rows;
    }

    private DataBlock[] assignBlocks(File fd) {

        long size = fd.length();
        // Integer division gives one block under 25 MB, two from 25 MB up to 50 MB, and so on,
        // capped at 15. Example: a 60 MB file gives (60+25)/25 = 3 blocks of 20 MB, while a 1 GB
        // file would give 41 and is capped at 15. An empty file still gets one block, so the next
        // line never divides by zero.
        int num_blocks = (int) Math.min((size + min_blocksize) / min_blocksize, max_threads);
        int blocksize = (int) (size / num_blocks);

        if (Config.getDebugMed()) {
            Main.out.println(String.format("Name: %s  Size %d  blocksize %d  threads %d", fd.getName(), size, blocksize, num_blocks));
        }

        blocks = new DataBlock[num_blocks];
        for (int i = 0; i < num_blocks; i++) {
            blocks[i] = new DataBlock();
            blocks[i].blockid = i;
            // Starting each block at the previous block's end leaves no byte of the file
            // uncovered.
            blocks[i].assignStart((i == 0) ? null : blocks[i - 1]);
            // The last block ends at size-1 rather than start+blocksize, so it takes the remainder
            // of the integer division. Example: a file of 60 MB plus 2 bytes gets three 20 MB
            // blocks, and the 2 leftover bytes fall into the last one.
            blocks[i].assignEnd(blocksize, size, (i == num_blocks - 1));
            blocks[i].status = BlockState.ASSIGNED;
            blocks[i].load = new Loader(i);
            // Threads are created here but started only by start, so open must come first.
            blocks[i].thread = new Thread(blocks[i].load);

            if (Config.getDebugMed()) {
                Main.out.println(String.format("Block %d start %d  end %d", i, blocks[i].fd_start, blocks[i].fd_end));
            }
        }

        return blocks;
    }

    public class Loader implements Runnable {

        int id;
        DataBlock my_block;
        ObjectMapper mapper;
        ArrayList<String> header;
        int tsFieldColumn;
        int idFieldColumn;

        /**
         * Reads blocks[id], which assignBlocks has already filled for this index before it
         * constructs the Loader.
         */
        public Loader(int id) {
            this.id = id;
            my_block = blocks[id];
            mapper = new ObjectMapper();
        }

        public void run() {

            my_block.time_start = System.currentTimeMillis();
            my_block.status = BlockState.RUNNING;
            RandomAccessFile fd = null;
            String line = null;

            try {
                // Each thread opens its own handle, so its seeks and file pointer do not disturb
                // the other blocks.
                fd = new RandomAccessFile(master_fd, "r");
                // getHeader leaves the pointer just past the header line, so block 0, which skips
                // the seek, begins on the first data row.
                header = getHeader(fd);
                if (my_block.fd_start != 0) {
                    // move to next newline and start reading from there.
                    fd.seek(my_block.fd_start);
                    fd.readLine();
                }
            } catch (FileNotFoundException fnf) {
                Main.out.println("File not found." + fnf);
            } catch (IOException eio) {
                Main.out.println("IO Error bad seek." + eio);
            }

            try {
                // Uses <= so that a line starting at or before fd_end is read in full, even if it
                // runs past fd_end. The next block discards from that same offset up to the next
                // newline, so each line is read exactly once. At end of file the pointer is size,
                // which is past size-1. A failed open leaves fd null, so the block reads nothing.
                while (fd != null && fd.getFilePointer() <= my_block.fd_end) {
                    // readLine returns the line decoded as UTF-8, or null at end of file, which
                    // the check below skips.
                    line = readLine(fd);

                    if (Config.getDebugHeavy()) {
                        Main.out.println("LINE: " + line);
                    }

                    if (line != null && line.length() > 0) {
                        ArrayList<String> row = CSVUtils.parseLine(line);
                        ObjectNode obj = mapper.createObjectNode();

                        // Fields past the header's columns are dropped, as they have no name.
                        int len = Math.min(row.size(), header.size());
                        for (int i=0 ; i<len ; i++) {
                            String fieldValue = row.get(i);
                            String fieldName = header.get(i);

                            //TODO: need to apply value formatting here.
                            obj.put(fieldName, fieldValue);
                        }

                        // Make the open task from the json object
                        addItem(docQue, new Record(obj, master_fd.getCollectionName()));
                        // Counted only after addItem returns, so rowStatus never includes a row
                        // that is still waiting for queue space.
                        my_block.rows_read += 1;
                    }
                }
            } catch (IOException e) {
                Main.out.println("IO Error " + e.getMessage());
            }

            // DONE is set even after a read error and before the file is closed, so hasMore turns
            // false once every block's loop has ended.
            my_block.status = BlockState.DONE;

            try {
                if (fd != null) {
                    fd.close();
                }
            } catch (IOException eio) {
                Main.out.println("IO Error" + eio);
            }
            my_block.time_end = System.currentTimeMillis();
            if (Config.getDebugMed()) Main.out.println("Completed Reader Thread " + my_block.blockid);

        }

        private ArrayList<String> getHeader(RandomAccessFile fd) {

            String tmp = null;

            try {
                fd.seek(0);
                tmp = readLine(fd);
            } catch (IOException eio) {
                Main.out.println("IO Error bad seek." + eio);
            }

            ArrayList<String> row = CSVUtils.parseLine(tmp);
            idFieldColumn = -1;
            tsFieldColumn = -1;

            return row;
        }
    }

    public class DataBlock {

        /**
         * Byte offsets: fd_start is where the block begins discarding a partial line, and lines
         * are read while the file pointer is at most fd_end.
         */
        long fd_start;
        long fd_end;
        int blockid;
        /**
         * Volatile because the loader thread writes status and rows_read while the caller's thread
         * polls them in hasMore and rowStatus.
         */
        volatile BlockState status;
        Loader load;
        Thread thread;
        volatile long rows_read = 0;
        long time_start;
        long time_end;

        protected void assignStart(DataBlock block) {
            if (block == null) {
                fd_start = 0;
            } else {
                fd_start = block.fd_end;
            }
        }

        protected void assignEnd(int blocksize, long size, boolean last_block) {
            if (last_block) {
                fd_end = size - 1;
            } else {
                fd_end = fd_start + blocksize;
            }
        }
    }

    public enum BlockState {

        ASSIGNED, CREATED, RUNNING, DONE
    }
}
