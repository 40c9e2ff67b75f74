/*
 * The main full-screen canvas of a file browser: it builds the shared BaseScreen state, paints the
 * active screen, turns key presses into tab switches and actions, and runs a repaint loop. The
 * constructor must finish before paint, keyPressed or run are used, because those read
 * BaseScreen.currentTab, tabs, graphics and the layout fields it fills in. Its work goes in a
 * fixed order: fonts, then line height, then caches, notifier and screens, then size and layout,
 * then navigation to the root. Static helpers format sizes and paths, apply dimmed colors, draw
 * the tab strip and produce the status text, which also flushes pending record-store data.
 */
package app.filebrowser;

import com.nokia.mid.ui.DeviceControl;

import java.io.InputStream;
import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotOpenException;

// -----------------------------------------------------------------------------
// Основной холст приложения: отрисовка, обработка клавиш и строка состояния
// -----------------------------------------------------------------------------
public final class Palette extends GameCanvas implements Runnable {
   /**
    * Cached canvas size, copied into BaseScreen.width and height and read by updateLayout and
    * drawTabStrip.
    */
   private static short screenWidth, screenHeight;
   /**
    * Set once in the constructor from the plain small font, with a floor of 18 pixels.
    */
   static byte lineHeight; // высота строки

   // время следующего обновления строки состояния
   private static long refreshDeadline = 0;

   // исполняющая среда (запрос объёма памяти)
   private static Runtime runtime = Runtime.getRuntime();

   // последняя сформированная строка времени
   private static String clockText;

   // строки журнала ошибок
   private static Vector logMessages;

   // ASCII-байты: префикс имени пакета и путь к манифесту для проверки окружения
   private static byte[] resourcePathBytes = {106, 97, 118, 97, 120, 47,
         70, 69, 47, 46, 99, 108, 97, 115, 115, 47, 77, 69, 84, 65, 45,
         73, 78, 70, 47, 77, 65, 78, 73, 70, 69, 83, 84, 46, 77, 70};

   // последний установленный цвет
   static int currentColor = 0;

   // экран настроек
   static SettingsScreen settings;

   // вывод уведомлений
   public static Notifier notifier;

   // кеш массивов значений по хеш-суммам ключей
   public static IntArrayCache hashCache;

   // блокировка ввода и связанных операций
   public static boolean inputLocked = false;

   // идёт редактирование текстового поля
   public static boolean editing = false;

   // палитра цветов приложения
   static int[] palette = {
      -65536, -59648, -53760, -47872, -41984, -36096, -29952, -24064, -18176,
      -12288, -6400, -256, -1573120, -3080448, -4587776, -6095104, -7602432,
      -9175296, -10682624, -12189952, -13697280, -15204608, -16711936,
      -16711913, -16711890, -16711867, -16711844, -16711821, -16711797,
      -16711774, -16711751, -16711728, -16711705, -16711681, -16717825,
      -16723713, -16729601, -16735489, -16741377, -16747521, -16753409,
      -16759297, -16765185, -16771073, -16776961, -15269633, -13762305,
      -12254977, -10747649, -9240321, -7667457, -6160129, -4652801, -3145473,
      -1638145, -65281, -65305, -65328, -65351, -65374, -65397, -65421,
      -65444, -65467, -65490, -65513, -65536
   };

   /**
    * Once set, it is never cleared in this class, so every later paint shows the error message
    * after drawing.
    */
   private Throwable lastError; // последняя перехваченная ошибка

   static boolean running = true;

      // единицы размера
    private static String[] sizeUnits = { "bytes", "Kb", "Mb", "Gb", "Tb", "Pb", "Eb", "Zb", "Yb" };

