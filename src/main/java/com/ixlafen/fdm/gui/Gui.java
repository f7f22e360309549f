/*
 * Main window of the program. run builds a menu bar and four tabs for source, destination, format
 * options and task execution, then attaches listeners. Menu clicks go through one shared
 * MenuAction, which exits, shows the about box or starts a DemoDatabase thread. Switching tabs
 * refreshes the destination or source panel. The constructor only stores main and passes the start
 * panel's text to Main.fos, so run must be called before the frame is usable.
 */
package com.ixlafen.fdm.gui;

import com.ixlafen.fdm.Main;

import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.filechooser.FileSystemView;

public class Gui extends JFrame implements Runnable {

	JFrame frame = this;
	private Main main;
	JMenuBar mb = new JMenuBar();
	JMenu mFile = new JMenu("File");
	JMenu mHelp = new JMenu("Help");
	JMenuItem itemOpen = new JMenuItem("Open");
	JMenuItem itemSaveAs = new JMenuItem("Save as");
	JMenuItem itemExit = new JMenuItem("Exit");
	JMenuItem itemAbout = new JMenuItem("About");
	JMenuItem itemSetupDemo = new JMenuItem("Setup Demo Database");
	JTextArea textArea = new JTextArea();

	// Tabs
	public static final String TAB_DATASOURCE = "Source";
	public static final String TAB_TARGET = "Destination";
	public static final String TAB_FORMAT = "Format Options";
	public static final String TAB_START = "Task Execution";

	JFileChooser jfc = new JFileChooser(FileSystemView.getFileSystemView().getHomeDirectory());
	JTabbedPane tabbedPane = new JTabbedPane();

	/**
	 * Receives this frame through its constructor, giving the panel a back reference to the
	 * window.
	 */
	PanelStart start = new PanelStart(this);
	PanelDataSource panelInput = new PanelDataSource();
	PanelConnect panelConnect = new PanelConnect();
	PanelFormat panelFormat = new PanelFormat();

	public Gui(Main main) {
		this.main = main;
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		Main.fos.setText(start.text);
		Main.fos.setPrintOut(false);
	}

	public Main getMain() {
		return main;
	}

	/**
	 * The menu and tabs are built before listeners are added, so every component exists when its
	 * listener is attached.
	 */
	public void run() {
		setupMenu();
		setupListeners();
	}

	public void setupMenu() {

		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setSize(800, 400);
		frame.setTitle(Main.PROG_HEADER);

		mb.add(mFile);
		mb.add(mHelp);

		mFile.add(itemSetupDemo);
		mFile.add(itemExit);

		mHelp.add(itemAbout);

		tabbedPane.add(TAB_DATASOURCE, panelInput);
		tabbedPane.add(TAB_TARGET, panelConnect);
		tabbedPane.add(TAB_FORMAT, panelFormat);
		tabbedPane.add(TAB_START, start);

		// The string constraints go to the content pane's BorderLayout, putting the menu bar at
		// the top and the tabs in the centre.
		frame.getContentPane().add("North", mb);
		frame.getContentPane().add("Center", tabbedPane);
		pack();
		frame.setVisible(true);
	}

	MenuAction mAction = new MenuAction();

	class MenuAction implements ActionListener {

		public void actionPerformed(ActionEvent event) {

			Object object = event.getSource();
			if (object == itemExit) {
				exitApplication();
			} else if (object == itemAbout) {
				aboutApplication();
			} else if (object == itemSetupDemo) {
				// The no-argument constructor prompts for a key here on the event thread, before
				// the thread starts; as a daemon thread, the setup does not keep the JVM running
				// after the window closes.
				DemoDatabase demo = new DemoDatabase();
				demo.setName("Fauna-Demo");
				demo.setDaemon(true);
				demo.start();
			}

		}
	}

	void setupListeners() {
		final Gui me = this;
		itemAbout.addActionListener(mAction);
		itemSetupDemo.addActionListener(mAction);
		itemExit.addActionListener(mAction);
		tabbedPane.addChangeListener(new ChangeListener() {

			@Override
			public void stateChanged(ChangeEvent e) {

				// Runs on every selection change, so the destination panel is rebuilt each time it
				// is shown, using this frame.
				if (tabbedPane.getSelectedComponent() == panelConnect) {
					// Generate connections
					panelConnect.refreshPannel(me);
				}

				if (tabbedPane.getSelectedComponent() == panelInput) {
					panelInput.setDataSource();
				}

			}

		});
	}

	void exitApplication() {

		try {

			// Create URL
			URL iconUrl = Gui.class.getResource("/icons/FaunaDB.jpg");

			ImageIcon imageIcon = new ImageIcon(iconUrl);
			Image image = imageIcon.getImage(); // transform it
			// Scales the bundled icon to 64 by 64 pixels for the dialog.
			Image newimg = image.getScaledInstance(64, 64, java.awt.Image.SCALE_SMOOTH); // scale
																							// it
																							// smoothly
			imageIcon = new ImageIcon(newimg);

			int reply = JOptionPane.showConfirmDialog(this, "Do you really want to exit?",
					"Fauna Data Manager - Exit", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, imageIcon);

			// Only YES ends the program; NO or closing the dialog returns to the window.
			if (reply == JOptionPane.YES_OPTION) {
				setVisible(false);
				dispose();
				System.exit(0);
			}

			setVisible(true);

		} catch (Exception e) {
		}
	}

	void aboutApplication() {
		try {

			// Create URL
			URL iconUrl = Gui.class.getResource("/icons/FaunaDB.jpg");

			ImageIcon imageIcon = new ImageIcon(iconUrl);
			Image image = imageIcon.getImage(); // transform it
			Image newimg = image.getScaledInstance(64, 64, java.awt.Image.SCALE_SMOOTH); // scale
																							// it
																							// smoothly
			imageIcon = new ImageIcon(newimg);

			// Shows the program header and the build timestamp on two lines.
			JOptionPane.showMessageDialog(this, String.format("%s\n%s", Main.PROG_HEADER, Main.BUILD_TIMESTAMP),
					"About Dialog", JOptionPane.INFORMATION_MESSAGE, imageIcon);
		} catch (Exception e) {
			Main.out.println(e);
		}
	}
}
