/*
 * Builds a demo database on a Fauna server, running on its own thread. run connects with the
 * user's key, deletes and recreates the named database, and obtains an admin secret for it. It
 * then reconnects with that secret to create the posts collections and the address, dept and
 * employee collections, loads them from the static JSON maps, and adds indexes, a function and a
 * role. The client field is shared by every step: each phase closes it and sets it to null, and
 * later entry points reopen it with either the key or the secret. Failures are recorded in two
 * flags read through hasError, and the ts of recent writes is kept in lastTransaction.
 */
package com.ixlafen.fdm.gui;

import static com.faunadb.client.query.Language.*;
import static com.faunadb.client.query.Language.Action.CREATE;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixlafen.fdm.Main;
import com.ixlafen.fdm.common.FaunaConnection;
import com.faunadb.client.FaunaClient;
import com.faunadb.client.query.Expr;
import com.faunadb.client.types.Value;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.swing.JOptionPane;

public class DemoDatabase extends Thread {

	private FaunaClient client;
	/**
	 * Default name, replaced by a timestamped one when a unique constructor is used; setupDatabase
	 * and dropDatabase act on whatever name is held when they are called.
	 */
	private String dbName = "fdm-demo";
	private static final String COL_PREFIX = "posts";
	/**
	 * First document id for the generic collections; with the default 1 and NUM_DOCUMENTS 100 the
	 * ids run from 1 to 100.
	 */
	private int col_start_value = 1;
	/**
	 * Stays null until setupDatabase stores the admin key's secret; setupDBS and
	 * moreCollectionData connect with it, so moreCollectionData needs a finished setup first.
	 */
	private String secret = null;
	private String key;
	private final int NUM_DOCUMENTS = 100;
	/**
	 * Holds -1 until setLastTransaction first reads a write result.
	 */
	private long lastTransaction = -1;
	/**
	 * The loops run t from 1 while t < 5, so only posts1 to posts4 are made, loaded and indexed.
	 */
	private final int NUM_GENERIC_COLLECTIONS = 5;

	boolean hasErrorConnection = false;
	boolean hasError = false;

	/**
	 * Seed documents keyed by the id each one gets in its collection; the values are JSON text
	 * parsed in loadData.
	 */
	static final HashMap<Integer, String> DEPT = new HashMap<Integer, String>();
	static final HashMap<Integer, String> EMP = new HashMap<Integer, String>();
	static final HashMap<Integer, String> ADR = new HashMap<Integer, String>();