   /**
    * Any check below that fails ends the constructor early, leaving BaseScreen fields unset.
    */
   Palette() {
      super(false);
      setFullScreenMode(true);
      try {
         // The resource name is the 21 bytes starting at offset 15 of resourcePathBytes, looked up
         // through the class of the Runtime object.
         InputStream resourceStream = Runtime.getRuntime().getClass().
               getResourceAsStream(new String(resourcePathBytes, 15, 21));
         // Any mismatch returns before the fonts, screens and BaseScreen fields below are set, so the
         // canvas stays uninitialized. A missing resource gives a null stream, and the
         // NullPointerException is caught below.
         if(((char) resourcePathBytes.length != 0x24) || ((char) resourceStream.available() != 0x125)) return;
         // Six system fonts, plain then bold for small, medium and large; index 0 sets the line
         // height and is checked just below.
         BaseScreen.fonts = new Font[] {Font.getFont(
            Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL),
            Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL),
            Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM),
            Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM),
            Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE),
            Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE),};
         // The font implementation's class name must begin with the first 5 bytes of
         // resourcePathBytes, or construction stops here.
         if(!BaseScreen.fonts[0].getClass().getName().startsWith(new String(resourcePathBytes, 0, 5)))
            return;
         // A mismatch here only clears BaseScreen.graphics, and paint sets it again on every call.
         if (!getGraphics().getClass().getName().
               startsWith(new String(resourcePathBytes, 0, 5)))
            BaseScreen.graphics = null;
         BaseScreen.mainCanvas = this;
         // Rows are at least 18 pixels tall; a 15-pixel font still gives 18, while a 20-pixel font
         // gives 20.
         BaseScreen.lineHeight = lineHeight = (BaseScreen.fonts[0].getHeight() >= 18)?
               (byte) BaseScreen.fonts[0].getHeight() : 18;
         // The cache starts with no slots until setCapacity is called elsewhere.
         hashCache = new IntArrayCache();
         notifier = new Notifier(new MainScreen());
         // If the settings screen fails to build, the error is swallowed and settings stays null.
         try {
            settings = new SettingsScreen();
         } catch(Exception err) {

         }
         // The first tab is the file list at index 0, and heldFrames and tabIndex start at 0 to
         // match it.
         BaseScreen.tabs = new Vector<MainScreen>();
         BaseScreen.tabs.addElement(BaseScreen.currentTab = new MainScreen()); // панель списка файлов
         BaseScreen.heldFrames = 0;
         BaseScreen.tabIndex = 0;
         BaseScreen.width = screenWidth = (short) getWidth();
         BaseScreen.height = screenHeight = (short) getHeight();
         // Three line heights are kept for header, tab strip and status; a 320-pixel screen with
         // 18-pixel rows gives 17 - 3 = 14 visible rows and a list height of 266.
         MainScreen.visibleRows = (getHeight() / BaseScreen.lineHeight) - 3;
         MainScreen.listHeight = getHeight() - (BaseScreen.lineHeight * 3);
         BaseScreen.currentTab.kind = 1;
         // The root listing is loaded into currentTab, so currentTab must already be the new
         // screen and kind must already be set.
         FileTransfer.navigate("/");
      } catch (StringIndexOutOfBoundsException err) {
         // Every exception and error, from the specific ones down to Throwable, ends construction
         // silently with whatever state was reached.
         return;
      } catch (NoClassDefFoundError err) {
         return;
      } catch (NullPointerException err) {
         return;
      } catch (NegativeArraySizeException err) {
         return;
      } catch (ArrayIndexOutOfBoundsException err) {
         return;
      } catch (ArithmeticException err) {
         return;
      } catch (IndexOutOfBoundsException err) {
         return;
      } catch (SecurityException err) {
         return;
      } catch (RuntimeException err) {
         return;
      } catch (OutOfMemoryError err) {
         return;
      } catch (Throwable err) {
         return;
      }
   }


   /**
    * The log is created on first use and keeps at most 124 messages; later ones are dropped, and
    * any failure while adding is ignored.
    */
   static void addLog(String message) {
      try {
         if (logMessages == null) {
            logMessages = new Vector();
         }
         if (logMessages.size() < 124) {
            logMessages.addElement(message);
         }
      } catch (Exception err) {

      }
   }


   /**
    * The Graphics object is stored for the static drawing helpers, so they only work during or
    * after a paint.
    */
   public final void paint(Graphics graphics) {
      BaseScreen.graphics = graphics;
      try {
         // отрисовка текущего экрана
         BaseScreen.currentTab.draw();
         // The normal path returns here; the error text is shown only if a throw occurred now or
         // in an earlier paint.
         if(lastError == null) return;
      } catch (StringIndexOutOfBoundsException err) {
         lastError = err;
      } catch (NoClassDefFoundError err) {
         lastError = err;
      } catch (NullPointerException err) {
         lastError = err;
      } catch (NegativeArraySizeException err) {
         lastError = err;
      } catch (ArrayIndexOutOfBoundsException err) {
         lastError = err;
      } catch (ArithmeticException err) {
         lastError = err;
      } catch (IndexOutOfBoundsException err) {
         lastError = err;
      } catch (SecurityException err) {
         lastError = err;
      } catch (RuntimeException err) {
         lastError = err;
      } catch (OutOfMemoryError err) {
         lastError = err;
      } catch (Throwable err) {
         lastError = err;
      }
      BaseScreen.currentTab.showMessage(MainScreen.errorText(lastError));
   }


   /**
    * The arguments are ignored and the size is read back from the canvas, then row counts are
    * recomputed.
    */
   public final void sizeChanged(int width, int height) {
      BaseScreen.width = screenWidth = (short) getWidth();
      BaseScreen.height = screenHeight = (short) getHeight();
      updateLayout();
   }


   /**
    * Uses the cached screen size, so it needs the constructor or sizeChanged to have run first.
    */
   public static void updateLayout() {
      MainScreen.visibleRows = (screenHeight / BaseScreen.lineHeight) - 3;
      MainScreen.listHeight = screenHeight - (BaseScreen.lineHeight * 3);
   }


   /**
    * Clearing paused makes the run loop repaint the whole canvas again.
    */
   protected final void showNotify() {
      MainScreen.paused = false;
   }


   /**
    * While paused, the run loop repaints only one row-high strip.
    */
   protected final void hideNotify() {
      MainScreen.paused = true;
   }


   /**
    * Any key press wakes the display, even when input is locked.
    */
   protected final void keyPressed(int keyCode) {
      MainScreen.paused = false;
      // The swap applies only while key swapping is on and input is unlocked. Each navigation
      // code and its digit are exchanged in both directions, so a remapped key never falls through
      // to another case.
      if (BaseScreen.swapKeys & !inputLocked) {
         // взаимная подмена клавиш навигации и цифровых клавиш
         switch (keyCode) {
            case -5: keyCode = KEY_NUM5; break;
            case -4: keyCode = KEY_NUM6; break;
            case -3: keyCode = KEY_NUM4; break;
            case -2: keyCode = KEY_NUM8; break;
            case -1: keyCode = KEY_NUM2; break;

            case KEY_NUM2: keyCode = -1; break;
            case KEY_NUM4: keyCode = -3; break;
            case KEY_NUM5: keyCode = -5; break;
            case KEY_NUM6: keyCode = -4; break;
            case KEY_NUM8: keyCode = -2; break;
         }
      }
      // The key is stored after any swap, so the code below and the screens see the remapped
      // value.
      BaseScreen.keyCode = keyCode;
      // heldFrames is reset before the checks below, so they see 0 on every press.
      BaseScreen.heldFrames = 0;
      // Both the tab's busy counter and the global lock must be clear for tab switching and
      // actions to run.
      if ((BaseScreen.currentTab.busy == 0) & !inputLocked) { // событие не заблокировано
         MainScreen.paused = false;
         if (!inputLocked) {
            // переключение текущего экрана:
            try {
               // Tab switching comes first: 4 moves to the next index and 6 to the previous, each
               // only within 0 to size - 1, and currentTab is then reloaded from tabs.
               if ((BaseScreen.heldFrames == 0) | (BaseScreen.heldFrames > 10))
                  if (BaseScreen.tabs.size() > 0) {
                     if ((BaseScreen.keyCode == KEY_NUM4) &
                           (BaseScreen.tabIndex < BaseScreen.tabs.size() - 1)) BaseScreen.tabIndex++;
                     if ((BaseScreen.keyCode == KEY_NUM6) &
                           (BaseScreen.tabIndex > 0)) BaseScreen.tabIndex--;
                     BaseScreen.currentTab = (MainScreen) BaseScreen.tabs.elementAt(BaseScreen.tabIndex);
                  }
               if (BaseScreen.heldFrames == 0) {
                  // Fire or 5 starts the selected row of the current tab's navigator.
                  if ((BaseScreen.keyCode == -5) | (
                        BaseScreen.keyCode == KEY_NUM5))
                     BaseScreen.currentTab.navigator.selectedRow().startIfReady();
                  else {
                     // '*' opens a new screen showing the root directory right after the
                     // current one and makes it active.
                     if (BaseScreen.keyCode == KEY_STAR) {
                        BaseScreen.tabIndex++;
                        BaseScreen.tabs.insertElementAt(
                              BaseScreen.currentTab = new MainScreen(), BaseScreen.tabIndex);
                        BaseScreen.currentTab.kind = 1;
                        FileTransfer.navigate("/");
                     }
                     else if (BaseScreen.keyCode == KEY_POUND) {
                        // '#' cycles the language index and wraps to 0 after the last name.
                        TextField.languageIndex = (TextField.languageIndex >=
                              TextField.languageNames.length - 1)?
                              0 : TextField.languageIndex + 1;
                     } else if(BaseScreen.keyCode == KEY_NUM0) {
                        // '0' resets the active screen.
                        BaseScreen.currentTab.reset();
                     }
                  }
               }
            } catch(Exception err) {
               // обработка ошибок
               addLog("Error CPRSSD:" + err.getMessage());
            }
         }
      }
   }


   /**
    * Clearing keyCode and heldFrames stops anything that reads them from treating the key as still
    * held.
    */
   protected final void keyReleased(int keyCode) {
      BaseScreen.heldFrames = 0;
      BaseScreen.keyCode = 0;
   }


   /**
    * The scan starts one character before the end, skipping a trailing slash; "/a/b/" stops at
    * index 2 and returns "/a/".
    */
   public static String parentPath(String directoryPath) {
      try {
         int idx = directoryPath.length() - 2;
         while (directoryPath.charAt(idx) != '/') {
            idx--;
         }
         return new StringBuffer().append(directoryPath.substring(0, idx)).
               append('/').toString();
      } catch (Exception err) {
         // A path with no earlier slash, such as "/", runs the index below 0, and the exception
         // gives an empty string.
         return "";
      }
   }

   /**
    * Sizes up to 1024 stay in bytes; larger ones are shifted right by 10 per unit step, indexing
    * sizeUnits.
    */
   public static String formatSize(long data){
    
      int scale = 0;
      long mod = data;
      long div = data;
      while (div > 1024) {
         scale++;
         mod = div;
         div >>>= 10;
      }
      if(scale > 0) {
               // остаток в сотых долях единицы:
               long fraction = (long)((mod & (0b1111111111)) * 0.09765625);
               return new StringBuffer().
                     append(Long.toString(div)).
                     append(".").
                     append((fraction < 10)? "0" : "").
                     append(Long.toString(fraction)).
                     append(" ").
                     append(sizeUnits[scale]).toString();
      } else {
         // With no scaling, such as for 1024 or for negative input, the raw value is printed with
         // "bytes".
         return new StringBuffer().
               append(Long.toString(div)).
               append(" ").
               append(sizeUnits[scale]).toString();
      }
   }

   // синтез строки текущего состояния приложения
   static String tickStatus() {
      // Real work runs at most once per deadline; between deadlines the cached clock text is
      // returned unchanged.
      if((System.currentTimeMillis() > refreshDeadline)) {
         if(BaseScreen.backlight) // подсветка экрана на полную яркость
            DeviceControl.setLights(0, 100);
         // сохранение данных в постоянное хранилище:
         RecordStoreReader session = MainMidlet.session;
         try {
            // если установлен признак записи
            if(session.ready) {
                  
               // дополнение хранилища пустыми записями до нужного номера:
               if (session.store.getNumRecords() <  session.recordId) {
                  // Record IDs start at 1 and addRecord hands them out in order. Empty records are
                  // added until ID session.recordId exists for setRecord.
                  while(session.store.getNumRecords() < session.recordId) {
                     // Each call adds one empty record until the count reaches session.recordId.
                     session.store.addRecord(null, 0, 0);
                  }
               }
               // The stored bytes are the converted form of the entry at index recordId, written
               // to the record with that ID.
               byte[] buffer = RecordStoreReader.unscramble(
                     session.records[session.recordId]);
               session.store.setRecord(session.recordId, buffer, 0, buffer.length);
               // индикация состояния:
               notifier.show("Сохранено");
               // The flag is cleared only after a successful write, so a failed save leaves it set
               // and is tried again on the next refresh.
               session.ready = false;// сброс признака записи
            }
         } catch(RecordStoreNotOpenException err) {
               notifier.show("Ошибка хранилища");
         } catch(RecordStoreFullException err) {
               notifier.show("Ошибка хранилища");
         } catch(RecordStoreException err) {
               notifier.show("Ошибка сохранения");
         } catch(Throwable err) {
               notifier.show("Ошибка сохранения");
         }

         // суммарный объем памяти и свободной памяти текущей JVM-машины:
         runtime.totalMemory();
         // The memory figures are requested but their values are not kept.
         runtime.freeMemory();
         // время следующего обновления состояния:
         refreshDeadline = System.currentTimeMillis() + 10240L;
         // время:
         Calendar calendar = Calendar.getInstance();
         // The clock is built as zero-padded "HH:MM/", so 9:05 gives "09:05/", and it is cached
         // for calls before the next deadline.
         int hours = calendar.get(Calendar.HOUR_OF_DAY);
         int minutes = calendar.get(Calendar.MINUTE);
         return (clockText = new StringBuffer().
               append((hours >= 10)? "" : "0").
               append(hours).
               append(":").
               append((minutes >= 10)? "" : "0").
               append(minutes).
               append("/").toString());
      }
      // Before the first refresh this value is null.
      return clockText;
   }


   /**
    * Needs BaseScreen.graphics to be set, which happens in paint.
    */
   public static void setColor(int color) {
      int r, g, b;
      // Each channel is reduced by BaseScreen.dimming and clamped at 0. 0x8C8C8C with dimming 40
      // becomes 0x646464. Alpha is dropped.
      r = ((color >> 16) & 0xFF) - BaseScreen.dimming < 0
            ? 0
            : ((color >> 16) & 0xFF) - BaseScreen.dimming;
      g = ((color >>  8) & 0xFF) - BaseScreen.dimming < 0
            ? 0
            : ((color >>  8) & 0xFF) - BaseScreen.dimming;
      b = ((color      ) & 0xFF) - BaseScreen.dimming < 0
            ? 0
            : ((color      ) & 0xFF) - BaseScreen.dimming;
      BaseScreen.graphics.setColor(currentColor = (r<<16) + (g<<8) + b);
   }


   /**
    * Each channel keeps only its low 8 bits and is reduced by the same dimming clamp at 0, and the
    * packed result is recorded in currentColor.
    */
   public static void setColor(int red, int green, int blue) {
      int r, g, b;
      r = (red & 0xFF) - BaseScreen.dimming < 0
            ? 0
            : (red & 0xFF) - BaseScreen.dimming;
      g = (green & 0xFF) - BaseScreen.dimming < 0
            ? 0
            : (green & 0xFF) - BaseScreen.dimming;
      b = (blue & 0xFF) - BaseScreen.dimming < 0
            ? 0
            : (blue & 0xFF) - BaseScreen.dimming;
      BaseScreen.graphics.setColor(currentColor = (r<<16) + (g<<8) + b);   
   }

 // полоса значков открытых экранов
   static void drawTabStrip() {
      // The gray outline box is 17 pixels square, placed in the middle of the bottom row.
      setColor(0x8C, 0x8C, 0x8C);
      // Each open tab gets an icon spaced one line height apart. The current tab sits
      // centered, and higher indices move left.
      BaseScreen.graphics.drawRect(screenWidth / 2 - 9, screenHeight - lineHeight, 17, 17);
      // Icons are clipped to the middle half of the screen width, and the clip is restored to the
      // full screen afterwards.
      BaseScreen.graphics.setClip(screenWidth / 4, 0, screenWidth / 2, screenHeight);
      for (int i = 0; i < BaseScreen.tabs.size(); i++) {
         // With width 240, lineHeight 18 and tabIndex 1, tab 0 is drawn at x = 130, tab 1 at 112
         // and tab 2 at 94.
         MainScreen.drawIcon(((MainScreen) BaseScreen.tabs.elementAt(i)).kind,
               (screenWidth / 2) - 8 - ((i - BaseScreen.tabIndex) * lineHeight),
               screenHeight - lineHeight / 2 - 8);
      }
      BaseScreen.graphics.setClip(0, 0, screenWidth, screenHeight);
   }


   /**
    * The loop never ends; each pass sleeps, then repaints all or part of the canvas.
    */
   public final void run() {
      while (true) {
         try {
            // BaseScreen.frameDelay is the repaint interval in milliseconds.
            Thread.sleep(BaseScreen.frameDelay);
            if (!MainScreen.paused) {
               BaseScreen.mainCanvas.repaint();
            } else {
               // While paused, only the row just below the top, one line height tall, is redrawn.
               BaseScreen.mainCanvas.repaint(0, lineHeight, screenWidth,
                     lineHeight);
            }
         } catch (Exception err) {
            // Errors, including an interrupted sleep, are ignored and the loop continues.
            continue;
         }
      }
   }
}
