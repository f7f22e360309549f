/*
 * Reads project.properties from the class path and publishes version fields on Main. These are the
 * full version, its numeric major and minor parts, the remaining part as release text, the build
 * date, and the program header used by the usage text. It then prints the header and build date
 * and logs the version of each listed library.
 */
package com.ixlafen.fdm.common;

import com.ixlafen.fdm.Main;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class Version {
  public Version() throws IOException {

    Properties properties = new Properties();
    try (InputStream in = this.getClass().getClassLoader().getResourceAsStream("project.properties")) {
      // A missing resource gives a null stream, and Properties.load then throws a
      // NullPointerException.
      properties.load(in);
    }
    Main.VERSION_FULL = properties.getProperty("version");
    // For example, 1.4.2-beta gives major 1, minor 4 and release 2-beta; a non-numeric major or
    // minor throws NumberFormatException.
    String [] tmp = Main.VERSION_FULL.split("\\.");
    if(tmp.length >0)Main.VERSION_MAJOR = Integer.parseInt(tmp[0]);
    if(tmp.length >1)Main.VERSION_MINOR = Integer.parseInt(tmp[1]);
    if(tmp.length >2)Main.VERSION_RELEASE = tmp[2];
    Main.BUILD_TIMESTAMP = properties.getProperty("build.date");
    Main.PROG_HEADER = String.format("%s   %s", "FDM", Main.VERSION_FULL);
    
    Main.out.println();
    Main.out.println(Main.PROG_HEADER);
    Main.out.println(Main.BUILD_TIMESTAMP);

    List<String> softwareList = new ArrayList<String>();
    softwareList.add("fauna");
    softwareList.add("jackson");
    softwareList.add("common-cli");
    softwareList.add("junit");
    softwareList.add("slf4j");
    Main.fos.logln("\nSoftware Library Verions");
    Main.fos.logln("========================");
    for(String temp : softwareList) {
      // A library with no software.<name> property is logged with the text null.
      Main.fos.logln(String.format("%-10s   %10s",temp,properties.getProperty("software." + temp) ) );
    }
    Main.fos.logln("");
  }

}
