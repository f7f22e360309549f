/*
 * Loads a whole JSON file as one tree and enqueues it as a single Record, doing all the work
 * synchronously inside start.
 */
package com.ixlafen.fdm.loader;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixlafen.fdm.common.DataSource;
import com.ixlafen.fdm.common.LoadFile;
import com.ixlafen.fdm.common.Status;
import com.ixlafen.fdm.insert.Record;

import java.io.BufferedReader;
import java.util.concurrent.LinkedBlockingDeque;

public class ArrayReaderInput extends AbstractDataInput {

    BufferedReader rd;
    ObjectMapper mapper;
    LinkedBlockingDeque docQue;
    LoadFile fd;
    int cnt=0;
    boolean done=false;

    public ArrayReaderInput() {
        mapper = new ObjectMapper();
    }

    @Override
    public Status open(DataSource fd, LinkedBlockingDeque docQue) {

        this.docQue = docQue;
        this.fd = (LoadFile)fd;

        return Status.OK;
    }

    @Override
    public boolean start() {

        JsonNode json=null;

        // A parse or read failure makes start return false before done is set.
        try {
            json = mapper.readTree(fd);
        } catch(Exception e) {
            System.err.format("IOException: %s%n", e);
            return false;
        }

        // cnt is the node's size: the element count for an array, such as 3 for [1,2,3], or the
        // field count for an object.
        cnt=json.size();
        addItem(docQue, new Record(json, fd.getCollectionName()));
        done=true;

        return true;
    }

    @Override
    public boolean hasMore() {
        return !done;
    }

    @Override
    public long rowStatus() {
        return cnt;
    }

    @Override
    public long shutdown() {
        return cnt;
    }
}
