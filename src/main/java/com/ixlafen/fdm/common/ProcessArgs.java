/*
 * Parses the command line with Apache Commons CLI, applies the general options to Config, and
 * records one source and one destination for a command-line run. The constructor first calls
 * commandLineArgs, which defines the options, parses them, logs the arguments with secret values
 * replaced by ****, and sets configuration. It then calls checkCommandLineArguments, which
 * requires source and dest to appear together and passes them to processSource and processDest.
 * Source and dest values arrive as a flat list of name and value tokens that contains searches.
 * The resulting object, path or flag is kept in fields read through the getters, and parse and
 * validation failures surface from the constructor as an ArgException.
 */
package com.ixlafen.fdm.common;

import com.ixlafen.fdm.Main;

import java.io.File;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

/**
 * ProcessArgs
 * 
 *  Take in argv[] and generates a source and dest object
 */
public class ProcessArgs {
  private static final String OPT_SOURCE = "source";
  private static final String OPT_DEST = "dest";
  /** The names whose values are secrets: they are logged as ****. */
  private static final String SECRETS = "(?i)(key|aws|password)";
  /**
   * Filled with option definitions by commandLineArgs just before parsing.
   */
  Options cliOptions = new Options();
  CommandLine clp;
  boolean good = true;

  /**
   * Set by --nogui, or whenever both source and dest are given.
   */
  boolean cli = false; /* Is the user running in CLI mode */
  FaunaDestKey keyDest = null;
  String pathDest = null;
    boolean dryrun = false;
    FaunaKey keySource = null;
    String pathSource = null;
    FaunaAWS awsSource = null;
    FaunaJDBC jdbcSource = null;

  /**
   * Parse errors and argument errors are both rethrown as ArgException, so callers handle one
   * exception type; good is cleared before each throw.
   */
  public ProcessArgs(String [] args) throws ArgException {
    try {
      clp = this.commandLineArgs(args);
      this.checkCommandLineArguments(clp);
    } catch(ParseException pe) {
      this.good = false;
      throw new ArgException("Bad command line argument: " + pe.getMessage());
    } catch(ArgException e) {
      this.good = false;
      throw new ArgException(e.getMessage());
    }
  }
  public boolean isGood() {
    return good;
  }
  
