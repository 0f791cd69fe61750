package com.ibm.jvm.j9.dump.commandconsole;

import com.ibm.jvm.j9.dump.systemdump.Dump;
import com.ibm.jvm.j9.dump.systemdump.MemoryRange;

import java.io.IOException;
import java.util.Vector;

/** This class contains common utility functions that are useful
  * across multiple commands, such as parsing and converting strings
  * to various types (especially longs), formatting memory and
  * searching memory.
  */
public class DumpUtils {

  // CONSTANTS for addressCompare:
  public static final int ADDRESSES_EQUAL = 0;
  public static final int ADDRESS_LT = -1;  // addr1 < addr2
  public static final int ADDRESS_GT = 1;   // addr1 > addr2

  // Remember which bitness the dump is so we can interpret the pointer size:
  private static int ptrSize = 0;

  private final static String sixteenZeros = "0000000000000000";
  private final static String sixteenBlanks = "                ";
  private final static String thirtyTwoBlanks =
    "                                ";


  /** This is a utility function that takes in an array of bytes and formats
    * it for presentation to the user.
    * @param byteArray The byte[] that we will format.
    * @param startAddr The first address for which we have data (which will
    *   be the address at the beginning of the returned table).
    * @param pageWidth The number of bytes of data to show on each line.
    * @param displayASCII If true, then display the data in the ASCII field,
    *   otherwise display the data in the EBCDIC field.
    * @return The formatted table of data.
    */
  public static Vector formatMemory(byte byteArray[],
                                    long startAddr,
                                    int pageWidth,
                                    boolean displayASCII)
  {

    // The address of the line currently being built:
    long currentAddr = startAddr;

    // Determine the pointer size (in hex digits) so that we know how
    // many leading '0's to show in the address:
    if (0 == ptrSize)
    {
      // ptrSize is only set by initPtrSize and never reset, so it keeps the bitness of the dump
      // seen on first use.
      initPtrSize();
    }

    String rightFieldStringHeader = "| ";    // Part 2 of line, data as characters
    String rightFieldString = rightFieldStringHeader;
    Vector dataRows = new Vector();

    // If we're on a system dump, tell the user what the asid is for the
    // address ranges that we are dumping:
    if (DumpConsole.getTheDump().getSystemType() == 3)
    {
      Dump myDump = DumpConsole.getTheDump();
      // A result of -1 means no memory range holds startAddr.
      int memRangeIndex = myDump.findWhichMemoryRange(startAddr);
      if (memRangeIndex == -1)
      {
        dataRows.add("\n  Asid: ???");
      }
      else
      {
        MemoryRange[] memRanges = myDump.getMemoryRanges();
        dataRows.add("\n  Asid: 0x".concat(Integer.toHexString(memRanges[memRangeIndex].getAsid())));
      }
    }

    // Need to modify the currentAddr to have the proper number of leading
    // zeros that the pointer has, since it's displayed that way:
    String currAddrStr = Long.toHexString(currentAddr);
    if (currAddrStr.length() < ptrSize)
    {
      // For example, with ptrSize 8, "1a2b" becomes "00001a2b". ptrSize never exceeds 16, so
      // sixteenZeros is long enough.
      currAddrStr = sixteenZeros.substring(0, ptrSize - currAddrStr.length())
                                .concat(currAddrStr);
    }
    StringBuffer currentLine = new StringBuffer("\n".concat(currAddrStr)
                                                    .concat(": "));

    // Make a new table row every pageWidth bytes.  Each row holds the
    // address, the data in hex (with a space after every 4 bytes) and
    // the data as characters between '|' marks.
    boolean moreToDisplay = false;
    int rowCount = 0;
    int charCount = 0;
    for (int i = 0; i < byteArray.length; i++)
    {
      moreToDisplay = true;
      int nextByte = byteArray[i];
      // Java bytes are signed. For example, -1 becomes 255, so every value indexes the 256-entry
      // tables.
      if (nextByte < 0)
      {
        nextByte += 256;
      }

      // Format a new byte
      currentLine.append(byteToHex.substring(nextByte * 2, nextByte * 2 + 2));
      if (displayASCII)
      {
        rightFieldString = rightFieldString.concat(byteToAscii.substring(nextByte, nextByte + 1));
      }
      else
      {
        rightFieldString = rightFieldString.concat(byteToEbcdic.substring(nextByte, nextByte + 1));
      }

      // After every 4 bytes on the line add a space.  This forms a 32 bit field to improve readability.
      if (0 == (charCount + 1) % 4)
      {
        currentLine.append(" ");
      }

      if (pageWidth == charCount + 1)
      {
        // A row that ends exactly on the last byte leaves nothing for the partial-line step.
        moreToDisplay = false;

        // We've hit the end of the line: append the chars from the right
        // field, and restart building the next line:
        currentLine.append(rightFieldString);
        charCount = -1; // restart the byte counter; it is incremented below
        rightFieldString = rightFieldStringHeader;

        rowCount++;
        currentAddr += pageWidth;
        dataRows.add(currentLine.toString().concat(" |"));
        String newAddress = Long.toHexString(currentAddr);
        if (newAddress.length() < ptrSize)
        {
          newAddress = sixteenZeros.substring(0, ptrSize - newAddress.length()).concat(newAddress);
        }
        currentLine.setLength(0);
        currentLine.append(newAddress.concat(": "));
      }
      charCount++;
    }

    // If there's a partial line, add it too:
    if (moreToDisplay == true)
    {
      // With n bytes on the partial line, this adds 33 - 2n blanks. For example, 3 leftover bytes
      // get 27 blanks, so n must stay at 16 or less.
      currentLine.append(thirtyTwoBlanks.substring((rightFieldString.length() - 2) * 2 - 1)).append(rightFieldString);
      dataRows.add(currentLine.toString());
    }

    return dataRows;
  }





