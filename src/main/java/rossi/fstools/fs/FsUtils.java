package rossi.fstools.fs;

/**
 * Reads the unsigned little-endian numbers that FAT and ext2 store on disk.
 */
public class FsUtils
{
  public static int getU16(byte[] buffer, int offset)
  {
    return (buffer[offset] & 0xff) | (buffer[offset + 1] & 0xff) << 8;
  }

  public static long getU32(byte[] buffer, int offset)
  {
    return getU16(buffer, offset) | (long) getU16(buffer, offset + 2) << 16;
  }
}
