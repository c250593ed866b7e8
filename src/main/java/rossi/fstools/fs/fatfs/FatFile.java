package rossi.fstools.fs.fatfs;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import rossi.fstools.fs.File;
import rossi.fstools.fs.FsException;
import rossi.fstools.io.BlockReader;

/**
 * The contents of a file or directory, held in the clusters of its chain. Reading ends at the size
 * or at the end of the chain, whichever comes first.
 */
public class FatFile implements File
{
  protected FatSuperBlock sb;
  protected long size;
  private BlockReader blockReader;
  private List<Integer> clusters = new ArrayList<Integer>();

  public FatFile(FatSuperBlock sb, long size, BlockReader br)
  {
    this.sb = sb;
    this.size = size;
    blockReader = br;
  }

  /**
   * Appends the next cluster of the chain.
   */
  public void add(int cluster)
  {
    clusters.add(cluster);
  }

  /**
   * @return how many bytes can be read
   */
  protected long getLength()
  {
    return Math.min(size, (long) clusters.size() * sb.getSectorsPerCluster() * sb.getSectorSize());
  }

  /**
   * Cluster 2 starts at the first data sector, and each cluster is getSectorsPerCluster sectors.
   * @return the sector holding the byte at position
   */
  protected long getSector(long position)
  {
    long sectorInFile = position / sb.getSectorSize();
    int cluster = clusters.get((int) (sectorInFile / sb.getSectorsPerCluster()));
    return sb.getFirstDataSector() + (long) (cluster - 2) * sb.getSectorsPerCluster()
        + sectorInFile % sb.getSectorsPerCluster();
  }

  public int read(long position, byte[] buffer, int offset, int length) throws FsException, IOException
  {
    long end = getLength();
    if (position >= end)
      return -1;
    length = (int) Math.min(length, end - position);

    // copy sector by sector; only the first one may be entered past its start
    int done = 0;
    while (done < length)
    {
      byte[] sector = blockReader.getBlock(getSector(position + done));
      int sectorOffset = (int) ((position + done) % sb.getSectorSize());
      int n = Math.min(length - done, sector.length - sectorOffset);
      System.arraycopy(sector, sectorOffset, buffer, offset + done, n);
      done += n;
    }
    return done;
  }
}