  //--------------------------------------------------------------------
  // Swaps the two bytes of a short.
  public static final short convertEndian(short inval)
  {
    // The short is promoted to int with sign extension, so the shifted-down high byte must be
    // masked. For example, 0x1234 becomes 0x3412, and the cast drops the bits above 16.
    return (short) ((inval << 8) | ((inval >>> 8) & 0xFF));
  }


  //--------------------------------------------------------------------
  public static final int convertEndian(int inval)
  {
    // This reverses all four bytes, for example 0x11223344 to 0x44332211. The arithmetic shift
    // right is safe because of the mask.
    return ((inval >>> 24) |
            (inval << 24) |
            ((inval <<  8) & 0x00FF0000) |
            ((inval >>  8) & 0x0000FF00));
  }


  //--------------------------------------------------------------------
  // Swaps the bytes of a long by swapping the bytes of each 32-bit half
  // and exchanging the two halves.
  public static final long convertEndian(long inval)
  {
    long msbField = inval & 0xFFFFFFFF00000000L;
    long lsbField = inval & 0x00000000FFFFFFFFL;

    // Split into the upper and lower 32-bit halves:
    int msb = (int) (msbField >>> 32);
    int lsb = (int) lsbField;

    msb = convertEndian(msb);
    lsb = convertEndian(lsb);

    // The swapped upper half becomes the lower half and vice versa:
    msbField = ((long) msb) & 0x00000000FFFFFFFFL;
    lsbField = (((long) lsb) << 32) & 0xFFFFFFFF00000000L;
    // The two fields share no bits, so adding equals OR-ing. For example, 0x0102030405060708
    // becomes 0x0807060504030201.
    return lsbField + msbField;
  }


  /** Parses a hex string (with or without a leading "0x") as a long.
    * Values of exactly 16 hex digits whose most significant digit is
    * greater than 7, which can only be represented as unsigned longs,
    * are also accepted and returned with the top bit set.
    * Returns 0 for a null string.
    * @throws NumberFormatException if the string is not a valid hex value.
    */
  public static final long parseLongHex(String s)
    throws java.lang.NumberFormatException
  {
    long retval = 0;
    if (null == s)
    {
      return retval;
    }
    // else

    // Normalize to upper case and trim off "0x":
    String normalizedS = stripOff0x(s);

    // Now try to parse it as a long:
    try
    {
      // Long.parseLong fails for values above Long.MAX_VALUE, such as "FFFFFFFFFFFFFFFF", which
      // the catch block recovers.
      retval = Long.parseLong(normalizedS, 16);
    }
    catch (NumberFormatException nfe1)
    {
      // We need to do some gymnastics here to handle inputs that can only
      // be represented as unsigned longs.  Basically, this forces us to
      // to handle the case where exactly 16 hex digits are passed in,
      // and the most significant hex digit is > 7.
      if (normalizedS.length() < 16)
      {
        // Fewer than 16 digits cannot overflow, so the failure must come from a bad character.
        throw nfe1;
      }
      // else

      // Check to see if it's bigger than the length of a long:
      if (normalizedS.length() > 16)
      {
        throw nfe1;
      }
      // else

      // Take the most significant hex digit, clear its top bit and set
      // the sign bit of the result instead:
      String msHex = normalizedS.substring(0,1);
      // A non-hex first character makes this parse throw NumberFormatException too.
      int msHexVal = Integer.parseInt(msHex, 16);
      // With a top digit of 0-7 the value fits in a long, so the original failure was a bad
      // character.
      if (msHexVal <= 7)
      {    
        throw nfe1;
      }
      // else
      String newMSHex = Integer.toString(msHexVal - 8, 16);
      normalizedS = newMSHex.concat(normalizedS.substring(1));
      retval = Long.parseLong(normalizedS, 16);
      // For example, "F000000000000001" is parsed as 7000000000000001, and setting the sign bit
      // gives 0xF000000000000001 as a negative long.
      retval |= 0x8000000000000000L;
    }

    return retval;
  }





