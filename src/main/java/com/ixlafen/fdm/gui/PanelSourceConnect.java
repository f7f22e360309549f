/*
 * Swing panel that takes a Fauna database key, connects, and lists the database's collections,
 * indexes, functions and roles in an editable table. Connecting runs getSchema, which replaces the
 * shared connection fcon, refills dsList with one paginated query per object type, and sorts it.
 * MyTableModel reads and writes the FaunaObject entries in dsList directly, so table edits change
 * the same objects that getDataSource hands out. Radio buttons and a text field choose between
 * current data and a point-in-time snapshot, and a document listener writes the parsed snapshot
 * time into Config. Custom editors and renderers show schema and data policies as combo boxes and
 * colored cells.
 */
package com.ixlafen.fdm.gui;

import static com.faunadb.client.query.Language.Collections;
import static com.faunadb.client.query.Language.Functions;
import static com.faunadb.client.query.Language.Get;
import static com.faunadb.client.query.Language.Indexes;
import static com.faunadb.client.query.Language.Lambda;
import static com.faunadb.client.query.Language.Map;
import static com.faunadb.client.query.Language.Paginate;
import static com.faunadb.client.query.Language.Roles;
import static com.faunadb.client.query.Language.Var;

import com.ixlafen.fdm.Main;
import com.ixlafen.fdm.common.Config;
import com.ixlafen.fdm.common.DataSource;
import com.ixlafen.fdm.common.DateItemFormat;
import com.ixlafen.fdm.common.DateUtils;
import com.ixlafen.fdm.common.FaunaConnection;
import com.ixlafen.fdm.common.FaunaObject;
import com.faunadb.client.types.Value;
import com.faunadb.client.types.Value.ObjectV;
import com.faunadb.client.types.Value.QueryV;
import com.faunadb.client.types.Value.RefV;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Optional;
import java.util.concurrent.ExecutionException;

import javax.swing.AbstractCellEditor;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;

@SuppressWarnings("serial")
public class PanelSourceConnect extends PanelLoader {

	private final static boolean DEBUG = false;

	/**
	 * When false, the snapshot radio button and its time field both start disabled.
	 */
	private final static boolean ENABLE_HISTORICAL_SNAPSHOTS = true;

	/**
	 * Background for snapshot text that cannot be parsed and for the IGNORE schema policy.
	 */
	private final static Color LIGHT_RED = new Color(0xFFCCCC);

	/**
	 * Column indices that must follow the order of columnNames in MyTableModel, since getValueAt,
	 * isCellEditable and setValueAt all switch on them.
	 */
	private final static int COL_SELECTED = 0;
	private final static int COL_SOURCE = 1;
	private final static int COL_TYPE = 2;
	private final static int COL_TARGET = 3;
	private final static int COL_SCHEMA_POLICY = 4;
	private final static int COL_DATA_POLICY = 5;

	JPanel header = new JPanel();
	JPanel headerConnect = new JPanel();
	JPanel headerOptions = new JPanel();

	JPanel faunaOptions = new JPanel();
	JPanel documentOptions = new JPanel();

	JButton buttonConnect = new JButton("Connect");

	JPrompt promptConnection = new JPrompt("Fauna Database Key", 28);

	/**
	 * Holds the snapshot time text; additionListener re-parses it after every edit.
	 */
	JTextField snapshotTime = new JTextField(20);

	/**
	 * Only rbCurrent and rbSnapshot are added to this group, so only those two exclude each other.
	 */
	ButtonGroup btGroup = new ButtonGroup();
	JRadioButton rbCurrent = new JRadioButton("Current Data");
	JRadioButton rbSnapshot = new JRadioButton("Historical Snapshot");
	JRadioButton rbEvents = new JRadioButton("Record History");
	JRadioButton rbMetaData = new JRadioButton("Document Meta Data");

	JPanel tablePanel = new JPanel();
	JScrollPane scrollPane;
	JTable table;

	AbstractTableModel tableModel = null;

	/**
	 * Discovered schema objects, one table row each; close() sets it to null and getSchema creates
	 * it again.
	 */
	public ArrayList<FaunaObject> dsList = new ArrayList<FaunaObject>();

	/**
	 * Live connection, replaced on each getSchema and closed by close().
	 */
	public FaunaConnection fcon = null;