  public static void printUsage() {
    // Each row is a left column padded to 22 characters (one space, 19 padded, two spaces)
    // followed by a 50-character description; c2_1 indents continuation lines by three more
    // spaces.
    final String c1 = " %-19s  ";
    final String c2 = "%-50s";
    final String c2_1= "   %-50s";
    // Main.PROG_HEADER is set by the Version constructor, and the underline below is exactly as
    // long as this header line.
    String usage = String.format("Usage: %s", Main.PROG_HEADER);
    final String line = "=".repeat(usage.length());
    com.ixlafen.fdm.Main.out.println();
    com.ixlafen.fdm.Main.out.println(usage);
    com.ixlafen.fdm.Main.out.println(line);
    com.ixlafen.fdm.Main.out.println(String.format(c1 + c2, 
    "-c, --config <path>", "Specify the path to the configuration file"));
    com.ixlafen.fdm.Main.out.println(String.format(c1 + c2, 
    "--demo <key>", "Create a demo database"));
    com.ixlafen.fdm.Main.out.println(String.format(c1+c2, 
    "-d, --dest <arg>", "The destination options for the data:"));
    com.ixlafen.fdm.Main.out.println(String.format(c1 +c2_1, "", "path=<export directory>"));
    com.ixlafen.fdm.Main.out.println(String.format(c1 +c2_1, "", "key=<secret>"));
    com.ixlafen.fdm.Main.out.println(String.format(c1 +c2_1, "", "   uri=<prot://host:port>]"));
    com.ixlafen.fdm.Main.out.println(String.format(c1 +c2_1, "", "   collection=[exists | replace ] default=exists"));
    com.ixlafen.fdm.Main.out.println(String.format(c1 +c2_1, "", "   index=[exists | replace | ignore] default=exists"));
    com.ixlafen.fdm.Main.out.println(String.format(c1 +c2_1, "", "   function=[exists | replace | ignore] default=exists"));
    com.ixlafen.fdm.Main.out.println(String.format(c1 +c2_1, "", "   role=[exists | replace | ignore] default=exists"));
    com.ixlafen.fdm.Main.out.println(String.format(c1 +c2_1, "", "   data=[copy | ignore] default=copy"));
    com.ixlafen.fdm.Main.out.println(String.format(c1 + c2, 
    "-f, --format <arg>", "Specify the field transformation options:"));
    com.ixlafen.fdm.Main.out.println(String.format(c1 +c2_1, "", 
    "<field-name>[->new-name]:<field-type>[(date_format)]"));
    com.ixlafen.fdm.Main.out.println(String.format(c1 + c2, 
    "-h, --help ", "Print this help text"));
    com.ixlafen.fdm.Main.out.println(String.format(c1 + c2, 
    "-s, --source <arg>", "The source option(s) for the data (indented=related):"));
    com.ixlafen.fdm.Main.out.println(String.format(c1 +c2_1, "", "path=<load file or directory>"));
    com.ixlafen.fdm.Main.out.println(String.format(c1 +c2_1, "", "key=<secret>"));
    com.ixlafen.fdm.Main.out.println(String.format(c1 +c2_1, "", "   [uri=<prot://host:port>]"));
    com.ixlafen.fdm.Main.out.println(String.format(c1 +c2_1, "", "   [pit=<timestamp>]"));
    com.ixlafen.fdm.Main.out.println(String.format(c1 +c2_1, "", "aws=<secret>"));
    com.ixlafen.fdm.Main.out.println(String.format(c1 +c2_1, "", "   id=<id>"));
    com.ixlafen.fdm.Main.out.println(String.format(c1 +c2_1, "", "   region=<region>"));
    com.ixlafen.fdm.Main.out.println(String.format(c1 +c2_1, "", "   bucket=//bucket/folder"));
    com.ixlafen.fdm.Main.out.println(String.format(c1 +c2_1, "", "jdbc=<path>"));
    com.ixlafen.fdm.Main.out.println(String.format(c1 +c2_1, "", "   driver=<name>"));
    com.ixlafen.fdm.Main.out.println(String.format(c1 +c2_1, "", "   url=<jdbc_url>"));
    com.ixlafen.fdm.Main.out.println(String.format(c1 +c2_1, "", "   user=<user>"));
    com.ixlafen.fdm.Main.out.println(String.format(c1 +c2_1, "", "   password=<pass>"));
    com.ixlafen.fdm.Main.out.println(String.format(c1 +c2_1, "", "   [database=<dbs>]"));
    com.ixlafen.fdm.Main.out.println(String.format(c1 +c2_1, "", "   [table=<table>]"));
    com.ixlafen.fdm.Main.out.println(String.format(c1 + c2, 
    "--tsize <size>", "Specify the number of documents per transaction"));
    com.ixlafen.fdm.Main.out.println(String.format(c1  +c2_1, "", "Default: 100"));
    com.ixlafen.fdm.Main.out.println(String.format(c1 + c2, 
    "-v, --verbose", "Enable verbose output"));
    com.ixlafen.fdm.Main.out.println(String.format(c1 + c2, "-V, --version", 
    "Print the tool's version"));
    
    com.ixlafen.fdm.Main.out.println();
    String tmp = "Examples";
    com.ixlafen.fdm.Main.out.println("\n" + tmp + "\n" + "=".repeat(75) +"\n");
    com.ixlafen.fdm.Main.out.println("- Copy a database at a point in time:");
    com.ixlafen.fdm.Main.out.println("  fdm -source key=<source_secret> pit=12/1/2018 -dest key=<dest_secret>\n");

    com.ixlafen.fdm.Main.out.println("- Export a database to the directory '/work/export':");
    com.ixlafen.fdm.Main.out.println("  fdm -source key=<source_secret> pit=12/1/2018 -dest path=/work/export\n");

    com.ixlafen.fdm.Main.out.println("- Import all JSON and CSV files from the directory '/work/import':");
    com.ixlafen.fdm.Main.out.println("  fdm -source path=/work/import -dest key=<dest_secret>\n");

    com.ixlafen.fdm.Main.out.println("- Test import of all JSON and CSV files from AWS bucket and folder:");
    com.ixlafen.fdm.Main.out.println("  fdm -source aws=${AWS_SECRET_ACCESS_KEY} id=${AWS_ACCESS_KEY_ID} \\" +
     "\n      region=${AWS_DEFAULT_REGION} bucket=//bucket/load -dest dryrun\n");
  }
 /**
   * commandLineArgs - Process various command line configuration properties 
   * 
   * <ul>
   * <li><strong>-c &lt;path&gt;</strong> - Specify the FDM configuration file</li>
   * <li><strong>-nogui</strong> - Do not run in gui mode.</li>
   * <li><strong>--demo &lt;key&gt;</strong> - Creat a database with a key key</li>
   * </ul>
   * 
   * @param args command line arguments
   * @throws ParseException 
   */
  private CommandLine commandLineArgs(String[] args) throws ParseException {
    com.ixlafen.fdm.Main.fos.log("Command Line:  ");
    for (String s : args)
      Main.fos.log(s.replaceFirst("^" + SECRETS + "=.*", "$1=****") + " ");
    Main.fos.logln("");
    final CommandLineParser parser = new DefaultParser();
    cliOptions.addOption("c", "config", true, "Specify the path to the configuration file.");
    cliOptions.addOption("f", "format", true, "Specify the field format: <field-name>[->new-name]:<field-type>[(config)]");
    cliOptions.addOption("g", "gui", false, "Run in graphical mode.");
    cliOptions.addOption("h", "help", false, "Print the help text.");
    cliOptions.addOption("H", "host", true, "Specify the FaunaDB host to connect to.");
    cliOptions.addOption("j", null, true, "Specify the jdbc driver path.");
    cliOptions.addOption(null, "tsize", true, "Specify the number of documents per transaction. Default: 100");
    cliOptions.addOption(null, "demo", true, "Create a demo database.");
    cliOptions.addOption(null, "nogui", false, "Do not use a gui.");
    cliOptions.addOption("v", "verbose", false, "Enable verbose output.");
    cliOptions.addOption("V", "version", false, "Print the tool's version.");
    
    /*
     * Add source arguments
     */
    Option optSource = new Option("s", "The source input");
    optSource.setLongOpt( "source" );
    optSource.setDescription("The source arguments");
    optSource.setOptionalArg(true);
    // With '=' as separator and up to 20 values, key=abc uri=x arrives as the four values key,
    // abc, uri and x, while a bare word such as dryrun stays a single value. So a name sits at
    // some index and its value at the next one.
    optSource.setValueSeparator('=');
    optSource.setArgs(20);
    optSource.setArgName("path|ke|jdbc|aws");
    cliOptions.addOption(optSource);
    /*
     * Add destination (dest) arguments
     */
    Option optDest = new Option("d", "The destination");
    optDest.setLongOpt("dest");
    optDest.setDescription("The destination arguments");
    optDest.setOptionalArg(true);
    optDest.setValueSeparator('=');
    optDest.setArgs(20);
    optDest.setArgName("path= | key= | dryrun");
    cliOptions.addOption(optDest);
    CommandLine clp = parser.parse(cliOptions, args);
 

    // The configuration file is loaded before format, tsize and host are applied, so those
    // settings are made after it.
    if (clp.hasOption("config")) {
        final String tmp = clp.getOptionValue("config");
        Main.out.println(Config.loadConfig(tmp));
    }

    if (clp.hasOption("nogui"))
      this.cli = true;

    if (clp.hasOption("format")) {
      final String tmp = clp.getOptionValue("format");
      Config.setFormat(tmp);
    }

    if (clp.hasOption("tsize")) {
      final String tmp = clp.getOptionValue("tsize");
      try {
        // A non-numeric size becomes a ParseException, which the constructor reports as a bad
        // command line argument.
        Config.setTxnSize(Integer.parseInt(tmp));
      } catch (NumberFormatException e) {
        throw new ParseException("Bad tsize " + tmp);
      }
    }

    if (clp.hasOption("host")) {
      final String tmp = clp.getOptionValue("host");
      Config.setHost(tmp);
    }

    if (clp.hasOption("dryrun"))
      Config.setInsertTargetNull();

    // This only raises debug from 0 to 1, so a higher level that is already set is kept.
    if (clp.hasOption("verbose") && Config.getDebug() == 0)
      Config.setDebug(1);

    if (clp.hasOption("source")) {
        final String[] prop = clp.getOptionValues("source");

        Main.fos.log("SOURCE: ");
        // Entries are logged as name/value pairs, secrets hidden. With an odd count, the last name
        // is logged alone.
        for (int i = 0; prop != null && i < prop.length; i += 2) {
            Main.fos.log(prop[i]);
            // matches needs the whole name to be a secret name, ignoring case, so key and PASSWORD
            // are masked but keyfile is not.
            if (i + 1 < prop.length)
                Main.fos.log(" -> " + (prop[i].matches(SECRETS) ? "****" : prop[i + 1]) + "  |  ");
        }
        Main.fos.logln("");
    }

    if (clp.hasOption("dest")) {
        final String[] prop = clp.getOptionValues("dest");

        Main.fos.log("DEST: ");
        for (int i = 0; prop != null && i < prop.length; i += 2) {
            Main.fos.log(prop[i]);
            if (i + 1 < prop.length)
                Main.fos.log(" -> " + (prop[i].matches(SECRETS) ? "****" : prop[i + 1]) + "  |   ");
        }
        Main.fos.logln("");
    }

    return clp;
  }
  /**
   * If neither option is given, nothing here is checked; if only one of them is given, an
   * exception is thrown.
   */
  private void checkCommandLineArguments(CommandLine clp) throws ArgException {
    if( clp.hasOption("source")  && (!clp.hasOption("dest")) )
      throw new ArgException("Has source with no destination.");
    if( (!clp.hasOption("source")) && clp.hasOption("dest") )
      throw new ArgException("Has destination with no source.");
    if(clp.hasOption("source") && clp.hasOption("dest")) {
      this.cli = true;
      // The source is checked before the dest, so a bad source is reported even when the dest is
      // also wrong.
      this.processSource(clp); 
    if (!this.processDest(clp)) throw new ArgException("Bad destination argument.");
    }
  }

