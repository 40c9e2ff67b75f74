/*
 * Opens generated and bundled ZIP archives as browser tabs and checks the listing, folder
 * navigation, opening entries by type, refusals and every reading mode. The zip helper builds
 * archives in memory with names in windows-1251, and rows flattens a tab's row names into one
 * string so listings compare as text. The last tests call DeflateDecoder and ZipBrowser directly,
 * including a raw Deflate64 stream cut out of a bundled archive. Each test starts a fresh phone in
 * reading mode 0 inside the c/ folder.
 */
package app.filebrowser;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;

/** ZIP archives in a tab of their own: listing, folders, entries, reading modes. */
public class ZipTest {
   @Before
   public void setUp() throws Exception {
      Phone.start();
      ZipLoader.mode = 0;
      Phone.open("c/");
   }

   /** An archive of name, data pairs; stored entries carry their sizes in the local headers. */
   static byte[] zip(boolean stored, String comment, Object... entries) throws Exception {
      // ZipOutputStream requires STORED entries to have their size and CRC set before
      // putNextEntry; deflated entries get theirs written after the data.
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      ZipOutputStream zip = new ZipOutputStream(bytes, Charset.forName("windows-1251"));
      for (int i = 0; i < entries.length; i += 2) {
         byte[] data = (byte[]) entries[i + 1];
         ZipEntry entry = new ZipEntry((String) entries[i]);
         if (stored) {
            CRC32 crc = new CRC32();
            crc.update(data);
            entry.setMethod(ZipEntry.STORED);
            entry.setSize(data.length);
            entry.setCrc(crc.getValue());
         }
         zip.putNextEntry(entry);
         zip.write(data);
      }
      if (comment != null) zip.setComment(comment);
      zip.close();
      return bytes.toByteArray();
   }

   static String rows(MainScreen tab) {
      StringBuilder all = new StringBuilder();
      // Each name is followed by '|', so an empty tab gives "" and the root listing of TREE gives
      // "dir/|top.dat|a.txt|".
      for (int i = 0; i < tab.rows.size(); i++) all.append(((FileCommand) tab.rows.elementAt(i)).name).append('|');
      return all.toString();
   }

   /**
    * dir/ exists only through the paths of its entries, and dir/deeper/ one level further down,
    * which the navigation tests walk through.
    */
   static final Object[] TREE = {"top.dat", new byte[] {9, 8, 7}, "dir/in.txt", "inner text".getBytes(),
         "dir/deeper/x.dat", new byte[] {1}, "a.txt", "aaa".getBytes()};

   @Test
   public void listsFoldersFirstAndShowsTheComment() throws Exception {
      for (String name : new String[] {"a.zip", "a.jar"}) {
         int messages = Phone.quiet();
         MainScreen tab = Phone.open(name, zip(false, "Архив", TREE));
         assertEquals(name, tab.fileName);
         // The folder comes first although its entry follows top.dat, the files keep archive
         // order, and the comment adds exactly one message.
         assertEquals("dir/|top.dat|a.txt|", rows(tab));
         assertEquals(2, ((FileCommand) tab.rows.elementAt(0)).displayKind);
         assertEquals(messages + 1, Palette.notifier.count);
         assertEquals("Закрыть/", tab.rightKeyLabel);
         Phone.press(-7);
         Phone.settle();
      }
   }

   @Test
   public void foldersInsideAndBackOutToTheList() throws Exception {
      MainScreen tab = Phone.open("a.zip", zip(false, null, TREE));
      Phone.open("dir/");
      assertEquals("dir/", tab.currentDir);
      assertEquals("deeper/|in.txt|", rows(tab));
      assertEquals("Назад/", tab.rightKeyLabel);
      Phone.open("deeper/");
      assertEquals("x.dat|", rows(tab));
      // Two presses climb from deeper/ through dir/ back to the archive root.
      Phone.press(-7);
      Phone.press(-7);
      Phone.settle();
      assertEquals("", tab.currentDir);
      assertEquals("dir/|top.dat|a.txt|", rows(tab));
      // At the root the same key closes the archive tab, leaving the file tab in /c/.
      Phone.press(-7);
      Phone.settle();
      assertEquals(1, BaseScreen.tabs.size());
      assertEquals("/c/", Phone.tab().currentDir);
   }