	public PanelSourceConnect() {
		super();

		/* Control box of which data set to extract */
		btGroup.add(rbCurrent);
		btGroup.add(rbSnapshot);

		// Current Data starts selected even though a time is written into the field below.
		rbCurrent.setSelected(true);
		rbCurrent.setToolTipText("A static snapshot of the data will be taken at the point in time when the extraction occurrs.");

		rbSnapshot.setEnabled(ENABLE_HISTORICAL_SNAPSHOTS);
		rbSnapshot
				.setToolTipText("Extract a copy of the data from the past.");

		rbEvents.setEnabled(false);
		rbEvents.setToolTipText("Include all the changes to this record.");

		rbMetaData.setEnabled(false);
		rbMetaData.setToolTipText("Include the record metadata including Ref and creation time.");

		snapshotTime.setEnabled(ENABLE_HISTORICAL_SNAPSHOTS);
		snapshotTime.setToolTipText("The time of the snapshot.");
		// Pre-fills the field with the local time now, in year/month/day hour:minute:second form.
		// The document listener is registered later in setupListeners, so this text does not reach
		// Config until the user edits it.
		DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss");
		LocalDateTime now = LocalDateTime.now();
		snapshotTime.setText(dtf.format(now));
		
		setLayout(new BorderLayout());

		/* Create a table of the discovered schema objects */
		tableModel = new MyTableModel();
		table = new JTable(tableModel);
		table.setPreferredScrollableViewportSize(new Dimension(200, 70));

		table.setDefaultEditor(FaunaObject.SchemaPolicy.class, new SchemaPolicyCellEditor());
		table.setDefaultEditor(FaunaObject.DataPolicy.class, new DataPolicyCellEditor());
		table.setDefaultRenderer(FaunaObject.DataPolicy.class, new DataPolicyCellRenderer());
		table.setDefaultRenderer(FaunaObject.SchemaPolicy.class, new SchemaPolicyCellRenderer());

		JScrollPane scrollPane = new JScrollPane(table);

		headerConnect.add(promptConnection);
		headerConnect.add(buttonConnect);

		headerOptions.add(rbCurrent);
		headerOptions.add(rbSnapshot);
		headerOptions.add(snapshotTime);

		documentOptions.add(rbEvents);

		header.setLayout(new BorderLayout());
		faunaOptions.setLayout(new BorderLayout());
		faunaOptions.add(headerOptions, BorderLayout.NORTH);
		faunaOptions.add(documentOptions, BorderLayout.SOUTH);
		
		header.add(headerConnect, BorderLayout.NORTH);

		header.add(faunaOptions, BorderLayout.SOUTH);

		add(BorderLayout.NORTH, header);
		add(BorderLayout.CENTER, scrollPane);

		// Must run after the components exist, since it registers listeners on them.
		setupListeners();

	}

	/**
	 * Discovers the schema for the key without building the table, header or listeners; tableModel
	 * stays null here, and the panel registers itself as Main.dsPanel.
	 */
	public PanelSourceConnect(String key) {
		super();
		getSchema(key);
		Main.dsPanel = this;
	}

	/**
	 * Closes the connection and drops the list; getRowCount reports 0 while dsList is null, and
	 * the next getSchema creates a new list.
	 */
	void close() {
		if (fcon != null) {
			fcon.close();
			fcon = null;
		}
		if (dsList != null) {
			dsList.clear();
			dsList = null;
		}
	}

	public void connectApplication() {
		// An empty key returns without closing or replacing the current connection.
		String key = promptConnection.getText();
		if (key.length() < 1)
			return;

		getSchema(key);

		// Guarded because the key-only constructor leaves tableModel null.
		if(tableModel!=null)
			tableModel.fireTableDataChanged();
	}

