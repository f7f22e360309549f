/*
 * Runs the program end to end over one shared input folder and checks what each destination
 * receives. The folder holds a JSON array file, a JSON-lines file with one unparsable line, a CSV
 * file with quoted fields, and a text file. files() starts the database server through fauna() and
 * writes the folder once. Each test then calls run() with -source and -dest arguments and checks
 * the printed report, the documents read back with documents(), or the files written. readersEnd
 * drives ArrayReaderInput and CSVReader directly, each with a queue that nothing drains.
 */
package com.ixlafen.fdm;

import static com.ixlafen.fdm.TestSupport.*;
import static org.junit.Assert.*;

import com.faunadb.client.types.Value;
import com.ixlafen.fdm.common.Config;
import com.ixlafen.fdm.common.LoadFile;
import com.ixlafen.fdm.loader.ArrayReaderInput;
import com.ixlafen.fdm.loader.CSVReader;

import java.io.File;
import java.util.List;
import java.util.concurrent.LinkedBlockingDeque;

import org.junit.BeforeClass;
import org.junit.Test;

/** Load files (JSON array, JSON lines, CSV) into a database, an export folder and a dry run. */
public class LoadFilesTest {
  /**
   * Input folder written once in files() and read by every load test; tests that need other input
   * make their own folder.
   */
  static File dir;

  @BeforeClass
  public static void files() throws Exception {
    fauna();
    dir = folder();
    // Three objects spread over two lines, so the array must be read as a whole rather than line
    // by line.
    write(dir, "a.json", "[ {\"name\":\"a1\",\"n\":1}, {\"name\":\"a2\",\"n\":2},\n {\"name\":\"a3\",\"n\":3} ]\n");
    // The third line is not JSON. toDatabase expects it in the violations file as raw text, while
    // the three good lines still become documents.
    write(dir, "b.json", "{\"name\":\"b1\",\"ok\":true,\"w\":1.25,\"v\":1e-7}\n{\"name\":\"b2\",\"ok\":false}\nnot json\n{\"name\":\"b3\",\"ok\":null}\n");
    // Quoted fields hold a comma and doubled quotes, so splitting on every comma would give the
    // wrong names for rows 1 and 2.
    write(dir, "c.csv", "id,name,city\n1,\"Smith, John\",Paris\n2,\"Bob \"\"B\"\"\",Rome\n3,Ann,Oslo\n");
    // The .txt file is reported as skipped, and toFolderAndDryRun checks that no notes.json is
    // written for it.
    write(dir, "notes.txt", "just some notes\n");
  }

  @Test
  public void toDatabase() throws Exception {
    String secret = newDatabase("files");
    String out = run("-source", "path=" + dir, "-dest", "key=" + secret);
    assertTrue(out.contains("File a.json -> a documents 3"));
    assertTrue(out.contains("File c.csv -> c documents 3"));
    assertTrue(out.contains("File notes.txt -> notes skipped"));

    List<Value> a = documents(secret, "a");
    assertEquals(3, a.size());
    // Documents come back in id order, so index 1 is the second array element, whose n is 2.
    assertEquals(Long.valueOf(2), a.get(1).at("data", "n").to(Long.class).get());
    List<Value> b = documents(secret, "b");
    assertEquals(3, b.size());
    assertEquals(Boolean.FALSE, b.get(1).at("data", "ok").to(Boolean.class).get());
    List<Value> c = documents(secret, "c");
    assertEquals("Smith, John", c.get(0).at("data", "name").to(String.class).get());
    assertEquals("Bob \"B\"", c.get(1).at("data", "name").to(String.class).get());

    // Rejected lines are written to the file named by Config.getFaunaViolations(), tagged with
    // their raw text and their collection.
    String violations = read(new File(Config.getFaunaViolations()));
    assertTrue(violations.contains("raw: not json"));
    assertTrue(violations.contains("Collection: b"));
  }