   @Test
   public void entriesOpenByTypeWhateverTheirMethod() throws Exception {
      MainScreen deflate64 = Phone.open("d64.zip", java.nio.file.Files.readAllBytes(
            new java.io.File(getClass().getResource("/deflate64.zip").toURI()).toPath()));
      Phone.open("far.bin");
      // 300 bytes, 33000 'A', the same 300 bytes again: a match 33300 bytes back
      ByteArrayStream data = Phone.tab().transfer.hexViewer.data;
      // 300 + 33000 + 300 bytes plus the 11 of "end of text" make 33611.
      assertEquals(33611, data.count);
      for (int i = 300; i < 33300; i++) assertEquals('A', data.buf[i]);
      for (int i = 0; i < 300; i++) assertEquals(data.buf[i], data.buf[33300 + i]);
      assertEquals("end of text", new String(data.buf, 33600, 11));
      // a ZIP entry has no file to save to
      int messages = Phone.quiet();
      Phone.press(-6);
      Phone.press(-5);
      Phone.settle();
      assertEquals(messages + 1, Palette.notifier.count);
      while (BaseScreen.tabs.size() > 1) Phone.tab().closeTab();

      // Both methods are checked: text opens as kind 3 with its windows-1251 line decoded, other
      // data as kind 7, and the empty entry opens no tab.
      for (boolean stored : new boolean[] {true, false}) {
         MainScreen tab = Phone.open(stored + ".zip", zip(stored, null, "t.txt", "Текст".getBytes("windows-1251"),
               "e.txt", new byte[0], "u.dat", new byte[] {5, 6}));
         Phone.open("t.txt");
         assertEquals(3, Phone.tab().kind);
         assertEquals("Текст|", rows(Phone.tab()));
         Phone.press(-7);
         Phone.open("u.dat");
         assertEquals(7, Phone.tab().kind);
         Phone.press(-7);
         Phone.open("e.txt");
         assertSame(tab, Phone.tab());
         Phone.press(-7);
      }
      // an encrypted entry is refused
      byte[] locked = zip(false, null, "s.txt", "secret".getBytes());
      for (int i = 0; i < locked.length - 4; i++)
         if (locked[i] == 'P' && locked[i + 1] == 'K' && locked[i + 2] == 1 && locked[i + 3] == 2) locked[i + 8] |= 1;
      MainScreen tab = Phone.open("locked.zip", locked);
      Phone.press(-5);
      Phone.settle();
      assertSame(tab, Phone.tab());
      // Selecting the entry keeps the archive tab in front, with the row's stage at 3.
      assertEquals(3, Phone.selected().stage);
   }

   @Test
   public void largeAndSmallArchivesListAndOpen() throws Exception {
      byte[] noise = new byte[400000];
      // A fixed seed keeps the incompressible noise the same on each run.
      new Random(7).nextBytes(noise);
      byte[] text = new byte[300000];
      java.util.Arrays.fill(text, (byte) 'x');
      MainScreen big = Phone.open("big.zip", zip(false, null, "noise.bin", noise, "x.txt", text, "last.dat", new byte[] {42}));
      assertEquals("noise.bin|x.txt|last.dat|", rows(big));
      Phone.open("last.dat");
      assertEquals(42, Phone.tab().transfer.hexViewer.data.buf[0]);
      Phone.press(-7);
      Phone.press(-7);
      Phone.settle();
      MainScreen small = Phone.open("small.zip", zip(true, null, "s.dat", new byte[] {1, 2}));
      Phone.open("s.dat");
      assertEquals(2, Phone.tab().transfer.hexViewer.data.count);
   }

   @Test
   public void everyReadingModeListsTheSameArchive() throws Exception {
      byte[] archive = zip(true, null, TREE);
      // the first entry packed with a method this reader has not: listed, and the rest too
      archive[8] = 12;
      for (int i = 0; i < archive.length - 4; i++)
         if (archive[i] == 'P' && archive[i + 1] == 'K' && archive[i + 2] == 1 && archive[i + 3] == 2) {
            archive[i + 10] = 12;
            break;
         }
      for (int mode = 0; mode < 4; mode++) {
         ZipLoader.mode = mode;
         MainScreen tab = Phone.open("m" + mode + ".zip", archive);
         assertEquals("mode " + mode, "dir/|top.dat|a.txt|", rows(tab));
         Phone.open("a.txt");
         assertEquals("mode " + mode, "aaa|", rows(Phone.tab()));
         while (BaseScreen.tabs.size() > 1) Phone.tab().closeTab();
      }
   }