	/**
	 * Replaces the connection, clears dsList and loads each object type in turn. Each loader has
	 * its own try, so a failure in one leaves its count at 0 while the others still run; entries a
	 * loader added before failing stay in the list.
	 */
	private void getSchema(String key) {

		int collections = 0, indexes = 0, functions = 0, roles = 0;

		try {
			if (fcon != null)
				fcon.close();
			fcon = new FaunaConnection(key);
			if (dsList == null) {
				dsList = new ArrayList<FaunaObject>();
			}
			dsList.clear();

			Main.fos.logln("\nDiscovering FaunaDB Schema");

			try {
				collections += loadDatabaseCollections();
			} catch (Exception e) {
				Main.out.println("ERROR insufficient privilages to read all collections.");
			}
			try {
				indexes += loadDatabaseIndexes();
			} catch (Exception e) {
				Main.out.println("ERROR insufficient privilages to read all indexes.");
			}
			try {
				functions += loadDatabaseFunctions();
			} catch (Exception e) {
				Main.out.println("ERROR insufficient privilages to read all functions.");
			}
			try {
				roles += loadDatabaseRoles();
			} catch (Exception e) {
				Main.out.println("ERROR insufficient privilages to read all roles.");
			}

			// A FaunaObject serves as the Comparator, so rows end up in its order rather than in
			// load order.
			Collections.sort(dsList, new FaunaObject());
			
		} catch (Exception e) {
			Main.out.println(e);
			fcon.close();
			fcon = null;
		}
		
		// Logged even when discovery failed; each count includes rows that were later skipped for
		// a missing name.
		Main.fos.logln(String.format("Collections: %d Indexes: %d Functions: %d Roles: %d\n",
				collections, indexes, functions, roles));

	}

	/**
	 * Returns the same list the table edits, not a copy; it is null after close().
	 */
	public ArrayList<? extends DataSource> getDataSource() {
		return dsList;
	}

	/**
	 * Fetches up to 10000 collections in a single query: Paginate lists the refs, and Map with
	 * Lambda replaces each ref with its full document via Get. Only this first page is read.
	 * Returns the number of rows seen, including rows skipped for a missing name.
	 */
	private int loadDatabaseCollections() throws ExecutionException, InterruptedException {

		int cnt = 0;

		Value result = fcon
				.getConnection().query(Map(Paginate(Collections()).size(10000),
						Lambda("x", Get(Var("x")))))
				.get();

		Value.ArrayV dataBlock = (Value.ArrayV) result.at("data");

		Value row;
		// Reads index i and then advances it, stopping at the first index with no value. Inside
		// the body i is therefore one past the current row, so the logged entry number is 1-based:
		// the first row prints 1.
		for (int i = 0; (row = dataBlock.at(i++).orNull()) != null;) {
			cnt++;

			FaunaObject col = new FaunaObject(row, Config.getSchemaCollection(), Config.getDataPolicy());

			// An absent or mistyped field gives an empty Optional and is passed on as null.
			Optional<String> optName = row.at("name").to(String.class).getOptional();
			Optional<ObjectV> optData = row.at("data").to(ObjectV.class).getOptional();
			Optional<Long> optTs = row.at("ts").to(Long.class).getOptional();
			Optional<Long> optHis = row.at("history_days").to(Long.class).getOptional();
			Optional<Long> optTtl = row.at("ttl_days").to(Long.class).getOptional();
			Optional<RefV> optRef = row.at("ref").to(RefV.class).getOptional();
			Optional<ObjectV> optPermissions = row.at("permissions").to(ObjectV.class).getOptional();
			
			// A nameless row is still counted in cnt but is not added to dsList.
			if (!optName.isPresent()) {
				Main.out.println("Missing name for collection entery " + i);
				continue;
			}
			
			Main.fos.logln(String.format("Collection(\"%s\")",optName.get()));

			col.setCreateCollection(optName.get(), optTs.orElse(null), optData.orElse(null), optHis.orElse(null),
					optTtl.orElse(null),
					optPermissions.orElse(null));

			col.setRef(optRef.orElse(null));
			
			dsList.add(col);
		}

		return cnt;
	}