	static {

		// The nested @ref objects are the driver's JSON form of a reference, so each dept's
		// address field points at an address document by id; depts 20 and 40 share address 101.
		DEPT.put(10,
				"{ \"deptno\":10, \"dname\": \"Executive\", \"loc\": \"NEW YORK\", \"address\": { \"@ref\": { \"id\": \"100\", \"collection\": { \"@ref\": { \"id\": \"address\", \"collection\": { \"@ref\": { \"id\": \"collections\" } } } } } } }");
		DEPT.put(20,
				"{ \"deptno\":20, \"dname\": \"Service\", \"loc\": \"Building 1\",\"address\": { \"@ref\": { \"id\": \"101\", \"collection\": { \"@ref\": { \"id\": \"address\", \"collection\": { \"@ref\": { \"id\": \"collections\" } } } } } } }");
		DEPT.put(30,
				"{ \"deptno\":30, \"dname\": \"Sales\", \"loc\": \"Lot\", \"address\": { \"@ref\": { \"id\": \"102\", \"collection\": { \"@ref\": { \"id\": \"address\", \"collection\": { \"@ref\": { \"id\": \"collections\" } } } } } }}");
		DEPT.put(40,
				"{ \"deptno\":40, \"dname\": \"Operations\", \"loc\": \"Building 2\", \"address\": { \"@ref\": { \"id\": \"101\", \"collection\": { \"@ref\": { \"id\": \"address\", \"collection\": { \"@ref\": { \"id\": \"collections\" } } } } } }}");

		// EMP.put(nn, "{ empno, lname, job, mgr, hiredate, sal, comm, deptno }" )
		EMP.put(7839,
				"{ \"empno\":7839, \"lname\": \"KING\", \"job\": \"PRESIDENT\", \"mgr\": null, \"hiredate\":\"1981-11-17\", \"sal\":5000, \"comm\":null, \"deptno\":10}");
		// mgr holds another employee's empno as a plain number, not a reference; 7839 is the top
		// of the chain with mgr null.
		EMP.put(7698,
				"{ \"empno\":7698, \"lname\": \"BLAKE\", \"job\": \"MANAGER\", \"mgr\": 7839, \"hiredate\":\"1981-5-1\", \"sal\":2850, \"comm\":null, \"deptno\":30}");
		EMP.put(7782,
				"{ \"empno\":7782, \"lname\": \"CLARK\", \"job\": \"MANAGER\", \"mgr\": 7839, \"hiredate\":\"1981-6-9\", \"sal\":2450, \"comm\":null, \"deptno\":10}");
		EMP.put(7566,
				"{ \"empno\":7566, \"lname\": \"JONES\", \"job\": \"MANAGER\", \"mgr\": 7839, \"hiredate\":\"1981-4-2\", \"sal\":2975, \"comm\":null, \"deptno\":20}");
		EMP.put(7788,
				"{ \"empno\":7788, \"lname\": \"SCOTT\", \"job\": \"MECHANIC\", \"mgr\": 7566, \"hiredate\":\"1987-07-13\", \"sal\":3000, \"comm\":null, \"deptno\":20}");
		EMP.put(7902,
				"{ \"empno\":7902, \"lname\": \"FORD\", \"job\": \"MECHANIC\", \"mgr\": 7566, \"hiredate\":\"1981-12-3\", \"sal\":3000, \"comm\":null, \"deptno\":20}");
		EMP.put(7369,
				"{ \"empno\":7369, \"lname\": \"SMITH\", \"job\": \"CLERK\", \"mgr\": 7902, \"hiredate\":\"1980-12-17\", \"sal\":800, \"comm\":null, \"deptno\":20}");
		EMP.put(7499,
				"{ \"empno\":7499, \"lname\": \"ALLEN\", \"job\": \"SALESMAN\", \"mgr\": 7698, \"hiredate\":\"1981-02-22\", \"sal\":1600, \"comm\":300, \"deptno\":30}");
		EMP.put(7521,
				"{ \"empno\":7521, \"lname\": \"WARD\", \"job\": \"SALESMAN\", \"mgr\": 7698, \"hiredate\":\"1981-02-22\", \"sal\":1250, \"comm\":500, \"deptno\":30}");
		EMP.put(7844,
				"{ \"empno\":7844, \"lname\": \"TURNER\", \"job\": \"SALESMAN\", \"mgr\": 7698, \"hiredate\":\"1981-09-08\", \"sal\":1500, \"comm\":0, \"deptno\":30}");
		EMP.put(7876,
				"{ \"empno\":7876, \"lname\": \"ADAMS\", \"job\": \"CLERK\", \"mgr\": 7788, \"hiredate\":\"1987-07-13\", \"sal\":1100, \"comm\":null, \"deptno\":20}");
		EMP.put(7900,
				"{ \"empno\":7900, \"lname\": \"JAMES\", \"job\": \"CLERK\", \"mgr\": 7698, \"hiredate\":\"1987-12-3\", \"sal\":950, \"comm\":null, \"deptno\":30}");

		// Ids 100 to 102 match the reference ids inside DEPT, and loadData uses these keys as
		// document ids, so the dept links land on these documents.
		ADR.put(100, "{ \"adrno\":100, \"address\": \"123 State Street\", \"State\": \"WA\"}");
		ADR.put(101, "{ \"adrno\":101, \"address\": \"333 Charles Lane\", \"State\": \"CA\"}");
		ADR.put(102, "{ \"adrno\":102, \"address\": \"765 Miller Court \", \"State\": \"OR\"}");

	}

	/**
	 * Prompts for the database key
	 */
	public DemoDatabase() {
		// Blocks on a modal dialog until the user answers; a cancelled dialog gives a null key.
		key = JOptionPane.showInputDialog("Enter database key .");
		setupConnection();
	}

	/**
	 * Optionally makes the database name unique with a timestamp
	 * 
	 * @param key
	 * @param unique
	 */
	public DemoDatabase(String key, boolean unique) {
		this(key, unique, 1);
	}

