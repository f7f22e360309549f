/*
 * Drives the Swing window end to end. open() loads a settings file with tsize 77, debug 1 and
 * export to a temp folder, then starts Main with no arguments and waits for the Gui frame to show.
 * Tests run in name order because they share the one window and its settings: the a_ tests load
 * files, the b_ tests use the other source panels, c_ sets a format and clears it, and d_ starts a
 * copy that keeps retrying. Every widget access goes through edt() or get() on the event thread.
 * Results are awaited by polling the console text with waitFor().
 */
package com.ixlafen.fdm.gui;

import static com.faunadb.client.query.Language.*;
import static com.ixlafen.fdm.TestSupport.*;
import static org.junit.Assert.*;

import com.ixlafen.fdm.Main;
import com.ixlafen.fdm.common.Config;
import com.ixlafen.fdm.common.LoadFile;

import java.awt.Frame;
import java.io.File;
import java.util.function.Supplier;
import java.util.function.BooleanSupplier;

import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Drives the window as a user would: the program's start, clicks and typing on the event thread. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GuiTest {
  /**
   * The window found by open(), shared by every test.
   */
  static Gui gui;
  static File settings;
  /**
   * Export folder named in the settings, so a copy made before any destination is chosen writes
   * here.
   */
  static File exported;

  @BeforeClass
  public static void open() throws Exception {
    fauna();
    exported = folder();
    // target=dir makes the export folder the destination before any test chooses one.
    settings = write(folder(), "fdm.properties",
        "tsize=77\ndebug=1\ntarget=dir\nexport.directory=" + exported.getPath() + "\n");
    Config.loadConfig(settings.getPath());
    // With no arguments, Main opens the window; the frame may appear later, so open() polls
    // Frame.getFrames().
    Main.main(new String[0]);
    waitFor(() -> {
      for (Frame f : Frame.getFrames())
        if (f instanceof Gui && f.isShowing()) gui = (Gui) f;
      return gui != null;
    }, () -> "no window");
  }

  static void waitFor(BooleanSupplier ok, Supplier<String> what) throws Exception {
    // Polls every 100 ms for up to 20 s. The failure message is built only on timeout, so it can
    // include the console as it is then.
    for (long end = System.currentTimeMillis() + 20000; !ok.getAsBoolean(); Thread.sleep(100))
      if (System.currentTimeMillis() > end) fail("timed out: " + what.get());
  }

  static void edt(Runnable r) throws Exception {
    SwingUtilities.invokeAndWait(r);
  }

  @SuppressWarnings("unchecked")
  static <T> T get(Supplier<T> c) {
    // A one-element array carries the result out of the lambda, which cannot assign a local
    // variable.
    Object[] box = new Object[1];
    // Checked exceptions from invokeAndWait are rethrown unchecked, so get() can be used inside
    // expressions.
    try { edt(() -> box[0] = c.get()); } catch (Exception e) { throw new RuntimeException(e); }
    return (T) box[0];
  }

  static String console() {
    return get(() -> gui.start.text.getText());
  }

  static void click(Runnable r, String expect) throws Exception {
    // The console is cleared first, so the wait below cannot be satisfied by text from an earlier
    // action.
    edt(() -> { gui.tabbedPane.setSelectedComponent(gui.start); gui.start.buttonClear.doClick(); r.run(); });
    waitFor(() -> console().contains(expect), () -> expect + " in:\n" + console());
  }

  /** Start Data Copy, waiting for the end; returns the console. */
  static String copy() throws Exception {
    // FDM finished in the console marks the end of a copy.
    click(() -> gui.start.buttonStart.doClick(), "FDM finished");
    return console();
  }

  /** Load files from a folder, as PanelFileList does after its chooser. */
  static void files(File dir) throws Exception {
    edt(() -> {
      gui.tabbedPane.setSelectedComponent(gui.panelInput);
      gui.panelInput.rbFiles.doClick();
      // Sets the list the file chooser would set, calls getLoadFileList(true), then fires a data
      // change so the table redraws its rows.
      Config.setLoadFileList(new String[] { dir.getPath() });
      LoadFile.getLoadFileList(true);
      gui.panelInput.panelFileList.tableModel.fireTableDataChanged();
    });
  }

  static void toDatabase(String secret) throws Exception {
    edt(() -> {
      gui.tabbedPane.setSelectedComponent(gui.panelConnect);
      gui.panelConnect.rbFDatabase.doClick();
      // The secret is typed after the database option is chosen.
      gui.panelConnect.promptKey.getTextField().setText(secret);
    });
  }

  @Test
  public void a_destinationFromSettings() throws Exception {
    File in = folder();
    write(in, "people.json", "{\"name\":\"ann\"}\n");
    files(in);
    // No destination has been chosen yet, so this copy goes to the export folder from the
    // settings.
    copy();
    assertTrue(read(new File(exported, "people.json")).contains("ann"));
  }

  @Test
  public void a_windowAndLoadFiles() throws Exception {
    String title = get(() -> gui.getTitle());
    assertTrue(title + "|" + Main.PROG_HEADER, title.contains(Main.PROG_HEADER));
    String[] tabs = { "Source", "Destination", "Format Options", "Task Execution" };
    assertEquals(4, (int) get(() -> gui.tabbedPane.getTabCount()));
    for (int i = 0; i < 4; i++) { int t = i; assertEquals(tabs[i], get(() -> gui.tabbedPane.getTitleAt(t))); }
    File in = folder();
    write(in, "people.json", "{\"name\":\"ann\",\"age\":\"31\"}\n{\"name\":\"bob\",\"age\":\"42\"}\n");
    write(in, "cities.csv", "city,pop\nOslo,700\nBergen,290\nTromso,77\n");
    files(in);
    // One row per file: people.json and cities.csv.
    assertEquals(2, (int) get(() -> gui.panelInput.panelFileList.table.getRowCount()));

    String dest = newDatabase("gui-files");
    toDatabase(dest);
    String out = copy();
    assertTrue(out, out.contains("File people.json -> people documents 2 "));
    assertTrue(out, out.contains("File cities.csv -> cities documents 3 "));
    assertEquals(2, documents(dest, "people").size());
    assertEquals(3, documents(dest, "cities").size());

    File exp = folder();
    // The folder is typed before rbDir is chosen.
    edt(() -> { gui.panelConnect.promptDir.getTextField().setText(exp.getPath()); gui.panelConnect.rbDir.doClick(); });
    out = copy();
    assertTrue(out, out.contains("Output to directory"));
    assertEquals(3, read(new File(exp, "cities.json")).trim().split("\n").length);
    assertTrue(read(new File(exp, "people.json")).contains("bob"));

    // rbNull selects the dry run, which inserts nothing.
    edt(() -> gui.panelConnect.rbNull.doClick());
    out = copy();
    assertTrue(out, out.contains("Execute a dry run") && out.contains("people documents 2 "));
  }

  /** Connects the FaunaDB source panel with this secret. */
  private PanelSourceConnect connect(String src) throws Exception {
    PanelSourceConnect ps = gui.panelInput.panelSourceConnect;
    edt(() -> {
      gui.tabbedPane.setSelectedComponent(gui.panelInput);
      gui.panelInput.rbFauna.doClick();
      ps.promptConnection.getTextField().setText(src);
      ps.buttonConnect.doClick();
    });
    return ps;
  }

  @Test
  public void b_faunaSource() throws Exception {
    String src = newDatabase("gui-src");
    query(src, CreateCollection(Obj("name", Value("things"))));
    for (int i = 1; i <= 3; i++) query(src, Create(Collection("things"), Obj("data", Obj("n", Value(i)))));
    PanelSourceConnect ps = connect(src);
    // The source holds only the things collection, so the table has one row.
    assertEquals(1, (int) get(() -> ps.table.getRowCount()));
    assertEquals("things", get(() -> ps.table.getValueAt(0, 1)));

    String dest = newDatabase("gui-copy");
    toDatabase(dest);
    String out = copy();
    assertTrue(out, out.contains("things documents 3 "));
    assertEquals(3, documents(dest, "things").size());
  }

  @Test
  public void b_functionsOnlySource() throws Exception {
    String src = newDatabase("gui-fn");
    query(src, CreateFunction(Obj("name", Value("double"), "body", Query(Lambda(Value("x"), Var("x"))))));
    PanelSourceConnect ps = connect(src);
    assertEquals("double", get(() -> ps.table.getValueAt(0, 1)));
    // The first row is a function, which has no data policy; its cell still renders.
    edt(() -> ps.table.prepareRenderer(ps.table.getCellRenderer(0, 5), 0, 5));
  }

  @Test
  public void b_jdbcConnectFails() throws Exception {
    PanelJDBC pj = gui.panelInput.panelJDBC;
    // The first driver offered is not on the class path.
    edt(() -> {
      gui.panelInput.rbJDBC.doClick();
      pj.promptURL.getTextField().setText("jdbc:mysql://localhost:3306/fdmtest");
      pj.promptUser.getTextField().setText("fdm");
      pj.promptPassword.getTextField().setText("fdm");
      pj.buttonConnect.doClick();
    });
    assertEquals("Failed to connect to database.", get(() -> pj.status.getText()));
    // The JDBC panel stays shown after the failed connect.
    assertTrue(get(() -> pj.isVisible()));
  }

  @Test
  public void b_localHostConnectPanel() throws Exception {
    // Built on the event thread and never added to the window; only its own layout is checked.
    PannelConnectFull p = get(PannelConnectFull::new);
    edt(() -> p.rbEnterprise.doClick());
    // Only the chosen option's panel is inside center; the other panel is detached.
    assertTrue(get(() -> p.enterprise.getParent() == p.center && p.cloud.getParent() == null));
    edt(() -> p.rbCloud.doClick());
    assertTrue(get(() -> p.cloud.getParent() == p.center && p.enterprise.getParent() == null));
  }

  @Test
  public void c_formatsAndProperties() throws Exception {
    PanelFormat pf = gui.panelFormat;
    Runnable add = () -> {
      gui.tabbedPane.setSelectedComponent(pf);
      pf.fieldName.getTextField().setText("age");
      pf.newName.getTextField().setText("years");
      // Index 1 of the type list is long, as the saved format ,age->years:long shows below.
      pf.dataType.setSelectedIndex(1);
      pf.addFormat.doClick();
    };
    // An empty field name adds no rule, so the table keeps one row.
    edt(() -> { add.run(); pf.fieldName.getTextField().setText(""); pf.addFormat.doClick(); });
    assertEquals(1, (int) get(() -> pf.table.getRowCount()));
    assertEquals("age years", get(() -> pf.table.getValueAt(0, 0) + " " + pf.table.getValueAt(0, 1)));
    edt(() -> pf.clearAllFormats.doClick());
    assertEquals(0, (int) get(() -> pf.table.getRowCount()));
    // The rule is added again so that the copy below uses it.
    edt(add);

    File in = folder();
    write(in, "people.json", "{\"name\":\"ann\",\"age\":\"31\"}\n");
    files(in);
    String dest = newDatabase("gui-format");
    toDatabase(dest);
    copy();
    // The text 31 arrives under years as the long 31.
    assertEquals(31L, (long) documents(dest, "people").get(0).at("data", "years").to(Long.class).get());

    // debug 1 prints the rules in force, also after a copy
    click(() -> gui.start.buttonConfig.doClick(), "Field format: age");
    assertTrue(console().matches("(?s).*tsize +77.*"));
    click(() -> gui.start.buttonConfigSave.doClick(), "Settings saved to");
    // The values are changed before reloading, so the asserts show that loadConfig restores what
    // was saved.
    Config.setTxnSize(5);
    Config.setFormat("");
    Config.loadConfig(settings.getPath());
    assertEquals(77, Config.getTxnSize());
    // The saved format begins with a comma, because each rule is appended with its own separator.
    assertEquals(",age->years:long", Config.getFormat());
    // Clearing the rule leaves no format in force for the d_ test.
    edt(() -> pf.clearAllFormats.doClick());
  }

  @Test
  public void d_copyBesideTheWindow() throws Exception {
    // A wrong secret makes the copy fail and retry, the console counting tries out of 12.
    toDatabase("wrong-secret");
    long start = System.currentTimeMillis();
    click(() -> gui.start.buttonStart.doClick(), "try 1 of 12");
    edt(() -> gui.tabbedPane.setSelectedComponent(gui.panelFormat));
    // The tab switch came back within 10 s while the copy was still retrying, so the window
    // responds during a copy.
    assertTrue(System.currentTimeMillis() - start < 10000);
  }
}
