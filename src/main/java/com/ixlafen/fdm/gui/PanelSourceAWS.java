/*
 * Shows a Swing panel where the user enters AWS credentials, picks a region and names an S3
 * bucket, optionally followed by a key or folder, then loads a preview of the matching objects
 * into a table. Pressing Connect runs connectApplication, which builds an S3 client and calls
 * getData. getData fills the shared dsList with one AWSObject per file, each holding the S3 object
 * and up to five lines of its text. MyTableModel reads and edits that same list, so the table must
 * be refreshed after dsList changes. getDataSource hands the list to the rest of the program.
 */
package com.ixlafen.fdm.gui;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder.EndpointConfiguration;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.ListObjectsRequest;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.ixlafen.fdm.Main;
import com.ixlafen.fdm.common.AWSObject;
import com.ixlafen.fdm.common.Config;
import com.ixlafen.fdm.common.DataSource;
import com.ixlafen.fdm.common.FaunaAWS;
import com.ixlafen.fdm.common.FaunaConnection;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.AbstractTableModel;

public class PanelSourceAWS extends PanelLoader {

	private static final boolean DEBUG = false;

	private static final boolean ENABLE_HISTORICAL_SNAPSHOTS = true;

	/**
	 * Column indexes shared by getValueAt, isCellEditable and setValueAt; they must match the
	 * order of MyTableModel.columnNames.
	 */
	private static final int COL_SELECTED = 0;
	private static final int COL_SOURCE = 1;
	private static final int COL_TYPE = 2;
	private static final int COL_TARGET = 3;


	private AmazonS3 s3Client = null;

	/**
	 * The first element is the combo box's initial selection when neither the environment nor
	 * saved settings name a region.
	 */
	private final AWSRegion awsRegions[] = {
			new AWSRegion("us-east-1", "US East (N. Virginia)"),
			new AWSRegion("us-east-2", "US East (Ohio)"),
			new AWSRegion("us-west-1", "US Wast (N. California)"),
			new AWSRegion("us-west-2", "US Wast (Oregon)"),
			new AWSRegion("ap-east-1", "Asia Pacific (Hong Kong)"),
			new AWSRegion("ap-south-1", "Asia Pacific (Mumbai)"),
			new AWSRegion("ap-northeast-3", "Asia Pacific (Osaka-Local)"),
			new AWSRegion("ap-northeast-2", "Asia Pacific (Seoul)"),
			new AWSRegion("ap-southeast-1", "Asia Pacific (Singapore)"),
			new AWSRegion("ap-southeast-2", "Asia Pacific (Sydney)"),
			new AWSRegion("ap-northeast-1", "Asia Pacific (Tokyo)"),
			new AWSRegion("ca-central-1", "Canada (Central)"),
			new AWSRegion("eu-central-1", "Europe (Frankfurt)"),
			new AWSRegion("eu-west-1", "Europe (Ireland)"),
			new AWSRegion("eu-west-2", "Europe (London)"),
			new AWSRegion("eu-west-3", "Europe (Paris)"),
			new AWSRegion("eu-north-1", "Europe (Stockholm)"),
			new AWSRegion("me-south-1", "Middle East (Bahrain)"),
			new AWSRegion("sa-east-1", "South America(Sao Paulo)")
	};


	JPanel header = new JPanel();
	JPanel headerConnect = new JPanel();
	JPanel headerOptions = new JPanel();
	JPanel faunaOptions = new JPanel();
	JPanel documentOptions = new JPanel();


	JButton buttonConnect = new JButton("Connect");
	JLabel statusLabel = new JLabel(" ");

	JPrompt promptAWSAccessKey = new JPrompt("Access Key", 20);
	JPrompt promptAWSSecret = new JPrompt("Secret", 28);
	JPrompt promptAWSBucket = new JPrompt("S3 Bucket", 28);
	JComboBox<AWSRegion> comboBoxRegion  = new JComboBox<AWSRegion>(awsRegions);


	JPanel tablePanel = new JPanel();
	JScrollPane scrollPane;
	JTable table;
	AbstractTableModel tableModel = null;
	/**
	 * Shared by the loader and the table model; close sets it to null, and getData and getRowCount
	 * both handle that.
	 */
	public ArrayList<AWSObject> dsList = new ArrayList<AWSObject>();
	
