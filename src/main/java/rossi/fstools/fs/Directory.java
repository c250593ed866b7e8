package rossi.fstools.fs;

import java.io.IOException;
import java.util.Map;

/**
 * The entries of a directory.
 */
public interface Directory extends FsObject
{
  /**
   * @return the entries by name, in the order they stand on disk
   */
  public Map<String, InodePtr> getEntries() throws FsException, IOException;
}
