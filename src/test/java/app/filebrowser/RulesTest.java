/*
 * Checks the rules under the screens without painting: navigator wrapping, clamping and paging,
 * path and size formatting, classification by extension, the three book parsers' encoding choice
 * and text, FileStream's end, StringTable indexes, the ZIP end record reader and multi-tap entry.
 * Helpers set the static BaseScreen.keyCode and call handleKey directly.
 */
package app.filebrowser;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** The rules the file list and the viewers rest on. */
public class RulesTest {
   @Before
   public void setUp() throws Exception {
      Phone.start();
   }

   private static PageNavigator list(int entries, int pageSize) {
      MainScreen tab = new MainScreen();
      for (int i = 0; i < entries; i++) tab.rows.addElement(new FileCommand(tab));
      tab.navigator.pageSize = pageSize;
      return tab.navigator;
   }

   private static void key(PageNavigator list, int code) {
      BaseScreen.keyCode = code;
      list.handleKey();
   }

   @Test
   public void navigatorWrapsOnPressAndClampsOnRepeatAndJumps() {
      PageNavigator list = list(30, 10);
      // Up from entry 1 wraps to 30 and scrolls to the last page: firstVisible = 30 - 10 = 20.
      key(list, -1);
      assertEquals(30, list.selectedIndex);
      assertEquals(20, list.firstVisible);
      key(list, -2);
      assertEquals(1, list.selectedIndex);
      assertEquals(0, list.firstVisible);
      // a held key does not wrap
      BaseScreen.heldFrames = 11;
      list.selectedIndex = 30;
      key(list, -2);
      assertEquals(30, list.selectedIndex);
      // Held for 5 frames, under the repeat threshold, the key does not move at all.
      BaseScreen.heldFrames = 5;
      key(list, -1);
      assertEquals(30, list.selectedIndex);
      BaseScreen.heldFrames = 0;
      // page jumps clamp at the end and restart below the first entry
      list.selectedIndex = 25;
      // 25 + 10 passes the 30 entries, so the jump stops at 30.
      key(list, -4);
      assertEquals(30, list.selectedIndex);
      list.selectedIndex = 5;
      // 5 - 10 falls below 1, so the jump lands on entry 1 and scrolls to the top.
      key(list, -3);
      assertEquals(1, list.selectedIndex);
      assertEquals(0, list.firstVisible);
   }

   @Test
   public void parentPathOfFoldersAndArchivePaths() {
      // The last segment ending in '/' is dropped: "/c/" keeps the leading "/", while "dir/" and
      // "/" give "".
      assertEquals("/c/", Palette.parentPath("/c/docs/"));
      assertEquals("/", Palette.parentPath("/c/"));
      assertEquals("a/", Palette.parentPath("a/b/"));
      assertEquals("", Palette.parentPath("dir/"));
      assertEquals("", Palette.parentPath("/"));
   }

   @Test
   public void formatSizeUnits() {
      // 1024 stays in bytes; 1025 / 1024 = 1.0009 shows as 1.00 Kb, and 3 << 19 = 1572864 = 1.5 *
      // 1048576 as 1.50 Mb; a negative size stays in bytes.
      assertEquals("1024 bytes", Palette.formatSize(1024));
      assertEquals("1.00 Kb", Palette.formatSize(1025));
      assertEquals("1.50 Mb", Palette.formatSize(3 << 19));
      assertEquals("-5 bytes", Palette.formatSize(-5));
   }

   @Test
   public void classifyPathByExtension() {
      String[] names = {"dir/", "a.TXT", "b.fb2", "c.rtf", "d.zip", "e.Png", "f.jpg", "g.gif", "h.mp3", "i.jar", "j.doc"};
      // Extensions match in any case; displayKind equals the action code except for an unknown
      // file, code 19, which gets 2000.
      int[] actions = {2, 3, 4, 5, 6, 8, 8, 8, 9, 10, 19};
      for (int i = 0; i < names.length; i++) {
         FileCommand item = new FileCommand(Phone.tab());
         item.path = names[i];
         item.classifyPath();
         assertEquals(names[i], actions[i], item.actionCode);
         assertEquals(names[i], actions[i] == 19 ? 2000 : actions[i], item.displayKind);
      }
   }

   private static String read(BookParser parser) throws Exception {
      java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
      for (int c; (c = parser.readChar()) != -1; ) out.write(c);
      return new String(out.toByteArray(), parser.getEncoding());
   }

   private static ByteArrayStream bytes(String text, String charset) throws Exception {
      return new ByteArrayStream(text.getBytes(charset));
   }

   @Test
   public void plainTextGuessesItsEncoding() throws Exception {
      // Without a BOM, Cyrillic and even plain ASCII are taken as windows-1251; a BOM or Cyrillic
      // in UTF-8 gives UTF-8, and the text reads back intact.
      assertEquals("windows-1251", new PlainTextParser(bytes("Привет, мир", "windows-1251")).getEncoding());
      assertEquals("windows-1251", new PlainTextParser(bytes("plain", "US-ASCII")).getEncoding());
      assertEquals("UTF-8", new PlainTextParser(bytes("\uFEFFplain", "UTF-8")).getEncoding());
      PlainTextParser utf8 = new PlainTextParser(bytes("Привет, мир", "UTF-8"));
      assertEquals("UTF-8", utf8.getEncoding());
      assertEquals("Привет, мир", read(utf8));
   }

