/*
 * Tests DumpUtils' memory formatting, memory search, pointer following and number helpers against
 * small ELF core files that openCore builds in memory. openCore writes each file into a
 * TemporaryFolder and opens it through DumpConsole, so it also becomes the console's open dump.
 * chainViaPtr and padToPtrSize take no dump argument, so the tests that call them open a core
 * first. needleCore gives the two search tests one shared layout, and each expected address is a
 * segment's vaddr plus an offset into its data.
 */
package com.ibm.jvm.j9.dump.commandconsole;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.ibm.jvm.j9.dump.systemdump.Dump;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** DumpUtils on ELF core files written by the tests. DumpUtils keeps the
  * pointer size of the first dump it sees in a static field, so each test
  * clears it first and the tests run in any order.
  */
public class DumpUtilsTest {

  /**
   * JUnit makes a fresh folder for each test and deletes it afterwards, so the core files do not
   * outlive the test.
   */
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Before
  public void clearPtrSize() throws Exception
  {
    // getDeclaredField throws NoSuchFieldException if DumpUtils has no field of this name, which
    // fails every test at setup.
    Field ptrSize = DumpUtils.class.getDeclaredField("ptrSize");
    ptrSize.setAccessible(true);
    ptrSize.setInt(null, 0);
  }

  /** Writes an ELF core (a PT_NOTE, then one PT_LOAD per vaddr holding data[i]) and opens it. */
  private Dump openCore(boolean is64, ByteOrder order, long[] vaddrs, byte[][] data) throws Exception
  {
    int ehsize = is64 ? 64 : 52;
    int phentsize = is64 ? 56 : 32;
    // Segment data starts after the ELF header and the program header table, which has one entry
    // more than vaddrs for the PT_NOTE; one 64-bit segment starts at 64 + 2 * 56 = 176.
    int off = ehsize + (vaddrs.length + 1) * phentsize;
    int total = off;
    for (byte[] d : data)
    {
      total += d.length;
    }
    ByteBuffer b = ByteBuffer.allocate(total).order(order);
    // e_ident holds magic, class, data encoding and version; the other ident bytes stay zero.
    b.put(new byte[] {0x7F, 'E', 'L', 'F', (byte) (is64 ? 2 : 1),
                      (byte) (order == ByteOrder.LITTLE_ENDIAN ? 1 : 2), 1});
    b.putShort(16, (short) 4);
    b.putShort(is64 ? 54 : 42, (short) phentsize);
    b.putShort(is64 ? 56 : 44, (short) (vaddrs.length + 1));
    if (is64)
    {
      // e_phoff equals the header size, so the program header table follows the header directly.
      b.putLong(32, ehsize);
    }
    else
    {
      b.putInt(28, ehsize);
    }
    // The first entry is a PT_NOTE with zero offset and size, which Dump skips because it keeps
    // PT_LOAD entries only.
    b.putInt(ehsize, 4);
    for (int i = 0; i < vaddrs.length; i++)
    {
      int ph = ehsize + (i + 1) * phentsize;
      b.putInt(ph, 1);
      if (is64)
      {
        // These are p_offset, p_vaddr, p_filesz and p_memsz; both sizes are the data length.
        b.putLong(ph + 8, off).putLong(ph + 16, vaddrs[i]).putLong(ph + 32, data[i].length).putLong(ph + 40, data[i].length);
      }
      else
      {
        // The int cast keeps the low 32 bits, and Dump masks p_vaddr back to unsigned, so
        // 0xC0004000 reads back unchanged.
        b.putInt(ph + 4, off).putInt(ph + 8, (int) vaddrs[i]).putInt(ph + 16, data[i].length).putInt(ph + 20, data[i].length);
      }
      b.position(off);
      b.put(data[i]);
      off += data[i].length;
    }
    File core = tmp.newFile();
    Files.write(core.toPath(), b.array());
    return DumpConsole.openDump(core.getPath());
  }

  private static byte[] ascii(String s)
  {
    return s.getBytes(StandardCharsets.ISO_8859_1);
  }

