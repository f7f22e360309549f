package com.ixlafen.fdm.gui;

import com.ixlafen.fdm.Main;
import com.ixlafen.fdm.common.Config;
import com.ixlafen.fdm.converter.Formats;
import com.ixlafen.fdm.converter.Formatter;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.ParseException;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

/**
 * Panel for building field format rules. Each added rule is appended to the format string in
 * Config, and the table lists the rules of the current Formatter.
 */
public class PanelFormat extends PanelLoader {
  /** Debug flag. */
  private boolean DEBUG = false;
  
// Panels
  static Formatter format = Main.format;
  JPanel header = new JPanel();
  JPanel buttons = new JPanel();
  JPanel prompts = new JPanel();

  /**
   * The program type is the only thing passed on to Formats. Double and Number share one, so
   * choosing either one builds the same rule type.
   */
  FaunaDataType dtype[] = new FaunaDataType[] { 
      new FaunaDataType("Boolean", Formats.BOOLEAN),
      new FaunaDataType("Long", Formats.LONG),
      new FaunaDataType("Double", Formats.NUMBER),
      new FaunaDataType("Number", Formats.NUMBER),
      new FaunaDataType("String", Formats.STRING),
      new FaunaDataType("Date", Formats.DATE),
      new FaunaDataType("Timestamp", Formats.TIMESTAMP),
      new FaunaDataType("Ignore", Formats.IGNORE),
      new FaunaDataType("ID Field", Formats.ID_FIELD),
      new FaunaDataType("Historic TS", Formats.HISTORIC_TS),
    };
  JButton addFormat = new JButton("Add Format");
  JButton clearAllFormats = new JButton("Clear all Formats");
  JPrompt fieldName = new JPrompt("Field Name", 10);
  JPrompt newName = new JPrompt("New Name", 10);
  JComboBox<FaunaDataType> dataType = new JComboBox<FaunaDataType>(dtype);
  JPrompt advConfig = new JPrompt("Config", 10); 
  
  JPanel tablePanel = new JPanel();
  JScrollPane scrollPane;
  JTable table;
  
  AbstractTableModel tableModel;
  
  /** Default constructor. */
  public PanelFormat() {
    // Layout the components.
    setLayout(new BorderLayout());
    // Menu buttons
    buttons.add(addFormat);
    buttons.add(clearAllFormats);
    // prompts
    prompts.add(fieldName);
    prompts.add(newName);
    prompts.add(dataType);
    prompts.add(advConfig);
    // header
    header.setLayout(new GridLayout(2,1));
    header.add(prompts);
    header.add(buttons);
    // Table  
    tablePanel.setLayout(new GridLayout(1,0));
    tableModel = new MyTableModel();
    table = new JTable(tableModel);
    table.setPreferredScrollableViewportSize(new Dimension(500, 70));
    JScrollPane scrollPane = new JScrollPane(table);
    // Add Everything
    add("North", header);
    add("Center", scrollPane);

    
    setupListeners();
  }
  
  /* ---- Actions ------ */
  /** Clear all formates */
  void setClearAllFormats() {
    // The stored format string is cleared first. Both the static copy and Main.format are then
    // replaced with the same empty Formatter, so the table and the rest of the program read one
    // instance.
    Config.setFormat("");
    try {
      Main.format = format = new Formatter("");
    } catch (ParseException err) {
      Main.out.println("Error: Parse exception when clear formats");
      format = null;
      Main.format = null;
    }
    // Reset all the fields
    tableModel.fireTableDataChanged();
    // The prompts are cleared after the table refresh, on success and on a parse error alike.
    fieldName.getTextField().setText("");
    newName.getTextField().setText("");
    advConfig.getTextField().setText("");
  }
  /** Add a new format rule.  */
  void addFormatApplication() {
    // Recover the users inputs
    String cName = fieldName.text.getText();
    String nName = newName.text.getText();
    // A blank or whitespace-only new name falls back to the field name, so the field keeps its
    // name.
    if (nName.trim().length() < 1) nName = cName;
    FaunaDataType fdtype = (FaunaDataType) dataType.getSelectedItem();
    String config = "";
    // Skip the config for the timestamp, date and historic timestamp types
    if (fdtype != null && fdtype.programType != Formats.TIMESTAMP 
        && fdtype.programType != Formats.DATE && 
        fdtype.programType != Formats.HISTORIC_TS) {
      // Only types other than Timestamp, Date and Historic TS read the Config prompt. Those three
      // always get "".
      config = advConfig.text.getText();
    }
    // Format rule
    Formats f = new Formats(cName,nName,fdtype.programType,config);
    // build out the format rules
    String previousFormats = Config.getFormat();
    // The new rule is appended to the existing rules as text, so the order of rules follows the
    // order in which they were added.
    String pendingFormats = previousFormats + f.toString(false);
    // Test the format
    Formatter pendFormatter;
    // The combined string is parsed before anything is stored. Config and both formatter
    // references change only if parsing succeeds. On a ParseException the old rules stay in force,
    // the message is shown and the prompts keep the entry.
    try {
      pendFormatter = new Formatter(pendingFormats);
      Config.setFormat(pendingFormats);
      format = pendFormatter;
      Main.format = pendFormatter;
    } catch (ParseException err) {
      // Format is busted.
      pendFormatter = null;
      Main.out.println("ERROR bad format rule. " + err.getMessage());
      return;
    }
    // Reset all the fields
    tableModel.fireTableDataChanged();
    fieldName.getTextField().setText("");
    newName.getTextField().setText("");
    advConfig.getTextField().setText("");
  }
  
