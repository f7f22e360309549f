/*
 * Connection panel where two grouped radio buttons choose Cloud or Local Host, and only the
 * matching input group is shown below them. Cloud takes a key prompt; Local Host takes host, port
 * and secret prompts. Cloud starts selected, and its group is the one first placed in the center
 * panel. Clicking either radio button calls setActivePannel, which swaps the groups in place.
 */
package com.ixlafen.fdm.gui;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class PannelConnectFull extends JPanel {
	
	ButtonGroup btGroup = new ButtonGroup();
	JRadioButton rbCloud       = new JRadioButton("Cloud");
	JRadioButton rbEnterprise  = new JRadioButton("Local Host");
	
	JPrompt key = new JPrompt("Key", 15);
	JPrompt hostIp = new JPrompt("hostIp", 15);
	JPrompt port = new JPrompt("Port", 15);
	JPrompt secret = new JPrompt("Secert/Token", 15);
	
	JPanel center = new JPanel();
	JPanel cloud = new JPanel();
	JPanel enterprise = new JPanel();
	
	public PannelConnectFull() {
		setLayout(new BorderLayout());
		JPanel north= new JPanel();
		
		// The group makes the two buttons mutually exclusive, so setActivePannel needs to test
		// only rbCloud.
		btGroup.add(rbCloud);
		btGroup.add(rbEnterprise);
		rbCloud.setSelected(true);
		
		north.add(rbCloud);
		north.add(rbEnterprise);
		
		cloud.setLayout(new GridLayout(0, 1));
		cloud.add(new JLabel("Cloud"));
		cloud.add(key);
		
		enterprise.setLayout(new GridLayout(0, 1));
		enterprise.add(new JLabel("Host Information"));
		enterprise.add(hostIp);
		enterprise.add(port);
		enterprise.add(secret);
		
		center.add(cloud);
		add("North", north);
		add("Center", center);
		
		setupListeners();
	}
	
	/**
	 * Removing a group that is not in center has no effect, so the swap works whichever group is
	 * showing.
	 */
	void setActivePannel() {
		if (rbCloud.isSelected()) {
			center.remove(enterprise);
			center.add(cloud);
		} else {
			center.remove(cloud);
			center.add(enterprise);
		}
		// Layout is redone and repainted after the swap so the change shows without a resize.
		validate();
		repaint();
		revalidate();
		center.setVisible(true);
	}
	
	
	MenuAction mAction = new MenuAction();
	class MenuAction implements ActionListener {
		public void actionPerformed(ActionEvent event) {
			 Object object = event.getSource();
			 if (object == rbCloud) {
				 setActivePannel(); 
			 } else if (object == rbEnterprise) {
				 setActivePannel(); 
			 }
		}
	}
	
	void setupListeners() {
		rbCloud.addActionListener (mAction);
		rbEnterprise.addActionListener (mAction);
	}

}