	/**
	 * Same query shape as loadDatabaseCollections, over indexes.
	 */
	private int loadDatabaseIndexes() throws ExecutionException, InterruptedException {

		int cnt = 0;

		Value result = fcon.getConnection()
				.query(
						Map(Paginate(Indexes()).size(10000), Lambda("x", Get(Var("x")))))
				.get();

		Value.ArrayV dataBlock = (Value.ArrayV) result.at("data");

		Value row;
		for (int i = 0; (row = dataBlock.at(i++).orNull()) != null;) {
			cnt++;

			FaunaObject col = new FaunaObject(row, Config.getSchemaIndex());

			Optional<String> optName = row.at("name").to(String.class).getOptional();
			Optional<ObjectV> optData = row.at("data").to(ObjectV.class).getOptional();
			Optional<Value> optSourceV = row.at("source").to(Value.class).getOptional();
			Optional<Value> optValueV = row.at("values").to(Value.class).getOptional();
			Optional<Value> optTermsV = row.at("terms").to(Value.class).getOptional();
			Optional<Long> optTs = row.at("ts").to(Long.class).getOptional();
			Optional<Boolean> optActive = row.at("active").to(Boolean.class).getOptional();
			Optional<Boolean> optSerialized = row.at("serialized").to(Boolean.class).getOptional();
			Optional<Boolean> optUnique = row.at("unique").to(Boolean.class).getOptional();

			Optional<Long> optPartitions = row.at("partitions").to(Long.class).getOptional();

			Optional<ObjectV> optPermissions = row.at("permissions").to(ObjectV.class).getOptional();
			Optional<RefV> optRef = row.at("ref").to(RefV.class).getOptional();

			if (!optName.isPresent()) {
				Main.out.println("Missing name for index entery " + i);
				continue;
			}
			
			Main.fos.logln(String.format("Index(\"%s\")", optName.get()));
			
			// Unlike collections, absent values get defaults here: ts 0, unique false, serialized
			// true. Partitions, source, terms and values stay null when absent.
			col.setCreateIndex(optName.get(), optTs.orElse(0L), optPartitions.orElse(null), optSourceV.orElse(null),
					optTermsV.orElse(null), optValueV.orElse(null),
					optUnique.orElse(false), optSerialized.orElse(true), optPermissions.orElse(null), optData.orElse(null));

			// setRef is called only when a ref is present.
			if (optRef.isPresent()) {
				col.setRef(optRef.get());
			}
			
			dsList.add(col);
		}

		return cnt;
	}

	/**
	 * Same query shape again, over user-defined functions.
	 */
	private int loadDatabaseFunctions() throws ExecutionException, InterruptedException {

		int cnt = 0;

		Value result = fcon.getConnection()
				.query(Map(Paginate(Functions()).size(10000),
						Lambda("x", Get(Var("x")))))
				.get();

		Value.ArrayV dataBlock = (Value.ArrayV) result.at("data");

		Value row;
		for (int i = 0; (row = dataBlock.at(i++).orNull()) != null;) {
			cnt++;

			FaunaObject col = new FaunaObject(row, Config.getSchemaFunction());

			Optional<ObjectV> optData = row.at("data").to(ObjectV.class).getOptional();
			Optional<RefV> optRef = row.at("ref").to(RefV.class).getOptional();
			Optional<Long> optTs = row.at("ts").to(Long.class).getOptional();
			Optional<String> optName = row.at("name").to(String.class).getOptional();
			Optional<QueryV> optBody = row.at("body").to(QueryV.class).getOptional();
			// role is read both as a string and as a ref; whichever form the document holds fills
			// one of the two, and the other is null.
			Optional<String> optRoleName = row.at("role").to(String.class).getOptional();
			Optional<RefV> optRoleRef = row.at("role").to(RefV.class).getOptional();
			Optional<ObjectV> optPermissions = row.at("permissions").to(ObjectV.class).getOptional();

			if (!optName.isPresent()) {
				Main.out.println("Missing name for index entery " + i);
				continue;
			}
			
			Main.fos.logln(String.format("Function(\"%s\")", optName.get()));
			
			col.setCreateFunction(optName.get(), optData.orElse(null), optTs.orElse(null), optBody.orElse(null), optRoleName.orElse(null), optRoleRef.orElse(null), optPermissions.orElse(null));

			if (optRef.isPresent()) {
				col.setRef(optRef.get());
			}
			
			dsList.add(col);
		}

		return cnt;
	}
	
