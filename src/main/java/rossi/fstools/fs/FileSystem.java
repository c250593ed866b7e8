package rossi.fstools.fs;

import java.io.IOException;

import rossi.fstools.io.BlockReader;

/**
 * A file system read through a BlockReader: open it, start at getRootDir, resolve each InodePtr
 * with getInode and get its contents with getObject.
 */
public interface FileSystem
{
  public SuperBlock open(BlockReader br) throws FsException, IOException;

  public void close() throws IOException;

  public InodePtr getRootDir();

  public Inode getInode(InodePtr ptr) throws FsException, IOException;

  public FsObject getObject(Inode inode) throws FsException, IOException;
}