  //------------------------------------------------------------------------
  // Searches the memory ranges of a dump for all occurrences of a byte
  // pattern.  Candidate offsets are stepped by alignBoundary within each
  // chunk read, hits past endAddr are not reported, and at most maxHits
  // addresses (as Longs) are returned.
  public static Vector findInMemory(Dump theDump,  // The dump in which we're searching
                                    byte targetValue[],   // The value(s) we're looking for
                                    long startAddr, // where to begin searching
                                    long endAddr,   // where to end searching
                                    int alignBoundary,
                                    int maxHits,
                                    boolean onlySameInstanceHits) // not used by the search
  {
    // Memory is read REFRESH_PAGE_SIZE bytes at a time, but the read
    // address only advances by INCREMENT_SIZE so that a value crossing
    // the end of one chunk is found in the next one:
    int REFRESH_PAGE_SIZE = 16384;
    // Each read fetches 16384 bytes but the scan position advances only 16000, so consecutive
    // reads overlap by 384 bytes. A match starting in the first 16000 bytes is found only if it
    // ends within the read, which holds for targets of up to 384 bytes.
    int INCREMENT_SIZE = 16000;
    long bytesInCheckedPages = 0;

    Vector instances = new Vector();
    // alignBoundary must be non-zero, because the long remainders below throw ArithmeticException
    // on 0.
    long fromAddr = startAddr;
    long toAddr = endAddr;
    MemoryRange memRanges[];

    // Round both ends of the search area up to the alignment boundary:
    if (0 != (fromAddr % alignBoundary))
    {
      // This rounds up to the next multiple. For example, with an alignment of 8, 0x1003 becomes
      // 0x1008, and the next line then subtracts a remainder of 0.
      fromAddr += (alignBoundary - (fromAddr % alignBoundary));
      fromAddr = fromAddr - (fromAddr % alignBoundary);
    }
    if (0 != (toAddr % alignBoundary))
    {
      toAddr += (alignBoundary - (toAddr % alignBoundary));
      toAddr = toAddr - (toAddr % alignBoundary);

      // An ending address no bigger than one alignment unit is negated:
      if (toAddr <= alignBoundary)
      {
        // For example, with an alignment of 8, an end of 5 rounds to 8 and becomes -8.
        // addressCompare treats -8 as larger than every non-negative address.
        toAddr = -toAddr;
      }
    }

    // Always make a new Vector, then determine if there are any hits:
    if (ADDRESS_LT == addressCompare(fromAddr, toAddr))
    {
      memRanges = theDump.getMemoryRanges();

      for (int i=0; i < memRanges.length; i++)
      {
        // If we've found the max, then stop now.
        if (instances.size() >= maxHits)
        {
          break;
        }

        long startRangeAddr = memRanges[i].getVaddr();
        long endRangeAddr = startRangeAddr + memRanges[i].getSize();

        // Make sure the start/end addresses of the memory range are
        // aligned on an "align" byte boundary:
        if (0 != (startRangeAddr % alignBoundary))
        {
          startRangeAddr += (alignBoundary - (startRangeAddr % alignBoundary));
        }
        if (0 != (endRangeAddr % alignBoundary))
        {
          endRangeAddr += (alignBoundary - (endRangeAddr % alignBoundary));
        }

        // Only search memory ranges that overlap the search area and
        // hold some data:
        if ((ADDRESS_GT == addressCompare(endAddr, startAddr)) &&
            (ADDRESS_LT == addressCompare(startAddr, endRangeAddr)) &&
            (ADDRESS_LT == addressCompare(startRangeAddr, endAddr)) &&
            (0 != memRanges[i].getSize()))
        {
          // If the memory range begins before startAddr, then skip to it:
          long currentAddr = startRangeAddr;
          if (ADDRESS_LT == addressCompare(currentAddr, startAddr))
          {
            currentAddr = fromAddr;
          }

          boolean rangeHasMoreData = true;
          while (true == rangeHasMoreData)
          {
            long startReadAddr = currentAddr;
            int incrementSize = INCREMENT_SIZE;
            // The dump may return null or fewer bytes than requested, and both cases end this
            // range.
            byte[] values = theDump.getMemoryBytes(currentAddr, REFRESH_PAGE_SIZE);
            int bytesRead = 0;
            if (null != values)
            {
              bytesInCheckedPages += values.length;
              bytesRead = values.length;
              if (REFRESH_PAGE_SIZE == values.length)
              {
                // Only on a full read does the address advance and the range continue.
                currentAddr += INCREMENT_SIZE;

                // Stop once we're past the end of the memory range or the
                // end of the search area:
                if ((ADDRESS_LT == addressCompare(endRangeAddr, currentAddr)) ||
                    (ADDRESS_LT == addressCompare(endAddr, currentAddr)))
                {
                  rangeHasMoreData = false;
                }
              }
              else
              {
                // A short read is the last one in this memory range:
                rangeHasMoreData = false;
                incrementSize = bytesRead;
              }
            }
            else
            {
              rangeHasMoreData = false;
            }

            int instOffset = 0;
            // A read shorter than the target cannot hold a match and is not scanned.
            if ((bytesRead > 0) && (bytesRead >= targetValue.length))
            {
              // On a full read only the first 16000 offsets are tried, because the next read
              // starts there. On a short read every byte read is tried.
              for (int offset = 0; offset < incrementSize; offset += alignBoundary)
              {
                int targetByte = 0;
                boolean matched = true;

                // Compare each byte to the successive bytes on this page:
                while ((true == matched) && (targetByte < targetValue.length) &&
                       (offset + targetByte < bytesRead))
                {
                  if (targetValue[targetByte] != values[offset + targetByte])
                  {
                    matched = false;
                  }
                  else
                  {
                    targetByte++;  // Skip to test the next target byte.
                  }
                }
                // A match cut off by the end of the data doesn't count:
                if ((true == matched) && (targetByte != targetValue.length))
                {
                  matched = false;
                }
                if (true == matched)
                {
                  long hitAddr = startReadAddr + offset;
                  // The end address is inclusive: a hit exactly at endAddr is reported.
                  if (ADDRESS_GT != addressCompare(hitAddr, endAddr))
                  {
                    Long match = new Long(hitAddr);
                    instances.add(match);
                    if (instances.size() == maxHits)
                    {
                      // Setting offset to incrementSize makes the following "offset +=
                      // alignBoundary" end the scan loop.
                      offset = incrementSize; // break from page scan loop
                      rangeHasMoreData = false;
                    }
                  }
                  else
                  {
                    // The hit was after the ending address, so this is
                    // the last page to scan:
                    rangeHasMoreData = false;
                  }
                }   // End "if the target value is here"
              }
            }
          } // End "while more data exists in this memory range" loop
        }
      } // End "for all memory ranges" loop
    }

    return instances;
  }