	/**
	 * Advanced database setup
	 * 
	 * @param key
	 * @param unique
	 * @param start
	 */
	public DemoDatabase(String key, boolean unique, int start) {
		// The pattern MMddHHmmss gives ten digits for month, day, hour, minute and second, so two
		// demos started in the same second get the same name.
		if (unique) {
			DateFormat df = new SimpleDateFormat("MMddHHmmss");
			String timeStamp = df.format(new Date());
			dbName = "fauna-demo-" + timeStamp;
		}
		this.col_start_value = start;
		this.key = key;
		setupConnection();
	}

	/**
	 * Uses the default database name
	 * 
	 * @param key
	 */
	public DemoDatabase(String key) {
		this(key, false);
	}

	/**
	 * A failure while building the client only sets hasErrorConnection and leaves client
	 * unchanged; run checks for null afterwards.
	 */
	private void setupConnection() {
		try {
			client = new FaunaConnection(key).getConnection();
		} catch (Exception e) {
			hasErrorConnection = true;
		}
	}

	public String getDbName() {
		return dbName;
	}

	public void setDbName(String dbName) {
		this.dbName = dbName;
	}

	public String getSecret() {
		return secret;
	}

	/**
	 * True if either the connection or any setup step failed; both flags only ever change from
	 * false to true.
	 */
	public boolean hasError() {
		return hasErrorConnection || hasError;
	}

	@Override
	public void run() {

		// Reconnects with the key when the constructor's client is gone, since earlier setup or
		// moreCollectionData may have closed the client and set it to null.
		if (client == null)
			setupConnection();

		try {

			if (client != null) {
				if (!setupDBS()) {
					hasError = true;
				} else {
					// On success the client is closed here; the finally block covers the failure
					// and exception paths, so the client is closed once either way.
					client.close();
					client = null;
				}
			} else {
				hasError = true;
			}

		} catch (Exception e) {
			hasError = true;
		} finally {
			if (client != null) {
				client.close();
				client = null;
			}
		}

	}

	/**
	 * Setup DBS Resources
	 * 
	 * @return
	 */
	private boolean setupDBS() {

		try {

			// Must run first with the key's client, because it recreates the database in the
			// parent and stores the secret that the next connection needs.
			setupDatabase();
			client.close();
			client = null;
			// From here on every query runs inside the new demo database, because the secret
			// belongs to a key created for that database.
			client = new FaunaConnection(secret).getConnection();

			// Collections must exist before the indexes that read them and before the role that
			// grants access on posts1.
			setupCollections();
			setupIndexes();
			setupFunctions();
			setupRoles();

		} catch (Exception e) {
			// A failing step ends setup at that point; objects already made stay in place, and run
			// then sets hasError.
			Main.out.println(e.getMessage());
			return false;
		}

		Main.out.println(String.format("Database <%s> created with secret <%s>", dbName, secret));

		return true;
	}

	/**
	 * Creates database
	 * 
	 * @throws Exception
	 */
	private void setupDatabase() throws Exception {
		// Delete database if it exists
		client.query(Arr(
				If(Exists(Database(dbName)), Delete(Database(dbName)),
						Value(true)), CreateDatabase(Obj("name", Value(dbName)))))
				.get();

		// Get key for this database
		Value result = client.query(CreateKey(Obj("database", Database(Value(dbName)), "role", Value("admin")))).get();

		// The preceding array query runs delete-if-exists and create in one request, so a rerun
		// replaces an earlier database of the same name; the key is made with role admin inside
		// it.
		secret = result.at("secret").to(String.class).get();

		Main.out.println("Database created.");

	}

	/**
	 * Drop database
	 */
	public void dropDatabase() throws Exception {

		if (client == null) {
			setupConnection();
		}

		// Does nothing when the database is absent. With client null this reconnects with the key,
		// not the secret. The client is closed afterwards on every path.
		try {
			client.query(If(Exists(Database(dbName)), Delete(Database(dbName)), Value(true))).get();
		} finally {
			client.close();
			client = null;
		}
	}

