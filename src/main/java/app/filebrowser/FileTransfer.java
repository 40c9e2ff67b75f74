/*
 * Opens a file or archive entry in a new tab, and lists a folder into the current tab. The
 * constructor builds the tab, opens the card file when no stream is given, and picks a viewer by
 * action code: a book parser whose text read() decodes and wraps into rows, a hex viewer, a scaled
 * image, an info screen, or a ZipLoader for archives. navigate() builds the rows apart, swaps them
 * in under the rows lock that drawList also takes, and rebuilds the context menu.
 */
package app.filebrowser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

// -----------------------------------------------------------------------------
// Файл, открытый во вкладке, и чтение папок в текущую вкладку
// -----------------------------------------------------------------------------
public final class FileTransfer {
   // расширения по видам: 0 txt, 1 fb2, 2 rtf, 3 zip, 6 картинки, 7 mp3, 8 jar
   private static String[][] extensions = {{".txt"}, {".fb2"}, {".rtf"}, {".zip"}, {}, {},
         {".png", ".jpg", ".gif"}, {".mp3"}, {".jar"}};

   FileConnection connection; // файл на карте; null для элемента архива
   SeekableInputStream input;
   String entryName;
   ArchiveEntry archive; // архив
   ZipBrowser folder; // папки архива
   HexViewer hexViewer;
   FileInfoScreen info;
   Image image;

   /**
    * Opens dir + name in a new tab after the current one. A ZIP entry comes as stream; a file
    * on the card is opened here.
    */
   FileTransfer(int action, String dir, String name, SeekableInputStream stream, FileCommand cmd)
         throws IOException {
      // The tab only joins the tab list after a known action, so an unknown one leaves the tabs as
      // they were.
      MainScreen tab = new MainScreen();
      tab.transfer = this;
      tab.kind = action;
      tab.fileName = name;
      tab.currentDir = dir;
      tab.contextMenu.setRightKey(1, "Закрыть");
      entryName = dir + name;
      if (stream == null) {
         connection = (FileConnection) Connector.open("file://" + entryName);
         stream = new FileStream(connection);
      }
      input = stream;
      BookParser parser = null;
      // Codes as the tests check for classifyPath: 3 txt, 4 fb2, 5 rtf, 6 zip, 8 image, 9 mp3, 10
      // jar; 7 comes from the HEX request and 56 from the Свойства menu item.
      switch (action) {
         case 3: parser = new PlainTextParser(input); break;
         case 4: parser = new FictionBookParser(input); break;
         case 5: parser = new RtfParser(input); break;
         case 6: case 10: break;
         case 7: hexViewer = new HexViewer(tab); break;
         case 8: image = fit(Image.createImage(input)); break;
         case 9: case 56: info = new FileInfoScreen(tab, input); break;
         default:
            Palette.notifier.show("\u041d\u0435 \u0438\u0437\u0432\u0435\u0441\u0442\u043d\u0430\u044f \u043a\u043e\u043c\u0430\u043d\u0434\u0430");
            return;
      }
      // Inserted right after the current tab and made current before the archive loader or the
      // text reading starts.
      BaseScreen.tabs.insertElementAt(tab, ++BaseScreen.tabIndex);
      BaseScreen.currentTab = tab;
      if (action == 6 || action == 10) archive = new ZipLoader(tab, input);
      if (parser != null) read(tab, parser);
   }

   // уменьшает картинку больше тела вкладки
   private static Image fit(Image picture) {
      int w = picture.getWidth(), h = picture.getHeight();
      int maxW = BaseScreen.width, maxH = MainScreen.listHeight;
      if (w <= maxW && h <= maxH) return picture;
      // Wider in proportion than the body, so width is the limit: 480x320 into 240x200 gives 96000
      // > 76800, so h = 320 * 240 / 480 = 160 and w = 240.
      if (w * maxH > h * maxW) {
         h = h * maxW / w;
         w = maxW;
      } else {
         w = w * maxH / h;
         h = maxH;
      }
      return Image.createRGBImage(StringTable.scaleImage(picture, w, h), w, h, true);
   }

