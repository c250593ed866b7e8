package rossi.fstools.fs.fatfs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import rossi.fstools.fs.Directory;
import rossi.fstools.fs.File;
import rossi.fstools.fs.FsException;
import rossi.fstools.fs.InodePtr;
import rossi.fstools.io.BlockReader;

/**
 * Reads FAT images through FatFileSystem as a caller does. The images in src/test/resources were
 * made with TZ=UTC and gzip -9n, each the same way but for the FAT type, sectors per cluster and
 * size in KB (fat12: 12, 1 and 2048; fat16: 16, 2 and 8192; fat32: 32, 1 and 34816):
 *   mkfs.fat -C -F 12 -s 1 -n TESTVOL fat12.img 2048
 *   mcopy -m -i fat12.img HELLO.TXT 'A Long File Name.txt' readme.txt big.bin ::/
 *   mmd -i fat12.img ::/DIR1 ::/DIR1/SUB2; mcopy -i fat12.img deep.txt ::/DIR1/SUB2/
 *   mattrib -i fat12.img +r ::/readme.txt
 * HELLO.TXT holds "Hello, world!\n" and was touched to 2001-02-03 04:05:06; big.bin holds 200000
 * bytes, byte i being i % 251, so on FAT12 its chain crosses the FAT sector boundary at cluster 341.
 */