  private boolean processSource(CommandLine clp) throws ArgException {    
    final String[] prop = clp.getOptionValues(OPT_SOURCE); 
    int key = contains(prop,"key");
    int path = contains(prop,"path");
    int jdbc = contains(prop,"jdbc");
    int aws = contains(prop, "aws");
    // doesContain counts each primary name once however often it appears, so tmp is the number of
    // different primary kinds. For example, key=a path=/x gives 2 and is rejected, while key
    // repeated alone gives 1.
    int tmp = doesContain(prop, "key")+doesContain(prop,"path")  + doesContain(prop,"aws") + doesContain(prop,"jdbc");

    if( tmp != 1 ) {
        /*
         * Must be one source type only
         */
      if(tmp == 0) {
        throw new ArgException("Missing primary source argument.");
      }
      throw new ArgException("To many primary source arguments.");
    }
    // Exactly one of these four indexes is non-negative here, so exactly one source field is set;
    // the Fauna, AWS and JDBC objects receive the whole token list.
    if(key >= 0) {
      /*
       * source is a fauna database
       */
      
      this.keySource = new FaunaKey(prop);
      Main.fos.logln("Source " + this.keySource);
    } else if (path >= 0 ) {
      /*
       * Source is a load file
       */
      if(path+1 >= prop.length) throw new ArgException("Bad format for source path.");
      // The path is the token after the name and must name an existing file or directory.
      this.pathSource = prop[path+1];
      if(!new File(this.pathSource).exists()) throw new ArgException("Source path does not exist.");
    } else if(aws >= 0) {
      /*
       * Source is a aws bucked/folder
       */
      this.awsSource = new FaunaAWS(prop);
    } else if (jdbc >= 0) {
      /*
       * Source is a jdbc database
       */
      this.jdbcSource = new FaunaJDBC(prop);
    }
      return (true);
  }

