package com.ibm.jvm.j9.dump.systemdump;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Vector;

/** A system dump read from an ELF core file (32- or 64-bit, either byte
  * order).  Its PT_LOAD segments are the memory ranges; memory is read
  * from the file on each call.
  */
public class Dump {

  private final String fileName;
  private final boolean is32;
  private final ByteOrder order;
  private final MemoryRange[] memRanges;

  /** Reads the ELF header and program headers of a core file.
    * @param fileName The path of the core file.
    * @throws IOException if the file cannot be read or is not an ELF core.
    */
  public Dump(String fileName) throws IOException
  {
    this.fileName = fileName;
    try (RandomAccessFile file = new RandomAccessFile(fileName, "r"))
    {
      byte[] ident = new byte[64];
      file.readFully(ident, 0, 52);
      ByteBuffer hdr = ByteBuffer.wrap(ident);
      // e_ident: magic, class (1 = 32-bit, 2 = 64-bit), data (1 = LSB, 2 = MSB)
      if (hdr.getInt(0) != 0x7F454C46 || ident[4] < 1 || ident[4] > 2 ||
          ident[5] < 1 || ident[5] > 2)
      {
        throw new IOException(fileName + " is not an ELF file");
      }
      is32 = (ident[4] == 1);
      order = (ident[5] == 1) ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN;
      if (!is32)
      {
        file.readFully(ident, 52, 12);
      }
      hdr.order(order);
      if (hdr.getShort(16) != 4)   // e_type ET_CORE
      {
        throw new IOException(fileName + " is not an ELF core file");
      }
      long phoff = is32 ? (hdr.getInt(28) & 0xFFFFFFFFL) : hdr.getLong(32);
      int phentsize = hdr.getShort(is32 ? 42 : 54) & 0xFFFF;
      int phnum = hdr.getShort(is32 ? 44 : 56) & 0xFFFF;

      byte[] table = new byte[phentsize * phnum];
      file.seek(phoff);
      file.readFully(table);
      ByteBuffer ph = ByteBuffer.wrap(table).order(order);
      Vector<MemoryRange> ranges = new Vector<MemoryRange>();
      for (int i = 0; i < phnum; i++)
      {
        int p = i * phentsize;
        if (ph.getInt(p) != 1)   // p_type PT_LOAD
        {
          continue;
        }
        if (is32)
        {
          ranges.add(new MemoryRange(ph.getInt(p + 8) & 0xFFFFFFFFL,
                                     ph.getInt(p + 16) & 0xFFFFFFFFL,
                                     ph.getInt(p + 4) & 0xFFFFFFFFL));
        }
        else
        {
          ranges.add(new MemoryRange(ph.getLong(p + 16), ph.getLong(p + 32), ph.getLong(p + 8)));
        }
      }
      memRanges = ranges.toArray(new MemoryRange[0]);
    }
  }

  /** @return 3, a system dump (formatMemory then shows the asid). */
  public int getSystemType()
  {
    return 3;
  }

  /** @return true for a 32-bit (ELFCLASS32) core file. */
  public boolean is32bit()
  {
    return is32;
  }

  /** @return The memory ranges, in program header order. */
  public MemoryRange[] getMemoryRanges()
  {
    return memRanges;
  }

  /** @return The index in getMemoryRanges() of the range holding addr,
    *   or -1 if no range holds it.
    */
  public int findWhichMemoryRange(long addr)
  {
    for (int i = 0; i < memRanges.length; i++)
    {
      // Unsigned, so that addresses at or above 0x80... are found too:
      if (Long.compareUnsigned(addr - memRanges[i].getVaddr(), memRanges[i].getSize()) < 0)
      {
        return i;
      }
    }
    return -1;
  }

  /** Reads memory from the dump.
    * @param addr The first address to read.
    * @param size The number of bytes wanted.
    * @return The bytes, fewer than size if the range holding addr ends
    *   first, or null if no range holds addr or the file cannot be read.
    */
  public byte[] getMemoryBytes(long addr, int size)
  {
    int index = findWhichMemoryRange(addr);
    if (index == -1)
    {
      return null;
    }
    MemoryRange range = memRanges[index];
    long offset = addr - range.getVaddr();
    byte[] data = new byte[(int) Math.min(size, range.getSize() - offset)];
    try (RandomAccessFile file = new RandomAccessFile(fileName, "r"))
    {
      file.seek(range.fileOffset + offset);
      int got = 0;
      int n = 0;
      while (got < data.length && (n = file.read(data, got, data.length - got)) > 0)
      {
        got += n;
      }
      // A core file cut short gives a short read:
      return (got == data.length) ? data : Arrays.copyOf(data, got);
    }
    catch (IOException ioe)
    {
      return null;
    }
  }

  /** Reads a pointer (4 or 8 bytes, in the dump's byte order).
    * @param addr The address of the pointer.
    * @return The pointer, zero-extended on a 32-bit dump.
    * @throws IOException if the dump does not hold the whole pointer.
    */
  public long readPtr(long addr) throws IOException
  {
    int ptrBytes = is32 ? 4 : 8;
    byte[] data = getMemoryBytes(addr, ptrBytes);
    if (data == null || data.length < ptrBytes)
    {
      throw new IOException("No pointer at 0x" + Long.toHexString(addr) + " in the dump");
    }
    ByteBuffer ptr = ByteBuffer.wrap(data).order(order);
    return is32 ? (ptr.getInt() & 0xFFFFFFFFL) : ptr.getLong();
  }
}