   // текст книги в кодировке разборщика, по строке экрана в строке вкладки
   private static void read(MainScreen tab, BookParser parser) throws IOException {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      int c;
      while ((c = parser.readChar()) != -1) {
         if (c != '\r') bytes.write(c);
         // Progress is refreshed only when the buffer length is a multiple of 1024 bytes, not on
         // each char.
         if ((bytes.size() & 1023) == 0) tab.progress = parser.getProgress();
      }
      // readChar yields bytes in the parser's encoding, so the whole buffer is decoded once here.
      String text = new String(bytes.toByteArray(), parser.getEncoding());
      Font font = BaseScreen.fonts[BaseScreen.fontIndex << 1];
      // The usable width leaves out the scroll bar column, one line height wide, and 4 pixels of
      // margin.
      int max = BaseScreen.width - BaseScreen.lineHeight - 4, start = 0, space = -1, w = 0;
      for (int i = 0; i < text.length(); i++) {
         char ch = text.charAt(i);
         if (ch == '\n' || (w += font.charWidth(ch)) > max) {
            // A line breaks at the last space when one lies after start, else at i itself; in "ab
            // cd" overflowing at 'd' (i = 4, space = 2) the row is "ab" and start becomes 3,
            // skipping the space.
            int end = (ch == '\n' || space <= start) ? i : space;
            addLine(tab, text.substring(start, end));
            start = (ch == '\n' || end == space) ? end + 1 : end;
            // The loop resumes at start, so a char that overflowed is measured again on the new
            // line.
            i = start - 1;
            w = 0;
            space = -1;
         } else if (ch == ' ') space = i;
      }
      // The text after the last break becomes a final row, even when empty.
      addLine(tab, text.substring(start));
      tab.progress = -1;
   }

   private static void addLine(MainScreen tab, String line) {
      FileCommand row = new FileCommand(tab);
      row.name = line;
      tab.rows.addElement(row);
   }

   /**
    * Compares the lowercased path's ending with the extensions of one kind; kinds 4 and 5 have
    * none and never match.
    */
   public static boolean matchesKind(int kind, String path) {
      String name = path.toLowerCase();
      for (int i = 0; i < extensions[kind].length; i++)
         if (name.endsWith(extensions[kind][i])) return true;
      return false;
   }

   /**
    * Lists path into the current tab: "/" gives the file system roots.
    */
   public static void navigate(String path) throws IOException {
      MainScreen tab = BaseScreen.currentTab;
      Vector list = new Vector();
      FileConnection dir = null;
      Enumeration names;
      // At "/" the roots come from the registry and no folder is opened, so dir stays null and no
      // sizes are read.
      if (path.equals("/")) names = FileSystemRegistry.listRoots();
      else names = (dir = (FileConnection) Connector.open("file://" + path, Connector.READ)).list();
      try {
         while (names.hasMoreElements()) {
            FileCommand item = new FileCommand(tab);
            item.name = item.path = (String) names.nextElement();
            item.stage = 1;
            item.classifyPath();
            // Folders, roots among them, get level 1, which drawList shows in the bold font; a
            // file in a folder gets its size from a connection of its own.
            if (item.displayKind == 2) item.level = 1;
            else if (dir != null) {
               FileConnection file = (FileConnection) Connector.open("file://" + path + item.path, Connector.READ);
               item.fileSize = (int) file.fileSize();
               file.close();
            }
            list.addElement(item);
         }
      } finally {
         if (dir != null) dir.close();
      }
      // The finished list replaces the rows at once under the lock drawList holds, so no frame
      // sees a half-filled list; the selection returns to the first entry.
      synchronized (tab.rows) {
         tab.rows.removeAllElements();
         for (int i = 0; i < list.size(); i++) tab.rows.addElement(list.elementAt(i));
         tab.currentDir = path;
         tab.reset();
      }
      ContextMenu menu = new ContextMenu(tab);
      menu.addItem("Выход", 23);
      menu.addItem("Настройки", 20);
      menu.addItem("Обновить", 21);
      menu.addItem("Переименовать", 25);
      menu.addItem("Свойства", 56);
      menu.addItem("HEX", 22);
      if (path.equals("/")) menu.setRightKey(3, "Выход");
      else menu.setRightKey(2, "Назад");
      tab.contextMenu = menu;
   }
}
