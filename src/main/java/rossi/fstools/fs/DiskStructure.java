package rossi.fstools.fs;

/**
 * A record of fixed size, decoded from its on-disk bytes.
 */
public interface DiskStructure
{
  public int getDataSize();

  public void loadFromBuffer(byte[] buffer, int offset) throws FsException;
}
