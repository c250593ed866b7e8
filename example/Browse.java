import java.util.Map;

import rossi.fstools.fs.Directory;
import rossi.fstools.fs.File;
import rossi.fstools.fs.FileSystem;
import rossi.fstools.fs.FsObject;
import rossi.fstools.fs.Inode;
import rossi.fstools.fs.InodePtr;
import rossi.fstools.fs.fatfs.FatFileSystem;
import rossi.fstools.io.BlockReader;

/**
 * Lists a directory of a FAT image, or writes one of its files to standard output.
 * Run after the build as: java -cp target/classes example/Browse.java IMAGE [PATH]
 */
public class Browse
{
  public static void main(String[] args) throws Exception
  {
    FileSystem fs = new FatFileSystem();
    fs.open(new BlockReader(args[0]));

    // walk the '/'-separated names from the root
    InodePtr ptr = fs.getRootDir();
    for (String name : (args.length > 1 ? args[1] : "").split("/"))
    {
      if (name.isEmpty())
        continue;
      FsObject dir = fs.getObject(fs.getInode(ptr));
      ptr = dir instanceof Directory ? ((Directory) dir).getEntries().get(name) : null;
      if (ptr == null)
      {
        System.err.println(name + ": no such file or directory");
        System.exit(1);
      }
    }

    FsObject object = fs.getObject(fs.getInode(ptr));
    if (object instanceof Directory)
    {
      // mode in octal, size, modify time, name
      for (Map.Entry<String, InodePtr> entry : ((Directory) object).getEntries().entrySet())
      {
        Inode inode = fs.getInode(entry.getValue());
        System.out.printf("%06o %10d %10d %s%n", inode.getMode(), inode.getSize(), inode.getModifyTime(),
            entry.getKey());
      }
    }
    else
    {
      File file = (File) object;
      byte[] buffer = new byte[4096];
      int n;
      for (long position = 0; (n = file.read(position, buffer, 0, buffer.length)) > 0; position += n)
        System.out.write(buffer, 0, n);
      System.out.flush();
    }
    fs.close();
  }
}
