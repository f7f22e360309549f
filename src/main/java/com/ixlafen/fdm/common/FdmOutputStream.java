package com.ixlafen.fdm.common;

import java.io.OutputStream;
import java.nio.charset.Charset;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * Where every message goes: the console and, in the window, the Task Execution text area.
 * Main.out prints through it.
 */
public class FdmOutputStream extends OutputStream {
  private JTextArea text = null;
  private boolean printOut = true;

  /** Messages also go to this text area from now on. */
  public void setText(JTextArea text) {
    this.text = text;
  }

  /** Turns printing to the console on or off. */
  public void setPrintOut(boolean printOut) {
    this.printOut = printOut;
  }

  public void log(String msg) {
    if (printOut) {
      System.out.print(msg);
      System.out.flush();
    }
    final JTextArea area = text;
    if (area != null) {
      // Swing components are changed on the event thread only.
      SwingUtilities.invokeLater(() -> area.append(msg));
    }
  }

  public void logln(String msg) {
    log(msg + System.lineSeparator());
  }

  @Override
  public void write(int b) {
    write(new byte[] { (byte) b }, 0, 1);
  }

  @Override
  public void write(byte[] b, int off, int len) {
    log(new String(b, off, len, Charset.defaultCharset()));
  }
}
