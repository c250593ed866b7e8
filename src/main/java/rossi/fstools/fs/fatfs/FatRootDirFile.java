package rossi.fstools.fs.fatfs;

import rossi.fstools.io.BlockReader;

/**
 * The fixed root directory area of FAT12 and FAT16: getRootDirEntries() entries of 32 bytes,
 * right after the FATs.
 */
public class FatRootDirFile extends FatFile
{
  public FatRootDirFile(FatSuperBlock sb, BlockReader br)
  {
    super(sb, sb.getRootDirEntries() * 32L, br);
  }

  protected long getLength()
  {
    return size;
  }

  protected long getSector(long position)
  {
    return sb.getReservedSectors() + sb.getNumFATs() * sb.getFatLength() + position / sb.getSectorSize();
  }
}
