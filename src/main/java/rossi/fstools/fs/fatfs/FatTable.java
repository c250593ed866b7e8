package rossi.fstools.fs.fatfs;

import java.io.IOException;

import rossi.fstools.fs.FsException;
import rossi.fstools.fs.FsUtils;
import rossi.fstools.io.BlockReader;

// Reads entries of the file allocation table. The position of an entry is
// (cluster * bits per fat entry) / (8 * sector size) sectors past the start of the table.
public class FatTable
{
  private FatSuperBlock sb;
  private BlockReader blockReader;
  private int eof;
  private int bad;
  private int fatStart;

  private static int EOF_FAT12 = 0x0ff8;
  private static int EOF_FAT16 = 0xfff8;
  private static int EOF_FAT32 = 0xffffff8;
  private static int BAD_FAT12 = 0x0ff7;
  private static int BAD_FAT16 = 0xFFF7;
  private static int BAD_FAT32 = 0xFFFFFF7;

  /**
   * The markers are fixed once from getFatBits. fatStart is the first sector after the reserved
   * area, so only the first FAT copy is read, and the reader must already use sector-sized blocks.
   */
  public FatTable(FatSuperBlock sb, BlockReader br)
  {
    this.sb = sb;
    blockReader = br;
    if (sb.getFatBits() == 32)
    {
      eof = EOF_FAT32;
      bad = BAD_FAT32;
    }
    else if (sb.getFatBits() == 16)
    {
      eof = EOF_FAT16;
      bad = BAD_FAT16;
    }
    else // fat 12
    {
      eof = EOF_FAT12;
      bad = BAD_FAT12;
    }
    fatStart = sb.getReservedSectors();
  }

  // every value with all the eof marker bits set counts as end of chain
  public boolean isEOF(int cluster)
  {
    // For FAT32 this mask ignores the top four bits of an entry; on FAT16, 0xfff8 through 0xffff
    // all end a chain.
    return (cluster & eof) == eof;
  }

  public boolean isBad(int cluster)
  {
    return cluster == bad;
  }

  public boolean isFree(int cluster)
  {
    return cluster == 0;
  }

  public int lookup(int cluster) throws FsException, IOException
  {
    // fat12 packs 2 entries into 3 bytes: locate the pair through the even
    // cluster number and pick the entry by the lowest bit afterwards
    int tmpcluster = sb.getFatBits() == 12 ? cluster & ~0x01 : cluster;
    byte[] buffer;
    int entry;

    // Example: FAT16 with 512-byte sectors, cluster 300. 300 * 16 = 4800 bits, so sector is 4800 /
    // 4096 = 1 and sectorOffset is (4800 - 4096) / 16 = 44. The entry is the 16 bits at byte 88 of
    // FAT sector 1.
    int sector = tmpcluster * sb.getFatBits() / (sb.getSectorSize() * 8);
    int sectorOffset = (tmpcluster * sb.getFatBits() - sector * sb.getSectorSize() * 8) / sb.getFatBits();
    buffer = blockReader.getBlock(fatStart + sector);

    switch (sb.getFatBits())
    {
      case 12:
        // for fat12, make sure the number of bytes is a multiple of 3
        int sectorAlignment = sector * sb.getSectorSize() % 3;
        sectorAlignment = (3 - sectorAlignment) % 3;
        // Example for FAT12: cluster 5 shares a pair with cluster 4. 4 * 12 = 48 bits gives
        // sectorOffset 4 in sector 0 and firstByte 6. The odd entry is the high nibble of byte 7
        // plus byte 8 shifted left by 4.
        int firstByte = (sectorOffset/2)*3+sectorAlignment;
        // an entry pair may span into the next sector
        if (firstByte+3 >= buffer.length)
        {
          // The next FAT sector is appended so that all three bytes of the pair can be read from
          // one array.
          byte[] newbuffer = new byte[buffer.length*2];
          System.arraycopy(buffer, 0, newbuffer, 0, buffer.length);
          System.arraycopy(blockReader.getBlock(fatStart + sector + 1), 0, newbuffer, buffer.length, buffer.length);
          buffer = newbuffer;
        }

        // see comments above
        if (cluster % 2 == 0)
          entry = buffer[firstByte + 0] & 0x00ff |
                  (buffer[firstByte + 1] & 0x000f) << 8;
        else
          entry = (buffer[firstByte + 1] & 0x00f0) >> 4 |
                  (buffer[firstByte + 2] & 0x00ff) << 4;
        break;
      case 16:
        entry = FsUtils.getU16(buffer, sectorOffset*2);
        break;
      case 32:
        entry = (int)(FsUtils.getU32(buffer, sectorOffset*4));
        break;
      default:
        throw new FsException("Invalid number of bits per fat entry.");
    }
    return entry;
  }
}
