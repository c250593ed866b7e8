/*
 * Holds one ext2 block group descriptor: where the group's block bitmap, inode bitmap and inode
 * table sit, and its free block, free inode and directory counts. loadFromBuffer fills every field
 * from a record at a given offset, after which the getters expose the values; the setters only
 * store what they are given.
 */
package rossi.fstools.fs.ext2fs;

import rossi.fstools.fs.DiskStructure;
import rossi.fstools.fs.FsException;
import rossi.fstools.fs.FsUtils;

public class GroupDesc implements DiskStructure
{
  protected long blockBitmap;
  protected long inodeBitmap;
  protected long inodeTable;
  protected int freeBlocks;
  protected int freeInodes;
  protected int usedDirs;

  public int getDataSize()
  {
    return 32;
  }

  public long getBlockBitmap()
  {
    return blockBitmap;
  }

  public void setBlockBitmap(long aBlockBitmap)
  {
    blockBitmap = aBlockBitmap;
  }

  public long getInodeBitmap()
  {
    return inodeBitmap;
  }

  public void setInodeBitmap(long aInodeBitmap)
  {
    inodeBitmap = aInodeBitmap;
  }

  public long getInodeTable()
  {
    return inodeTable;
  }

  public void setInodeTable(long aInodeTable)
  {
    inodeTable = aInodeTable;
  }

  public int getFreeBlocks()
  {
    return freeBlocks;
  }

  public void setFreeBlocks(int aFreeBlocks)
  {
    freeBlocks = aFreeBlocks;
  }

  public int getFreeInodes()
  {
    return freeInodes;
  }

  public void setFreeInodes(int aFreeInodes)
  {
    freeInodes = aFreeInodes;
  }

  public int getUsedDirs()
  {
    return usedDirs;
  }

  public void setUsedDirs(int aUsedDirs)
  {
    usedDirs = aUsedDirs;
  }

  public void loadFromBuffer(byte[] buffer, int offset) throws FsException
  {
    // Three 32-bit locations come first at 0, 4 and 8, then three 16-bit counts at 12, 14 and 16;
    // bytes 18 to 31 of the 32 reported by getDataSize are not read.
    setBlockBitmap(FsUtils.getU32(buffer, offset + 0));
    setInodeBitmap(FsUtils.getU32(buffer, offset + 4));
    setInodeTable(FsUtils.getU32(buffer, offset + 8));
    setFreeBlocks(FsUtils.getU16(buffer, offset + 12));
    setFreeInodes(FsUtils.getU16(buffer, offset + 14));
    setUsedDirs(FsUtils.getU16(buffer, offset + 16));
  }
}
