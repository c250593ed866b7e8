/*
 * Checks that GroupDesc decodes a group descriptor that starts partway into a buffer, reading each
 * field as an unsigned little-endian number.
 */
package rossi.fstools.fs.ext2fs;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GroupDescTest
{
  @Test
  public void decodesDescriptorAtOffset() throws Exception
  {
    // eight bytes before the descriptor; numbers with their top bit set stay unsigned
    byte[] buffer = new byte[40];
    byte[] desc = {3, 0, 0, (byte) 0x80, 4, 1, 0, 0, 5, 0, 2, 0, (byte) 0xfe, (byte) 0xff, 7, 0, 2, 1};
    System.arraycopy(desc, 0, buffer, 8, desc.length);
    GroupDesc gd = new GroupDesc();
    gd.loadFromBuffer(buffer, 8);
    // The bytes 3, 0, 0, 0x80 give 0x80000003, which stays positive as a long.
    assertEquals(0x80000003L, gd.getBlockBitmap());
    assertEquals(0x104L, gd.getInodeBitmap());
    assertEquals(0x20005L, gd.getInodeTable());
    // The bytes 0xfe, 0xff give 65534, not -2.
    assertEquals(0xfffe, gd.getFreeBlocks());
    assertEquals(7, gd.getFreeInodes());
    assertEquals(0x102, gd.getUsedDirs());
  }
}
