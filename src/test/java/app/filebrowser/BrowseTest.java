/*
 * Drives the whole program through Phone on a fresh emulated phone with empty roots c/ and e/:
 * keys are pressed, frames painted, and the current tab's folder, rows, selection, tabs, menu,
 * messages and pixels checked. settle() follows each fire or back press so that the threads those
 * start end before the asserts.
 */
package app.filebrowser;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** The file list tab: start, browsing, tabs, menu, messages and key repeat. */
public class BrowseTest {
   @Before
   public void setUp() throws Exception {
      Phone.start();
   }

   @Test
   public void startListsRootsInBold() {
      Phone.paint();
      MainScreen tab = Phone.tab();
      assertEquals("/", tab.currentDir);
      // Only the two roots Phone creates are listed, both at level 1, the bold font.
      assertEquals(2, tab.rows.size());
      for (int i = 0; i < 2; i++) {
         FileCommand root = (FileCommand) tab.rows.elementAt(i);
         assertTrue(root.name.equals("c/") || root.name.equals("e/"));
         assertEquals(1, root.level);
      }
      assertEquals("Выход/", tab.rightKeyLabel);
      // title, clock, first row and footer are drawn
      int lh = BaseScreen.lineHeight, w = BaseScreen.width, h = BaseScreen.height;
      // Each band must hold some non-white pixel: title, status line, first row left of the scroll
      // bar, and the footer's left corner.
      assertTrue(Phone.inked(0, 0, w, lh) > 0);
      assertTrue(Phone.inked(0, lh, w, lh) > 0);
      assertTrue(Phone.inked(0, 2 * lh, w - lh, lh) > 0);
      assertTrue(Phone.inked(0, h - lh, 40, lh) > 0);
   }

   @Test
   public void browseFoldersAndBack() throws Exception {
      Phone.write("c/docs/inner.txt", new byte[3]);
      Phone.write("c/big.bin", new byte[1500]);
      Phone.open("c/");
      assertEquals("/c/", Phone.tab().currentDir);
      assertEquals("Назад/", Phone.tab().rightKeyLabel);
      FileCommand big = Phone.select("big.bin");
      // 1500 / 1024 = 1.46 to two places.
      assertEquals("1.46 Kb", Palette.formatSize(big.fileSize));
      Phone.open("docs/");
      assertEquals("/c/docs/", Phone.tab().currentDir);
      assertEquals("inner.txt", Phone.selected().name);
      // Key -7 goes up one folder per press, and in the end to the roots.
      Phone.press(-7);
      Phone.settle();
      assertEquals("/c/", Phone.tab().currentDir);
      Phone.press(-7);
      Phone.settle();
      assertEquals("/", Phone.tab().currentDir);
   }

   @Test
   public void moveWrapsAndPages() throws Exception {
      for (int i = 0; i < 30; i++) Phone.write("e/f" + i, new byte[1]);
      Phone.open("e/");
      PageNavigator list = Phone.tab().navigator;
      // Up from the first entry wraps to the last, 30; down from there wraps back to 1.
      Phone.press(-1);
      assertEquals(30, list.selectedIndex);
      Phone.press(-2);
      assertEquals(1, list.selectedIndex);
      // Key -4 jumps one page; key 50 returns to the first entry.
      Phone.press(-4);
      assertEquals(1 + MainScreen.visibleRows, list.selectedIndex);
      Phone.press(50);
      assertEquals(1, list.selectedIndex);
   }

   @Test
   public void tabsKeepTheirFolders() throws Exception {
      Phone.open("c/");
      // Key 42 opens a second tab at the roots; 54 and 52 switch between the tabs, each keeping
      // its folder and selection.
      Phone.press(42);
      assertEquals(2, BaseScreen.tabs.size());
      assertEquals(1, BaseScreen.tabIndex);
      assertEquals("/", Phone.tab().currentDir);
      Phone.select("e/");
      Phone.press(54);
      assertEquals("/c/", Phone.tab().currentDir);
      Phone.press(52);
      assertEquals("/", Phone.tab().currentDir);
      assertEquals("e/", Phone.selected().name);
   }

   @Test
   public void menuRefreshesAndIsRefusedOnFolders() throws Exception {
      Phone.write("c/docs/x", new byte[1]);
      Phone.open("c/");
      Phone.select("docs/");
      Phone.press(-6);
      assertTrue(Phone.tab().contextMenu.opened);
      // HEX is on top and refused on a folder: the menu stays and no tab opens
      Phone.press(-5);
      Phone.settle();
      assertTrue(Phone.tab().contextMenu.opened);
      assertEquals(1, BaseScreen.tabs.size());
      // down to "Обновить": a file made meanwhile appears, and fire did not enter docs/
      Phone.press(-2);
      Phone.press(-2);
      Phone.press(-2);
      // Written after the menu opened, so only the refresh can list it.
      Phone.write("c/new.txt", new byte[1]);
      Phone.press(-5);
      Phone.settle();
      assertFalse(Phone.tab().contextMenu.opened);
      assertEquals("/c/", Phone.tab().currentDir);
      assertEquals("new.txt", Phone.select("new.txt").name);
   }

   @Test
   public void exitFromMenuAndFromRoots() throws Exception {
      Phone.press(-6);
      Phone.press(-1); // wraps to the bottom row, "Выход"
      Phone.press(-5);
      Phone.settle();
      assertTrue(destroyed());
      // A new start gives a new MIDlet, not yet destroyed; then -7 at the roots exits.
      Phone.start();
      assertFalse(destroyed());
      Phone.press(-7);
      Phone.settle();
      assertTrue(destroyed());
   }

   private static boolean destroyed() throws Exception {
      // Reads the private destroyed flag of the emulator's MIDlet class by reflection.
      java.lang.reflect.Field field = javax.microedition.midlet.MIDlet.class.getDeclaredField("destroyed");
      field.setAccessible(true);
      return field.getBoolean(Phone.midlet);
   }

   @Test
   public void messagesShowAtTheBottom() {
      Phone.tab().showMessage("Привет");
      MainScreen.showError(new Exception("Сбой"));
      // Both calls queue one message each on the shared notifier.
      assertEquals(2, Palette.notifier.count);
      Phone.paint();
      int lh = BaseScreen.lineHeight;
      // Over 100 non-white pixels in a 20-pixel box at the centre, four lines above the bottom.
      assertTrue(Phone.inked(BaseScreen.width / 2 - 10, BaseScreen.height - 4 * lh, 20, lh) > 100);
   }

   @Test
   public void heldKeyRepeatsAfterTenFrames() throws Exception {
      for (int i = 0; i < 20; i++) Phone.write("e/f" + i, new byte[1]);
      Phone.open("e/");
      PageNavigator list = Phone.tab().navigator;
      // Held down, the key moves the selection once within eleven frames, then once on each of the
      // next two.
      Phone.palette.keyPressed(-2);
      for (int i = 0; i < 11; i++) Phone.paint();
      assertEquals(2, list.selectedIndex);
      Phone.paint();
      Phone.paint();
      assertEquals(4, list.selectedIndex);
      Phone.palette.keyReleased(-2);
      Phone.press(-2);
      assertEquals(5, list.selectedIndex);
   }
}
