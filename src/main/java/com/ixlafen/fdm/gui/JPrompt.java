/*
 * A labelled input panel. The name label sits left of a text field of the given column width,
 * which becomes a password field when hidden is true. The String-description constructor instead
 * places the label and field on the west side and a description label below them.
 */
package com.ixlafen.fdm.gui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

public class JPrompt extends JPanel {

	JPanel panelCenter = new JPanel();
	JTextField text;
	/**
	 * Placeholder text, replaced only by the description constructor; the other constructors never
	 * add this label to the panel.
	 */
	JLabel desc = new JLabel("JOHN");

	public JPrompt(String name, int size) {
		this(name, size, false);
	}

	public JPrompt(String name, int size, boolean hidden) {
		if (hidden) {
			text = new JPasswordField(size);
		} else {
			text = new JTextField(size);
		}
		this.setLayout(new FlowLayout(FlowLayout.LEFT));
		this.add(new JLabel(name));
		this.add(text);
	}

	public JPrompt(String name, int size, String description) {
		text = new JTextField(size);
		desc.setText(description);
		this.setLayout(new BorderLayout());
		panelCenter.setLayout(new FlowLayout(FlowLayout.LEFT));
		panelCenter.add(new JLabel(name));
		panelCenter.add(text);
		this.add(panelCenter, BorderLayout.WEST);
		this.add(desc, BorderLayout.SOUTH);
	}

	public String getText() {
		return text.getText();
	}

	public JTextField getTextField() {
		return text;
	}

	public JLabel getDescription() {
		return desc;
	}

}