  //------------------------------------------------------------------------
  // Compares two addresses as unsigned values, so that addresses at or
  // above 0x80... (negative as Java longs) are greater than positive ones.
  // Returns one of the constants declared above.
  public static int addressCompare(long addr1, long addr2)
  {
    int retval = ADDRESSES_EQUAL;
    if (addr1 == addr2)
    {
      return retval;
    }

    // When both signs match, a signed comparison gives the same order as an unsigned one.
    if (((addr1 >= 0) && (addr2 >= 0)) ||
        ((addr1 < 0) && (addr2 < 0)))
    {
      if (addr1 > addr2)
      {
        retval = ADDRESS_GT;
      }
      else
      {
        retval = ADDRESS_LT;
      }
    }
    else
    {
      // A negative long is at or above 0x8000000000000000 unsigned, so it is the larger address.
      // For example, -1 compared with 1 gives ADDRESS_GT.
      if ((addr2 >= 0) && (addr1 < 0))
      {
        retval = ADDRESS_GT;
      }
      else if ((addr1 >= 0) && (addr2 < 0))
      {
        retval = ADDRESS_LT;
      }
    }

    return retval;
  }


  // A utility function to dereference a pointer.  The first character of
  // addrStr is skipped and the rest is parsed as the hex address of the
  // pointer.  Returns the pointed-to address in hex, or null if the
  // address is 0 or unreadable.
  public static String chainViaPtr(String addrStr,
                                   boolean chainVia2ndPtr)
  {
    String chainToAddr = null;
    // Trim the leading character and find the address of our pointer:
    long pointerAddr = DumpUtils.parseLongHex(DumpUtils.stripOff0x(addrStr.substring(1)));
    if (0L != pointerAddr)
    {
      Dump theDump = DumpConsole.getTheDump();
      try
      {
        // The result is unpadded hex. If readPtr throws IOException, the method returns null.
        chainToAddr = Long.toHexString(theDump.readPtr(pointerAddr));
      }
      catch (IOException ioe)
      {
      }
    }

    return chainToAddr;
  }


