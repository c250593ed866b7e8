package rossi.fstools.fs.fatfs;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import rossi.fstools.fs.Directory;
import rossi.fstools.fs.File;
import rossi.fstools.fs.FsException;
import rossi.fstools.fs.InodePtr;

/**
 * Lists the 32-byte entries of a directory file. A long name is put together from the long-name
 * entries that stand before its short entry.
 */
public class FatDirectory implements Directory
{
  private File file;

  public FatDirectory(File file)
  {
    this.file = file;
  }

  public Map<String, InodePtr> getEntries() throws FsException, IOException
  {
    Map<String, InodePtr> entries = new LinkedHashMap<String, InodePtr>();
    // the parts of a long name by their place in it, and the checksum they carry
    Map<Integer, String> parts = new TreeMap<Integer, String>();
    byte checksum = 0;
    byte[] buffer = new byte[32];

    // an entry whose first name byte is 0 ends the directory
    for (long position = 0; file.read(position, buffer, 0, 32) == 32 && buffer[0] != 0; position += 32)
    {
      // deleted entry
      if ((buffer[0] & 0xff) == 0xe5)
        continue;
      FatDirEntry entry = new FatDirEntry();
      entry.loadFromBuffer(buffer, 0);
      if (entry.getAttr() == FatDirEntry.ATTR_LFN)
      {
        // 13 UTF-16LE characters at bytes 1-10, 14-25 and 28-31, ended by 0x0000 and padded with
        // 0xFFFF; the low 5 bits of byte 0 give the place of this part in the name
        parts.put(buffer[0] & 0x1f, new String(buffer, 1, 10, StandardCharsets.UTF_16LE)
            + new String(buffer, 14, 12, StandardCharsets.UTF_16LE)
            + new String(buffer, 28, 4, StandardCharsets.UTF_16LE));
        checksum = buffer[13];
        continue;
      }
      // a long name whose checksum does not match the short name is dropped
      if (!parts.isEmpty() && checksum == entry.getHashValue())
      {
        String longName = String.join("", parts.values());
        int end = longName.indexOf('\0');
        entry.setLongName(end < 0 ? longName : longName.substring(0, end));
      }
      parts.clear();
      entries.put(entry.getName(), entry);
    }
    return entries;
  }
}