  /* ---- Listener ------ */
  MenuAction mAction = new MenuAction();
  /**
   * The action is chosen by the identity of the event source. Sources other than the two buttons
   * are ignored.
   */
  class MenuAction implements ActionListener {
    public void actionPerformed(ActionEvent event) {
    Object object = event.getSource();
      if (object == addFormat) {addFormatApplication();}
      else if (object == clearAllFormats) {setClearAllFormats();}
    }
  }
  
  /** Register the button listeners. */
  void setupListeners(){
    addFormat.addActionListener(mAction);
    clearAllFormats.addActionListener(mAction);
  }


/** Very simple class to contain data type options.  */
public class FaunaDataType{
  String name;
  int programType;
  
  public FaunaDataType(String name, int programType) {
    this.name = name;
    this.programType = programType;
  }
  /**
   * The combo box shows the display name, while programType stays hidden.
   */
  public String toString() {
    return name;
  }
}

/**
 * Rows are read from the static formatter on every call, so after the formatter is replaced a
 * fireTableDataChanged is enough to refresh the table.
 */
class MyTableModel extends AbstractTableModel {
  private String[] columnNames = {"Field Name",
                                  "New Name",
                                  "Type",
                                  "Advanced Config"};
  public int getColumnCount() {
      return columnNames.length;
  }

  public int getRowCount() {
      return format.getFormatters().size();
  }

  public String getColumnName(int col) {
      return columnNames[col];
  }

  public Object getValueAt(int row, int col) {
      int maxRow = format.getFormatters().size();
      int maxCol = this.getColumnCount();
      // A row past the end returns "" rather than throwing. A column equal to the column count
      // passes this check and ends in the final else branch, which also returns "".
      if ((row >= maxRow) || (col > maxCol)) {
        return "";
      }
      Formats fmt = format.getFormatters().get(row);
      if (col == 0) {
        return fmt.getCurName();
      } else if (col == 1) {
        return fmt.getNewName();
      } else if (col == 2) {
        return fmt.getTypePrettyName();
      } else if (col == 3) {
        // A rule with no config is shown as an empty cell.
        return (fmt.getConfig() == null) ? "" :  fmt.getConfig();
      } else {
        return "";
      }
  }

  /*
   * JTable uses this method to determine the default renderer/
   * editor for each cell, based on the first row's values.
   */
  public Class getColumnClass(int c) {
      // With no rules, getValueAt returns "", so every column reports String.
      return getValueAt(0, c).getClass();
  }

  /*
   * The format table is read only.
   */
  public boolean isCellEditable(int row, int col) {
    return false;
  }

  /*
   * Only notifies listeners; the format rules are not changed here.
   */
  public void setValueAt(Object value, int row, int col) {
      if (DEBUG) {
          Main.out.println("Setting value at " + row + "," + col
                             + " to " + value
                             + " (an instance of "
                             + value.getClass() + ")");
      }
      // Nothing is stored. Listeners are notified, and the cell redraws with the value from the
      // formatter.
      fireTableCellUpdated(row, col);
      if (DEBUG) {
          Main.out.println("New value of data:");
          printDebugData();
      }
  }

  private void printDebugData() {
      int numRows = getRowCount();

      for (int i=0; i < numRows; i++) {
        Formats fmt = format.getFormatters().get(i);  
        Main.out.println("    row " + i + ":" + fmt);
      }
      Main.out.println("--------------------------");
  }
}


}
