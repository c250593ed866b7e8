package rossi.fstools.fs;

/**
 * Points to an inode; FileSystem.getInode resolves it.
 */
public interface InodePtr
{
}