   @Test
   public void fictionBookTakesDeclaredEncodingAndParagraphText() throws Exception {
      // The declared encoding is used and only body paragraph text comes out: title-info is
      // dropped, emphasis text kept.
      String book = "<?xml version=\"1.0\" encoding=\"windows-1251\"?><FictionBook><title-info>Нет</title-info>"
            + "<body><p>Первый <emphasis>абзац</emphasis></p></body></FictionBook>";
      FictionBookParser parser = new FictionBookParser(bytes(book, "windows-1251"));
      assertEquals("windows-1251", parser.getEncoding());
      assertEquals("Первый абзац", read(parser));
      assertEquals("utf-8", new FictionBookParser(bytes("\uFEFF<p>x</p>", "UTF-8")).getEncoding());
      try {
         // This input, with neither declaration nor BOM, is refused with an IOException.
         new FictionBookParser(bytes("<FictionBook><p>x</p></FictionBook>", "US-ASCII"));
         fail();
      } catch (java.io.IOException expected) {
      }
   }

   @Test
   public void rtfSkipsTablesAndDecodesHexLetters() throws Exception {
      // Font table, color table and starred groups are skipped, hex escapes become bytes read as
      // windows-1251, and the empty bold group adds nothing.
      RtfParser parser = new RtfParser(bytes("{\\rtf1{\\fonttbl{\\f0 Arial;}}{\\colortbl;\\red9;}{\\*\\gen x}"
            + "A\\'e4\\'e0{\\b}B}", "US-ASCII"));
      assertEquals("windows-1251", parser.getEncoding());
      assertEquals("AдаB", read(parser));
      // a hex escape takes two digits, and a letter after it is text
      assertEquals("дb", read(new RtfParser(bytes("{\\rtf1\\'e4b}", "US-ASCII"))));
      try {
         new RtfParser(bytes("{\\pict}", "US-ASCII"));
         fail();
      } catch (java.io.IOException expected) {
      }
   }

   /**
    * The timeout fails the test if a reader loops on a cut file instead of ending.
    */
   @Test(timeout = 10000)
   public void readersStopAtTheEndOfACutFileAndCountLongOnes() throws Exception {
      assertEquals("x", read(new FictionBookParser(bytes("<?xml encoding=\"utf-8\"?><p>x</p><cut", "US-ASCII"))));
      assertEquals("A", read(new RtfParser(bytes("{\\rtf1\\b A{\\fonttbl{\\f0 Ar", "US-ASCII"))).trim());
      PlainTextParser parser = new PlainTextParser(new ByteArrayStream(new byte[3000000]));
      parser.stream.seek(2500000);
      // Progress is in tenths of a percent: 2500000 * 1000 / 3000000 = 833.
      assertEquals(833, parser.getProgress());
   }

   @Test
   public void fileStreamCountsABulkReadThatReachesTheEnd() throws Exception {
      Phone.write("c/five.txt", "Hello".getBytes());
      javax.microedition.io.file.FileConnection file =
            (javax.microedition.io.file.FileConnection) javax.microedition.io.Connector.open("file:///c/five.txt");
      FileStream stream = new FileStream(file);
      // A bulk read past the end returns the 5 bytes it got; the next returns -1, and position and
      // available stay at 5 and 0.
      assertEquals(5, stream.read(new byte[10]));
      assertEquals(-1, stream.read(new byte[10]));
      assertEquals(5, stream.getPosition());
      assertEquals(0, stream.available());
      file.close();
   }

   @Test
   public void stringTableTellsApartStringsOfOneHash() {
      StringTable table = new StringTable();
      int a = table.indexOf("a");
      assertNotEquals(a, table.indexOf("b"));
      assertEquals(a, table.indexOf("a"));
   }

   @Test
   public void zipCommentOffsetAfterEarlierReads() throws Exception {
      java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
      java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(out);
      zip.putNextEntry(new java.util.zip.ZipEntry("a.txt"));
      zip.setComment("note");
      zip.close();
      byte[] archive = out.toByteArray();
      ByteArrayStream stream = new ByteArrayStream(archive);
      // Reading 10 bytes first moves the stream, so the end record must be found whatever the
      // current position.
      stream.read(new byte[10]);
      ZipEndRecord end = new ZipEndRecord(stream);
      // The 4-byte comment follows its 2-byte length field at the very end; the low byte of that
      // little-endian length is 4.
      assertEquals(archive.length - 4 - 2, end.commentLengthOffset);
      assertEquals(4, archive[end.commentLengthOffset]);
      assertEquals("note", end.comment);
      assertEquals(1, end.entryCount);
      assertEquals(0x50, archive[end.directoryOffset]);
   }

   /**
    * Each key is a fresh press: heldFrames is reset before it, and keyCode cleared after.
    */
   private static String tap(TextField field, int... keys) {
      for (int key : keys) {
         BaseScreen.keyCode = key;
         BaseScreen.heldFrames = 0;
         field.handleKey();
      }
      BaseScreen.keyCode = 0;
      return field.text.toString();
   }

   @Test
   public void multiTapCyclesAKeyAndSwitchesLayout() {
      TextField field = new TextField(Phone.tab(), "", 0);
      field.focused = true;
      // Key 50 cycles a, b, c, then the digit 2, then wraps to a; another key, or -4, closes the
      // letter and starts the next.
      assertEquals("c", tap(field, 50, 50, 50));
      assertEquals("2", tap(field, 50));
      assertEquals("a", tap(field, 50));
      assertEquals("ad", tap(field, 51));
      assertEquals("adj", tap(field, -4, 53));
      // -8 deletes the last char; 35 switches layout so 50 gives a Cyrillic letter; -3 then -4
      // move the cursor, and 48 gives a space.
      assertEquals("ad", tap(field, -8));
      assertEquals("adа", tap(field, 35, 50));
      assertEquals("adа ", tap(field, -3, -4, 48));
      // a full field takes no more, wherever the cursor stands
      String full = new String(new char[128]).replace('\0', 'x');
      field = new TextField(Phone.tab(), full, 0);
      field.focused = true;
      assertEquals(full, tap(field, -3, 50));
   }
}
