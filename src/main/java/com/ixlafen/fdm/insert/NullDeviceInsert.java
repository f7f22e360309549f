/*
 * Consumes records from the queue and discards them, counting how many it took; shutdown() returns
 * that count.
 */
package com.ixlafen.fdm.insert;

import com.ixlafen.fdm.common.Status;

import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

public class NullDeviceInsert extends AbstractInsert {

    private long rowCount = 0L;

    public NullDeviceInsert(LinkedBlockingDeque ops) throws Exception{
        super(ops);
    }

    @Override
    public Status execute() {
        ArrayList<Record> item = new ArrayList<>();
        Record rec = null;
        int cnt = 0;
        int empty_count = 0;

        // Drains up to 100 records at a time; after more than ten empty passes each empty pass
        // also polls for up to 10 microseconds, and a polled record counts as one.
        while (running == true || (cnt = ops.drainTo(item, 100)) > 0) {
            if (cnt == 0) {
                if (++empty_count > 10) {
                    try {
                        rec = (Record) ops.poll(10, TimeUnit.MICROSECONDS);
                    } catch (Exception e) {
                    }
                    if (rec != null)
                        cnt = 1;
                }
            } else {
                rowCount += cnt;
                cnt = 0;
                // Records are only counted, never kept
                item.clear();
            }
        }
        return Status.OK;
    }


    @Override
    public long shutdown() {
        return rowCount;
    }
}
