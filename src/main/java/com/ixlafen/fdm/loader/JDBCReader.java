/*
 * Streams every row of one JDBC table into the shared record queue on a background thread. open
 * takes a connection from the JDBC panel in Main.dsPanel and builds the Loader thread without
 * starting it. start launches that thread, hasMore reports whether it is still alive, and shutdown
 * joins it and returns the row count. The Loader runs SELECT * over the source name and turns each
 * row into a JSON object keyed by column name. It closes the statement and connection when it is
 * done, so each open yields one pass.
 */
package com.ixlafen.fdm.loader;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.ixlafen.fdm.common.DataSource;
import com.ixlafen.fdm.common.Status;
import com.ixlafen.fdm.gui.PanelJDBC;
import com.ixlafen.fdm.insert.Record;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * Reads all rows of a JDBC table and queues them as records.
 *
 */
public class JDBCReader extends AbstractDataInput {

    Thread t;
    Loader loader;
    DataSource fd;
    LinkedBlockingDeque<Record> docQue;
    private Connection conn = null;
    /**
     * volatile because only the Loader thread writes it while rowStatus reads it from other
     * threads; it is incremented before the row is converted and queued.
     */
    private volatile long rows = 0;





    @Override
    public Status open(DataSource fd, LinkedBlockingDeque docQue) {
        this.fd = fd;
        this.docQue = docQue;

        // Only a PanelJDBC supplies a connection; with any other panel, or none, conn stays null
        // and open reports ERROR.
        if (com.ixlafen.fdm.Main.dsPanel!=null && com.ixlafen.fdm.Main.dsPanel instanceof PanelJDBC)
        {
            PanelJDBC jdbcpanel = (PanelJDBC) com.ixlafen.fdm.Main.dsPanel;
            conn = jdbcpanel.jdbcinfo.makeConnection();
        }

        if (conn==null) return Status.ERROR;

        // The thread is created here but not started, so start must follow a successful open
        // because t is only assigned on this path.
        loader = new Loader(fd.getSourceName());
        t = new Thread(loader);
        return Status.OK;
    }

    public boolean start()
    {
        t.start();
        return true;
    }



    public boolean hasMore()
    {
        // Reading counts as finished once the Loader thread has returned, whether it ended
        // normally or after an SQL or JSON error.
        return t.isAlive();
    }

    public long rowStatus()
    {
        return rows;
    }

    @Override
    public long shutdown()
    {

        try {
            // Blocks until the Loader has read every row or stopped on an error, so the count
            // returned is final.
            t.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return rows;
    }








    /**
     * Runs on its own thread and uses the outer conn, docQue, fd and rows directly.
     */
    public class Loader implements Runnable
    {
        String tabname = null;
        ResultSet rs = null;
        ResultSetMetaData rsmd = null;

        private Statement stmt = null;

        public Loader(String tablename)
        {
            tabname = tablename;
        }

        public void run()
        {

            try
            {
                stmt = conn.createStatement();
                // The source name is appended as given, so it must be a table reference this
                // database accepts.
                String sql = "SELECT * FROM  " + tabname;


                rs = stmt.executeQuery(sql);
                // A row is counted before conversion, so a row whose conversion throws is counted
                // but not queued, and it ends the read.
                while (rs.next()) {
                    rows++;
                    Record rec = processRow();
                    addItem(docQue, rec);
                }
                rs.close();
            }
            catch(SQLException sqlE)
            {
                com.ixlafen.fdm.Main.out.println(String.format("SQL ERROR %d: %s\n%s", sqlE.getErrorCode(), sqlE.getMessage(), sqlE.getSQLState()));
            }
            catch(JsonProcessingException pe)
            {
                com.ixlafen.fdm.Main.out.println(pe.getMessage());
            }
            finally {
                // Closing and nulling conn here leaves this reader without a connection after the
                // run, so another load needs a fresh open; close failures are swallowed after the
                // outcome has already been printed.
                try {
                    if (stmt != null) {
                        stmt.close();
                    }
                    stmt = null;
                    if (conn != null) {
                        conn.close();
                    }
                    conn = null;
                } catch (Exception ignore) {

                }
            }
        }

        private Record processRow() throws SQLException, JsonProcessingException
        {

            // Metadata is fetched per row. Columns are numbered from 1, and a later column with a
            // duplicate name replaces the earlier one in the object.
            rsmd = rs.getMetaData();

            ObjectMapper mapper = new ObjectMapper();
            ObjectNode rootNode = mapper.createObjectNode();

            for (int i=1;i<=rsmd.getColumnCount();i++)
            {
                int dtype = rsmd.getColumnType(i);
                String colname = rsmd.getColumnName(i);

                // Integer SQL types become JSON longs, decimal types become doubles and everything
                // else becomes strings; for example, a NUMERIC 12.5 is stored as the double 12.5,
                // while a DATE column falls through to its driver's string form.
                if (isLongType(dtype))
                {
                    // JDBC returns 0 for SQL NULL here, so wasNull tells a NULL apart.
                    long v = rs.getLong(i);
                    if (rs.wasNull()) rootNode.putNull(colname); else rootNode.put(colname, v);
                }
                else if (isDoubleType(dtype))
                {
                    // Same rule applies here.
                    double v = rs.getDouble(i);
                    if (rs.wasNull()) rootNode.putNull(colname); else rootNode.put(colname, v);
                }
                else
                {
                    String v = rs.getString(i);
                    rootNode.put(colname, v);
                }
            }

            // The record carries the target collection name taken from the data source.
            return new Record(rootNode, fd.getCollectionName());
        }
        
        boolean isDate(int dtype)
        {
            return false; // TODO deal with Date types
        }
        
        boolean isLongType(int type){
            switch (type) {
                case Types.BIGINT:
                case Types.INTEGER:
                case Types.SMALLINT:
                case Types.TINYINT:
                    return true;
            }
            return false;
        }

        boolean isDoubleType(int type){
            switch (type) {
                case Types.DOUBLE:
                case Types.DECIMAL:
                case Types.FLOAT:
                case Types.NUMERIC:
                case Types.REAL:
                    return true;
            }
            return false;
        }

        /**
         * Accepts exactly the union of the types accepted by isLongType and isDoubleType.
         */
        boolean isNumeric(int type) {
            switch (type) {
                case Types.BIGINT:
                case Types.INTEGER:
                case Types.SMALLINT:
                case Types.TINYINT:
                case Types.DOUBLE:
                case Types.DECIMAL:
                case Types.FLOAT:
                case Types.NUMERIC:
                case Types.REAL:
                    return true;
            }
            return false;
        }
    }
}