	/**
	 * Setup Collections and load collections
	 * 
	 * @throws Exception
	 */
	private void setupCollections() throws Exception {

		// Builds one 100-character string of A, reused as the only field value of every generic
		// document.
		StringBuffer b = new StringBuffer();
		for (int x = 0; x < 100; x++) {
			b.append("A");
		}

		// The field name is the literal text name: including its colon, so each generic document
		// has the single key "name:".
		String data = String.format(" { \"%s\": \"%s\" } ", "name:", b.toString());

		HashMap<Integer, String> genericdata = new HashMap<Integer, String>();
		// Ids run from col_start_value to col_start_value + 99; with start 1 that is 1 to 100.
		for (int j = col_start_value; j <= col_start_value + NUM_DOCUMENTS - 1; j++) {
			genericdata.put(j, data);
		}

		for (int t = 1; t < NUM_GENERIC_COLLECTIONS; t++) {
			String tabname = COL_PREFIX + t;
			// The map is shared across passes and gains one id at size+1 each time; with start 1,
			// posts1 gets ids 1 to 101, posts2 1 to 102, posts3 1 to 103 and posts4 1 to 104.
			genericdata.put(genericdata.size() + 1, data);

			// Because of short-circuiting, a failed create skips the load, and either failure
			// aborts the remaining collections through the exception.
			if (!createCollection(tabname) || !loadCollection(tabname, genericdata))
				throw new Exception(String.format("Setup Error on Collection %s", tabname));
		}

		// "Dept", "Employee" (with Dept)
		String collectionNames[] = { "address", "dept", "employee" };

		// address, dept and employee are all created first, then loaded in order; the loads stop
		// at the first one that returns false.
		if (!createCollection(collectionNames) || !loadCollection("dept", DEPT) || !loadCollection("employee", EMP)
				|| !loadCollection("address", ADR))
			throw new Exception("Setup Error on Collections");

		Main.out.println(String.format("Collections Created"));
	}

	/**
	 * Load extra rows in collections
	 * 
	 * @param numDocuments
	 * @throws Exception
	 */
	public void moreCollectionData(int numDocuments) throws Exception {

		// Same shape as the setup data but filled with B, so these documents can be told apart
		// from the initial A ones.
		StringBuffer b = new StringBuffer();
		for (int x = 0; x < 100; x++) {
			b.append("B");
		}

		String data = String.format(" { \"%s\": \"%s\" } ", "name:", b.toString());

		Random r = new Random();

		HashMap<Integer, String> genericdata = new HashMap<Integer, String>();
		for (int j = 0; j < numDocuments; j++) {
			// Random ids fall in 101 to 100100; a repeated id overwrites its map entry, so fewer
			// than numDocuments documents may be sent, and every posts collection gets the same id
			// set.
			genericdata.put(101 + r.nextInt(100000), data);
		}

		// Needs secret from a finished setup and connects to the demo database, not the parent
		// one. A client still open is closed first, and this one is closed on every path.
		if (client != null)
			client.close();
		client = new FaunaConnection(secret).getConnection();

		try {
			for (int t = 1; t < NUM_GENERIC_COLLECTIONS; t++) {

				String tabname = COL_PREFIX + t;
				// Calls loadData directly, so a failure propagates instead of returning false as
				// loadCollection would; the finally block still closes the client.
				int rows = loadData(tabname, genericdata);

				Main.out.println(String.format("Loaded %d more docs in %s.", rows, tabname));
			}
		} finally {
			client.close();
			client = null;
		}

		Main.out.println(String.format("Collections loadded"));

	}

	/**
	 * Setup Indexes
	 * 
	 * @throws Exception
	 */
	private void setupIndexes() throws Exception {

		// One index per posts collection, looked up by data.tags and returning data.title.
		for (int t = 1; t < NUM_GENERIC_COLLECTIONS; t++) {
			String tabname = COL_PREFIX + t;
			String index_name = "idx_posts_" + t;

			client.query(CreateIndex(Obj("name", Value(index_name), "source", Collection(Value(tabname)), "terms",
					Arr(Obj("field", Arr(Value("data"), Value("tags")))), "values",
					Arr(Obj("field", Arr(Value("data"), Value("title"))))))).get();
		}

		client.query(
				CreateIndex(Obj("name", Value("dept_by_name"), "source", Collection("dept"), "terms",
						Arr(Obj("field", Arr(Value("data"), Value("dname")))), "values",
						Arr(Obj("field", Arr(Value("data"), Value("deptno"))))))).get();

		// No values are given, so this index returns document references for each deptno term.
		Value result = client.query(CreateIndex(Obj("name", Value("emp_by_deptno"), "source",
				Collection("employee"), "terms", Arr(Obj("field", Arr(Value("data"), Value("deptno"))))))).get();

		// Only this last index result is recorded; the earlier index creates leave lastTransaction
		// unchanged.
		setLastTransaction(result);

		Main.out.println(String.format("Indexes Created"));
	}

