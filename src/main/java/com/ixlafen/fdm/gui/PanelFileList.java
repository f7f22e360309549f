package com.ixlafen.fdm.gui;

import com.ixlafen.fdm.common.Config;
import com.ixlafen.fdm.common.DataSource;
import com.ixlafen.fdm.common.LoadFile;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

/**
 * The load file list: the files and folders named in Config, one row per file found, with its type
 * and target collection. The constructor opens no dialog, so a command-line run can build one.
 */
public class PanelFileList extends PanelLoader {
  //- fields -
  /** Header section */
  JPanel header = new JPanel();
  JButton chooseFiles = new JButton("Add Files or Folders");
  JButton clearFiles = new JButton("Clear List");
  /** Built on the first click, so no display is needed before then. */
  JFileChooser jfc = null;

  JTable table;
  AbstractTableModel tableModel;

  /** Default constructor. */
  public PanelFileList() {
    // Layout the components.
    setLayout(new BorderLayout());

    // Table
    tableModel = new MyTableModel();
    table = new JTable(tableModel);
    table.setPreferredScrollableViewportSize(new Dimension(200, 70));
    JScrollPane scrollPane = new JScrollPane(table);

    // Header
    header.add(chooseFiles);
    header.add(clearFiles);

    // Build out the entire window
    add("North", header);
    add("Center", scrollPane);

    setupListeners();
    // A new list panel shows Config's list as it is now.
    LoadFile.getLoadFileList(true);
  }

  /** The load files, read from Config's list the first time. */
  public ArrayList<? extends DataSource> getDataSource() {
    return LoadFile.getLoadFileList(false);
  }

  /* ---- Actions ------ */
  /**
   * Append the chosen files and folders to Config's list, then read the list again. Rereading
   * resets the selection and target names of the rows already shown.
   */
  private void fileChooserApplication() {
    if (jfc == null) {
      jfc = new JFileChooser();
      jfc.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
      jfc.setMultiSelectionEnabled(true);
      jfc.setDialogTitle("Add Files or Folders");
    }
    if (jfc.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) {
      return;
    }
    ArrayList<String> names = new ArrayList<>(Arrays.asList(Config.getLoadFileList()));
    for (File fd : jfc.getSelectedFiles()) {
      names.add(fd.getAbsolutePath());
    }
    Config.setLoadFileList(names.toArray(new String[0]));
    LoadFile.getLoadFileList(true);
    tableModel.fireTableDataChanged();
  }

  /** Empty the list */
  private void fileClearApplication() {
    Config.setLoadFileList(new String[0]);
    LoadFile.getLoadFileList(true);
    tableModel.fireTableDataChanged();
  }

  /* ---- Listener ------ */
  MenuAction mAction = new MenuAction();
  class MenuAction implements ActionListener {
    public void actionPerformed(ActionEvent event) {
      Object object = event.getSource();
      if (object == chooseFiles) { fileChooserApplication(); }
      else if (object == clearFiles) { fileClearApplication(); }
    }
  }

  /** Register the button listeners. */
  void setupListeners(){
    chooseFiles.addActionListener(mAction);
    clearFiles.addActionListener(mAction);
  }

  /**
   * These indices must match the order of columnNames.
   */
  private static final int COL_SELECTED = 0;
  private static final int COL_SOURCE = 1;
  private static final int COL_TYPE = 2;
  private static final int COL_TARGET = 3;

  /** Rows are read from LoadFile's cached list on every call. */
  class MyTableModel extends AbstractTableModel {
    private String[] columnNames = {"Selected",
                                    "Source File",
                                    "Type",
                                    "Target Collection"
                                    };
    public int getColumnCount() {return columnNames.length;}
    public int getRowCount() {return LoadFile.getLoadFileList(false).size();}
    public String getColumnName(int col) {return columnNames[col];}

    public Object getValueAt(int row, int col) {
      LoadFile drow = LoadFile.getLoadFileList(false).get(row);
      switch (col) {
        case COL_SELECTED: return drow.isSelected();
        case COL_SOURCE: return drow.getSourceName();
        case COL_TYPE: return drow.getDesc();
        case COL_TARGET: return drow.getCollectionName();
        default:
          return "";
      }
    }

    /*
     * The selected column is shown as a check box, even while the list is empty.
     */
    public Class<?> getColumnClass(int c) {
      return (c == COL_SELECTED) ? Boolean.class : String.class;
    }

    /*
     * Only the selection and the target collection can be edited.
     */
    public boolean isCellEditable(int row, int col) {
      return (col == COL_SELECTED) || (col == COL_TARGET);
    }

    /*
     * Store the edited selection or target collection name.
     */
    public void setValueAt(Object value, int row, int col) {
      LoadFile drow = LoadFile.getLoadFileList(false).get(row);
      switch (col) {
        case COL_SELECTED:
          drow.setSelected((Boolean) value);
          break;
        case COL_TARGET:
          drow.setCollectionName(value.toString());
          break;
        default:
          return;
      }
      fireTableCellUpdated(row, col);
    }
  }
}
