/*
 * Builds a form for picking a JDBC driver, URL, user and password, and on Connect opens a
 * connection through JDBCInfo, reads the table list, hands it to the owning data source panel's
 * list and switches that panel's card layout to the list card. Picking a driver shows its URL
 * template as the URL prompt's description and clears the URL text. A second constructor skips the
 * form, connects at once and registers itself as Main.dsPanel. The jdbcinfo field is the shared
 * state: each attempt replaces it, and getDataSource reads it.
 */
package com.ixlafen.fdm.gui;

import com.ixlafen.fdm.Main;
import com.ixlafen.fdm.common.DataSource;
import com.ixlafen.fdm.common.JDBCTable;
import com.ixlafen.fdm.loader.JDBCInfo;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.sql.Connection;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/** JDBC GUI editor */
public class PanelJDBC extends PanelLoader {
  // - properties -
  /** Minimum valid key size. */
  public static final int MIN_VALID_KEY_SIZE = 5;

  // - fields -
  JPanel panelFiles = new PanelFileList();
  
  // prompts
  JPanel pannelBottom = new JPanel();
  /**
   * Status line under the form; connectAction rewrites it with the connecting, failed or connected
   * state.
   */
  JLabel status = new JLabel("Not Connected");
  JPanel pannelButtons = new JPanel();
  JPanel panelPrompt = new JPanel();
  /**
   * Each entry holds a label, a driver class name and a URL template; the template becomes the URL
   * prompt's description when that entry is picked, so an entry with an empty template shows empty
   * text.
   */
  Driver[] driverList = new Driver[] {
      new Driver("mysql", "com.mysql.cj.jdbc.Driver","jdbc:mysql://<HOST>:<PORT>/<DATABASE_NAME>"),
      new Driver("Oracle", "oracle.jdbc.OracleDriver","jdbc:oracle:thin@<HOST>:<PORT>:<DATABASE_NAME>"),
      new Driver("MariaDB", "org.mariadb.jdbc.Driver",""),
      new Driver("Postgress", "org.postgresql.Driver","jdbc:postgresql://<HOST>:<PORT>/<DATABASE_NAME>"),
      new Driver("SQL Server", "com.microsoft.sqlserver.jdbc.SQLServerDriver",
          "jdbc:microsoft:sqlserver://<HOST>:<PORT>;databaseName= <DATABASE_NAME>;SelectMethod=<SELECT_MODE>"),
      new Driver("Informix", "com.informix.jdbc.IfxDriver",
          "jdbc:informix-sqli://<HOST>:<PORT>/<DATABASE>:informixserver=<instance name>;user=<user>; password=<password>"),
  };
  JPromptCombo promptDriver = new JPromptCombo("Driver  ", 28, driverList);
  JPrompt promptURL = new JPrompt("JDBC URL", 35, "temp");  
  JPrompt promptUser = new JPrompt("User    ", 20);
  JPrompt promptPassword = new JPrompt("Password", 20, true);
  
  JButton buttonConnect = new JButton("Connect");
  
  /** Datasource panel, where this panel belongs. */
  PanelDataSource dataSource;
  
  /**
   * Null until a connection is attempted; each Connect click with all prompts filled replaces it,
   * even when that attempt then fails.
   */
  public JDBCInfo jdbcinfo;
  
  public PanelJDBC(PanelDataSource dataSource) {
    jdbcinfo = null;
    this.dataSource = dataSource;
    
    // Layout the components.
    setLayout(new BorderLayout());
    panelPrompt.setLayout(new GridLayout(6,1));
    panelPrompt.add(promptDriver);
    panelPrompt.add(promptURL);
    panelPrompt.add(promptUser);
    panelPrompt.add(promptPassword);
    
    pannelButtons.setLayout(new GridBagLayout());
    pannelButtons.add(buttonConnect);
    pannelButtons.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    panelPrompt.add(pannelButtons);

    pannelBottom.add(status);
    add("West",panelPrompt);
    add("South", pannelBottom);
    
     
    setupListeners();
    // Run once here so the URL description matches the initially selected driver before any item
    // event fires.
    renderDescription();
  }
  
  /**
   * Headless path: connects straight away with the given settings, reads the table names and
   * registers itself as Main.dsPanel without building any of the form; the finally block closes
   * the connection whether or not this succeeded.
   */
  public PanelJDBC(String jdbcDriver, String jdbcURL, String user, String password, 
      String database, String table) {
    jdbcinfo = new JDBCInfo(jdbcDriver, jdbcURL, user, password);
    Connection conn = null;
    try {
      conn = jdbcinfo.makeConnection();
      if (conn == null) {
        // A null connection leaves Main.dsPanel unchanged; the finally block still runs.
        return;
      }
      jdbcinfo.getTableNames(conn, database, table, true);
      // Apply this PanelJDBC for further manipulation.
      Main.dsPanel = this;
      // Skip the GUI becasue that is for user interaction we don't want.
    } catch (Exception err) {
      Main.out.println("Failed to connect to database.");
    } finally {
      if (conn != null) { try {conn.close();} catch (Exception e){} }
    }
  }
  