	public FaunaConnection fcon = null;

	public PanelSourceAWS() {
		// Registered before any other setup, so Main refers to the most recently constructed
		// panel.
		Main.dsPanel = this;

		setLayout(new BorderLayout());
		tableModel = new MyTableModel();
		table = new JTable(tableModel);
		table.setPreferredScrollableViewportSize(new Dimension(200, 70));
		JScrollPane scrollPane = new JScrollPane(table);


		headerConnect.add(promptAWSAccessKey);
		headerConnect.add(promptAWSSecret);

		headerOptions.add(comboBoxRegion);
		headerOptions.add(promptAWSBucket);

		documentOptions.add(buttonConnect);
		documentOptions.add(statusLabel);

		// The access key and secret row sits on top, with the region and bucket row and then the
		// Connect button and status row below it.
		header.setLayout(new BorderLayout());
		faunaOptions.setLayout(new BorderLayout());
		faunaOptions.add(headerOptions, BorderLayout.NORTH);
		faunaOptions.add(documentOptions, BorderLayout.SOUTH);
		header.add(headerConnect, BorderLayout.NORTH);
		header.add(faunaOptions, BorderLayout.SOUTH);

		add("North", header);
		add("Center", scrollPane);

		setupListeners();

		// Standard AWS environment variables prefill the fields. A region is selected only when it
		// equals one of the listed names ignoring case, so "US-WEST-2" selects the Oregon entry
		// and an unknown value keeps the first entry.
		String awsKey = System.getenv("AWS_ACCESS_KEY_ID");
		String awsSecret = System.getenv("AWS_SECRET_ACCESS_KEY");
		String awsReg = System.getenv("AWS_DEFAULT_REGION");

		if (awsKey != null && awsKey.length() > 0) {
			this.promptAWSAccessKey.getTextField().setText(awsKey);
		}

		if (awsSecret != null && awsSecret.length() > 0) {
			this.promptAWSSecret.getTextField().setText(awsSecret);
		}

		if (awsReg != null && awsReg.length() > 0) {
			for (AWSRegion r : awsRegions) {
				if (awsReg.compareToIgnoreCase(r.name) == 0) {
					this.comboBoxRegion.setSelectedItem(r);
				}
			}


		}

	}

	/**
	 * Builds the panel, fills in the connection fields from saved AWS settings and
	 * connects right away.
	 * 
	 * @param aws
	 */
	public PanelSourceAWS(FaunaAWS aws) {
		this();
		
		this.promptAWSBucket.getTextField().setText(aws.getBucket());
		this.promptAWSSecret.getTextField().setText(aws.getSecret());
		this.promptAWSAccessKey.getTextField().setText(aws.getId());

		// Runs after this() so the saved values replace any taken from the environment; an
		// unmatched region keeps the earlier selection.
		for (AWSRegion r : awsRegions) {
			if (aws.getRegion().compareToIgnoreCase(r.name) == 0) {
				this.comboBoxRegion.setSelectedItem(r);
			}
		}
		

		// Connects at once, so constructing this panel with saved settings issues S3 requests.
		connectApplication();
	}


