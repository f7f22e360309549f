package com.ixlafen.fdm.gui;

import com.ixlafen.fdm.common.DataSource;

import java.util.ArrayList;

import javax.swing.JPanel;

/** Data returned from the panel. This contains the source data.
 */
public abstract class PanelLoader extends JPanel {
  
  /** Just used to pass the data up */
  public ArrayList<? extends DataSource> getDataSource() {
    // Base panels return null, meaning there is no data to pass up. Subclasses override this.
    return null;
  }

  /** Reports whether the panel's settings are complete. */
  public boolean check() {
    return true;
  }
}