  @Test
  public void toFolderAndDryRun() throws Exception {
    File out = folder();
    run("-source", "path=" + dir, "-dest", "path=" + out);
    // Export writes one document per line in the program's own spacing, with fields in source
    // order.
    assertEquals("{ \"name\":\"a1\" , \"n\":1 }", read(new File(out, "a.json")).split("\n")[0]);
    // Numbers are rewritten: 1e-7 comes out as 1.0E-7, Java's double form, while 1.25 is
    // unchanged.
    assertEquals("{ \"name\":\"b1\" , \"ok\":true , \"w\":1.25 , \"v\":1.0E-7 }", read(new File(out, "b.json")).split("\n")[0]);
    assertEquals(3, read(new File(out, "c.json")).split("\n").length);
    assertTrue(new File(out, "fauna_schema").exists());
    assertFalse(new File(out, "notes.json").exists());

    // Each record whose file cannot be opened is reported, and the other files are still written.
    File blocked = folder();
    // A directory named a.json sits where the a.json output file would go, so opening that file
    // fails.
    new File(blocked, "a.json").mkdir();
    String printed = run("-source", "path=" + dir, "-dest", "path=" + blocked);
    // Splitting on the message gives one more piece than there are matches, so 4 pieces means
    // three reports, one per record of a.json.
    assertEquals(4, printed.split("ERROR  Unable to open file").length);
    // c.json is still written in full although a.json failed.
    assertEquals(3, read(new File(blocked, "c.json")).split("\n").length);

    printed = run("-source", "path=" + dir, "-dest", "dryrun");
    assertTrue(printed.contains("Execute a dry run, nothing will be inserted."));
    assertTrue(printed.contains("File c.csv -> c documents 3"));
  }

  @Test
  public void accentsAndExtraSeparator() throws Exception {
    File in = folder();
    write(in, "j.json", "{\"name\":\"caf\u00e9\"}\n");
    // Row 5 ends with a trailing comma, giving an extra empty field, yet it still counts, for 6
    // documents in all.
    write(in, "d.csv", "id,citt\u00e0\n1,Z\u00fcrich\n2,a\n3,b\n4,c\n5,d,\n6,e\n");
    File out = folder();
    String printed = run("-source", "path=" + in, "-dest", "path=" + out);
    assertEquals("{ \"name\":\"caf\u00e9\" }", read(new File(out, "j.json")).trim());
    assertTrue(printed.contains("File d.csv -> d documents 6"));
    String[] d = read(new File(out, "d.json")).split("\n");
    assertEquals("{ \"id\":\"1\" , \"citt\u00e0\":\"Z\u00fcrich\" }", d[0]);
    // The extra empty field of row 5 has no header name and does not appear in the output.
    assertEquals("{ \"id\":\"5\" , \"citt\u00e0\":\"d\" }", d[4]);
  }

  @Test
  public void readersEnd() throws Exception {
    File in = folder();
    ArrayReaderInput array = new ArrayReaderInput();
    // The queue only receives the parsed records; nothing drains it in this test.
    array.open(new LoadFile(write(in, "a.json", "[ {\"n\":1} ]\n")), new LinkedBlockingDeque());
    assertTrue(array.start());
    // start() reads the one-element array in full, so nothing remains.
    assertFalse(array.hasMore());

    // The file is gone by the time the reader opens it.
    File gone = write(in, "g.csv", "id,name\n1,x\n");
    CSVReader csv = new CSVReader();
    csv.open(new LoadFile(gone), new LinkedBlockingDeque());
    // The file is deleted after open() but before start(), so the read fails; the reader still
    // ends, with shutdown() returning 0 and hasMore() false.
    gone.delete();
    csv.start();
    assertEquals(0, csv.shutdown());
    assertFalse(csv.hasMore());
  }

  @Test
  public void missingPath() throws Exception {
    String out = run("-source", "path=/no/such/folder", "-dest", "dryrun");
    assertTrue(out.contains("Source path does not exist."));
    // Starting Load is absent, which shows the run stops at the path check before loading.
    assertFalse(out.contains("Starting Load"));
  }
}
