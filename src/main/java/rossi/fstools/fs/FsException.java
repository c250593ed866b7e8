package rossi.fstools.fs;

/**
 * Thrown when the data on disk cannot be parsed or followed.
 */
public class FsException extends Exception
{
  public FsException(String aMessage)
  {
    super(aMessage);
  }
}