	/**
	 * Frees the connection and drops the object list; getData creates a new list if the panel is
	 * connected again.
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

	public AmazonS3 getS3Client() {
		return s3Client;
	}

	public void connectApplication() {
		String key = promptAWSAccessKey.getText();
		String secret = promptAWSSecret.getText();
		String bucketName = promptAWSBucket.getText();
		AWSRegion region = (AWSRegion)comboBoxRegion.getSelectedItem();

		// Nothing is sent to AWS unless all three fields are non-empty, but only a missing bucket
		// name is reported.
		if (key.length() >= 1 && secret.length() >= 1 && bucketName.length() >= 1) {
			Main.out.println("Connecting to AWS");

			AWSCredentials awsCreds = new BasicAWSCredentials(key, secret);
			AmazonS3ClientBuilder builder = AmazonS3ClientBuilder.standard()
					.withCredentials(new AWSStaticCredentialsProvider(awsCreds));
			// The settings' aws.endpoint points the client at an S3 compatible service instead.
			if (Config.getAwsEndpoint() == null)
				builder.withRegion(region.name);
			else
				builder.withEndpointConfiguration(new EndpointConfiguration(Config.getAwsEndpoint(), region.name))
						.withPathStyleAccessEnabled(true);
			// A new client replaces any earlier one on every connect, and getS3Client returns that
			// latest client.
			s3Client = builder.build();

			getData(s3Client, bucketName);

			// Update the table display
			if (tableModel != null) {
				// The list is filled before the table is told to reload, because the model reads
				// dsList directly.
				tableModel.fireTableDataChanged();
			}

		} else {
			if (bucketName.length() < 1) {
				Main.out.println("Missing AWS bucket name.");
			}
		}
	}

	/**
	 * Splits the bucket field at the first "/" found from index 3 onward; e.g.
	 * "mybucket/data/a.csv" gives bucket "mybucket" and key "data/a.csv". A "/" in the first three
	 * characters is not treated as a separator. Any earlier list contents are discarded.
	 */
	private void getData(AmazonS3 s3Client, String bucketName) {
		String folder = null;
		String bucket;

		if (bucketName.indexOf("/", 3) > 0) {
			bucket = bucketName.substring(0, bucketName.indexOf("/", 3));
			folder = bucketName.substring(bucketName.indexOf("/", 3) + 1);
		} else {
			bucket = bucketName;
		}

		if (dsList == null) {
			dsList = new ArrayList<AWSObject>();
		}

		dsList.clear();

		try {
			// check for a single file
			if (folder != null && !folder.endsWith("/")) {
				try {
					S3Object s3o = s3Client.getObject(bucket, folder);

					AWSObject faunaAWSObject = processS3File(s3o);
					dsList.add(faunaAWSObject);
					// This is a single object, so we have completed our task
				} catch (Exception e) {
					dsList.clear();
				}
			}

			if (dsList.size() == 0) {

				// With no folder the whole bucket is listed; a folder always gets a trailing "/"
				// so "data" does not also match keys such as "database/x".
				ListObjectsRequest listObjectsRequest = new ListObjectsRequest().withBucketName(bucket);
				if (folder != null) {
					if (folder.endsWith("/")) {
						listObjectsRequest.withPrefix(folder);
					} else {
						listObjectsRequest.withPrefix(folder + "/");
					}
				}

				ObjectListing objectListing = s3Client.listObjects(listObjectsRequest);

				for (S3ObjectSummary os : objectListing.getObjectSummaries()) {

					// Skip folder entries
					if (os.getKey().endsWith("/")) {
						continue;
					}

					// Each file is downloaded to build its preview, so load time grows with the
					// number of objects listed.
					S3Object s3o = s3Client.getObject(os.getBucketName(), os.getKey());
					AWSObject faunaAWSObject = processS3File(s3o);
					dsList.add(faunaAWSObject);
				}
			}
		} catch (Exception e) {
			// Any failure in the listing or a download ends loading here. Objects already added
			// stay in dsList, and the status shows the error instead of completion.
			Main.out.println(String.format("ERROR unable to read from aws bucket %s.", bucketName));
			statusLabel.setText("Unable to read from AWS.");
			validate();
			repaint();
			return;
		}
		statusLabel.setText("Reading bucket completed");
	}

	/**
	 * Returns the object wrapped with a preview of at most five lines, each ending in "\n"; an
	 * empty object yields a null preview.
	 */
	private AWSObject processS3File(S3Object s3o) throws IOException {

		s3o.getObjectMetadata();
		BufferedReader reader = new BufferedReader(new InputStreamReader(s3o.getObjectContent()));

		// Read up to the first five lines as a preview
		String str = null;
		int cnt = 0;
		String data = reader.readLine();
		if (data != null) {
			str = data + "\n";
		}
		// The first line is read above; cnt goes 0 to 3 here, so at most four more lines are read
		// and reading stops early at end of stream.
		while (data != null && cnt++ < 4) {
			data = reader.readLine();
			if (data != null) {
				str += data + "\n";
			}
		}

		return new AWSObject(s3o, str);
	}