	/**
	 * Setup function
	 * 
	 * @throws Exception
	 */
	private void setupFunctions() throws Exception {

		// The body is wrapped in Query so the lambda is stored rather than evaluated now; calling
		// double with 3 returns 6.
		Value result = client
				.query(CreateFunction(Obj("name", Value("double"),
						"body", Query(Lambda(Value("x"), Add(Var("x"), Var("x"))))))).get();

		setLastTransaction(result);

		Main.out.println(String.format("Functions Created"));
	}

	/**
	 * Setup Roles
	 * 
	 * @throws Exception
	 */
	private void setupRoles() throws Exception {
		String tabname = COL_PREFIX + "1";

		// Grants read only, and only on posts1; no other collection is covered by this role.
		Value result = client.query(CreateRole(Obj("name", Value("new-role"), "privileges",
				Obj("resource", Collection(tabname), "actions", Obj("read", Value(true)))))).get();

		setLastTransaction(result);

		Main.out.println(String.format("Roles Created"));
	}

	/**
	 * Last DBS Transaction
	 * 
	 * @param result
	 */
	private void setLastTransaction(Value result) {
		// Each write step calls this, so it holds the ts of the most recent recorded result.
		lastTransaction = result.at("ts").to(Long.class).get();
	}

	public long getLastTransaction() {
		return lastTransaction;
	}

	/**
	 * Creates a single collection with a non-array parameter
	 * 
	 * @param collectionNames
	 * @return
	 */
	public boolean createCollection(String collectionNames) {
		// Wraps the single name in an array so both overloads share one path.
		String[] names = { collectionNames };
		return createCollection(names);
	}

	/**
	 * Creates an array of collections
	 * 
	 * @param collectionNames
	 * @return
	 */
	public boolean createCollection(String[] collectionNames) {

		boolean rc = true;

		// Each name gets its own query and try block, so one failure is logged and the remaining
		// names are still tried; rc reports whether all of them succeeded.
		for (String colName : collectionNames) {
			try {

				// Deletes any existing collection of that name and creates it again, in one
				// request.
				client.query(Arr(
						If(Exists(Collection(colName)), Delete(Collection(colName)), Value(true)),
						CreateCollection(Obj("name", Value(colName))))).get();

			} catch (Exception e) {
				Main.out.println(String.format("Create Error on Collection %s", colName));
				e.printStackTrace();
				rc = false;
			}
		}

		return rc;

	}

	/**
	 * load a collection given a Hash Map
	 * 
	 * @param colName
	 * @param data    as a Hash Map
	 * @return
	 */
	public boolean loadCollection(String colName, HashMap<Integer, String> data) {

		int row = 0;

		try {

			// Failures come back as false instead of an exception, which lets callers chain
			// several loads with ||.
			row = loadData(colName, data);

		} catch (Exception e) {
			Main.out.println(String.format("Load Error on Collection %s row number %d", colName, row));
			e.printStackTrace();

			return false;
		}

		Main.out.println(String.format("Collection %s loaded with %d docs", colName, row));

		return true;

	}

	/**
	 * Private load data in collections
	 * 
	 * @param colName
	 * @param data
	 * @return
	 * @throws Exception
	 */
	private int loadData(String colName, HashMap<Integer, String> data) throws Exception {
		int row = 0;
		ObjectMapper mapper = new ObjectMapper();
		List<Expr> bulkInserts = new ArrayList<Expr>();

		// HashMap iteration order is unspecified, so inserts are not built in key order; row
		// counts entries, not ids.
		for (Map.Entry<Integer, String> entry : data.entrySet()) {
			row++;
			// Jackson reads the JSON text directly into the driver's object value type, including
			// the @ref forms.
			Value.ObjectV d = mapper.readValue(entry.getValue(), Value.ObjectV.class);
			Expr doc = Obj("data", d);
			// The map key becomes the document id, and the create event is stamped with the
			// current time.
			Expr ins = Insert(Ref(Collection(colName), Value(entry.getKey())), Now(), CREATE, doc);
			bulkInserts.add(ins);
		}

		// All inserts go in one Do query, so each collection is loaded by a single request; a
		// failed request makes get() throw.
		Value result = client.query(Do(bulkInserts)).get();

		setLastTransaction(result);

		return row;
	}

}
