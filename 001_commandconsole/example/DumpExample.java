import com.ibm.jvm.j9.dump.commandconsole.DumpConsole;
import com.ibm.jvm.j9.dump.commandconsole.DumpUtils;
import com.ibm.jvm.j9.dump.systemdump.Dump;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Vector;

/** Opens an ELF core file, finds a string in its memory, shows the memory
  * there, and follows a pointer that points at it (such as an environment
  * string and its slot in the envp array on the stack).
  * Usage: java -cp 001_commandconsole/target/classes 001_commandconsole/example/DumpExample.java core [text]
  */
public class DumpExample {

  public static void main(String[] args) throws Exception
  {
    Dump dump = DumpConsole.openDump(args[0]);
    String text = (args.length > 1) ? args[1] : "HOME=";
    Vector hits = DumpUtils.findInMemory(dump, text.getBytes("ISO-8859-1"), 0, -1L, 1, 10, false);
    System.out.println(hits.size() + " hit(s) for \"" + text + "\":");
    for (Object hit : hits)
    {
      System.out.println("  " + DumpUtils.padToPtrSize(Long.toHexString((Long) hit)));
    }

    if (hits.isEmpty())
    {
      return;
    }
    print(dump, (Long) hits.get(0), 40);

    // Follow a pointer to a hit; the core is taken to be in this machine's byte order:
    int ptrBytes = dump.is32bit() ? 4 : 8;
    for (Object hit : hits)
    {
      ByteBuffer ptr = ByteBuffer.allocate(ptrBytes).order(ByteOrder.nativeOrder());
      long addr = (Long) hit;
      byte[] target = (ptrBytes == 4) ? ptr.putInt((int) addr).array() : ptr.putLong(addr).array();
      Vector slots = DumpUtils.findInMemory(dump, target, 0, -1L, ptrBytes, 1, false);
      if (!slots.isEmpty())
      {
        long slot = (Long) slots.get(0);
        String chained = DumpUtils.chainViaPtr("*" + Long.toHexString(slot), false);
        System.out.println("\nPointer at " + DumpUtils.padToPtrSize(Long.toHexString(slot))
                           + " -> " + DumpUtils.padToPtrSize(chained));
        print(dump, slot, 32);
        return;
      }
    }
  }

  private static void print(Dump dump, long addr, int length)
  {
    Vector rows = DumpUtils.formatMemory(dump.getMemoryBytes(addr, length), addr, 16, true);
    for (Object row : rows)
    {
      System.out.println(row);
    }
  }
}
