/*
 * Parses a FAT boot sector into one set of fields shared by FAT12, FAT16 and FAT32 and derives the
 * volume layout from them. loadFromBuffer must run first: it reads every field at a fixed offset
 * whatever the variant and rejects zero counts, sector sizes that are not a power of two of at
 * least 512, and bad cluster or root entry sizes. getNumSectors, getNumClusters, getFatBits and
 * getFirstDataSector then compute from those fields. getFatBits falls back on getNumClusters, and
 * getFirstDataSector relies on getFatBits.
 */
package rossi.fstools.fs.fatfs;

import rossi.fstools.fs.FsException;
import rossi.fstools.fs.FsUtils;
import rossi.fstools.fs.SuperBlock;

public class FatSuperBlock implements SuperBlock
{
  // This encompasses both the FAT12, FAT16 and FAT32 superblocks.
  // The calling code is expected to know which version it's trying to read and call the
  // appropriate method only after the field has been set to the proper state.
  // Some fields are only used by FAT32, others only used by FAT16 or FAT12.
  // They are all defined here anyway.
  protected byte[] bootStrap;
  protected String systemId;
  protected int sectorSize; // equivalent of blocksize in ext2
  protected int sectorsPerCluster;
  protected int reservedSectors; // starting relative to sb sector
  protected int numFATs;
  protected int rootDirEntries;
  protected int sectors;
  protected byte media;
  protected int fatLength; // zero on fat32
  protected int sectorsPerTrack;
  protected int heads;
  protected long hiddenSectors;
  protected long totalSectors; // used when the 16-bit sector count is zero
  protected long fat32Length; // zero on fat12/fat16
  protected int flags;
  protected int version;
  protected long rootCluster;
  protected int infoSector;
  protected int backupBootSector;

  /**
   * Only MAX_FAT12 is used here, as the cluster count above which getFatBits reports FAT16.
   */
  public static final int MAX_FAT12 = 0xFF4;
  public static final int MAX_FAT16 = 0xFFF4;
  public static final int MAX_FAT32 = 0xFFFFFF4;
  /**
   * Bytes per directory entry, taken from FatDirEntry (32); it turns the root entry count into
   * sectors and sectors into entries.
   */
  private static final int DIRENTRY_SIZE = new FatDirEntry().getDataSize();

  public byte[] getBootStrap()
  {
    return bootStrap;
  }

  public void setBootStrap(byte[] aBootStrap)
  {
    bootStrap = aBootStrap;
  }

  public String getSystemId()
  {
    return systemId;
  }

  public void setSystemId(String aSystemId)
  {
    systemId = aSystemId;
  }

  public int getSectorSize()
  {
    return sectorSize;
  }

  public void setSectorSize(int aSectorSize)
  {
    sectorSize = aSectorSize;
  }

  public int getSectorsPerCluster()
  {
    return sectorsPerCluster;
  }

  public void setSectorsPerCluster(int aSectorsPerCluster)
  {
    sectorsPerCluster = aSectorsPerCluster;
  }

  public int getReservedSectors()
  {
    return reservedSectors;
  }

  public void setReservedSectors(int aReservedSectors)
  {
    reservedSectors = aReservedSectors;
  }

  public int getNumFATs()
  {
    return numFATs;
  }

  public void setNumFATs(int aNumFATs)
  {
    numFATs = aNumFATs;
  }

  public int getRootDirEntries()
  {
    return rootDirEntries;
  }

  public void setRootDirEntries(int aRootDirEntries)
  {
    rootDirEntries = aRootDirEntries;
  }

  public int getSectors()
  {
    return sectors;
  }

  public void setSectors(int aSectors)
  {
    sectors = aSectors;
  }

  public byte getMedia()
  {
    return media;
  }

  public void setMedia(byte aMedia)
  {
    media = aMedia;
  }

  public int getFatLength()
  {
    return fatLength;
  }

  public void setFatLength(int aFatLength)
  {
    fatLength = aFatLength;
  }

