package rossi.fstools.fs;

/**
 * The attributes of one file or directory, in the style of a Unix inode. Times are seconds since
 * the Unix epoch.
 */
public interface Inode
{
  public int getMode();

  public void setMode(int aMode);

  public long getNumLinks();

  public void setNumLinks(long aNumLinks);

  public long getUserId();

  public void setUserId(long aUserId);

  public long getGroupId();

  public void setGroupId(long aGroupId);

  public long getAccessTime();

  public void setAccessTime(long aAccessTime);

  public long getModifyTime();

  public void setModifyTime(long aModifyTime);

  public long getChangedTime();

  public void setChangedTime(long aChangedTime);

  public long getSize();

  public void setSize(long aSize);
}
