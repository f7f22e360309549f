/*
 * Insert worker that writes records as JSON lines into one file per collection under the export
 * directory, plus a schema file written once in the constructor. All output goes through a static
 * map of appending writers keyed by file path, shared by every instance. open adds entries,
 * flushDirty flushes those marked dirty, and closeAll closes them and empties the map. execute
 * keeps polling the queue until stop has been called and the queue is empty. It writes each record
 * and flushes whenever the queue runs idle.
 */
package com.ixlafen.fdm.insert;

import com.ixlafen.fdm.Main;
import com.ixlafen.fdm.common.Config;
import com.ixlafen.fdm.common.DataSource;
import com.ixlafen.fdm.common.FaunaObject;
import com.ixlafen.fdm.common.Json;
import com.ixlafen.fdm.common.Status;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

public class JsonFile extends AbstractInsert {
	private final static String JSON_EXT = ".json";

	private static HashMap<String, FDCache> fdCache = new HashMap<String, FDCache>();

	public JsonFile(LinkedBlockingDeque ops, ArrayList<? extends DataSource> dsList) throws Exception {
		super(ops);
		setupSchema(dsList);
	}

	private boolean setupSchema(ArrayList<? extends DataSource> dsList) {
		String path = Config.getExportDirectory() + File.separator + "fauna_schema";
		String timeStamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		FDCache cache = open(path);
		try {
			cache.fd.write("#   Created at: " + timeStamp + "\n" +
					           "#   List of collections, indexes, functions, roles\n#\n");
			cache.fd.newLine();
			// Only selected FaunaObjects with a create statement are written, one formatted
			// document per line; a document that fails to format is reported and skipped.
			for (DataSource fd : dsList) {
				if ((fd.createStatement() == null) || !fd.isSelected() || !(fd instanceof FaunaObject))
					continue;
				String schema;
				FaunaObject fo = (FaunaObject)fd;
				try {
					schema = Json.formatJson(fo.getDoc());
				} catch(Exception ep) {
					Main.out.println(String.format("Bad schema statement for %s:%s", fd.getSourceTypeName(), fd.getSourceName()));
					continue;
				}
				cache.fd.write(schema); cache.fd.newLine();
				cache.rows++;
				cache.dirty = true;
			}
		} catch (Exception e) {
			Main.out.println(String.format("I/O Error for schema file %s", e.getMessage()));
		}
		// Flushed here so the schema reaches disk before any record arrives.
		flushDirty();
		return true;
	}

	public Status execute() {

		Record rec = null;
		int backoffTries = 1;
		long tm = 0;
		boolean dirty = false;
		// Records queued before stop are still written, because the loop also runs until the queue
		// is empty.
		while (running || ops.size() > 0) {
			try {
				// The first poll, and every poll after a record, uses a zero timeout. Only after
				// an empty poll does tm become 10, so an idle queue is waited on 10 microseconds
				// at a time.
				rec = (Record) ops.poll(tm, TimeUnit.MICROSECONDS);
			} catch (Exception e) {
				rec = null;
			}
			tm = 0;
			if (rec == null) {
				// Queue is idle: flush pending output and wait a little on the next poll
				if (dirty) {
					flushDirty();
					dirty = false;
				}
				tm = 10;
				continue;
			}
			dirty = true;
			writeRecord(rec);
		}
		return Status.OK;
	}

	private String fmtRef(long id, String colname) {
		// For id 5 in collection users this yields
		// {"@ref":{"id":"5","collection":{"@ref":{"id":"users","collection":{"@ref":{"id":"collections"}}}}}}.
		return String.format("{\"@ref\":{\"id\":\"%d\",\"collection\":{\"@ref\":{\"id\":\"%s\",\"collection\":{\"@ref\":{\"id\":\"collections\"}}}}}}",id,colname);
	}

	private String getFaunaMetaDataHeader(Record rec) {
		StringBuffer sb = new StringBuffer();
		sb.append(String.format("{ \"ref\":%s, \"ts\": %d, \"fauna\":1, \"data\": ", fmtRef(rec.getId(),rec.getCollectionName()), rec.getTs()));
		return sb.toString();
	}

	private String getFaunaMetaDataTrailer(Record rec) {
		return " }";
	}

	private void writeRecord(Record rec) {
		String path = Config.getExportDirectory() + File.separator + rec.getCollectionName() + JSON_EXT;
		FDCache cache = open(path);
		if (cache == null)
			return;
		// A record with an id is wrapped as { "ref":..., "ts":..., "fauna":1, "data": <record> },
		// with the trailer closing the brace; other records are written as bare data.
		boolean faunarec = rec.hasID;
		try {
			String data = Json.formatJson(rec.data);
			if (faunarec) {
				cache.fd.write(getFaunaMetaDataHeader(rec));
			}
			cache.fd.write(data);
			if (faunarec) {
				cache.fd.write(getFaunaMetaDataTrailer(rec));
			}
			cache.fd.newLine(); cache.rows++;
			cache.dirty = true;
			incRowsInserted();
		} catch (IOException eio) {
			Main.out.println("Unable to save record to file." + eio);
		}
		// Limit the number of files kept open at once
		if (fdCache.size() > 32)
			closeAll();
	}

	public long shutdown() {
		closeAll();
		return getRowsInserted();
	}

	private FDCache open(String name) {
		BufferedWriter out = null;
		FDCache item = fdCache.get(name);
		if (item != null) {
			return item;
		}
		try {
			File fd = new File(name);
			// The FileWriter opens in append mode, so reopening a path after closeAll keeps the
			// lines already written.
			out = new BufferedWriter(new FileWriter(fd,true));
		} catch (Exception eio) {
			Main.out.println(String.format("ERROR  Unable to open file[%s]\n%s", name, eio));
			// Returns null when the file cannot be opened, and writeRecord then drops the record.
			return null;
		}
		item = new FDCache(name, out);
		fdCache.put(name, item);
		return item;
	}
  private void flushDirty() {
  	for (FDCache item : fdCache.values()) {
  		try {
  			if (item.dirty) {
  				item.fd.flush(); item.dirty = false;
  			}
  		} catch (IOException e) {
				Main.out.println(String.format("Warning, failed to flush %s\n%s.", item.name, e.getMessage()));
			}
  	}
  }
	private void closeAll() {
  	for (FDCache item : fdCache.values()) {
  		try {
  			item.fd.close();
  		} catch (IOException e) {
				Main.out.println(String.format("Failed to close %s\n%s.", item.name, e.getMessage()));
			}
  	}
  	// Clearing the map makes the next open of each path create a fresh writer.
  	fdCache.clear();
	}
	
	
	/**
	 * Holds per-file state: the writer, the rows written through this entry, and whether unflushed
	 * output is pending.
	 */
	public class FDCache {
		BufferedWriter fd = null;
		long rows = 0;
		String name;
		boolean dirty = false;
		public FDCache(String name, BufferedWriter fd) {
			this.fd = fd;
			this.name = name;
		}
	}

}