  public int getSectorsPerTrack()
  {
    return sectorsPerTrack;
  }

  public void setSectorsPerTrack(int aSectorsPerTrack)
  {
    sectorsPerTrack = aSectorsPerTrack;
  }

  public int getHeads()
  {
    return heads;
  }

  public void setHeads(int aHeads)
  {
    heads = aHeads;
  }

  public long getHiddenSectors()
  {
    return hiddenSectors;
  }

  public void setHiddenSectors(long aHiddenSectors)
  {
    hiddenSectors = aHiddenSectors;
  }

  public long getTotalSectors()
  {
    return totalSectors;
  }

  public void setTotalSectors(long aTotalSectors)
  {
    totalSectors = aTotalSectors;
  }

  public long getFat32Length()
  {
    return fat32Length;
  }

  public void setFat32Length(long aFat32Length)
  {
    fat32Length = aFat32Length;
  }

  public int getFlags()
  {
    return flags;
  }

  public void setFlags(int aFlags)
  {
    flags = aFlags;
  }

  public int getVersion()
  {
    return version;
  }

  public void setVersion(int aVersion)
  {
    version = aVersion;
  }

  public long getRootCluster()
  {
    return rootCluster;
  }

  public void setRootCluster(long aRootCluster)
  {
    rootCluster = aRootCluster;
  }

  public int getInfoSector()
  {
    return infoSector;
  }

  public void setInfoSector(int aInfoSector)
  {
    infoSector = aInfoSector;
  }

  public int getBackupBootSector()
  {
    return backupBootSector;
  }

  public void setBackupBootSector(int aBackupBootSector)
  {
    backupBootSector = aBackupBootSector;
  }

  public long getNumSectors()
  {
    // fat32 sometimes has 16-bit zero
    long sectors = getSectors();
    // A zero 16-bit count means the real count is held in the 32-bit totalSectors field.
    if (sectors == 0)
      sectors = getTotalSectors();
    return sectors;
  }

  public long getNumClusters()
  {
    long totalSectors = getNumSectors();
    // fat32 sometimes has 16-bit field set, others have 32-bit
    int fatSectors = getFatLength() == 0 && getFat32Length() > 0 ? (int)getFat32Length() : getFatLength();
    // Every FAT copy is excluded from the data area; with a length of 9 and 2 copies that is 18
    // sectors.
    fatSectors *= getNumFATs();
    // Fixed root directory size in sectors, e.g. 224 entries * 32 / 512 = 14; it is 0 when
    // rootDirEntries is 0.
    int rootDirSectors = (getRootDirEntries() * DIRENTRY_SIZE) / getSectorSize();
    // Worked case: 2880 total - 1 reserved - 14 root - 18 FAT = 2847 data sectors, which gives
    // 2847 clusters at 1 sector per cluster.
    long dataAreaSectors = totalSectors - getReservedSectors() - rootDirSectors - fatSectors;
    // Integer division drops a trailing partial cluster; loadFromBuffer rejects a zero
    // sectorsPerCluster.
    return dataAreaSectors / getSectorsPerCluster();
  }

  // dependant on methods getNumClusters()
  public int getFatBits()
  {
    // fat32 sometimes has 16-bit field set, others have 32-bit
    if (getFatLength() == 0 && getFat32Length() > 0)
      return 32;
    // determination of fat16/fat12 is based solely upon number of clusters
    if (getNumClusters() > MAX_FAT12)
      return 16;
    else
      return 12;
  }

  /**
   * @return an index in terms of sector size (not in bytes or in blocks)
   */
  public int getFirstDataSector()
  {
    // Uses the 32-bit FAT length only when getFatBits reports FAT32, which uses the same fatLength
    // == 0 test as getNumClusters.
    int fatLength = getFatBits() == 32 ? (int)getFat32Length() : getFatLength();
    // With the values above: 1 reserved + 2 * 9 FAT + 14 root = sector 33 as the first data
    // sector.
    int rootDirLen = (getRootDirEntries() * DIRENTRY_SIZE) / getSectorSize();
    return getReservedSectors() +
           (getNumFATs() * fatLength) +
           rootDirLen;
  }

