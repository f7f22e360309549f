/*
 * Reads a file of one record per line in parallel by splitting it into byte ranges, each read by
 * its own thread. open sizes the ranges and creates one unstarted Loader thread per range. start
 * launches them, hasMore stays true until every range is marked DONE, and shutdown joins them and
 * sums their row counts. Each Loader opens its own RandomAccessFile, seeks to its range, and turns
 * every non-empty line into a Record on the shared queue.
 */
package com.ixlafen.fdm.loader;

import com.fasterxml.jackson.databind.ObjectMapper;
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
import java.util.concurrent.LinkedBlockingDeque;

public class ReaderInput extends AbstractDataInput {

	static final int KB = 1024;
	/**
	 * 4 MB: a file gets one range per full 4 MB of its size plus one, capped at max_threads.
	 */
	static final int min_blocksize = (KB * 4) * KB;
	static final int max_threads = 15;
	private DataBlock[] blocks;
	private LoadFile master_fd;
	private LinkedBlockingDeque docQue;
	/**
	 * The last total computed; shutdown and rowStatus return it when no blocks exist.
	 */
	private long last_row_count = 0;

	BufferedReader rd;


	@Override
	public Status open(DataSource fd, LinkedBlockingDeque docQue) {
		master_fd = (LoadFile) fd;
		this.docQue = docQue;
		
		blocks = assignBlocks(master_fd);
		return Status.OK;
	}


	@Override
	public boolean start()
	{
		// assignBlocks marks every block ASSIGNED, so the first call starts every thread.
		for (DataBlock b : blocks) {
			if (b.status == BlockState.ASSIGNED) {				 
				b.thread.start();
			}
		}
		return true;
		
	}
	
	@Override
	public boolean hasMore() {
		
		for (DataBlock b : blocks) {
			if (b.status != BlockState.DONE) {
				return true;
			}
		}
		return false;
	}
	

