package rossi.fstools.fs;

import java.io.IOException;

/**
 * The contents of a file.
 */
public interface File extends FsObject
{
  /**
   * Copies up to length bytes of the contents, from position on, into buffer at offset.
   * @return the number of bytes copied, or -1 at the end of the file
   */
  public int read(long position, byte[] buffer, int offset, int length) throws FsException, IOException;
}
