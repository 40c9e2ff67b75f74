/*
 * Drives the settings tab through simulated key presses on a freshly started phone, then checks
 * each setting's static field, its effect on drawing and navigation, and its round trip through
 * the record store. openSettings and store are the shared steps that the tests reuse.
 */
package app.filebrowser;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/** The settings tab, what each setting does, and keeping them in the record store. */
public class SettingsTest {
   @Before
   public void setUp() throws Exception {
      Phone.start();
   }

   /**
    * Reaches the settings tab from whatever tab is open and waits for it to settle; tests that
    * call it then expect a second tab of kind 20 on top of the file tab.
    */
   static void openSettings() throws Exception {
      Phone.press(-6);
      Phone.press(-1);
      Phone.press(-1); // "Настройки", second from the bottom
      Phone.press(-5);
      Phone.settle();
   }

   /**
    * Zeroing the private refreshDeadline through reflection lets the following paint write the
    * settings at once; changesAreStoredAndComeBackOnANewStart shows this by ready going false and
    * one more message appearing.
    */
   static void store() throws Exception {
      java.lang.reflect.Field deadline = Palette.class.getDeclaredField("refreshDeadline");
      deadline.setAccessible(true);
      deadline.setLong(null, 0);
      Phone.paint();
   }

   @Test
   public void emptyStoreGivesDefaults() {
      // With nothing stored, notifications are on and the other toggles, sliders and reading mode
      // are off or zero; the | and + fold several fields into one assertion each.
      assertTrue(Notifier.enabled);
      assertFalse(BaseScreen.swapKeys | BaseScreen.backlight);
      assertEquals(0, BaseScreen.dimming + BaseScreen.fontIndex + ZipLoader.mode);
   }

   @Test
   public void tabTogglesMovesSlidersAndCloses() throws Exception {
      openSettings();
      assertEquals(20, Phone.tab().kind);
      assertEquals(2, BaseScreen.tabs.size());
      Phone.press(-5);
      assertFalse(Notifier.enabled);
      // quiet() gives the message count to compare against; with notifications off, showMessage
      // must not raise it.
      int messages = Phone.quiet();
      Phone.tab().showMessage("x");
      assertEquals(messages, Palette.notifier.count);
      Phone.press(-2);
      Phone.press(-2);
      Phone.press(-5);
      assertTrue(BaseScreen.backlight);
      Phone.press(-2);
      // Three steps up and one down leave dimming at 20, consistent with the steps of ten seen in
      // eachSettingActs.
      for (int i = 0; i < 3; i++) Phone.press(-4);
      Phone.press(-3);
      assertEquals(20, BaseScreen.dimming);
      Phone.press(-2);
      Phone.press(-4);
      Phone.press(-2);
      for (int i = 0; i < 3; i++) Phone.press(-4);
      assertEquals(1, BaseScreen.fontIndex);
      assertEquals(3, ZipLoader.mode);
      Phone.press(-7);
      Phone.settle();
      assertEquals(1, BaseScreen.tabs.size());
      assertEquals(1, Phone.tab().kind);
   }

   @Test
   public void eachSettingActs() throws Exception {
      for (int i = 0; i < 5; i++) Phone.write("c/f" + i, new byte[1]);
      Phone.open("c/");
      openSettings();
      Phone.press(-2);
      Phone.press(-5); // key swap: from now on 8 moves down and the arrows act as digits
      Phone.press(56);
      Phone.press(56);
      Phone.press(54); // right: the slider goes up
      Phone.press(56);
      Phone.press(54);
      Phone.press(54);
      Phone.press(56);
      Phone.press(54);
      assertEquals(10, BaseScreen.dimming);
      assertEquals(2, BaseScreen.fontIndex);
      assertEquals(1, ZipLoader.mode);
      Phone.press(-7);
      Phone.settle();
      Phone.press(56);
      assertEquals(2, Phone.tab().navigator.selectedIndex);
      Phone.press(-3); // acts as 4: the next tab, there is none
      assertEquals(2, Phone.tab().navigator.selectedIndex);
      // dimming takes 10 off each channel, the large font draws the text
      Phone.paint();
      // With dimming at 10, 0x8C (140) in each channel becomes 0x82 (130); font index 2 is drawn
      // with the large font.
      Palette.setColor(0x8C8C8C);
      assertEquals(0x828282, Palette.currentColor);
      assertEquals(Font.SIZE_LARGE, BaseScreen.graphics.getFont().getSize());
   }

   @Test
   public void changesAreStoredAndComeBackOnANewStart() throws Exception {
      openSettings();
      Phone.press(-2);
      Phone.press(-5);
      assertTrue(MainMidlet.session.ready);
      int messages = Phone.quiet();
      store();
      assertFalse(MainMidlet.session.ready);
      assertEquals(messages + 1, Palette.notifier.count); // "Сохранено"
      // Resetting the field before the restart means the true value afterwards can only come from
      // the store.
      BaseScreen.swapKeys = false;
      Phone.restart();
      assertTrue(BaseScreen.swapKeys);
      assertTrue(Notifier.enabled);
   }

   @Test
   public void recordStoreLoadsEveryRecord() throws Exception {
      RecordStore store = MainMidlet.session.store;
      byte[][] plain = {{1, 2, 3, 4}, {5, 6, 7}, {8}};
      for (byte[] record : plain) {
         // Each record is stored as unscramble(plain), and the reader must hand back the plain
         // bytes, at indices 1 to 3 of its five-slot records array.
         byte[] kept = RecordStoreReader.unscramble(record);
         store.addRecord(kept, 0, kept.length);
      }
      RecordStoreReader reader = new RecordStoreReader(store.getName());
      assertEquals(5, reader.records.length);
      for (int i = 0; i < plain.length; i++) assertArrayEquals(plain[i], reader.records[i + 1]);
   }

   @Test
   public void sliderStaysWithinItsBounds() {
      ItemForm form = new ItemForm(Phone.tab());
      FileCommand slider = form.addItem(0, 2, false, 1, 1, 3, "s", null);
      BaseScreen.graphics = Phone.screen.getGraphics();
      // One press below the lowest value and four above the highest: the slider clamps at 3, then
      // four presses the other way stop at 1 rather than going under.
      for (int key : new int[] {-3, -4, -4, -4, -4}) {
         BaseScreen.keyCode = key;
         BaseScreen.heldFrames = 0;
         form.render();
      }
      assertEquals(3, slider.value);
      for (int i = 0; i < 4; i++) {
         BaseScreen.keyCode = -3;
         form.render();
      }
      assertEquals(1, slider.value);
   }
}
