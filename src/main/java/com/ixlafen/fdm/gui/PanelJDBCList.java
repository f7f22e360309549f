/*
 * Lists the tables found on a JDBC source in a four-column grid where each row can be ticked and
 * given a target collection name, the other two columns being read only. The list arrives through
 * setData, and both header buttons and cell edits change the JDBCTable objects in that list
 * directly before telling the table model to redraw. The inner model reads the list on every call,
 * so its rows follow whatever list is current.
 */
package com.ixlafen.fdm.gui;

import com.ixlafen.fdm.common.JDBCTable;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

/** JDBC list of tables */
public class PanelJDBCList extends PanelLoader {
  //- constants -
  private static final boolean DEBUG = false;
  
  //- fields -
  /** Header section */
  JPanel header = new JPanel();
  JButton selectAll = new JButton("Select All");
  JButton invertSelection = new JButton("Invert Selection");

  /**
   * Starts empty so the table has zero rows before setData; after setData it is the caller's own
   * list.
   */
  ArrayList<JDBCTable> data = new ArrayList<>();
  
  JPanel tablePanel = new JPanel();
  JScrollPane scrollPane;
  JTable table;
  AbstractTableModel tableModel;
  
  /** Default constructor. */
  public PanelJDBCList() {
    // Layout the components.
    setLayout(new BorderLayout());
      
    // Table  
    tableModel = new MyTableModel();
    table = new JTable(tableModel);
    table.setPreferredScrollableViewportSize(new Dimension(200, 70));
    JScrollPane scrollPane = new JScrollPane(table);
    
    
    // Header
    header.add(invertSelection);
    // Added before selectAll, so Invert Selection sits to the left of Select All.
    header.add(selectAll);
    
    // Build out the entire window
    add("North", header);
    add("Center", scrollPane);

    setupListeners();
  }
  
  /** Set the data */
  void setData(ArrayList<JDBCTable> data) {
    // Stores the reference, not a copy, so selection and target-name edits made here change the
    // JDBCTable objects the caller holds.
    this.data = data;
    tableModel.fireTableDataChanged();
  }
  
  
  /* ---- Actions ------ */
  /** Select every table */
  private void selectAllApplication() {
    for (JDBCTable d : data) d.setSelected(true);
    tableModel.fireTableDataChanged();
  }
  
  /** Invert the selection of every table */
  private void invertSelectionApplication() {
    // Each row flips on its own; with rows a and b selected and c not, the result is only c
    // selected.
    for (JDBCTable d : data) d.setSelected(!d.isSelected());
     tableModel.fireTableDataChanged();
  }
  
  /* ---- Listener ------ */
  MenuAction mAction = new MenuAction();
  class MenuAction implements ActionListener {
    public void actionPerformed(ActionEvent event) {
    Object object = event.getSource();
      if (object == selectAll) { selectAllApplication(); }
      else if (object == invertSelection) { invertSelectionApplication(); }
    }
  }
  
  /** Register the button listeners. */
  void setupListeners(){
    selectAll.addActionListener(mAction);
    invertSelection.addActionListener(mAction);
  }

  /**
   * Indexes into columnNames; they must stay in the same order as that array.
   */
  private static final int COL_SELECTED = 0;
  private static final int COL_DATABASE = 1;
  private static final int COL_SOURCE = 2;
  private static final int COL_TARGET = 3;
  
  class MyTableModel extends AbstractTableModel {
    private String[] columnNames = {"Selected",
                                    "Source Database/Schema",
                                    "Source Table",
                                    "Target FaunaDB Collection"
                                    };
    public int getColumnCount() {return columnNames.length;}
    public int getRowCount() {return data.size();}
    public String getColumnName(int col) {return columnNames[col];}
  
    public Object getValueAt(int row, int col) {
        int maxRow = data.size();
        int maxCol = this.getColumnCount();
        if ((row >= maxRow) || (col > maxCol)) {
          return "";
        }
        JDBCTable drow = data.get(row);
        switch (col) {
          case COL_SELECTED: return drow.isSelected();
          case COL_DATABASE: 
            // A schema of one character or fewer is left out; database "db" with schema "sales"
            // shows as "db - sales".
            if (drow.getSchema().length() > 1) {
              return String.format("%s - %s",  drow.getDatabase(), drow.getSchema());
            } else {
              return drow.getDatabase();
            }
          case COL_SOURCE:return drow.getSourceName();
          case COL_TARGET:return drow.getCollectionName();
          default:
            return "";
        }
    }
  
    /*
     * JTable uses this method to determine the default renderer/
     * editor for each cell, so the selected column is shown
     * as a check box rather than text ("true"/"false").
     */
    public Class getColumnClass(int c) {
        // Row 0 decides the class for the whole column: with rows present the Selected column
        // yields Boolean and gets a check box, and with no rows getValueAt returns an empty
        // string, so every column is String.
        return getValueAt(0, c).getClass();
    }
  
    public boolean isCellEditable(int row, int col) {
        // Only the check box and the target collection name can be edited.
        if ((col == COL_SELECTED) || col == COL_TARGET) {
          return true;
        } else {
          return  false;
        }
    }
  
    /*
     * Store the edited selection or target collection name.
     */
    public void setValueAt(Object value, int row, int col) {
        int maxRow = data.size();
        int maxCol = this.getColumnCount();
        if ((row > maxRow) || (col > maxCol)) {
          return;
        }
        JDBCTable drow = data.get(row);
        switch (col) {
          case COL_SELECTED: 
            // Non-Boolean values are ignored, but the cell update event still fires.
            if (value instanceof Boolean) {
              Boolean b = (Boolean) value;
              drow.setSelected(b);
            }
            break;
          case COL_TARGET:
            drow.setCollectionName(value.toString());
            break;
          default:
            // Other columns return before the update event, so no repaint is requested.
            return;
        }
        fireTableCellUpdated(row, col);
    }
  }
}