	/**
	 * Returns null rather than an empty list when nothing has been loaded, so callers must check
	 * for null.
	 */
	public ArrayList<? extends DataSource> getDataSource() {

		if (dsList != null && dsList.size() >= 1) {
			return dsList;
		}

		return null;
	}

	private void fileClearApplication() {
		tableModel.fireTableDataChanged();
	}

	/** Actions */
	MenuAction mAction = new MenuAction();

	/**
	 * Tells actions apart by their source component; only the Connect button is handled.
	 */
	class MenuAction implements ActionListener {

		/* ActionListener */
		public void actionPerformed(ActionEvent event) {
			Object object = event.getSource();

			if (object == buttonConnect) {
				connectApplication();
			}
		}
	}

	/**
	 * Document Listener for activity on one of the property/tree combinatons
	 */
	DocumentListener additionListener = new DocumentListener() {

		@Override
		public void insertUpdate(DocumentEvent e) {
			setFieldActive();
		}

		@Override
		public void removeUpdate(DocumentEvent e) {
			setFieldActive();
		}

		@Override
		public void changedUpdate(DocumentEvent e) {
			setFieldActive();
		}

		public void setFieldActive() {
		}
	};



	/**
	 * setup the listeners for the interface
	 */
	void setupListeners() {
		// Only the Connect button gets a listener.
		buttonConnect.addActionListener(mAction);
	}

	class MyTableModel extends AbstractTableModel {

		private String[] columnNames = { "Selected", "Source Collection Name", "Object Type", "Target Name" };

		public int getColumnCount() {
			return columnNames.length;
		}

		public int getRowCount() {
			if (dsList == null) {
				return 0;
			}

			return dsList.size();
		}

		public String getColumnName(int col) {
			return columnNames[col];
		}

		/**
		 * Any out-of-range row or column yields "" instead of throwing, which getColumnClass
		 * relies on when the list is empty.
		 */
		public Object getValueAt(int row, int col) {
			int maxRow = dsList.size();
			int maxCol = getColumnCount();

			if (row < maxRow && col < maxCol) {
				AWSObject fd = dsList.get(row);

				switch (col) {
				case COL_SELECTED: return fd.isSelected();
				case COL_SOURCE: return fd.getSourceName();
				case COL_TYPE: return fd.getSourceTypeName();
				case COL_TARGET: return fd.getCollectionName();
				default: return "";
				}
			} else {
				return "";
			}
		}

		/*
		 * JTable uses this method to determine the default renderer/ editor for
		 * each cell. If we didn't implement this method, then the first column
		 * would contain text ("true"/"false"), rather than a check box.
		 */
		public Class getColumnClass(int c) {
			return getValueAt(0, c).getClass();
		}

		/*
		 * Only the selection and target name columns are editable.
		 */
		public boolean isCellEditable(int row, int col) {
			// Note that the data/cell address is constant,
			// no matter where the cell appears onscreen.
			if (col == COL_SELECTED || col == COL_TARGET) {
				return true;
			} else {
				return false;
			}
		}

		// Perform a table update for a single update
		public void setValueAt(Object value, int row, int col) {
			// A checkbox edit changes the flag only when given a Boolean, while a target-name edit
			// stores the value's text. Edits to other columns return without firing an update
			// event.
			AWSObject fd = dsList.get(row);

			switch (col) {
			case COL_SELECTED:
				if (value instanceof Boolean) {
					Boolean b = (Boolean) value;
					fd.setSelected(b);
				}
				break;
			case COL_TARGET:
				fd.setCollectionName(value.toString());
				break;
			default:
				return;
			}
			fireTableCellUpdated(row, col);
		}

	}

	/**
	 * Pairs a region name, used to build the client and matched against settings, with the text
	 * shown beside it.
	 */
	public class AWSRegion {
		String name;
		String description;

		public AWSRegion(String name, String description) {
			this.name = name;
			this.description = description;
		}

		@Override
		public String toString() {
			// Gives the combo box its display text, such as "eu-west-1 - Europe (Ireland)".
			return String.format("%s - %s", name, description);
		}
	}
}
