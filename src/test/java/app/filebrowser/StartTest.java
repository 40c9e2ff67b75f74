package app.filebrowser;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class StartTest {
   @Before
   public void setUp() throws Exception {
      Phone.start();
   }

   @Test
   public void startListsRoots() throws Exception {
      Phone.paint();
      MainScreen tab = Phone.tab();
      assertEquals("/", tab.currentDir);
      assertEquals(2, tab.sections.size());
      assertEquals("Выход/", tab.directory);
      Phone.write("c/notes.txt", new byte[1500]);
      Phone.press(-5); Phone.settle(); Phone.save("/tmp/shot1.png");
   }
}
