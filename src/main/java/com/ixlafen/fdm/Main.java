package com.ixlafen.fdm;

import com.ixlafen.fdm.common.Config;
import com.ixlafen.fdm.common.FaunaJDBC;
import com.ixlafen.fdm.common.FaunaKey;
import com.ixlafen.fdm.common.FdmOutputStream;
import com.ixlafen.fdm.common.ProcessArgs;
import com.ixlafen.fdm.common.Version;
import com.ixlafen.fdm.converter.Formatter;
import com.ixlafen.fdm.gui.DemoDatabase;
import com.ixlafen.fdm.gui.Gui;
import com.ixlafen.fdm.gui.PanelFileList;
import com.ixlafen.fdm.gui.PanelJDBC;
import com.ixlafen.fdm.gui.PanelLoader;
import com.ixlafen.fdm.gui.PanelSourceAWS;
import com.ixlafen.fdm.gui.PanelSourceConnect;
import com.ixlafen.fdm.loader.LoadEngine;

import java.io.PrintStream;
import java.text.ParseException;

import javax.swing.SwingUtilities;

/**
 * The start: reads the command line, then runs a command line load, creates the demo database or
 * opens the window.
 */
public class Main {
  /** Every message; in the window it lands in the Task Execution text area. */
  public static FdmOutputStream fos = new FdmOutputStream();
  public static PrintStream out = new PrintStream(fos, true);

  public static String PROG_HEADER;
  public static String VERSION_FULL;
  public static String VERSION_RELEASE;
  public static String BUILD_TIMESTAMP;
  public static int VERSION_MAJOR;
  public static int VERSION_MINOR;

  /** The active source panel. */
  public static PanelLoader dsPanel = null;
  /** The field rules; built from Config.getFormat() when null. */
  public static Formatter format = null;
  /** Insert rate limit in documents per second, 0 or less = none. */
  private static int rowsPerSecond = 0;

  /** The destination database key, when the destination is a database. */
  public Object destination = null;

  public static int getRowsPerSecond() {
    return rowsPerSecond;
  }

  public static void main(String[] args) throws Exception {
    new Version();
    ProcessArgs pa;
    try {
      pa = new ProcessArgs(args);
    } catch (ProcessArgs.ArgException e) {
      out.println(e.getMessage());
      ProcessArgs.printUsage();
      return;
    }
    Main main = new Main();
    if (pa.getClp().hasOption("help")) {
      ProcessArgs.printUsage();
    } else if (pa.getClp().hasOption("version")) {
      out.println(String.format("Version %s built %s", VERSION_FULL, BUILD_TIMESTAMP));
    } else if (pa.getClp().hasOption("demo")) {
      DemoDatabase demo = new DemoDatabase(pa.getClp().getOptionValue("demo"));
      demo.run();
      if (demo.hasError()) out.println("ERROR the demo database was not created.");
    } else if (pa.isCli()) {
      main.runCli(pa);
    } else if (buildFormat()) {
      // The Format Options tab shows the rules from the start.
      SwingUtilities.invokeLater(() -> new Gui(main).run());
    }
  }

  /** Sets up the source and the destination from the command line, then loads. */
  private void runCli(ProcessArgs pa) {
    if (pa.getKeySource() != null) {
      // The source connection takes the host setting when it is made: give it the key's uri.
      FaunaKey key = pa.getKeySource();
      String host = Config.getHost();
      Config.setHost(String.format("%s://%s:%d", key.getProtocol(), key.getHost(), key.getPort()));
      new PanelSourceConnect(key.getKey());
      Config.setHost(host);
    } else if (pa.getPathSource() != null) {
      Config.setLoadFileList(new String[] { pa.getPathSource() });
      dsPanel = new PanelFileList();
    } else if (pa.getAWSSource() != null) {
      new PanelSourceAWS(pa.getAWSSource());
    } else if (pa.getJdbcSource() != null) {
      FaunaJDBC jdbc = pa.getJdbcSource();
      new PanelJDBC(jdbc.getDriver(), jdbc.getUrl(), jdbc.getUser(), jdbc.getPassword(),
          jdbc.getDatabase(), jdbc.getTable());
    }
    if (pa.getKeyDest() != null) {
      destination = pa.getKeyDest();
      Config.setInsertTargetFaunaDatabase();
    } else if (pa.getPathDest() != null) {
      Config.setExportDirectory(pa.getPathDest());
      Config.setInsertTargetDir();
    }
    execute(true);
  }

  /** Builds the field rules from the settings; reports a bad rule and returns false. */
  private static boolean buildFormat() {
    try {
      format = new Formatter(Config.getFormat());
      return true;
    } catch (ParseException e) {
      out.println("ERROR bad format rule. " + e.getMessage());
      return false;
    }
  }

  /**
   * Runs a load from the active source to the configured destination; in the window on its own
   * thread, schema setup included, so the console keeps updating.
   */
  public void execute(boolean cli) {
    if (!cli) {
      new Thread(() -> execute(true), "Fauna loader").start();
      return;
    }
    if (format == null && !buildFormat())
      return;
    LoadEngine engine = new LoadEngine(this);
    if (!engine.isSetup()) {
      if (engine.getStartupException() != null)
        out.println("ERROR unable to start the load. " + engine.getStartupException().getMessage());
      return;
    }
    engine.run();
  }
}
