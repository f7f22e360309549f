/*
 * A labelled, editable combo box with a side label. The label shows the name of the selected item
 * when it is a PanelJDBC Driver, and Custom otherwise. Action and item events from the combo both
 * call renderLabel, so the label follows picks from the list as well as typed text.
 */
package com.ixlafen.fdm.gui;

import com.ixlafen.fdm.gui.PanelJDBC.Driver;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class JPromptCombo extends JPanel {

	JComboBox text;
	JLabel label = new JLabel();

	public JPromptCombo(String name, int size, Object[] suggestions) {
		text = new JComboBox();
		text.setEditable(true);
		// Items are added one by one as objects, so Driver entries keep their type for
		// renderLabel.
		for (Object o : suggestions) {
			text.addItem(o);
		}

		this.setLayout(new FlowLayout(FlowLayout.LEFT));
		this.add(new JLabel(name));
		this.add(text);
		this.add(label);
		setupListeners();
		renderLabel();
	}

	public JPromptCombo(String name, int size, String[] suggestions) {
		text = new JComboBox(suggestions);
		text.setEditable(true);
		this.setLayout(new FlowLayout(FlowLayout.LEFT));
		this.add(new JLabel(name));
		this.add(text);

		// String items are never drivers, so let renderLabel pick the label
		renderLabel();
		setupListeners();
	}

	public String getText() {
		// Because the box is editable, this returns typed text as well as items picked from the
		// list.
		return text.getSelectedItem().toString();
	}

	public JComboBox getTextField() {
		return text;
	}

	public void renderLabel() {

		String tmp;
		Object o = text.getSelectedItem();

		if (o instanceof Driver) {
			Driver d = (Driver) o;
			// Uses the driver's name field rather than its toString.
			tmp = d.name;
		} else {
			tmp = "Custom";
		}

		label.setText(tmp);

	}

	MenuAction mAction = new MenuAction();
	ItemAction iAction = new ItemAction();

	class MenuAction implements ActionListener {

		public void actionPerformed(ActionEvent event) {

			Object object = event.getSource();
			if (object == text) {
				renderLabel();
			}

		}
	}

	class ItemAction implements ItemListener {

		@Override
		public void itemStateChanged(ItemEvent e) {
			if (e.getSource() == text) {
				renderLabel();
			}

		}
	}

	void setupListeners() {
		text.addActionListener(mAction);
		text.addItemListener(iAction);
	}

}
