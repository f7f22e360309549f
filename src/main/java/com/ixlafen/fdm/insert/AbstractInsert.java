/*
 * Base for insert workers that drain a shared operations queue on their own thread: run calls
 * execute and then shutdown. The running flag is static, so all workers share it. Building any
 * worker resets it to true, and stop clears it for every worker at once. Subclasses count inserted
 * rows, failed rows and failed transactions through the inc methods.
 */
package com.ixlafen.fdm.insert;

import com.ixlafen.fdm.common.DataSource;
import com.ixlafen.fdm.common.FaunaConnection;
import com.ixlafen.fdm.common.Status;

import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingDeque;

public abstract class AbstractInsert implements Runnable {
	protected static volatile boolean running = true;
	private long rowsInserted = 0;
	private long rowsWithErrors = 0;
	private long txWithErrors = 0;   
	FaunaConnection connection;
	LinkedBlockingDeque ops;

	public AbstractInsert(LinkedBlockingDeque ops) throws Exception {
		this.ops = ops;
		running = true;
	}

	public Status initSchema(ArrayList<? extends DataSource> dsList) {
		return Status.OK;
	}

	public abstract Status execute();

	public abstract long shutdown();

	public void run() {
		execute();
		shutdown();
	}

	public static void stop() {
		running = false;
	}

	public long getRowsInserted() {
		return rowsInserted;
	}

	public void incRowsInserted() {
		rowsInserted += 1;
	}

	public void incRowsWithErrors() {
		rowsWithErrors += 1;
	}

	public long getTxWithErrors() {
		return txWithErrors;
	}

	public void incTxWithErrors() {
		txWithErrors += 1;
	}

}