	/**
	 * Same query shape again, over roles.
	 */
	private int loadDatabaseRoles() throws ExecutionException, InterruptedException {

		int cnt = 0;

		Value result = fcon.getConnection()
				.query(Map(Paginate(Roles()).size(10000),
						Lambda("x", Get(Var("x")))))
				.get();

		Value.ArrayV dataBlock = (Value.ArrayV) result.at("data");

		Value row;
		for (int i = 0; (row = dataBlock.at(i++).orNull()) != null;) {
			cnt++;

			FaunaObject col = new FaunaObject(row, Config.getSchemaRole());

			Optional<ObjectV> optData = row.at("data").to(ObjectV.class).getOptional();
			Optional<RefV> optRef = row.at("ref").to(RefV.class).getOptional();
			Optional<Long> optTs = row.at("ts").to(Long.class).getOptional();
			Optional<String> optName = row.at("name").to(String.class).getOptional();
			// privileges and membership are kept as raw Values rather than typed fields.
			Optional<Value> optPrivV = row.at("privileges").to(Value.class).getOptional();
			Optional<Value> optMemberV = row.at("membership").to(Value.class).getOptional();

			if (!optName.isPresent()) {
				Main.out.println("Missing name for role entery " + i);
				continue;
			}
			
			Main.fos.logln(String.format("Role(\"%s\")",optName.get()));
			
			col.setCreateRole(optName.get(), optData.orElse(null), optTs.get(), optPrivV.orElse(null), optMemberV.orElse(null));

			if (optRef.isPresent()) {
				col.setRef(optRef.get());
			}
			
			dsList.add(col);
		}

		return cnt;
	}
	/**
	 * Only asks the table to redraw from dsList; the list itself is not changed.
	 */
	private void fileClearApplication() {
		tableModel.fireTableDataChanged();
	}

	MenuAction mAction = new MenuAction();

	/**
	 * Sends the Connect button to connectApplication; setupListeners registers this listener on
	 * the button and on the key prompt's text field.
	 */
	class MenuAction implements ActionListener {
		public void actionPerformed(ActionEvent event) {

			Object object = event.getSource();

			if (object == buttonConnect)
				connectApplication();
			else if (object == promptConnection)
				fileClearApplication();
		}
	}

	/**
	 * Any insert, removal or attribute change in snapshotTime re-parses the whole text.
	 */
	DocumentListener additionListener = new DocumentListener() {
		public void insertUpdate(DocumentEvent e) {
			setFieldActive();
		}

		public void removeUpdate(DocumentEvent e) {
			setFieldActive();
		}

		public void changedUpdate(DocumentEvent e) {
			setFieldActive();
		}

		public void setFieldActive() {

			// DateUtils picks a date format that matches the text, or returns null when none does.
			DateItemFormat dif = DateUtils.dateItemFormat(snapshotTime.getText());
			// On null the field turns light red, Current Data is selected and the snapshot time
			// becomes -1. The call to dif.getDateFormat() below then throws, and the catch sets
			// the same state again.
			if (dif == null) {
				rbCurrent.setSelected(true);
				rbSnapshot.setEnabled(true);
				snapshotTime.setBackground(LIGHT_RED);
				Config.setSnapShotTime(-1);
			} else {
				// A recognized format selects Historical Snapshot and clears the red background.
				rbSnapshot.setSelected(true);
				rbSnapshot.setEnabled(true);
				snapshotTime.setBackground(Color.WHITE);
			}

			try {
				// Parses with the detected format in the default time zone and stores epoch
				// milliseconds; a parse error falls into the catch, which resets to Current Data
				// with -1.
				SimpleDateFormat dateFormat = new SimpleDateFormat(dif.getDateFormat());
				Date parsedDate = dateFormat.parse(snapshotTime.getText());
				Config.setSnapShotTime(parsedDate.getTime());

			} catch (Exception e) {
				rbCurrent.setSelected(true);
				rbSnapshot.setEnabled(true);
				snapshotTime.setBackground(LIGHT_RED);
				Config.setSnapShotTime(-1);
			}

		}
	};

	void setupListeners() {
		buttonConnect.addActionListener(mAction);
		promptConnection.getTextField().addActionListener(mAction);

		snapshotTime.getDocument().addDocumentListener(additionListener);
	}

	/**
	 * Combo-box editor for the schema policy column.
	 */
	public class SchemaPolicyCellEditor extends AbstractCellEditor implements TableCellEditor, ActionListener {
		private FaunaObject.SchemaPolicy policy;

		/*
		 * (non-Javadoc)
		 *
		 * @see javax.swing.CellEditor#getCellEditorValue()
		 */
		public Object getCellEditorValue() {
			return policy;
		}