    /**
     * Joins the block threads in order and sums their rows; if open was never called, it returns
     * the previous count.
     */
    public long shutdown()
    {
    	long rows=0;
    	
    	if (blocks==null) {
    		return last_row_count;
    	}
    	for (DataBlock b : blocks)
		{
			try {
				if (Config.getDebugMed()) com.ixlafen.fdm.Main.out.println(String.format("Block %d rows %d", b.blockid, b.rows_read));
		
				b.thread.join();
				rows += b.rows_read;
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
    	last_row_count = rows;
		return last_row_count;
    }

    /**
     * Reads the live per-block counters without waiting, so the total can grow between calls while
     * threads run.
     */
    public long rowStatus()
    {
    	long rows=0;
    	    	
    	if (blocks==null) {
    		return last_row_count;
    	}
    	for (DataBlock b : blocks)
		{			
				if (Config.getDebugMed()) com.ixlafen.fdm.Main.out.println(String.format("Block %d rows %d", b.blockid, b.rows_read));
				rows += b.rows_read;			
		}
    	last_row_count = rows;
		return last_row_count;
    }

	
	
	private DataBlock[] assignBlocks(File fd)
	{		
		long size = fd.length();		
		// Example: a 10485760-byte file gives (10485760 + 4194304) / 4194304 = 3 blocks of 3495253
		// bytes, with ranges 0–3495253, 3495253–6990506 and 6990506–10485759.
		int num_blocks = (int) Math.min((size + min_blocksize) / min_blocksize, max_threads);
		// An empty file yields one block of size 0 whose end is -1, so its thread reads nothing.
		int blocksize = (int)(size / num_blocks);
		
		if (Config.getDebugMed()) com.ixlafen.fdm.Main.out.println(String.format("Name: %s  Size %d  blocksize %d  threads %d", fd.getName(), size, blocksize, num_blocks));
		
		blocks = new DataBlock[num_blocks];
		for (int i=0;i<num_blocks;i++)
		{
			blocks[i] = new DataBlock();
			blocks[i].blockid = i;
			// Each block starts at the previous block's end offset.
			blocks[i].assignStart((i==0?null:blocks[i-1]));
			blocks[i].assignEnd(blocksize, size, (i==(num_blocks-1)));

			blocks[i].status = BlockState.ASSIGNED;
			// The Loader reads blocks[i] in its constructor, so it must be built after blocks[i]
			// is stored and after the field blocks holds this array.
			blocks[i].load = new Loader(i);
			blocks[i].thread = new Thread(blocks[i].load);
			

			
			if (Config.getDebugMed()) com.ixlafen.fdm.Main.out.println(String.format("Block %d start %d  end %d", i, blocks[i].fd_start, blocks[i].fd_end));
		}
		return blocks;
	}

	public class Loader implements Runnable
	{
		int id;
		DataBlock my_block;
		ObjectMapper mapper;

		public Loader(int id)
		{
			this.id = id;
			my_block = blocks[id];
			mapper = new ObjectMapper();
		}

		public void run() {

			my_block.time_start = System.currentTimeMillis();
			my_block.status = BlockState.RUNNING;

			RandomAccessFile fd =  null;
			try {
				fd = new RandomAccessFile(master_fd, "r");
				// A block not at offset 0 discards the rest of the line containing its start
				// offset, because the previous block, whose end is that same offset, reads any
				// line beginning at or before it.
				if (my_block.fd_start != 0)
				{
					fd.seek(my_block.fd_start);
				    fd.readLine(); // forces generation of a new line and ensures that we do not hit the middle of the row
				}
			}
			catch (FileNotFoundException fnf)
			{
				com.ixlafen.fdm.Main.out.println("File not found." + fnf);
			} catch (IOException eio) {
				com.ixlafen.fdm.Main.out.println("IO Error bad seek." + eio);
			}
			

			try {
				// fd stays null if opening failed, and then the block reads nothing and is only
				// marked DONE; otherwise reading stops once the pointer passes fd_end, and the
				// last line read may run past it.
				while (fd != null && fd.getFilePointer()<=my_block.fd_end)
				{
					String line = readLine(fd);
					if (Config.getDebugHeavy()) com.ixlafen.fdm.Main.out.println("LINE: "+line);
					// Empty lines are skipped and not counted.
					if (line!=null && line.length()>0)
					{
						my_block.rows_read++;
						addItem(docQue, new Record(line, master_fd.getCollectionName()));
					}
				}
			} catch (IOException eio) {
				com.ixlafen.fdm.Main.out.println("IO Error " + eio.getMessage());
			}

			// Set before closing so that hasMore can turn false as soon as reading ends.
			my_block.status = BlockState.DONE;
			try {
				if (fd!=null) fd.close();
			} catch (IOException eio) { com.ixlafen.fdm.Main.out.println("IO Error" + eio); }

			my_block.time_end = System.currentTimeMillis();

			if (Config.getDebugMed()) com.ixlafen.fdm.Main.out.println("Completed Reader Thread " + my_block.blockid);
		}
	}

	public enum BlockState {ASSIGNED, CREATED, RUNNING, DONE}; // TODO - clean up fields
	public class DataBlock
	{
		long fd_start;
		long fd_end;			
		int blockid;

		/**
		 * volatile, like rows_read, because the block's own thread writes it while start, hasMore
		 * and rowStatus read it from other threads.
		 */
		volatile BlockState status;
		Loader load;
		Thread thread;

		volatile long rows_read = 0;
		long time_start;
		long time_end;

		/**
		 * To avoid having to read the entire file, we will use the previous block to get end point and use
		 * a large number of blocks. This will work as blocks complete anyway. The risk is that the <cr> can be missed
		 * in scanning
		 * @param block
		 */

		protected void assignStart(DataBlock block)
		{
		if (block==null) fd_start=0;
		else fd_start = block.fd_end;
		}

		protected void assignEnd(int blocksize, long size, boolean last_block)
		{
			// The last block ends at the final byte and absorbs the remainder left by the integer
			// division of the size.
			if (last_block) fd_end = size-1;
			else fd_end = fd_start + blocksize;
		}
		
		
	}
	
	
	
	
	
}