  public int getDataSize()
  {
    return 512;
  }

  public void loadFromBuffer(byte[] buffer, int offset) throws FsException
  {
    bootStrap = new byte[3];
    System.arraycopy(buffer, offset + 0, bootStrap, 0, 3);
    try
    {
      // ISO-8859-1 maps each byte to exactly one char, so the 8 bytes always give an 8-character
      // id.
      systemId = new String(buffer, offset + 3, 8, "ISO-8859-1");
    }
    catch(Exception ex)
    { // shouldn't happen
      // Rethrows the encoding failure as FsException and keeps the original as its cause, so
      // callers only handle FsException.
      FsException fsex = new FsException(ex.getMessage());
      fsex.initCause(ex);
      throw fsex;
    }

    setSectorSize(FsUtils.getU16(buffer, offset + 11));
    // Masked with 0xff so that counts above 127 stay positive.
    setSectorsPerCluster(buffer[offset + 13] & 0xff);
    setReservedSectors(FsUtils.getU16(buffer, offset + 14));
    setNumFATs(buffer[offset + 16]);
    setRootDirEntries(FsUtils.getU16(buffer, offset + 17));
    setSectors(FsUtils.getU16(buffer, offset + 19));
    setMedia(buffer[offset + 21]);
    setFatLength(FsUtils.getU16(buffer, offset + 22));
    setSectorsPerTrack(FsUtils.getU16(buffer, offset + 24));
    setHeads(FsUtils.getU16(buffer, offset + 26));
    setHiddenSectors(FsUtils.getU32(buffer, offset + 28));
    setTotalSectors(FsUtils.getU32(buffer, offset + 32));
    // Read for every variant; getFatBits and getNumClusters consult fat32Length only when the
    // 16-bit fatLength is zero.
    setFat32Length(FsUtils.getU32(buffer, offset + 36));
    setFlags(FsUtils.getU16(buffer, offset + 40));
    setVersion(FsUtils.getU16(buffer, offset + 42));
    setRootCluster(FsUtils.getU32(buffer, offset + 44));
    setInfoSector(FsUtils.getU16(buffer, offset + 48));
    setBackupBootSector(FsUtils.getU16(buffer, offset + 50));

    // verify some values
    if (getReservedSectors() == 0)
      throw new FsException("Invalid number of reserved sectors.\n");
    if (getNumFATs() == 0)
      throw new FsException("Invalid number of FATs.\n");
    if (getSectorsPerTrack() == 0)
      throw new FsException("Invalid sectors per track.\n");
    if (getHeads() == 0)
      throw new FsException("Invalid number of heads.\n");
    if (getHeads() == 0)
      throw new FsException("Invalid number of heads.\n");
    // x & (x - 1) clears the lowest set bit, so it is zero only for powers of two: 512 passes, and
    // 768 fails because 768 & 767 = 512.
    if (getSectorSize() == 0 || (getSectorSize() & (getSectorSize()-1)) != 0 || getSectorSize() < 512)
      throw new FsException("Invalid logical sector size.\n");
    // The same power-of-two test; it also keeps getNumClusters from dividing by zero.
    if (getSectorsPerCluster() == 0 || (getSectorsPerCluster() & (getSectorsPerCluster()-1)) != 0)
      throw new FsException("Invalid sectors per cluster.\n");

    // The BPB_RootEntCnt value multiplied by 32 should be an even multiple of BPB_BytesPerSec
    int dirEntriesPerSector = getSectorSize() / DIRENTRY_SIZE;
    // The sector size is at least 512 here, so there are at least 16 entries per sector and the
    // modulus cannot divide by zero. With 512-byte sectors, 224 entries pass and 100 fail. A count
    // of 0, as on FAT32, passes.
    if (getRootDirEntries() % dirEntriesPerSector != 0)
      throw new FsException("Invalid number of root directory entries.\n");
  }
}
