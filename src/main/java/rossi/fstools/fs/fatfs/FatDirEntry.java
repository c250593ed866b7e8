package rossi.fstools.fs.fatfs;

import rossi.fstools.fs.DiskStructure;
import rossi.fstools.fs.FsException;
import rossi.fstools.fs.FsUtils;
import rossi.fstools.fs.Inode;
import rossi.fstools.fs.InodePtr;

/**
 * Note that the FAT file system does not have inodes... In order to use the proper abstractions
 * here, for the rest of the driver, some form of inode is simulated; the get/setStart methods
 * get/set the start cluster
 */
public class FatDirEntry implements DiskStructure, Inode, InodePtr
{
  protected byte[] name;
  protected byte[] ext;
  protected byte attr;
  protected byte lcase;

  protected int ctimems;
  protected int ctime;
  protected int cdate;
  protected int adate;
  protected int starthi;
  protected int time;
  protected int date;
  protected int start;
  protected long size;

  protected byte hashValue;
  protected String longName;

  // cumulative days before each month (non-leap year)
  private static final int[] DAYS_BEFORE_MONTH = {0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334, 0, 0, 0, 0};

  public static final int ATTR_NONE = 0;
  public static final int ATTR_RO = 0x01;
  public static final int ATTR_HIDDEN = 0x02;
  public static final int ATTR_SYS = 0x04;
  public static final int ATTR_VOLUME = 0x08;
  public static final int ATTR_DIR = 0x10;
  public static final int ATTR_ARCH = 0x20;
  public static final int ATTR_LFN = 0x0f;

  public static final int CASE_LOWER_BASE = 0x08;
  public static final int CASE_LOWER_EXT = 0x10;

  public int getDataSize()
  {
    return 32;
  }

  public byte[] getNamePrefix()
  {
    return name;
  }

  public void setNamePrefix(byte[] aName)
  {
    name = aName;
  }

  public byte[] getExt()
  {
    return ext;
  }

  public void setExt(byte[] aExt)
  {
    ext = aExt;
  }

  public byte getAttr()
  {
    return attr;
  }

  public void setAttr(byte aAttr)
  {
    attr = aAttr;
  }

  public byte getLcase()
  {
    return lcase;
  }

  public void setLcase(byte aLcase)
  {
    lcase = aLcase;
  }

  public int getCtimems()
  {
    return ctimems;
  }

  public void setCtimems(int aCtimems)
  {
    ctimems = aCtimems;
  }

  public int getCtime()
  {
    return ctime;
  }

  public void setCtime(int aCtime)
  {
    ctime = aCtime;
  }

  public int getCdate()
  {
    return cdate;
  }

  public void setCdate(int aCdate)
  {
    cdate = aCdate;
  }

  public int getAdate()
  {
    return adate;
  }

  public void setAdate(int aAdate)
  {
    adate = aAdate;
  }

  public int getStartHi()
  {
    return starthi;
  }

  public void setStartHi(int aStarthi)
  {
    starthi = aStarthi;
  }

  public int getTime()
  {
    return time;
  }

  public void setTime(int aTime)
  {
    time = aTime;
  }

  public int getDate()
  {
    return date;
  }

  public void setDate(int aDate)
  {
    date = aDate;
  }

  public int getStart()
  {
    return start;
  }

  public void setStart(int aStart)
  {
    start = aStart;
  }

  public long getSize()
  {
    return size;
  }

  public void setSize(long aSize)
  {
    size = aSize;
  }

  /**
   * This simulates the mode_t value. Converts the attr flags into Linux-style
   * mode values: the file type comes from the directory flag, and each
   * permission bit is derived from whether a particular attr flag is set.
   */
  public int getMode()
  {
    int mode = 0;
    int attr = getAttr();

    // 0040000 and 0100000 are the directory and regular-file type bits that FatFileSystem tests
    // with the 0170000 mask.
    if ((attr & ATTR_DIR) != 0)
      mode |= 0040000;
    else
      mode |= 0100000;

    // writable unless read-only
    if ((attr & ATTR_RO) == 0)
      mode |= 0222;

    // Hidden clears owner read, system clears group read and archive clears other read; a volume
    // label gains other execute.
    if ((attr & ATTR_HIDDEN) == 0)
      mode |= 0400;

    if ((attr & ATTR_SYS) == 0)
      mode |= 040;

    if ((attr & ATTR_ARCH) == 0)
      mode |= 4;

    if ((attr & ATTR_VOLUME) != 0)
      mode |= 1;

    return mode;
  }

  public void setMode(int aMode)
  {
    // Mode, link count, owner and times cannot be changed through this class; every such setter
    // throws.
    throw new UnsupportedOperationException("Not supported.");
  }

  /**
   * Every entry reports one link, and owner and group 0.
   */
  public long getNumLinks()
  {
    return 1;
  }

  public void setNumLinks(long aNumLinks)
  {
    throw new UnsupportedOperationException("Not supported.");
  }

  public long getUserId()
  {
    return 0;
  }

  public void setUserId(long aUserId)
  {
    throw new UnsupportedOperationException("Not supported.");
  }

  public long getGroupId()
  {
    return 0;
  }

  public void setGroupId(long aGroupId)
  {
    throw new UnsupportedOperationException("Not supported.");
  }

