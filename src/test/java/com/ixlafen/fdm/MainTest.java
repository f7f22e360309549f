/*
 * Checks the program's start through run(): help and version output, refusal of bad argument
 * combinations before any load begins, and a settings file given with -c. The settings file's
 * transaction size, field format and debug level each change the load. Each refused case is
 * recognised by its message together with the absence of Starting Load.
 */
package com.ixlafen.fdm;

import static com.ixlafen.fdm.TestSupport.*;
import static org.junit.Assert.*;

import com.ixlafen.fdm.common.Config;

import java.io.File;

import org.junit.Test;

/** The start: usage, version, argument errors and the settings file. */
public class MainTest {

  @Test
  public void helpVersionAndArgumentErrors() throws Exception {
    assertTrue(run("-h").contains("Usage: " + Main.PROG_HEADER));
    // The header is FDM, then spaces, then a three-part version number such as 1.2.3.
    assertTrue(Main.PROG_HEADER.matches("FDM +\\d+\\.\\d+\\.\\d+"));
    assertTrue(run("-V").contains("Version " + Main.VERSION_FULL + " built " + Main.BUILD_TIMESTAMP));

    String out = run("--bogus");
    assertTrue(out.contains("Bad command line argument: Unrecognized option: --bogus"));
    assertTrue(out.contains("Usage: "));
    File dir = folder();
    out = run("-s", "path=" + dir);
    assertTrue(out.contains("Has source with no destination."));
    assertFalse(out.contains("Starting Load"));
    assertTrue(run("-d", "dryrun").contains("Has destination with no source."));

    // Two destinations are refused; secrets are not logged.
    write(dir, "p.csv", "name\nann\n");
    out = run("-s", "path=" + dir, "password=hunter2", "-d", "key=topsecret", "dryrun");
    // key= and dryrun are both primary destinations, so the destination is refused; the message
    // runs straight into a blank line and the usage text.
    assertTrue(out.contains("To many primary dest arguments.\nBad destination argument.\n\nUsage: "));
    assertFalse(out.contains("Starting Load"));
    assertFalse(out.contains("hunter2"));
    assertFalse(out.contains("topsecret"));
  }

  @Test
  public void settingsFileTakesEffect() throws Exception {
    File dir = folder();
    File out = folder();
    write(dir, "p.csv", "name,age\nann,41\nbob,42\n");
    // The format renames age to years and makes it a long, so the CSV text 41 is written as the
    // number 41. tsize is read back through Config.getTxnSize().
    File settings = write(folder(), "fdm.properties", "tsize=7\nformat=age->years:long\ndebug=1\n");
    String printed = run("-c", settings.getPath(), "-source", "path=" + dir, "-dest", "path=" + out);
    assertTrue(printed.contains("Settings loaded from " + settings.getPath()));
    assertEquals(7, Config.getTxnSize());
    // debug 1 reports each file's type
    assertTrue(printed.contains("File p.csv is of type CSV."));
    assertEquals("{ \"name\":\"ann\" , \"years\":41 }\n{ \"name\":\"bob\" , \"years\":42 }\n",
        read(new File(out, "p.json")));
  }
}