		/***********************************************************************
		 * Implement the TableCellEditor Interface
		 **********************************************************************/
		/*
		 * (non-Javadoc)
		 *
		 * @see javax.swing.table.TableCellEditor#getTableCellEditorComponent(javax.
		 * swing.JTable, java.lang.Object, boolean, int, int)
		 */
		public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row,
				int column) {

			// A value that is not a SchemaPolicy leaves policy as the previous edit set it. A new
			// combo box holding every SchemaPolicy value is built on each call, preselected to the
			// current policy.
			if (value instanceof FaunaObject.SchemaPolicy)
				policy = (FaunaObject.SchemaPolicy) value;

			JComboBox<FaunaObject.SchemaPolicy> comboPolicy = new JComboBox<FaunaObject.SchemaPolicy>();

			for (FaunaObject.SchemaPolicy p : FaunaObject.SchemaPolicy.values()) {
				comboPolicy.addItem(p);
			}
			comboPolicy.setSelectedItem(policy);
			comboPolicy.addActionListener(this);

			if (isSelected) {
				// cell (and perhaps other cells) are selected
				comboPolicy.setBackground(table.getSelectionBackground());
			} else {
				comboPolicy.setBackground(table.getBackground());
			}

			return comboPolicy;
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see
		 * java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
		 */
		public void actionPerformed(ActionEvent event) {
			// Stores the choice; JTable reads it through getCellEditorValue and passes it to
			// setValueAt when editing stops.
			@SuppressWarnings("unchecked")
			JComboBox<FaunaObject.SchemaPolicy> comboPolicy = (JComboBox<FaunaObject.SchemaPolicy>) event.getSource();
			policy = (FaunaObject.SchemaPolicy) comboPolicy.getSelectedItem();
		}
	}