  /*
   * only have date info for access time
   */
  public long getAccessTime()
  {
    // Access time has no time-of-day field, so it falls on midnight of that day.
    return date_dos2unix(0, getAdate());
  }

  public void setAccessTime(long aAccessTime)
  {
    throw new UnsupportedOperationException("Not supported.");
  }

  public long getModifyTime()
  {
    return date_dos2unix(getTime(), getDate());
  }

  public void setModifyTime(long aModifyTime)
  {
    throw new UnsupportedOperationException("Not supported.");
  }

  public long getChangedTime()
  {
    return date_dos2unix(getCtime(), getCdate());
  }

  public void setChangedTime(long aChangedTime)
  {
    throw new UnsupportedOperationException("Not supported.");
  }

  /*
   * converts a DOS time/date pair into seconds since the Unix epoch;
   * 3653 shifts the day count from the DOS epoch (1980) to the Unix epoch (1970)
   */
  protected int date_dos2unix(int time, int date)
  {
    int month, year;

    /* first subtract and mask after that... Otherwise, if
       date bit 5 is set, it'll overflow and clear bit 4, too! */
    month = ((date >> 5) - 1) & 15;
    year = date >> 9;
    // In time, bits 0-4 hold seconds in 2-second units, bits 5-10 minutes and bits 11-15 hours. In
    // date, bits 0-4 hold the day, 5-8 the month and 9-15 the years since 1980. The constant 3653
    // already counts the leap day of 1980, year / 4 adds the later leap years, and one day is
    // taken back before March of a leap year. Example: date 0x0021 (year 0, month 1, day 1) with
    // time 0 gives 86400 * 3652 = 315532800. No time zone is applied.
    return (time & 31) * 2 + 60 * ((time >> 5) & 63) + (time >> 11) * 3600
        + 86400 * ((date & 31) - 1 + DAYS_BEFORE_MONTH[month] + (year / 4) + year * 365
        - ((year & 3) == 0 && month < 2 ? 1 : 0) + 3653);
  }

  public byte getHashValue()
  {
    return hashValue;
  }

  public String getLongName()
  {
    return longName;
  }

  public void setLongName(String aLongName)
  {
    longName = aLongName;
  }

  /**
   * Returns the longName if set, or shortName otherwise
   */
  public String getName()
  {
    // Only null falls back to the short name; an empty long name is returned as it is.
    String name = getLongName();
    if (name == null)
      name = getShortName();
    return name;
  }

  /**
   * The hash value is a combination of the short name bytes
   */
  private void computeHash()
  {
    // Each step rotates the 8-bit value right by one and adds the next byte, wrapping modulo 256;
    // e.g. 0x03 rotates to 0x81. name and ext must hold at least 8 and 3 bytes.
    hashValue = 0;
    // use ascii value of short name; first 8 and next 3 chars
    for (int i = 0; i < 8; i++)
    {
      // rotate one bit right
      hashValue = (byte) ((((hashValue & 0xfe) >> 1) | ((hashValue & 1) << 7)) & 0xff);
      hashValue += name[i];
    }
    for (int i = 0; i < 3; i++)
    {
      hashValue = (byte) ((((hashValue & 0xfe) >> 1) | ((hashValue & 1) << 7)) & 0xff);
      hashValue += ext[i];
    }
  }

  /**
   * trim removes the space padding of both fields. The lcase bits lower-case each part on its own,
   * and the dot is added only for a non-empty extension. Example: "README  " and "TXT" with
   * CASE_LOWER_EXT give "README.txt".
   */
  public String getShortName()
  {
    String shortName = null;
    String trimmedExt = null;

    try
    {
      shortName = new String(name, "ISO-8859-1").trim();
      trimmedExt = new String(ext, "ISO-8859-1").trim();
    }
    catch (Exception ex)
    {
      // shouldn't happen
    }

    if ((getLcase() & CASE_LOWER_BASE) != 0)
      shortName = shortName.toLowerCase();

    if ((getLcase() & CASE_LOWER_EXT) != 0)
      trimmedExt = trimmedExt.toLowerCase();

    if (trimmedExt.length() > 0)
      shortName = shortName + "." + trimmedExt;

    return shortName;
  }

  public void loadFromBuffer(byte[] buffer, int offset) throws FsException
  {
    // Name and extension are copied into fresh arrays, so later changes to the buffer do not alter
    // this entry.
    name = new byte[8];
    System.arraycopy(buffer, offset + 0, name, 0, 8);

    ext = new byte[3];
    System.arraycopy(buffer, offset + 8, ext, 0, 3);

    attr = buffer[offset + 11];
    lcase = buffer[offset + 12];
    ctimems = buffer[offset + 13] & 0xff;
    setCtime(FsUtils.getU16(buffer, offset + 14));
    setCdate(FsUtils.getU16(buffer, offset + 16));
    setAdate(FsUtils.getU16(buffer, offset + 18));
    setStartHi(FsUtils.getU16(buffer, offset + 20));
    setTime(FsUtils.getU16(buffer, offset + 22));
    setDate(FsUtils.getU16(buffer, offset + 24));
    setStart(FsUtils.getU16(buffer, offset + 26));
    setSize(FsUtils.getU32(buffer, offset + 28));

    // The hash is taken from the bytes as loaded; setNamePrefix and setExt do not recompute it.
    computeHash();
  }
}
