package rossi.fstools.fs;

/**
 * The record that describes a whole file system; FileSystem.open returns it.
 */
public interface SuperBlock extends DiskStructure
{
}