  //------------------------------------------------------------------------

  public static String stripOff0x(String num)
  {
    // Upper-casing first means both "0x" and "0X" are stripped, and the result is upper case, for
    // example "0xab" becomes "AB". A null num throws NullPointerException.
    String upperCaseNum = num.toUpperCase();
    if (upperCaseNum.startsWith("0X"))
    {
      upperCaseNum = upperCaseNum.substring(2);
    }
    return(upperCaseNum);
  }


  // Utility function that pads a hex number with leading zeros to the
  // pointer size of the dump.
  // NOTE: This fcn does not concern itself with non-hex numbers (negatives,
  // letters, etc.):  Callers should guarantee hex number inputs.
  // NOTE 2: This fcn will return the same string if it is already at
  // least as long as the pointer size.
  public static String padToPtrSize(String num)
  {
    String padNum = num;

    if (0 == ptrSize)
    {
      initPtrSize();
    }

    if (num.length() < ptrSize)
    {
      padNum = sixteenZeros.substring(0, ptrSize - num.length()).concat(num);
    }

    return padNum;
  }


  public static String padWithSpaces(String num, int size)
  {
    String padNum = num;

    // Cap our size to 16...
    if (size > 16)
    {
      // The cap keeps the substring within sixteenBlanks. For example, "ab" with size 6 gives
      // "    ab", and longer strings come back unchanged.
      size = 16;
    }

    int len = num.length();
    if (len < size)
    {
      padNum = sixteenBlanks.substring(0, size - len).concat(num);
    }

    return padNum;
  }


  // Sets the pointer size in hex digits from the bitness of the dump.
  private static void initPtrSize()
  {
    if (DumpConsole.getTheDump().is32bit())
    {
      // Eight hex digits cover a 32-bit pointer, and sixteen cover a 64-bit one.
      ptrSize = 8;
    }
    else
    {
      ptrSize = 16;
    }
  }


// The static tables used to created formatted memory.
// byteToHex--It is a giant string that contains the concatenation of
// each two digits hexadecimal number from 0x00 though 0xFF.
// byteToHex.substring(n*2,n*2+2) yields a string which contains
// the hexadecimal representation of the value 'n'.
// byteToAscii--This is another giant string that contains a lookup
// table to convert each possible byte value to an ASCII character.
// If byteToAscii.substring(n,n+1) yields a '.' then it means that the byte 'n'
// does not have a printable ASCII representation.
// byteToEbcdic--the same kind of lookup table for EBCDIC byte values.
// A '.' (or '\ufffd') means that the byte has no printable representation.

  public static String byteToHex = "000102030405060708090A0B0C0D0E0F101112131415161718191A1B1C1D1E1F202122232425262728292A2B2C2D2E2F303132333435363738393A3B3C3D3E3F404142434445464748494A4B4C4D4E4F505152535455565758595A5B5C5D5E5F606162636465666768696A6B6C6D6E6F707172737475767778797A7B7C7D7E7F808182838485868788898A8B8C8D8E8F909192939495969798999A9B9C9D9E9FA0A1A2A3A4A5A6A7A8A9AAABACADAEAFB0B1B2B3B4B5B6B7B8B9BABBBCBDBEBFC0C1C2C3C4C5C6C7C8C9CACBCCCDCECFD0D1D2D3D4D5D6D7D8D9DADBDCDDDEDFE0E1E2E3E4E5E6E7E8E9EAEBECEDEEEFF0F1F2F3F4F5F6F7F8F9FAFBFCFDFEFF";

  public static String byteToAscii = "................................ !\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`abcdefghijklmnopqrstuvwxyz{|}~.................................................................................................................................";

  public static String byteToEbcdic =
     "..........................................................................\ufffd.<(+|&.........!$*);\ufffd-/.........,%_>?..........:#@'=\".abcdefghi.......jklmnopqr........stuvwxyz...............`.......ABCDEFGHI.......JKLMNOPQR........STUVWXYZ......0123456789......";
}