	/**
	 * Colors data policy cells: IGNORE is yellow and any other policy is white; non-collection
	 * rows, whose value is null, are white too.
	 */
	public class DataPolicyCellRenderer extends DefaultTableCellRenderer {
		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
				int row, int column) {
			// The background is set after the default renderer runs, so it replaces the selection
			// color.
			Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			if (value instanceof FaunaObject.DataPolicy) {
				if (value == FaunaObject.DataPolicy.IGNORE)
					c.setBackground(Color.YELLOW);
				else
					c.setBackground(Color.WHITE);
			} else {
				c.setBackground(Color.WHITE);
			}
			return c;
		}
	}

	public class SchemaPolicyCellRenderer extends DefaultTableCellRenderer {
		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
				int row, int column) {
			Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			// Values that are not a SchemaPolicy keep the default renderer's colors.
			if (!(value instanceof FaunaObject.SchemaPolicy)) {
				return c;
			}
			FaunaObject.SchemaPolicy sp = (FaunaObject.SchemaPolicy) value;
			// REPLACE is yellow, IGNORE light red, and any other policy white.
			if (sp == FaunaObject.SchemaPolicy.REPLACE) {
				c.setBackground(Color.YELLOW);
			} else if (sp == FaunaObject.SchemaPolicy.IGNORE) {
				c.setBackground(LIGHT_RED);
			} else {
				c.setBackground(Color.WHITE);
			}
			return c;
		}
	}

	/**
	 * Works like SchemaPolicyCellEditor, for the data policy column; isCellEditable lets it open
	 * only on collection rows.
	 */
	public class DataPolicyCellEditor extends AbstractCellEditor implements TableCellEditor, ActionListener {
		private FaunaObject.DataPolicy policy;

		/*
		 * (non-Javadoc)
		 *
		 * @see javax.swing.CellEditor#getCellEditorValue()
		 */
		public Object getCellEditorValue() {
			return policy;
		}

		/***********************************************************************
		 * Implement the TableCellEditor Interface
		 **********************************************************************/
		/*
		 * (non-Javadoc)
		 *
		 * @see javax.swing.table.TableCellEditor#getTableCellEditorComponent(javax.
		 * swing.JTable, java.lang.Object, boolean, int, int)
		 */
		public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row,
				int column) {

			if (value instanceof FaunaObject.DataPolicy)
				policy = (FaunaObject.DataPolicy) value;

			JComboBox<FaunaObject.DataPolicy> comboPolicy = new JComboBox<FaunaObject.DataPolicy>();

			for (FaunaObject.DataPolicy p : FaunaObject.DataPolicy.values()) {
				comboPolicy.addItem(p);
			}
			comboPolicy.setSelectedItem(policy);
			comboPolicy.addActionListener(this);

			if (isSelected) {
				// cell (and perhaps other cells) are selected
				comboPolicy.setBackground(table.getSelectionBackground());
			} else {
				comboPolicy.setBackground(table.getBackground());
			}

			return comboPolicy;
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see
		 * java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
		 */
		public void actionPerformed(ActionEvent event) {
			@SuppressWarnings("unchecked")
			JComboBox<FaunaObject.DataPolicy> comboPolicy = (JComboBox<FaunaObject.DataPolicy>) event.getSource();
			policy = (FaunaObject.DataPolicy) comboPolicy.getSelectedItem();
		}
	}

	/* Table model over the discovered schema objects */
	class MyTableModel extends AbstractTableModel {

		/**
		 * Header order must match the COL_ constants.
		 */
		private String[] columnNames = { "Selected", "Source Name", "Object Type", "Destination Name", "Schema Policy",
				"Data Policy" };

		public int getColumnCount() {
			return columnNames.length;
		}

		public int getRowCount() {
			// dsList is null after close().
			if (dsList == null)
				return 0;
			return dsList.size();
		}

		public String getColumnName(int col) {
			return columnNames[col];
		}

		public Object getValueAt(int row, int col) {

			int maxRow = dsList.size();
			int maxCol = getColumnCount();

			// Rows past the end give an empty string instead of throwing; getColumnClass relies on
			// this to report String for an empty table.
			if ((row >= maxRow) || (col > maxCol)) {
				return "";
			}

			FaunaObject fd = dsList.get(row);

			switch (col) {
			case COL_SELECTED:
				return fd.isSelected();
			case COL_SOURCE:
				return fd.getSourceName();
			case COL_TYPE:
				return fd.getSourceTypeName();
			case COL_TARGET:
				return fd.getCollectionName();
			case COL_SCHEMA_POLICY:
				return fd.getSchemaPolicy();
			// Only collections carry a data policy; other rows give null, which the data policy
			// renderer draws white.
			case COL_DATA_POLICY: {
				if (fd.getType() == FaunaObject.FaunaSchemaType.COLLECTION)
					return fd.getDataPolicy();
				else
					return null;
			}

			default:
				return "";
			}
		}

		/**
		 * The class is taken from row 0 and picks the editor and renderer registered for that
		 * class, such as a checkbox for Boolean. With no rows, getValueAt returns "" and every
		 * other column reports String. The data policy column always reports DataPolicy, since
		 * row 0 holds no policy when it is not a collection.
		 */
		public Class getColumnClass(int c) {
			return (c == COL_DATA_POLICY) ? FaunaObject.DataPolicy.class : getValueAt(0, c).getClass();
		}

		public boolean isCellEditable(int row, int col) {

			// Selected, target name and schema policy are editable on every row, while source name
			// and type never are.
			if (col == COL_SELECTED || col == COL_TARGET || col == COL_SCHEMA_POLICY)
				return true;

			FaunaObject fd = dsList.get(row);

			if (fd.getType() == FaunaObject.FaunaSchemaType.COLLECTION && col == COL_DATA_POLICY) {
				return true;
			}

			return false;
		}

		public void setValueAt(Object value, int row, int col) {
			FaunaObject fd = dsList.get(row);

			switch (col) {
			case COL_SELECTED:
				if (value instanceof Boolean) {
					Boolean b = (Boolean) value;
					// The checkbox takes effect only when the object has an op; otherwise the
					// value is dropped and the redraw shows the old state.
					if (fd.getOp() != null)
						fd.setSelected(b);
				}
				break;
			case COL_TARGET:
				// Any value is stored through its toString.
				fd.setCollectionName(value.toString());
				break;
			case COL_SCHEMA_POLICY:
				fd.setSchemaPolicy((FaunaObject.SchemaPolicy) value);
				break;
			case COL_DATA_POLICY:
				fd.setDataPolicy((FaunaObject.DataPolicy) value);
				break;
			default:
				// Other columns return without firing an update.
				return;
			}

			// Redraws only the edited cell.
			fireTableCellUpdated(row, col);
		}
	}

}