  /** Always reports the settings as not valid. */
  public boolean check() {
    return false;
  }
  
  /** Button Actions - Connect */
  private void connectAction() {
    // Validate all the inputs are populated.
    if (promptDriver.getText().length() < 1 ||
        promptURL.getText().length() < 1 ||
        promptUser.getText().length() < 1 ||
        promptPassword.getText().length() < 1) {
      // Any empty prompt makes Connect do nothing, with no status change.
      return;
    }
    Main.out.println("Connecting to "+ promptURL.getTextField().getText());
    status.setText("Connecting to "+ promptURL.getTextField().getText());
    jdbcinfo = new JDBCInfo(promptDriver.getText(), promptURL.getText(), 
        promptUser.getText(),promptPassword.getText()) ;
    // Try to connect then build out the table list.
    Connection conn = null;
    try {
      conn = jdbcinfo.makeConnection();
      if (conn == null) {
        // A null connection returns before the card switch; makeConnection has printed the cause.
        status.setText("Failed to connect to database.");
        return;
      }
      status.setText("Successfully Connected");
      // The fetched list is handed to the list panel, which keeps that same list for its check
      // boxes and target-name edits.
      ArrayList<JDBCTable> tables = jdbcinfo.getTabNames(conn,true);
      dataSource.panelJDBCList.setData(tables); 
    } catch (Exception err) {
      Main.out.println("Failed to connect to database. " + err);
      status.setText("Failed to connect to database.");
      return;
    } finally {
      if (conn != null) { try {conn.close();} catch (Exception e){} }
    }
    // Reached only after success.
    CardLayout cl = (CardLayout)(dataSource.panelCards.getLayout());
    // The connection is already closed here; the list card works only from the table objects
    // fetched above.
    cl.show(dataSource.panelCards, PanelDataSource.CARD_JDBC_LIST);
  }
  

  /** Just used to pass the data up */
  public ArrayList<? extends DataSource> getDataSource() {
    if (jdbcinfo == null) {
      return null;
    } else {
      // Once a Connect click has created jdbcinfo, this delegates to it even if that connection
      // failed.
      return jdbcinfo.getTabNames();
    }
  }
  
  /* ---- Listener ------ */
  MenuAction mAction = new MenuAction();
  ItemAction iAction = new ItemAction();

  class MenuAction implements ActionListener {
    public void actionPerformed(ActionEvent event) {
      Object object = event.getSource();
      // Enter in any prompt also reaches this listener, but only the Connect button acts.
      if (object == buttonConnect) { connectAction(); }
    }
  }
   
  public void renderDescription() { 
     // The driver prompt's field is a combo box; the URL text is cleared on every call, so
     // switching driver discards a typed URL.
     JComboBox driverBox =  promptDriver.getTextField();
     if (driverBox.getSelectedItem() instanceof Driver) {
       Driver d = (Driver) driverBox.getSelectedItem();
       promptURL.getDescription().setText(d.url);
     } else {
       promptURL.getDescription().setText(" ");
     }     
     promptURL.getTextField().setText("");
  }
  
  class ItemAction implements ItemListener {
    public void itemStateChanged(ItemEvent e) {
      if (e.getSource() == promptDriver.getTextField()) {
        // Swing fires one event for the deselected item and one for the newly selected item, so
        // this usually runs twice per change with the same result.
        renderDescription();
      }
    }
  }
  
  /** Register the prompt and button listeners. */
  void setupListeners(){
    promptDriver.getTextField().addActionListener(mAction);
    promptURL.getTextField().addActionListener(mAction);
    promptUser.getTextField().addActionListener(mAction);
    promptPassword.getTextField().addActionListener(mAction);
    buttonConnect.addActionListener(mAction);
    promptDriver.getTextField().addItemListener(iAction);
  }  
  
  public class Driver {
    String name;
    String driver;
    String url;
    public Driver(String name, String driver) {
      this(name,driver,null);
    }
    public Driver(String name, String driver, String url) {
      this.name = name;
      this.driver = driver;
      this.url = url;
    }
    
    public String toString() {
      // The combo box therefore shows the driver class name rather than the short label.
      return driver;
    }
  }
}
