package rossi.fstools.fs.fatfs;

import java.io.IOException;

import rossi.fstools.fs.Directory;
import rossi.fstools.fs.File;
import rossi.fstools.fs.FileSystem;
import rossi.fstools.fs.FsException;
import rossi.fstools.fs.FsObject;
import rossi.fstools.fs.Inode;
import rossi.fstools.fs.InodePtr;
import rossi.fstools.fs.SuperBlock;
import rossi.fstools.io.BlockReader;

public class FatFileSystem implements FileSystem
{
  private BlockReader blockReader;
  private FatSuperBlock sb;
  private FatDirEntry rootDirEntry;
  private FatTable fatTable;
  private File rootDirFile;

  public SuperBlock open(BlockReader br) throws FsException, IOException
  {
    blockReader = br;

    // read first block with a default size
    br.setBlockSize(512);
    sb = new FatSuperBlock();
    sb.loadFromBuffer(br.getBlock(0), 0);
    // The sector size is only known once the boot sector is parsed. From here on block numbers are
    // sector numbers, which FatTable and the root directory file rely on.
    br.setBlockSize(sb.getSectorSize());

    // now create the fat table
    fatTable = new FatTable(sb, br);

    // create the root directory inode and directory file
    createRootInode();
    // On FAT32 the root chain is followed through fatTable, so this must run after the table is
    // built.
    createRootDirFile();

    return sb;
  }

  private void createRootInode()
  {
    byte[] nameprefix = new byte[8];
    byte[] ext = new byte[3];

    // set up the root directory inode
    for (int i = 0; i < nameprefix.length; i++)
      nameprefix[i] = ' ';
    for (int i = 0; i < ext.length; i++)
      ext[i] = ' ';
    // The root entry has start cluster 0 and the directory flag, so createFatFile returns the
    // shared rootDirFile for it. The empty long name keeps getName from falling back to the blank
    // short name.
    rootDirEntry = new FatDirEntry();
    rootDirEntry.setNamePrefix(nameprefix);
    rootDirEntry.setExt(ext);
    rootDirEntry.setLongName("");
    rootDirEntry.setAttr((byte) FatDirEntry.ATTR_DIR);
    rootDirEntry.setStart(0);
    rootDirEntry.setStartHi(0);
  }

  /**
   * Creates the file holding the root directory contents.
   */
  private void createRootDirFile() throws FsException, IOException
  {
    if (sb.getFatBits() == 32)
    {
      // fat32 is just a regular file
      rootDirFile = createFatFile((int) sb.getRootCluster(), Long.MAX_VALUE);
    }
    else
    {
      rootDirFile = new FatRootDirFile(sb, blockReader);
    }
  }

  public void close() throws IOException
  {
    blockReader.close();
  }

  public InodePtr getRootDir()
  {
    return rootDirEntry;
  }

  public Inode getInode(InodePtr ptr) throws FsException, IOException
  {
    // Inode pointers here are the FatDirEntry objects themselves; any other InodePtr fails the
    // cast.
    return (Inode) ptr;
  }

  /**
   * Create a file or directory, given the directory entry
   * described by the inode. The root directory is a special case.
   */
  public File createFatFile(FatDirEntry inode) throws FsException, IOException
  {
    int startCluster = inode.getStart();
    // The high half is used only on FAT32; e.g. starthi 0x0001 and start 0x0002 give cluster
    // 0x10002.
    if (sb.getFatBits() == 32)
      startCluster |= (inode.getStartHi() << 16);
    long fileSize = inode.getSize();

    // Cluster 0 marks an empty file with no clusters or, for a directory, the root.
    if (startCluster == 0)
    {
      if ((inode.getMode() & 0170000) == 0040000)
        return rootDirFile; // all root directories reference the same file instance
      return new FatFile(sb, 0, blockReader);
    }

    // directories carry no size in their entry
    if ((inode.getMode() & 0170000) == 0040000)
      fileSize = Long.MAX_VALUE; // so i know eof is never reached

    return createFatFile(startCluster, fileSize);
  }

  /**
   * Used by both createRootDirFile and createFatFile methods
   */
  private File createFatFile(int startCluster, long fileSize) throws FsException, IOException
  {
    // the file contents are made up of clusters:
    // add each cluster of the chain to the file and lookup the next one
    // data clusters are numbered from 2, and no chain can hold more clusters than the volume has
    int cluster = startCluster;
    long numClusters = sb.getNumClusters();
    long chainLength = 0;
    FatFile file = new FatFile(sb, fileSize, blockReader);
    do
    {
      // Data clusters run from 2 to numClusters + 1. Counting the chain against numClusters stops
      // a looping chain, e.g. after 1000 links on a 1000-cluster volume.
      if (cluster < 2 || cluster > numClusters + 1)
        throw new FsException("Invalid cluster number " + cluster);
      if (++chainLength > numClusters)
        throw new FsException("Cluster chain too long.");
      file.add(cluster);
      // The next value is tested only after the current cluster is added, so end and bad markers
      // never enter the file. A free entry (0) fails the range check on the next pass.
      cluster = fatTable.lookup(cluster);
    }
    while (!fatTable.isEOF(cluster) && !fatTable.isBad(cluster));

    return file;
  }

  /**
   * Create a directory access object, given the directory entry
   * described by the inode. The root directory is a special case.
   */
  public Directory createFatDirectory(FatDirEntry inode) throws FsException, IOException
  {
    return new FatDirectory(createFatFile(inode));
  }

  public FsObject getObject(Inode inode) throws FsException, IOException
  {
    int fileType = inode.getMode() & 0170000;
    switch (fileType)
    {
      case 0040000: // dir
        return createFatDirectory((FatDirEntry) inode);
      case 0100000: // file
        return createFatFile((FatDirEntry) inode);
      default:
        throw new FsException("Unsupported file type " + fileType);
    }
  }
}
