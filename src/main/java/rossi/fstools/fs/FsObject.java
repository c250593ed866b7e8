package rossi.fstools.fs;

/**
 * What FileSystem.getObject returns for an inode: a File or a Directory.
 */
public interface FsObject
{
}