public class FatFileSystemTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private List<FatFileSystem> opened = new ArrayList<FatFileSystem>();

  @After
  public void close() throws Exception
  {
    for (FatFileSystem fs : opened)
      fs.close();
  }

  private Path unpack(String name) throws Exception
  {
    Path image = tmp.newFile().toPath();
    try (InputStream in = new GZIPInputStream(getClass().getResourceAsStream("/" + name + ".gz")))
    {
      Files.copy(in, image, StandardCopyOption.REPLACE_EXISTING);
    }
    return image;
  }

  private FatFileSystem open(Path image) throws Exception
  {
    FatFileSystem fs = new FatFileSystem();
    fs.open(new BlockReader(image.toString()));
    opened.add(fs);
    return fs;
  }

  private Map<String, InodePtr> list(FatFileSystem fs, InodePtr dir) throws Exception
  {
    return ((Directory) fs.getObject(fs.getInode(dir))).getEntries();
  }

  private byte[] read(FatFileSystem fs, InodePtr ptr) throws Exception
  {
    File file = (File) fs.getObject(fs.getInode(ptr));
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // 1000 is no multiple of the sector size, so reads start inside sectors
    byte[] buffer = new byte[1000];
    int n;
    for (long position = 0; (n = file.read(position, buffer, 0, buffer.length)) > 0; position += n)
      out.write(buffer, 0, n);
    return out.toByteArray();
  }

  @Test
  public void openTellsFatTypesApart() throws Exception
  {
    // FAT bits, clusters and first data sector as fsck.fat -v reports them
    long[][] layouts = {{12, 4039, 57}, {16, 8143, 98}, {32, 68528, 1104}};
    for (long[] layout : layouts)
    {
      FatFileSystem fs = new FatFileSystem();
      FatSuperBlock sb = (FatSuperBlock) fs.open(new BlockReader(unpack("fat" + layout[0] + ".img").toString()));
      opened.add(fs);
      assertEquals(layout[0], sb.getFatBits());
      assertEquals(layout[1], sb.getNumClusters());
      assertEquals(layout[2], sb.getFirstDataSector());
    }
  }

  @Test
  public void listsLongUpperAndLowerCaseNames() throws Exception
  {
    FatFileSystem fs = open(unpack("fat16.img"));
    assertEquals(Arrays.asList("TESTVOL", "HELLO.TXT", "A Long File Name.txt", "readme.txt", "big.bin", "DIR1"),
        new ArrayList<String>(list(fs, fs.getRootDir()).keySet()));
    // the root entry has a blank short name
    assertEquals("", ((FatDirEntry) fs.getInode(fs.getRootDir())).getShortName());
  }

  @Test
  public void entersSubdirectoryAndReturnsThroughDotDot() throws Exception
  {
    FatFileSystem fs = open(unpack("fat32.img"));
    Map<String, InodePtr> dir1 = list(fs, list(fs, fs.getRootDir()).get("DIR1"));
    Map<String, InodePtr> sub2 = list(fs, dir1.get("SUB2"));
    assertEquals(Arrays.asList(".", "..", "deep.txt"), new ArrayList<String>(sub2.keySet()));
    assertEquals(dir1.keySet(), list(fs, sub2.get("..")).keySet());
    assertEquals(list(fs, fs.getRootDir()).keySet(), list(fs, dir1.get("..")).keySet());
  }

  @Test
  public void readsSmallAndManyClusterFiles() throws Exception
  {
    byte[] big = new byte[200000];
    for (int i = 0; i < big.length; i++)
      big[i] = (byte) (i % 251);
    for (String name : new String[] {"fat12.img", "fat16.img", "fat32.img"})
    {
      FatFileSystem fs = open(unpack(name));
      Map<String, InodePtr> root = list(fs, fs.getRootDir());
      assertEquals("Hello, world!\n", new String(read(fs, root.get("HELLO.TXT")), StandardCharsets.US_ASCII));
      assertArrayEquals(name, big, read(fs, root.get("big.bin")));
    }
  }

  @Test
  public void inodeModeAndModifyTime() throws Exception
  {
    Path image = unpack("fat12.img");
    byte[] data = Files.readAllBytes(image);
    // creation time in 10 ms units, 0 to 199
    data[new String(data, StandardCharsets.ISO_8859_1).indexOf("HELLO   TXT") + 13] = (byte) 150;
    Files.write(image, data);
    FatFileSystem fs = open(image);
    Map<String, InodePtr> root = list(fs, fs.getRootDir());
    FatDirEntry hello = (FatDirEntry) fs.getInode(root.get("HELLO.TXT"));
    assertEquals(0040000, fs.getInode(root.get("DIR1")).getMode() & 0170000);
    assertEquals(0100000, hello.getMode() & 0170000);
    assertEquals(0222, hello.getMode() & 0222);
    assertEquals(0, fs.getInode(root.get("readme.txt")).getMode() & 0222);
    // 2001-02-03 04:05:06 UTC
    assertEquals(981173106L, hello.getModifyTime());
    assertEquals(150, hello.getCtimems());
  }

  @Test
  public void superBlockRefusesBadBootSectors() throws Exception
  {
    byte[] good = Arrays.copyOf(Files.readAllBytes(unpack("fat16.img")), 512);
    // offset and 16-bit value: no reserved sectors, a sector size that is no power of two, root
    // entries that don't fill whole sectors
    int[][] faults = {{14, 0}, {11, 520}, {17, 225}};
    for (int[] fault : faults)
    {
      byte[] boot = good.clone();
      boot[fault[0]] = (byte) fault[1];
      boot[fault[0] + 1] = (byte) (fault[1] >> 8);
      assertThrows(FsException.class, () -> new FatSuperBlock().loadFromBuffer(boot, 0));
    }
    // 128 sectors per cluster is allowed
    good[13] = (byte) 128;
    FatSuperBlock sb = new FatSuperBlock();
    sb.loadFromBuffer(good, 0);
    assertEquals(128, sb.getSectorsPerCluster());
  }

  @Test(timeout = 10000)
  public void brokenClusterChainsFail() throws Exception
  {
    // the next cluster of big.bin's first one: itself (a loop), then a cluster past the volume
    for (int next : new int[] {-1, 0xfff0})
    {
      Path image = unpack("fat16.img");
      FatFileSystem fs = open(image);
      FatDirEntry big = (FatDirEntry) list(fs, fs.getRootDir()).get("big.bin");
      if (next < 0)
        next = big.getStart();
      try (RandomAccessFile file = new RandomAccessFile(image.toFile(), "rw"))
      {
        // two reserved sectors, two bytes an entry
        file.seek(1024 + 2 * big.getStart());
        file.write(new byte[] {(byte) next, (byte) (next >> 8)});
      }
      assertThrows(FsException.class, () -> fs.getObject(big));
    }
  }

  @Test
  public void longNameWithWrongChecksumLeavesShortName() throws Exception
  {
    Path image = unpack("fat16.img");
    byte[] data = Files.readAllBytes(image);
    // the first long-name part, "A Lon" at bytes 1-10, stands right before the short entry
    int entry = new String(data, StandardCharsets.ISO_8859_1).indexOf("A\0 \0L\0o\0n\0") - 1;
    data[entry + 13]++;
    Files.write(image, data);
    FatFileSystem fs = open(image);
    assertEquals(Arrays.asList("TESTVOL", "HELLO.TXT", "ALONGF~1.TXT", "readme.txt", "big.bin", "DIR1"),
        new ArrayList<String>(list(fs, fs.getRootDir()).keySet()));
  }
}
