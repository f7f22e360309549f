package com.ixlafen.fdm.gui;

import com.ixlafen.fdm.common.Config;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * The Destination tab: a Fauna database (by key), an export directory, or a dry run. PanelStart
 * applies the database choice when the copy starts; the directory and dry run choices are put in
 * Config here, as they are made.
 */
public class PanelConnect extends PanelLoader {
  //- fields -
  JPanel choices = new JPanel();
  JPanel rowDatabase = new JPanel(new FlowLayout(FlowLayout.LEFT));
  JPanel rowDir = new JPanel(new FlowLayout(FlowLayout.LEFT));
  JPanel rowNull = new JPanel(new FlowLayout(FlowLayout.LEFT));

  ButtonGroup btGroup = new ButtonGroup();
  JRadioButton rbFDatabase = new JRadioButton("FaunaDB Database");
  JRadioButton rbDir = new JRadioButton("Export Directory");
  JRadioButton rbNull = new JRadioButton("Dry Run (nothing is written)");

  /** The destination database key. */
  JPrompt promptKey = new JPrompt("Fauna Database Key", 28, true);
  JPrompt promptDir = new JPrompt("Directory", 28);
  JButton buttonBrowse = new JButton("Browse");
  /** Built on the first click. */
  JFileChooser jfc = null;

  /** Default constructor. */
  public PanelConnect() {
    // Layout the components.
    setLayout(new BorderLayout());

    btGroup.add(rbFDatabase);
    btGroup.add(rbDir);
    btGroup.add(rbNull);
    // The settings' destination is chosen from the start; the database when they name none.
    if (Config.isInsertTargetDir()) rbDir.setSelected(true);
    else if (Config.isInsertTargetNull()) rbNull.setSelected(true);
    else rbFDatabase.setSelected(true);

    rowDatabase.add(rbFDatabase);
    rowDatabase.add(promptKey);
    rowDir.add(rbDir);
    rowDir.add(promptDir);
    rowDir.add(buttonBrowse);
    rowNull.add(rbNull);

    choices.setLayout(new GridLayout(0, 1));
    choices.add(rowDatabase);
    choices.add(rowDir);
    choices.add(rowNull);

    // North keeps the rows at their own height.
    add("North", choices);

    setupListeners();
    refreshPannel(null);
  }

  /**
   * Fill the fields from Config. The key is filled only when the field is empty, so a key typed
   * but not yet used is kept.
   */
  public void refreshPannel(Gui gui) {
    String key = Config.getFaunaDatabaseKey();
    if (promptKey.getText().length() < 1 && key != null) {
      promptKey.getTextField().setText(key);
    }
    String dir = Config.getExportDirectory();
    if (dir != null && !dir.equals(promptDir.getText())) {
      promptDir.getTextField().setText(dir);
    }
  }

  /* ---- Actions ------ */
  /** The export directory becomes the target. */
  private void dirApplication() {
    Config.setExportDirectory(promptDir.getText());
    Config.setInsertTargetDir();
  }

  /** Choose the export directory, then make it the target. */
  private void browseApplication() {
    if (jfc == null) {
      jfc = new JFileChooser();
      jfc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
      jfc.setDialogTitle("Export Directory");
    }
    if (jfc.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) {
      return;
    }
    promptDir.getTextField().setText(jfc.getSelectedFile().getAbsolutePath());
    rbDir.setSelected(true);
    dirApplication();
  }

  /* ---- Listener ------ */
  MenuAction mAction = new MenuAction();
  class MenuAction implements ActionListener {
    public void actionPerformed(ActionEvent event) {
      Object object = event.getSource();
      if (object == rbDir) { dirApplication(); }
      else if (object == rbNull) { Config.setInsertTargetNull(); }
      else if (object == buttonBrowse) { browseApplication(); }
    }
  }

  /** Keeps Config's export directory equal to the field; while chosen it stays the target. */
  class DirAction implements DocumentListener {
    public void insertUpdate(DocumentEvent e) { dirChanged(); }
    public void removeUpdate(DocumentEvent e) { dirChanged(); }
    public void changedUpdate(DocumentEvent e) { dirChanged(); }

    private void dirChanged() {
      Config.setExportDirectory(promptDir.getText());
      if (rbDir.isSelected()) {
        Config.setInsertTargetDir();
      }
    }
  }

  /** Register the button and field listeners. */
  void setupListeners(){
    rbDir.addActionListener(mAction);
    rbNull.addActionListener(mAction);
    buttonBrowse.addActionListener(mAction);
    promptDir.getTextField().getDocument().addDocumentListener(new DirAction());
  }
}
