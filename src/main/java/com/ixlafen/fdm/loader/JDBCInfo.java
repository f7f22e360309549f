/*
 * Opens JDBC connections and lists the tables a connection can see, caching that list in the
 * instance. The connection settings are static, so each constructor call replaces them for every
 * JDBCInfo in the process, and makeConnection uses whatever was set last. getTableNames fills
 * tablist from DatabaseMetaData only when refresh is true; otherwise it, like getTabNames, returns
 * the cached list.
 */
package com.ixlafen.fdm.loader;

import com.ixlafen.fdm.Main;
import com.ixlafen.fdm.common.Config;
import com.ixlafen.fdm.common.JDBCTable;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Properties;

//Class to manage all JDBC Operations
public class JDBCInfo {

    static String driver = null;
    static String url = null;
    static String user = null;
    static String password = null;
    /**
     * Static, so the server details are printed once per process, when any instance gets its first
     * table row.
     */
    static boolean printedOnce=false;

    private ArrayList<JDBCTable> tablist = new ArrayList<JDBCTable>();


    // Constructor  (Driver, JDBC Connection Info,  Username, Password
    public JDBCInfo(String driver, String url, String user,  String password) {
        JDBCInfo.driver = driver;
        JDBCInfo.url = url;
        JDBCInfo.user = user;
        JDBCInfo.password = password;
    }

    public Connection makeConnection() {
        Connection conn = null;

        try {
            // Loads the driver class by name so that it can register with DriverManager; a bad
            // name is reported and null is returned.
            Class.forName(driver);
        }
        catch(Exception e) {
            Main.out.println(String.format("Bad JDBC Driver name(%s).\n%s  ", driver, e.getMessage()));
            return null;
        }

        try
        {
            Properties jdbcprops = Config.getJdbcProps();
            // When Config supplies properties, the user and password are put into that Properties
            // object, replacing its own entries only when they are non-empty, and the connection
            // is made with it. Otherwise the three separate values are used.
            if (jdbcprops != null && jdbcprops.size() > 0) {
                if (user != null && user.length() > 0) {
                    jdbcprops.put("user", user);
                }

                if (password != null && password.length() > 0) {
                    jdbcprops.put("password", password);
                }

                conn = DriverManager.getConnection(url, jdbcprops);

            } else {
                conn = DriverManager.getConnection(url, user, password);
            }

        }
        catch (SQLException sqlE) {
	        // An SQLException is only printed, and conn, still null, is returned below.
	        Main.out.println("SQL Connection Failed " + sqlE.getMessage());
        }
        catch (Exception e) {
    	    Main.out.println("Connection Failed " +  e.getMessage());
            return null;
        }

        return conn;
    }

    public ArrayList<JDBCTable> getTabNames() {
        return this.tablist;
    }

    public ArrayList<JDBCTable> getTabNames(Connection conn, boolean refresh) {

        getTableNames(conn,refresh);
        return this.tablist;
    }

    public ArrayList<JDBCTable> getTableNames(Connection conn, boolean refresh) {

        return getTableNames(conn, null, null, refresh);
    }

    public ArrayList<JDBCTable> getTableNames(Connection conn, String database, String table, boolean refresh) {

        if (!refresh) {
            return this.tablist;
        }

        // The list is cleared before the query, so a failed query leaves only the tables added
        // before the failure, while the method returns null.
        this.tablist.clear();

        // The table name is a LIKE pattern using % and _, and null matches every table.
        String catalog = database;
        String schemaPattern = null;
        String tableNamePattern = table;

        // Only ordinary tables are listed, not views or system tables.
        String[] types = {"TABLE"};

        try {
            DatabaseMetaData meta = conn.getMetaData();

            // Without a database, the connection's own is listed: the reader selects unqualified
            // names from it, and MariaDB's driver would list every database the user can see.
            if (catalog == null) catalog = conn.getCatalog();

            // Build the Get Table List Query
            ResultSet result = meta.getTables(catalog, schemaPattern, tableNamePattern, types);

            while(result.next()) {
                // Columns 1 to 3 of the getTables result are TABLE_CAT, TABLE_SCHEM and
                // TABLE_NAME.
                String tableCatalog = result.getString(1); // Database
                String tableSchema = result.getString(2); // Schema
                String tableName = result.getString(3); // Table

                if (!printedOnce) {
                    printedOnce = true;

                    Main.out.println("URL in use: " + meta.getURL());
                    Main.out.println("User name: " + meta.getUserName());
                    Main.out.println("DBMS name: " +
                            meta.getDatabaseProductName());
                    Main.out.println("DBMS version: " +
                            meta.getDatabaseProductVersion());
                    Main.out.println("Driver name: " +
                            meta.getDriverName());
                    Main.out.println("Driver version: " +
                            meta.getDriverVersion());
                }

                JDBCTable tab = new JDBCTable(tableName);
                tab.setDatabase(tableCatalog);
                tab.setSchema(tableSchema);

                this.tablist.add(tab);
            }
        }
        catch (SQLException sqlE) {
            return null;
        }

        return this.tablist;
    }
}
