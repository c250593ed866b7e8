package rossi.fstools.io;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Reads an image file in blocks of a settable size.
 */
public class BlockReader
{
  private RandomAccessFile file;
  private int blockSize;

  public BlockReader(String path) throws IOException
  {
    file = new RandomAccessFile(path, "r");
  }

  public void setBlockSize(int aBlockSize)
  {
    blockSize = aBlockSize;
  }

  /**
   * Reads block n at the current block size; a block past the end of the image throws an
   * EOFException.
   */
  public byte[] getBlock(long n) throws IOException
  {
    byte[] block = new byte[blockSize];
    file.seek(n * blockSize);
    file.readFully(block);
    return block;
  }

  public void close() throws IOException
  {
    file.close();
  }
}
