package com.ibm.jvm.j9.dump.commandconsole;

import com.ibm.jvm.j9.dump.systemdump.Dump;

import java.io.IOException;

/** Holds the dump that the console commands (and DumpUtils) work on. */
public class DumpConsole {

  private static Dump theDump;

  /** Opens a system dump and makes it the dump the commands work on.
    * @param fileName The path of an ELF core file.
    * @return The dump opened.
    * @throws IOException if the file cannot be read or is not an ELF core.
    */
  public static Dump openDump(String fileName) throws IOException
  {
    theDump = new Dump(fileName);
    return theDump;
  }

  /** @return The open dump, or null if none has been opened. */
  public static Dump getTheDump()
  {
    return theDump;
  }
}