  @Test
  public void formatMemoryAsciiOn64bitDump() throws Exception
  {
    openCore(true, ByteOrder.LITTLE_ENDIAN, new long[] {0x1000}, new byte[][] {new byte[64]});
    // 20 bytes at width 16 give one full row and a row of four, with 0xFF and the newline shown as
    // dots; the asid is 0 because 0x1000 lies in a mapped range.
    Vector rows = DumpUtils.formatMemory(ascii("ABCDEFGHIJKLMNOP,\u00ff\n~"), 0x1000, 16, true);
    assertEquals(Arrays.asList("\n  Asid: 0x0",
                               "\n0000000000001000: 41424344 45464748 494A4B4C 4D4E4F50 | ABCDEFGHIJKLMNOP |",
                               "0000000000001010: 2CFF0A7E " + " ".repeat(25) + "| ,..~"), rows);
  }

  @Test
  public void formatMemoryEbcdicOn32bitDumpAtUnmappedAddress() throws Exception
  {
    openCore(false, ByteOrder.BIG_ENDIAN, new long[] {0x1000}, new byte[][] {new byte[16]});
    // 0x2000 is outside the only range, so the asid shows ???; the address has 8 digits on this
    // 32-bit dump, and false gives the EBCDIC text column, where 0x40 and 0x00 show as dots.
    Vector rows = DumpUtils.formatMemory(new byte[] {(byte) 0xC1, (byte) 0x81, 0x40, (byte) 0xF1, 0x6B, 0},
                                         0x2000, 4, false);
    assertEquals(Arrays.asList("\n  Asid: ???", "\n00002000: C18140F1 | Aa.1 |", "00002004: 6B00" + " ".repeat(29) + "| ,."),
                 rows);
  }

  /** Range 1 (40000 bytes, read in chunks of 16384 from 0, 16000 and 32000) and range 2 (100 bytes). */
  private Dump needleCore() throws Exception
  {
    byte[] needle = ascii("NEEDLE!!");
    byte[] r1 = new byte[40000];
    byte[] r2 = new byte[100];
    // The needle at 16380 covers bytes 16380 to 16387, past the first chunk's last byte 16383 but
    // inside the chunk that starts at 16000.
    for (int at : new int[] {8, 29, 16380, 39992})   // 29 is unaligned; 16380 crosses the first chunk's end
    {
      System.arraycopy(needle, 0, r1, at, 8);
    }
    System.arraycopy(needle, 0, r2, 0, 8);
    // Only "NEED" fits in the last four bytes, so no hit may be reported there.
    System.arraycopy(needle, 0, r2, 96, 4);           // cut off by the end of the range
    return openCore(true, ByteOrder.BIG_ENDIAN, new long[] {0x10000, 0x80000}, new byte[][] {r1, r2});
  }

  @Test
  public void findInMemoryFindsAlignedHitsInAllRanges() throws Exception
  {
    Dump dump = needleCore();
    // Alignment 4 skips offset 29 (29 mod 4 = 1), and the cut-off copy cannot match, which leaves
    // four hits in address order.
    assertEquals(Arrays.asList(0x10008L, 0x10000L + 16380, 0x10000L + 39992, 0x80000L),
                 DumpUtils.findInMemory(dump, ascii("NEEDLE!!"), 0, -1L, 4, 100, false));
  }

  @Test
  public void findInMemoryLimits() throws Exception
  {
    Dump dump = needleCore();
    byte[] needle = ascii("NEEDLE!!");
    // A maximum of 2 hits stops the search after the first two.
    assertEquals(Arrays.asList(0x10008L, 0x10000L + 16380),
                 DumpUtils.findInMemory(dump, needle, 0, -1L, 4, 2, false));
    // The end address is inclusive; a hit past it is not reported:
    assertEquals(Arrays.asList(0x10008L), DumpUtils.findInMemory(dump, needle, 0x10000, 0x10008, 4, 100, false));
    // With end 0x10008 the hit is reported although its bytes run to 0x1000F, so the end bounds
    // only the address where a hit starts.
    assertEquals(Arrays.asList(), DumpUtils.findInMemory(dump, needle, 0x10000, 0x10007, 4, 100, false));
    // An unaligned start address is rounded up to the alignment:
    assertEquals(Arrays.asList(0x10008L, 0x10000L + 16380, 0x10000L + 39992, 0x80000L),
                 DumpUtils.findInMemory(dump, needle, 0x10001, 0x90000, 4, 100, false));
    // An end below the start, or nothing but unmapped memory:
    assertEquals(Arrays.asList(), DumpUtils.findInMemory(dump, needle, 0x20000, 0x10000, 4, 100, false));
    // Range 2 ends at 0x80000 + 100, so this whole span is unmapped.
    assertEquals(Arrays.asList(), DumpUtils.findInMemory(dump, needle, 0x90000, 0xA0000, 4, 100, false));
  }

