package app.filebrowser;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** The rules the file list rests on. */
public class RulesTest {
   @Before
   public void setUp() throws Exception {
      Phone.start();
   }

   private static PageNavigator list(int entries, int pageSize) {
      MainScreen tab = new MainScreen();
      for (int i = 0; i < entries; i++) tab.sections.addElement(new FileCommand(tab));
      tab.commands.pageSize = pageSize;
      return tab.commands;
   }

   private static void key(PageNavigator list, int code) {
      BaseScreen.keyCode = code;
      list.handleKey();
   }

   @Test
   public void navigatorWrapsOnPressAndClampsOnRepeatAndJumps() {
      PageNavigator list = list(30, 10);
      key(list, -1);
      assertEquals(30, list.currentPage);
      assertEquals(20, list.firstVisible);
      key(list, -2);
      assertEquals(1, list.currentPage);
      assertEquals(0, list.firstVisible);
      // a held key does not wrap
      BaseScreen.paused = 11;
      list.currentPage = 30;
      key(list, -2);
      assertEquals(30, list.currentPage);
      BaseScreen.paused = 5;
      key(list, -1);
      assertEquals(30, list.currentPage);
      BaseScreen.paused = 0;
      // page jumps clamp at the end and restart below the first entry
      list.currentPage = 25;
      key(list, -4);
      assertEquals(30, list.currentPage);
      list.currentPage = 5;
      key(list, -3);
      assertEquals(1, list.currentPage);
      assertEquals(0, list.firstVisible);
   }

   @Test
   public void parentPathOfFoldersAndArchivePaths() {
      assertEquals("/c/", Palette.parentPath("/c/docs/"));
      assertEquals("/", Palette.parentPath("/c/"));
      assertEquals("a/", Palette.parentPath("a/b/"));
      assertEquals("", Palette.parentPath("dir/"));
      assertEquals("", Palette.parentPath("/"));
   }

   @Test
   public void formatSizeUnits() {
      assertEquals("1024 bytes", Palette.formatSize(1024));
      assertEquals("1.00 Kb", Palette.formatSize(1025));
      assertEquals("1.50 Mb", Palette.formatSize(3 << 19));
      assertEquals("-5 bytes", Palette.formatSize(-5));
   }

   @Test
   public void classifyPathByExtension() {
      String[] names = {"dir/", "a.TXT", "b.fb2", "c.rtf", "d.zip", "e.Png", "f.jpg", "g.gif", "h.mp3", "i.jar", "j.doc"};
      int[] actions = {2, 3, 4, 5, 6, 8, 8, 8, 9, 10, 19};
      for (int i = 0; i < names.length; i++) {
         FileCommand item = new FileCommand(Phone.tab());
         item.path = names[i];
         item.classifyPath();
         assertEquals(names[i], actions[i], item.actionCode);
         assertEquals(names[i], actions[i] == 19 ? 2000 : actions[i], item.displayKind);
      }
   }
}