  private boolean processDest(CommandLine clp) throws ArgException {    
    boolean ret=true;
    final String[] prop = clp.getOptionValues(OPT_DEST);
    int key = contains(prop,"key");
    int path = contains(prop,"path");
    int dryrun = contains(prop, "dryrun");
    // As for the source, this counts different primary kinds, with dryrun as a third kind.
    int tmp = doesContain(prop, "key")+doesContain(prop,"path") + doesContain(prop,"dryrun");
    // Unlike processSource, a missing or repeated primary prints a message and returns false, and
    // the caller throws.
    if( tmp != 1 ) {
        /*
         * Must be one dest type only
         */
      if(tmp == 0) {
        Main.out.println("Missing primary dest argument.");
      } else
        Main.out.println("To many primary dest arguments.");
      return false;
    }
    if(key >= 0) {
      /*
       * Dest is a fauna database
       */
      this.keyDest = new FaunaDestKey(prop);
      Main.fos.logln("Dest " + this.keyDest);
    } else if (path >= 0 ) {
      /*
       * Dest is an export directory
       */
      if(path+1 >= prop.length) throw new ArgException("Bad format for destination path.");
      this.pathDest = prop[path+1];
      if(!new File(this.pathDest).exists()) throw new ArgException("Destination path does not exist.");
    } else if(dryrun >= 0) {
      // A dry run records the flag and also calls Config.setInsertTargetNull.
      this.dryrun = true;
      Config.setInsertTargetNull();
    }
    return ret;
  }
  /**
   * doesContain - does a String Aray contain a string
   * 
   * @param strlist which String Array do you want to search
   * 
   * @param v what arguments is legal. example: key, path
   * 
   * @return if it exists 1 or 0 if it does not exist
   */
  static public int doesContain(String[] strlist, String v) {
    return (contains(strlist,v) >=0)? 1 : 0;
  }
  /**
   * contains
   * 
   * Finds an argument in String[] or returns a -1 if not found
   * 
   * @param strlist list of arguments
   * @param v argument to look for
   * 
   * @return if it exists an offset to the argument or -1 if not found
   */
  public static int contains(String[] strlist, String v) {
    // Returns the index of the first match, comparing without regard to case so that KEY matches
    // key; a null list yields -1.
    for(int i =0; strlist != null && i < strlist.length; i++) {
      if(strlist[i].compareToIgnoreCase(v) ==0) return i;
    }
    return -1;
  }
   /**
    * Checked exception carrying the message for a rejected argument set; the constructor also
    * wraps ParseException messages in it.
    */
   public static class ArgException extends Exception {
    public ArgException(String message) {
      super(message);
    }
  }

  public CommandLine  getClp() {
    return clp;
  }
  public boolean isCli() {
    return this.cli;
  }
  /**
   * After a command-line construction that succeeds, exactly one of keyDest, pathDest and dryrun
   * is set, and exactly one of the four source fields; the others stay null or false.
   */
  public FaunaDestKey getKeyDest() {
    return this.keyDest;
  }
  public String getPathDest() {
    return this.pathDest;
  }
    public FaunaAWS getAWSSource() {
        return this.awsSource;
    }
    public boolean isDryrun() {
        return this.dryrun;
    }
    public FaunaKey getKeySource() { return this.keySource; }
    public String getPathSource() {
        return this.pathSource;
    }
    public FaunaJDBC getJdbcSource() {
        return this.jdbcSource;
    }
}
