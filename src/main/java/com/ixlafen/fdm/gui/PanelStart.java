/*
 * Swing panel that puts start, clear-console, show-properties and save-properties buttons above a
 * scrolling text area seeded with the program header. One inner listener handles every button and
 * picks the action by comparing the event source. Starting a copy first moves the chosen
 * destination from the connect panel into the main object and Config. It then stops early when the
 * source panel is a file list with nothing listed, and otherwise hands control to the main
 * object's execute.
 */
package com.ixlafen.fdm.gui;

import com.ixlafen.fdm.Main;
import com.ixlafen.fdm.common.Config;
import com.ixlafen.fdm.common.FaunaDestKey;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class PanelStart extends PanelLoader {
	
	JPanel center = new JPanel();
	JPanel header = new JPanel();

	
	JButton buttonStart = new JButton("Start Data Copy");
	JButton buttonClear = new JButton("Clear Console");
	JButton buttonConfig = new JButton("Show Properties");	
	JButton buttonConfigSave = new JButton("Save Properties");	
	JTextArea text;
	JScrollPane scroll;
	Gui gui = null;
	
	public PanelStart(Gui gui) {
		super();
		this.gui = gui;
	
		setLayout(new BorderLayout());		
		header.add(buttonStart);
		header.add(buttonClear);
		header.add(buttonConfig);
		header.add(buttonConfigSave);
		// The 10 rows by 60 columns set the area's preferred size; the scroll pane always shows a
		// vertical bar and adds a horizontal one only when a line overflows.
		text = new JTextArea(Main.PROG_HEADER + "\n", 10, 60); 
		scroll = new JScrollPane(text,
				JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
				JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED );
		center.setLayout(new FlowLayout());
		center.add(scroll);
		add("North", header);
		add("Center", scroll);		
		setSize(240,240);
		setupListeners();
	}

	/**
	 * Always reports the panel as ready, since it has no inputs to check.
	 */
	@Override
	public boolean check() {
		return true;
	}
	
	void buttonStartApplication() {
		Config.getFaunaDatabaseKey(); 
		// The destination is set before execute so that the main object and Config already hold
		// the key typed in the connect panel.
		setupDestination();
		// Only a file-list source with an empty list is refused; any other source panel goes
		// straight on to execute.
		if (Main.dsPanel instanceof PanelFileList && Config.getLoadFileList().length < 1) {
			Main.out.println("No source files or directories listed.");
			return;
		}
		gui.getMain().execute(false);
	}
	
	void setupDestination() {
		PanelConnect pc = gui.panelConnect;
		PanelFormat pf = gui.panelFormat;
		
		// Only the database choice changes state: the key is read from the prompt, stored as the
		// main object's destination, and written to Config together with the insert target.
		if (pc.rbFDatabase.isSelected()) {
			FaunaDestKey destKey = new FaunaDestKey();
			destKey.setKey(pc.promptKey.getText());
			gui.getMain().destination = destKey;
			Config.setInsertTargetFaunaDatabase();
			Config.setDatabaseKey(destKey.getKey());
		} else if (pc.rbDir.isSelected()) {	
		} else if (pc.rbNull.isSelected()) {
			// Nothing to do here
		}
	}
	void buttonClearApplication() {
		text.setText("");
	}
	
	void buttonConfigSaveApplication() {
		Main.out.println(Config.faunaSave());
	}

	void buttonConfigApplication() {
		Main.out.println(Main.PROG_HEADER + " Properties");
		Main.out.println("=======================" );
		Config.faunaPropsPrint();
		// Format listings are printed only in light-debug mode.
		if  (Config.getDebugLite()) 
			PanelFormat.format.printFormats();
	}
	
	MenuAction mAction = new MenuAction();
	class MenuAction implements ActionListener {
		public void actionPerformed(ActionEvent event) {
			 Object object = event.getSource();
			 if (object == buttonStart) {
				 buttonStartApplication();
			 }
			 else if (object == buttonClear) {
				 buttonClearApplication();
			 } else if (object == buttonConfig) {
				 buttonConfigApplication();
			 } else if (object == buttonConfigSave) {
				 buttonConfigSaveApplication();
			 }
		}
	}
	
	void setupListeners() {
		buttonStart.addActionListener (mAction);
		buttonClear.addActionListener (mAction);
		buttonConfig.addActionListener(mAction);
		buttonConfigSave.addActionListener(mAction);
	}

}
