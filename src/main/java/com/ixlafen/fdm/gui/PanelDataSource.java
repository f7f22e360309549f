package com.ixlafen.fdm.gui;

import com.ixlafen.fdm.Main;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * The Source tab. A row of choices on top, and below it one card per kind of source. The chosen
 * panel is the one the load reads from (Main.dsPanel).
 */
public class PanelDataSource extends PanelLoader {
  //- constants -
  /** Card names. PanelJDBC shows CARD_JDBC_LIST after connecting. */
  static final String CARD_FILES = "FILES";
  static final String CARD_FAUNA = "FAUNA";
  static final String CARD_AWS = "AWS";
  static final String CARD_JDBC = "JDBC";
  static final String CARD_JDBC_LIST = "JDBC_LIST";

  //- fields -
  /** Header section */
  JPanel header = new JPanel();
  ButtonGroup btGroup = new ButtonGroup();
  JRadioButton rbFiles = new JRadioButton("Load Files");
  JRadioButton rbFauna = new JRadioButton("FaunaDB Database");
  JRadioButton rbAWS = new JRadioButton("AWS S3");
  JRadioButton rbJDBC = new JRadioButton("JDBC");

  /** One card per source; CardLayout. */
  JPanel panelCards = new JPanel(new CardLayout());
  PanelFileList panelFileList = new PanelFileList();
  PanelSourceConnect panelSourceConnect = new PanelSourceConnect();
  PanelSourceAWS panelSourceAWS = new PanelSourceAWS();
  PanelJDBC panelJDBC = new PanelJDBC(this);
  /** The tables found by panelJDBC. */
  PanelJDBCList panelJDBCList = new PanelJDBCList();

  /** Default constructor. */
  public PanelDataSource() {
    // Layout the components.
    setLayout(new BorderLayout());

    btGroup.add(rbFiles);
    btGroup.add(rbFauna);
    btGroup.add(rbAWS);
    btGroup.add(rbJDBC);
    rbFiles.setSelected(true);

    header.add(new JLabel("Source:"));
    header.add(rbFiles);
    header.add(rbFauna);
    header.add(rbAWS);
    header.add(rbJDBC);

    // The first card added is the one shown.
    panelCards.add(panelFileList, CARD_FILES);
    panelCards.add(panelSourceConnect, CARD_FAUNA);
    panelCards.add(panelSourceAWS, CARD_AWS);
    panelCards.add(panelJDBC, CARD_JDBC);
    panelCards.add(panelJDBCList, CARD_JDBC_LIST);

    add("North", header);
    add("Center", panelCards);

    setupListeners();
    // PanelSourceAWS made itself Main.dsPanel while being built; put back the chosen one.
    setDataSource();
  }

  /**
   * Make the chosen panel Main.dsPanel. For JDBC that is the PanelJDBC, whether its card or the
   * table list is showing: JDBCReader reads the connection from it.
   */
  public void setDataSource() {
    if (rbFiles.isSelected()) {
      Main.dsPanel = panelFileList;
    } else if (rbFauna.isSelected()) {
      Main.dsPanel = panelSourceConnect;
    } else if (rbAWS.isSelected()) {
      Main.dsPanel = panelSourceAWS;
    } else if (rbJDBC.isSelected()) {
      Main.dsPanel = panelJDBC;
    }
  }

  /* ---- Actions ------ */
  /**
   * Show the card of the choice and make it the source. Choosing JDBC again goes back from the
   * table list to the connect card.
   */
  private void chooseSource(String card) {
    CardLayout cl = (CardLayout) (panelCards.getLayout());
    cl.show(panelCards, card);
    setDataSource();
  }

  /* ---- Listener ------ */
  MenuAction mAction = new MenuAction();
  class MenuAction implements ActionListener {
    public void actionPerformed(ActionEvent event) {
      Object object = event.getSource();
      if (object == rbFiles) { chooseSource(CARD_FILES); }
      else if (object == rbFauna) { chooseSource(CARD_FAUNA); }
      else if (object == rbAWS) { chooseSource(CARD_AWS); }
      else if (object == rbJDBC) { chooseSource(CARD_JDBC); }
    }
  }

  /** Register the radio button listeners. */
  void setupListeners(){
    rbFiles.addActionListener(mAction);
    rbFauna.addActionListener(mAction);
    rbAWS.addActionListener(mAction);
    rbJDBC.addActionListener(mAction);
  }
}