   @Test
   public void notAZipGivesAMessage() throws Exception {
      int messages = Phone.quiet();
      MainScreen tab = Phone.open("not.zip", "just some text that is no archive at all".getBytes());
      // Progress -1 and no rows mark the failed open, with at least one message shown.
      assertEquals(-1, tab.progress);
      assertEquals(0, tab.rows.size());
      assertTrue(Palette.notifier.count > messages);
   }

   /**
    * Bits 1 and 2 of the first output byte hold the first block's type (0 stored, 1 fixed, 2
    * dynamic, per RFC 1951); checking it makes sure each input really exercises the intended block
    * kind.
    */
   private static byte[] deflate(byte[] data, int level, int strategy, int blockType) {
      Deflater deflater = new Deflater(level, true);
      deflater.setStrategy(strategy);
      deflater.setInput(data);
      deflater.finish();
      byte[] out = new byte[data.length * 2 + 64];
      int n = deflater.deflate(out);
      assertEquals(blockType, (out[0] >> 1) & 3);
      return java.util.Arrays.copyOf(out, n);
   }

   @Test
   public void inflateStoredFixedAndDynamicBlocksAfterDeflate64() throws Exception {
      // Deflate64 first: the plain tables must be back for the blocks below
      byte[] archive = java.nio.file.Files.readAllBytes(new java.io.File(getClass().getResource("/deflate64.zip").toURI()).toPath());
      // The slice skips the 30-byte fixed local header and 7 more bytes; the last argument of
      // inflate is true only for this Deflate64 stream.
      byte[] raw = java.util.Arrays.copyOfRange(archive, 30 + 7, 30 + 7 + 508);
      assertEquals(33611, DeflateDecoder.inflate(raw, 33611, true).length);
      byte[] runs = new byte[1000];
      java.util.Arrays.fill(runs, (byte) 'A');
      // A run of one byte comes out of level 9 as a fixed-Huffman block, text from nine letters as
      // a dynamic block, and level 0 as a stored block.
      assertArrayEquals(runs, DeflateDecoder.inflate(deflate(runs, 9, Deflater.DEFAULT_STRATEGY, 1), 1000, false));
      byte[] text = new byte[5000];
      Random random = new Random(3);
      for (int i = 0; i < text.length; i++) text[i] = (byte) ("abcdefgh ".charAt(random.nextInt(9)));
      assertArrayEquals(text, DeflateDecoder.inflate(deflate(text, 9, Deflater.DEFAULT_STRATEGY, 2), text.length, false));
      assertArrayEquals(text, DeflateDecoder.inflate(deflate(text, 0, Deflater.DEFAULT_STRATEGY, 0), text.length, false));
      // a dynamic block whose run of three zero lengths starts at the last literal/length code
      // (258 of them) and runs on into the two distance codes; then "AAAA"
      byte[] crossing = {13, -63, 33, 1, 0, 0, 0, 0, -112, 109, -2, -97, 18, 32};
      assertArrayEquals("AAAA".getBytes(), DeflateDecoder.inflate(crossing, 4, false));
   }

   @Test
   public void browserListsEachFolderOnceBeforeFiles() {
      MainScreen tab = new MainScreen();
      java.util.Vector all = new java.util.Vector();
      // "a/" appears both as its own entry and as the prefix of three paths, yet must be listed
      // once, ahead of e.txt.
      for (String path : new String[] {"a/b/c.txt", "e.txt", "a/d.txt", "a/", "a/b/f.txt"}) {
         FileCommand item = new FileCommand(tab);
         item.path = path;
         all.addElement(item);
      }
      ZipBrowser browser = new ZipBrowser(all, tab);
      browser.navigateTo("");
      assertEquals("a/|e.txt|", rows(tab));
      browser.navigateTo("a/");
      assertEquals("b/|d.txt|", rows(tab));
      // Folder rows keep the full path from the archive root, not just the shown name.
      assertEquals("a/b/", ((FileCommand) tab.rows.elementAt(0)).path);
      browser.navigateTo("a/b/");
      assertEquals("c.txt|f.txt|", rows(tab));
   }
}
