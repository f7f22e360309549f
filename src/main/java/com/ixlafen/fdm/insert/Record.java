/*
 * Carries one input document through conversion into a Fauna write: the raw input, JSON trees, the
 * converted object, target collection, optional id and a microsecond timestamp. Conversion
 * failures are counted and their messages kept for the violations log.
 */
package com.ixlafen.fdm.insert;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.ixlafen.fdm.Main;
import com.faunadb.client.types.Value;

    public class Record {

        /**
         * Microseconds; never set later than 100 ms before the present.
         */
        long ts;
        long id;
        boolean hasID = false;
        short convertErrorCnt = 0;

        Object inData;

        JsonNode jsonData;
        JsonNode jsonFaunaData;

        Value.ObjectV data;
        String collectionName;

        String  message;

        /**
         * Default timestamp is (now in ms − 100) × 1000, e.g. now = 5,000 ms gives 4,900,000 µs.
         */
        public Record() {
            ts = System.currentTimeMillis() - 100L ;
            ts *= 1000L;
        }

        public Record(String inData, String collectionName) {
            this();
            this.inData = inData;
            this.collectionName = collectionName;
        }

        public Record(ObjectNode node,  String collectionName) {
            this();

            this.inData = node;
            this.collectionName = collectionName;
        }

        public Record(JsonNode node, String collectionName) {
            this();
            this.inData = node;
            this.collectionName = collectionName;
        }

        /**
         * Copies only collection and timestamp; without an id the copy is written with a generated
         * id.
         */
        public Record duplicate(ObjectNode obj) {
            Record r = new Record();
            r.inData = obj;
            r.collectionName = this.collectionName;
            r.ts = this.ts;
            r.hasID = false;

            return r;
        }

        public Object getInData() {
            return inData;
        }

        public JsonNode getJsonData() {
            return jsonData;
        }

        public void setJsonData(JsonNode jsonData) {
            this.jsonData = jsonData;
        }

        public long getTs() {
            return ts;
        }

        /**
         * Takes microseconds and caps them at the same 100 ms-in-the-past limit, printing any
         * value above it.
         */
        public void setTsMicroSeconds(long ts) {
            long maxts = System.currentTimeMillis() - 100L ;
            maxts *= 1000L;
            this.ts = ts;
            if (this.ts > maxts) {
                Main.out.println(String.format("Bad Timestamp %d  max %d", this.ts, maxts));
                this.ts = maxts;
            }
        }

        /**
         * Takes milliseconds, e.g. 2,000 becomes 2,000,000 µs, then applies the same cap.
         */
        public void setTs(long ts) {
            long maxts = System.currentTimeMillis() - 100L ;
            maxts *= 1000L;
            this.ts = ts * 1000L;
            if (this.ts > maxts) {
                Main.out.println(String.format("Bad Timestamp %d  max %d", this.ts, maxts));
                this.ts = maxts;
            }
        }

        /**
         * Setting an id switches the record to the Insert-at-ref path.
         */
        public void setId(long id) {
            this.id = id;
            this.hasID = true;
        }

        public long getId() {
            return this.id;
        }

        public void setHasID(boolean hasID) {
            this.hasID = hasID;
        }

        /**
         * If the tree cannot be converted, the error is logged and the record is marked failed.
         */
        public void setData(ObjectMapper mapper) {
            try {
                // Converts jsonData into a Fauna object; on failure data keeps its previous value.
                this.data = mapper.treeToValue(jsonData, Value.ObjectV.class);
            } catch (JsonProcessingException jpe) {
                Main.out.println("Cannot convert tree");
                setConvertFailed("Cannot convert tree: " + jpe.getMessage());
            }
        }

        public void setInData(Object inData) {
            this.inData = inData;
        }

        public void setCollectionName(String collectionName) {
            this.collectionName = collectionName;
        }

        public String getCollectionName() {
            // Returns an empty string instead of null.
            return this.collectionName == null ? "" : this.collectionName;
        }

        public String getMessage() {
            return this.message;
        }

        public long getErrorCnt() {
            return this.convertErrorCnt;
        }

        /**
         * Each failure adds one to the count and a line to the message.
         */
        public void setConvertFailed(String msg) {
            convertErrorCnt++;
            if (this.message == null)
                this.message = msg;
            else
                this.message = this.message + "\n" + msg;
        }

        public boolean isConvertFailed() {
            return (convertErrorCnt > 0);
        }

        public JsonNode getJsonFaunaData() {
            return jsonFaunaData;
        }

        public void setJsonFaunaData(JsonNode jsonFaunaData) {
            this.jsonFaunaData = jsonFaunaData;
        }
    }
