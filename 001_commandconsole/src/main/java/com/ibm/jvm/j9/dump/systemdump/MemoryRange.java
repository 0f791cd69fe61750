package com.ibm.jvm.j9.dump.systemdump;

/** One range of memory held by a system dump: a PT_LOAD segment of an
  * ELF core file, with the file offset of its bytes.
  */
public class MemoryRange {

  private final long vaddr;
  private final long size;
  final long fileOffset;

  MemoryRange(long vaddr, long size, long fileOffset)
  {
    this.vaddr = vaddr;
    this.size = size;
    this.fileOffset = fileOffset;
  }

  /** @return The first virtual address of the range. */
  public long getVaddr()
  {
    return vaddr;
  }

  /** @return The number of bytes the dump holds for the range (p_filesz). */
  public long getSize()
  {
    return size;
  }

  /** @return The address space id: 0, since an ELF core holds one address space. */
  public int getAsid()
  {
    return 0;
  }
}