  @Test
  public void chainViaPtrInEveryElfClassAndByteOrder() throws Exception
  {
    // Each value is written in both byte orders, so the pointer must be read in the order that
    // e_ident declares.
    for (ByteOrder order : new ByteOrder[] {ByteOrder.LITTLE_ENDIAN, ByteOrder.BIG_ENDIAN})
    {
      ByteBuffer b64 = ByteBuffer.allocate(12).order(order).putLong(0xFEDCBA9876543210L);
      // The segment lies above 0x8000000000000000, so finding it needs unsigned compares; its last
      // 4 bytes are zero padding.
      openCore(true, order, new long[] {0xFFFFFFFFFF600000L}, new byte[][] {b64.array()});
      // The address is taken with or without 0x after the *, and the result is lowercase hex.
      assertEquals("fedcba9876543210", DumpUtils.chainViaPtr("*0xFFFFFFFFFF600000", false));
      assertNull(DumpUtils.chainViaPtr("*FFFFFFFFFF600008", false));   // only 4 bytes left
      assertNull(DumpUtils.chainViaPtr("*0x5000", false));             // unmapped

      ByteBuffer b32 = ByteBuffer.allocate(6).order(order).putInt(0xF1234567);
      // 6 bytes hold one 4-byte pointer and 2 spare bytes, so a read at +4 is 2 bytes short and
      // gives null.
      openCore(false, order, new long[] {0xC0004000L}, new byte[][] {b32.array()});
      assertEquals("f1234567", DumpUtils.chainViaPtr("*C0004000", false));
      assertNull(DumpUtils.chainViaPtr("*C0004004", false));
      assertNull(DumpUtils.chainViaPtr("*0", false));
    }
  }

  @Test
  public void numberAndAddressHelpers() throws Exception
  {
    assertEquals(0x1FL, DumpUtils.parseLongHex("0x1f"));
    assertEquals(0L, DumpUtils.parseLongHex(null));
    // Sixteen digits fill all 64 bits, so all F's give -1 instead of an overflow.
    assertEquals(-1L, DumpUtils.parseLongHex("FFFFFFFFFFFFFFFF"));
    assertEquals(0x8000000000000001L, DumpUtils.parseLongHex("0x8000000000000001"));
    // A 17th digit overflows, and a non-hex digit is rejected in the first, a middle or the last
    // place.
    for (String bad : new String[] {"1FFFFFFFFFFFFFFFF", "0x12G", "G000000000000000", "F00000000000000G"})
    {
      try
      {
        DumpUtils.parseLongHex(bad);
        fail(bad);
      }
      catch (NumberFormatException expected)
      {
      }
    }
    assertEquals("AB", DumpUtils.stripOff0x("0Xab"));
    assertEquals((short) 0x3412, DumpUtils.convertEndian((short) 0x1234));
    assertEquals((short) 0x01FF, DumpUtils.convertEndian((short) 0xFF01));
    assertEquals(0x44332281, DumpUtils.convertEndian(0x81223344));
    assertEquals(0x0807060504030281L, DumpUtils.convertEndian(0x8102030405060708L));
    // Addresses compare unsigned: -1 is 0xFFFFFFFFFFFFFFFF, above 1.
    assertEquals(DumpUtils.ADDRESS_GT, DumpUtils.addressCompare(-1L, 1L));
    assertEquals(DumpUtils.ADDRESS_LT, DumpUtils.addressCompare(1L, -1L));
    assertEquals(DumpUtils.ADDRESS_LT, DumpUtils.addressCompare(-2L, -1L));
    assertEquals(DumpUtils.ADDRESSES_EQUAL, DumpUtils.addressCompare(5L, 5L));
    assertEquals("    ab", DumpUtils.padWithSpaces("ab", 6));
    // A width of 20 still gives 16 characters.
    assertEquals(16, DumpUtils.padWithSpaces("ab", 20).length());
    // An empty 32-bit core sets a 4-byte pointer, so "ab" pads to eight digits.
    openCore(false, ByteOrder.LITTLE_ENDIAN, new long[0], new byte[0][]);
    assertEquals("000000ab", DumpUtils.padToPtrSize("ab"));
  }
}
