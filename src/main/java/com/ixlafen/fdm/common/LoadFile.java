/*
 * Represents one candidate input file and decides how to read it. getLoadFileList builds the files
 * named by Config.getLoadFileList and caches them in a static list. A directory contributes its
 * readable regular files one level deep, and a plain path contributes itself when it is readable.
 * Each file then has its first lines read and is classified by their first character into a reader
 * for JSON arrays, JSON lines or CSV. Files that cannot be classified stay in the list but are
 * deselected. The collection name defaults to the file name up to its first dot and feeds the
 * statement that creates the collection.
 */
package com.ixlafen.fdm.common;

import com.ixlafen.fdm.Main;
import com.ixlafen.fdm.loader.AbstractDataInput;
import com.ixlafen.fdm.loader.ArrayReaderInput;
import com.ixlafen.fdm.loader.CSVReader;
import com.ixlafen.fdm.loader.ReaderInput;
import com.faunadb.client.query.Expr;
import com.faunadb.client.query.Language;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

public class LoadFile extends File implements DataSource {

  private Boolean selected = true;
  private int fileType = -2; //-2 not set, -1 invalid, 1 == JSON ARRAY, 2 == JSON LINE, 3 == CSV
  private String desc;
  /**
   * Up to the first five lines of the file, each ending in "\n", or null when nothing could be
   * read; set by readFirstLine and used by setFileAttributes.
   */
  private String line;
  private AbstractDataInput readerType = null; 
  private String collectionName; 

  public LoadFile(File fd) {
    this(fd.getAbsolutePath());
  }
  public LoadFile(String filename) {
    super(filename);
    // For example, orders.2019.json gives orders. A name with no dot is used whole, and a name
    // made only of dots splits into no tokens, so the whole name is used.
    String[] tokens = this.getName().split("\\.");
    collectionName = (tokens.length < 1)? this.getName() : tokens[0];
  }
  public static ArrayList<LoadFile> getLoadFileList(Boolean refresh) {    
    // The list is built on the first call and rebuilt only when refresh is true. Otherwise the
    // same cached list object is returned, so selection changes made on its entries carry over
    // between calls.
    if(fileList == null || refresh) {
      fileList = createLoadFileList();
    }
    return fileList;
  }
  private static ArrayList<LoadFile> fileList = null;
  private static ArrayList<LoadFile> createLoadFileList() {
    int numFiles = Config.getLoadFileList().length;
    if( Config.getDebugLite() ) Main.out.println("\nAuto discovery of file types.");
    ArrayList<LoadFile> fileList = new ArrayList<LoadFile>();
    for(String fname : Config.getLoadFileList()) {
      File loadFD = new File(fname);

      if(loadFD != null && loadFD.isDirectory()) {
        // Only readable regular files pass the filter, so subdirectories are not searched.
        File []files = loadFD.listFiles(new FilenameFilter() {
          @Override
          public boolean accept(File dir, String name) {
            File fd = new File(dir, name);
            return( fd.isFile() && fd.canRead() );
          }
        });
        // listFiles returns null when the directory cannot be listed
        if(files != null) {
          for(File fd : files) {
            fileList.add(new LoadFile(fd));
          }
        }
      } else {
        if( loadFD.exists() && loadFD.isFile() && loadFD.canRead()) {
          fileList.add(new LoadFile(loadFD));
        }
      }
    }
    // Files are classified only after all paths are gathered; a file of type -1 keeps its place in
    // the list but is deselected.
    for(LoadFile fd : fileList) {
      fd.readFirstLine();
      fd.setFileAttributes();
      if( fd.fileType == -1) fd.setSelected(false);
    }
    return fileList;
  }
  @Override
  public boolean isSelected() {
    return selected;
  }
  @Override
  public void setSelected(boolean selected) {
    this.selected = selected;
  }
  @Override
  public String setCollectionName(String collectionName) {
    this.collectionName = collectionName;
    return collectionName;
  }
  public String getDesc() {
    return desc;
  }
  @Override
  public String getSourceTypeName() {
    return "File";
  }
  @Override
  public String getSourceName() {
    return this.getName();
  }
  @Override
  public Expr createStatement() {
    // If the collection exists the query just yields true, otherwise it creates the collection, so
    // the statement can run repeatedly. The name is read when the expression is built, so a rename
    // through setCollectionName must come first.
    Expr op = Language.If( 
    Language.Exists( 
    Language.Collection(getCollectionName()) ), Language.Value(true),
    Language.CreateCollection( Language.Obj("name", Language.Value(getCollectionName())) ));           
    return  op;  
  }
  /**
   * getCollectionName - assume that the first part of the filename to the left of the "." is the
   * collection name.
   * 
   * @return collection name
   */
  @Override
  public String getCollectionName() {
    return collectionName;
  }
  @Override
  public AbstractDataInput getDataQue() {
    // A file classified as unknown yields null; readerType is also null before classification.
    if( fileType == -1 ) return null;
    return readerType;
  }
  private void setLine(String str) {
    line = str;
  }

  private void readFirstLine() {
    String str = null;
    String data = null;
    RandomAccessFile fd = null;
    int cnt = 0;
    try {

      fd = new RandomAccessFile(this, "r");
      /*
       * Read a few lines.
       */
      fd.seek(0);
      data = fd.readLine();
      if( data != null) str = data + "\n";
      // cnt++ < 4 allows four reads after the first, so at most five lines are kept, and reading
      // stops early at end of file. An empty file leaves str null.
      while(data != null && cnt++ < 4) {
        data = fd.readLine();
        if( data != null) str += data + "\n";
      }
    } catch(FileNotFoundException fnf) {
      Main.out.println(String.format("ERROR file does not exist(%s)", this.getAbsolutePath()));
    } catch (IOException eio) {
      Main.out.println("ERROR IO" + eio);
    } finally {
      if(fd != null) {
        try { fd.close(); } catch(Exception ie) {};
      }
    }
    this.setLine(str);
  }

  private AbstractDataInput setFileAttributes() {
    // A non-null line always ends with "\n", so it is never empty and charAt(0) is in range. A
    // file whose first line is empty starts with '\n' and goes on to the CSV content test.
    char first = (line!=null)? line.charAt(0) : 0;
    String description;
    int type;
    AbstractDataInput reader;

    if( line == null ) {
      /*
       * Can't read, unknown.
       */
      description = "Unknown";
      type = -1;
      reader = null;
    } else if( first == '['  ) {
      /*
       * Read JSON.
       */;
      description = "JSON Array";
      type = 1;
      reader = new ArrayReaderInput();
    } else if( first == '{' ) {
      /*
       * Line JSON
       */
      description = "JSON Line";
      type = 2;
      reader = new ReaderInput();
    } else if( first == '\"') {
      /*
       * Read CSV
       */
      description = "CSV";
      type = 3;
      reader = new CSVReader();
    } else if(  CSVUtils.isCSVFile(line) ) {
      description = "CSV";
      type = 3;
      reader = new CSVReader();     
    } else {
      description = "Unknown";
      type = -1;
      reader = null;
    }
    this.desc = description;
    this.fileType = type;
    this.readerType = reader;
    if( Config.getDebugLite() ) Main.out.println(String.format("File %s is of type %s.", this.getName(), this.desc));
    return reader;   
  }
}
