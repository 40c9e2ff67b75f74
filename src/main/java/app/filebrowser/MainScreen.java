package app.filebrowser;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

// -----------------------------------------------------------------------------
// Вкладка приложения: список файлов, текст, архив, просмотрщик или настройки
// -----------------------------------------------------------------------------
public final class MainScreen extends BaseScreen {
   // приложение скрыто: перерисовывается только строка состояния
   static boolean paused;

   // строк списка на экране и высота списка в пикселях
   static int visibleRows, listHeight;

   // значки 16x16, в одну строку
   private static Image icons;

   public Vector rows = new Vector(); // строки вкладки (FileCommand)
   public PageNavigator navigator;
   public ContextMenu contextMenu;
   public int kind; // что показывает вкладка, и её значок; 1 - список файлов
   public int busy; // клавиши заняты меню или полем ввода
   public int progress = -1; // загрузка в промилле; -1 покой, -2 отмена
   public int hexRequested; // 1 - открыть текущий элемент в HEX
   public String currentDir = "", fileName = "", rightKeyLabel = "";
   public FileTransfer transfer; // открытый во вкладке файл

   public MainScreen() {
      super(null);
      navigator = new PageNavigator(this);
      contextMenu = new ContextMenu(this);
   }

   // один кадр вкладки
   final void draw() {
      graphics.setClip(0, 0, width, height);
      Palette.setColor(0xFFFFFF);
      graphics.fillRect(0, 0, width, height);
      // while a field is edited, keys belong to it alone
      Palette.inputLocked = Palette.editing;
      // A HEX request is served here: the selected row gets action 7 and starts if ready. The flag
      // is cleared first so the request runs once.
      if (hexRequested == 1) {
         hexRequested = 0;
         FileCommand item = navigator.selectedRow();
         item.pendingAction = 7;
         item.startIfReady();
      }
      // Only one body is drawn: settings, hex view, info, picture, or else the row list.
      if (kind == 20) Palette.settings.paint();
      else if (transfer != null && transfer.hexViewer != null) transfer.hexViewer.refresh();
      else if (transfer != null && transfer.info != null) transfer.info.paint();
      else if (transfer != null && transfer.image != null)
         graphics.drawImage(transfer.image, width / 2, lineHeight * 2 + listHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
      else drawList();
      // заголовок: имя, время, раскладка и загрузка
      graphics.setClip(0, 0, width, height);
      Palette.setColor(0);
      // The file list is titled with its folder, other tabs with the file name.
      drawString(kind == 1 ? currentDir : fileName, 2, 0, 0);
      drawString(Palette.tickStatus() + TextField.languageNames[TextField.languageIndex]
            + (progress >= 0 ? "/" + progress / 10 + "%" : ""), 2, lineHeight, 0);
      // подвал
      contextMenu.paint();
      Palette.setColor(0);
      drawString(rightKeyLabel, width - 2, height - lineHeight, Graphics.RIGHT | Graphics.TOP);
      Palette.drawTabStrip();
      Palette.notifier.update();
      busy = (contextMenu.opened | Palette.editing) ? 1 : 0;
      // a held key counts frames; past 10 it repeats
      if (keyCode != 0 & BaseScreen.heldFrames < 100) BaseScreen.heldFrames++;
   }

   private void drawList() {
      // Icons and sizes are drawn only in file lists: the folder list (1) and archives (6, 10).
      boolean files = kind == 1 | kind == 6 | kind == 10;
      navigator.pageSize = visibleRows;
      // Keys move the list only when no menu or field owns them.
      if (!contextMenu.opened & !Palette.editing) navigator.handleKey();
      synchronized (rows) {
         // selectedIndex is 1-based: on-screen row r is selected when firstVisible + r ==
         // selectedIndex - 1.
         for (int row = 0; row < visibleRows && navigator.firstVisible + row < rows.size(); row++) {
            FileCommand item = (FileCommand) rows.elementAt(navigator.firstVisible + row);
            int y = lineHeight * (row + 2);
            if (navigator.firstVisible + row == navigator.selectedIndex - 1) {
               Palette.setColor(209, 232, 255);
               // The highlight stops before the scroll bar column.
               fillTranslucent(0, y, width - lineHeight, lineHeight, 120);
               Palette.setColor(102, 167, 232);
               graphics.drawRect(0, y, width - lineHeight - 1, lineHeight);
            }
            if (files) drawIcon(item.displayKind, 2, y + lineHeight / 2 - 8);
            // A row being renamed shows its field in place of its name and size.
            if (item.renameField != null) {
               rename(item, y);
               continue;
            }
            Palette.setColor(0);
            // level 1 picks the bold face of the current size.
            graphics.setFont(fonts[(fontIndex << 1) + (item.level == 1 ? 1 : 0)]);
            graphics.drawString(item.name, files ? 20 : 2, y, 0);
            // Archive entries show their unpacked size, card files the size read when listed;
            // folders show none.
            if (files & item.displayKind != 2)
               drawString(Palette.formatSize(item.entryInfo != null ? item.entryInfo.getSize() : item.fileSize),
                     width - lineHeight - 2, y, Graphics.RIGHT | Graphics.TOP);
         }
      }
      // first is 1 and count is rows + 1, matching selectedIndex running from 1 to rows.size().
      drawScrollBar(1, navigator.selectedIndex, rows.size() + 1, false, 0, 0, 0);
   }

   // поле переименования в строке; покинув фокус, оно переименовывает файл
   private void rename(FileCommand item, int y) {
      item.renameField.drawText(20, y - 3, width - lineHeight - 22);
      item.renameField.handleKey();
      // The field is dropped before the rename, so a failed rename is tried only once.
      if (!item.renameField.focused) {
         String name = item.renameField.text.toString();
         item.renameField = null;
         try {
            FileConnection file = (FileConnection) Connector.open("file://" + currentDir + item.path);
            try {
               // FileConnection.rename takes a bare name and keeps the file in its folder.
               file.rename(name);
            } finally {
               file.close();
            }
            // The folder is listed again so the row shows the new name. Errors from the list also
            // go to the notifier.
            FileTransfer.navigate(currentDir);
         } catch (Exception err) {
            showError(err);
         }
      }
   }

   // '0': к первому элементу
   final void reset() {
      navigator.selectedIndex = 1;
      navigator.firstVisible = 0;
   }

   // закрыть вкладку и показать предыдущую
   final void closeTab() {
      // A load still running sees -2 and cancels.
      if (progress >= 0) progress = -2;
      tabs.removeElement(this);
      // The tab before this one becomes current; closing tab 0 shows the new tab 0.
      if (tabIndex > 0) tabIndex--;
      currentTab = (MainScreen) tabs.elementAt(tabIndex);
   }

   final void showMessage(String text) {
      Palette.notifier.show(text);
   }

   static String errorText(Throwable err) {
      // Falls back to toString, so a notice never shows null.
      return err.getMessage() != null ? err.getMessage() : err.toString();
   }

   static void showError(Throwable err) {
      Palette.notifier.show(errorText(err));
   }

   static void drawString(String text, int x, int y, int anchor) {
      graphics.setFont(fonts[fontIndex << 1]);
      graphics.drawString(text, x, y, anchor);
   }

   // прямоугольник текущим цветом с прозрачностью alpha (0..255)
   static void fillTranslucent(int x, int y, int w, int h, int alpha) {
      // drawRGB on the emulator does not clip to the screen
      if (x < 0) {
         w += x;
         x = 0;
      }
      // Right and bottom edges are cut to the screen. A box that ends up with no width or height
      // draws nothing.
      if (x + w > width) w = width - x;
      if (y + h > height) h = height - y;
      if (w <= 0) return;
      int[] line = new int[w];
      // alpha goes in the top byte over the current 24-bit colour; drawRGB with processAlpha true
      // blends it.
      for (int i = 0; i < w; i++) line[i] = (alpha << 24) | Palette.currentColor;
      for (int i = 0; i < h; i++) graphics.drawRGB(line, 0, w, x, y + i, w, 1, true);
   }

   // значок номер icon; номера вне полосы значков рисуют первый
   static void drawIcon(int icon, int x, int y) {
      try {
         // The strip is loaded on first use. If loading fails, no icon is drawn and loading is
         // tried again on the next call.
         if (icons == null) icons = Image.createImage("/icons.png");
      } catch (IOException err) {
         return;
      }
      // The strip is a row of 16-pixel cells, and its width gives the cell count. An out-of-range
      // number such as 2000 draws cell 0.
      int cells = icons.getWidth() / 16;
      graphics.drawRegion(icons, (icon < cells ? icon : 0) * 16, 0, 16, 16, Sprite.TRANS_NONE, x, y,
            Graphics.TOP | Graphics.LEFT);
   }

   /**
    * Scroll bar in the right column, a line wide: count - first entries, the thumb at selected.
    * The flag and the last three values are not used by this bar.
    */
   static void drawScrollBar(int first, int selected, int count, boolean flag, int a, int b, int c) {
      int n = count - first;
      if (n <= 0) return;
      // The thumb is listHeight / n pixels, at least 4.
      int top = lineHeight * 2, thumb = listHeight / n > 4 ? listHeight / n : 4;
      Palette.setColor(240, 240, 240);
      graphics.fillRect(width - lineHeight, top, lineHeight, listHeight);
      Palette.setColor(151, 151, 151);
      // With 30 rows, first is 1, count 31 and n 30; selected 30 puts the thumb top at top +
      // (listHeight - thumb) * 29/29, the very bottom. For a single entry, n - 1 is replaced by 1
      // so nothing divides by zero.
      graphics.fillRect(width - lineHeight + 2, top + (listHeight - thumb) * (selected - first) / (n > 1 ? n - 1 : 1),
            lineHeight - 4, thumb);
   }
}
