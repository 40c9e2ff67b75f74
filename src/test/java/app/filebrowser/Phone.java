package app.filebrowser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.cldc.file.FileSystem;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Test helper: MicroEmulator's device, MIDlet, record store and file system set up as
 * org.microemu.app.Headless does, then what the Palette constructor does after its environment
 * check. Keys go to the real Palette and frames are painted on an off-screen image.
 */
final class Phone {
   static File root;
   static MainMidlet midlet;
   static Palette palette;
   static Image screen;

   /** A fresh program on empty roots c/ and e/ and an empty record store. */
   static synchronized void start() throws Exception {
      // Only c and e are emptied; the root folder and its registration last for the whole run.
      if (root != null) for (String name : new String[] {"c", "e"}) deleteAll(new File(root, name));
      if (MainMidlet.session != null) {
         try {
            while (true) MainMidlet.session.store.closeRecordStore();
         } catch (RecordStoreException closed) {
         }
         for (String name : RecordStore.listRecordStores()) RecordStore.deleteRecordStore(name);
      }
      restart();
   }

   /** A new start of the MIDlet on the same files and record store. */
   static synchronized void restart() throws Exception {
      // The emulator and file system are set up once per JVM; later starts reuse them.
      if (root == null) {
         System.setProperty("java.awt.headless", "true");
         // Headless keeps its Common in a private field, so reflection takes it. --rms memory
         // keeps record stores in memory.
         Field field = Headless.class.getDeclaredField("emulator");
         field.setAccessible(true);
         Common common = (Common) field.get(new Headless());
         common.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory")),
               new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
               J2SEDevice.class);
         // Card roots live under a fresh temporary folder; fsRoot points the file connection API
         // there.
         root = Files.createTempDirectory("phone").toFile();
         Map<String, String> settings = new HashMap<String, String>();
         settings.put("fsRoot", root.getPath());
         new FileSystem().registerImplementation(settings);
      }
      midlet = new MainMidlet();
      MIDletBridge.setCurrentMIDlet(midlet);
      // with instance set, startApp opens the session alone: the canvas is made below
      MainMidlet.instance = midlet;
      // The roots must exist before startApp, and before navigate("/") lists them.
      for (String name : new String[] {"c", "e"}) new File(root, name).mkdirs();
      midlet.startApp();
      palette = new Palette();
      // what the Palette constructor does after its check
      BaseScreen.fonts = new javax.microedition.lcdui.Font[6];
      for (int i = 0; i < 6; i++)
         BaseScreen.fonts[i] = javax.microedition.lcdui.Font.getFont(0, i & 1, new int[] {8, 0, 16}[i / 2]);
      BaseScreen.mainCanvas = palette;
      // Line height is the small font's height, at least 18 pixels.
      BaseScreen.lineHeight = Palette.lineHeight = (BaseScreen.fonts[0].getHeight() >= 18)
            ? (byte) BaseScreen.fonts[0].getHeight() : 18;
      Palette.hashCache = new IntArrayCache();
      Palette.notifier = new Notifier(new MainScreen());
      Palette.settings = new SettingsScreen();
      BaseScreen.tabs = new java.util.Vector<MainScreen>();
      BaseScreen.tabs.addElement(BaseScreen.currentTab = new MainScreen());
      // Static state outlives each test, so held frames, tab, keys and editing are reset here.
      BaseScreen.heldFrames = 0;
      BaseScreen.tabIndex = 0;
      palette.sizeChanged(0, 0);
      // kind 1 makes the first tab a file list, titled with its folder.
      BaseScreen.currentTab.kind = 1;
      FileTransfer.navigate("/");
      Palette.editing = Palette.inputLocked = false;
      TextField.languageIndex = 0;
      BaseScreen.keyCode = 0;
      // The frame image takes BaseScreen's width and height, so it is made last.
      screen = Image.createImage(BaseScreen.width, BaseScreen.height);
   }

   private static void deleteAll(File file) {
      File[] children = file.listFiles();
      if (children != null) for (File child : children) deleteAll(child);
      file.delete();
   }

   static File write(String path, byte[] data) throws IOException {
      File file = new File(root, path);
      file.getParentFile().mkdirs();
      FileOutputStream out = new FileOutputStream(file);
      out.write(data);
      out.close();
      return file;
   }

   static void paint() {
      // Frames are drawn to the off-screen image, not a display.
      palette.paint(screen.getGraphics());
   }

   /** Writes the last frame as a PNG, to look at. */
   static void save(String path) throws IOException {
      javax.imageio.ImageIO.write((java.awt.image.BufferedImage)
            ((org.microemu.device.j2se.J2SEMutableImage) screen).getImage(), "png", new File(path));
   }

   /** Fire on the entry of that name, then wait for what it started. */
   static MainScreen open(String name) throws InterruptedException {
      select(name);
      // -5 is fire.
      press(-5);
      settle();
      return tab();
   }

   /** Writes c/name, lists /c/ again and opens the file. */
   static MainScreen open(String name, byte[] data) throws Exception {
      write("c/" + name, data);
      FileTransfer.navigate("/c/");
      return open(name);
   }

   /** An empty message queue, so that none expires while a test counts them. */
   static int quiet() {
      Palette.notifier = new Notifier(new MainScreen());
      return 0;
   }

   /** A short press: down, one frame, up, one frame. */
   static void press(int key) {
      palette.keyPressed(key);
      // One frame while down lets the key act once; the frame after release clears it.
      paint();
      palette.keyReleased(key);
      paint();
   }

   /** Moves down the list until the entry of that name is selected. */
   static FileCommand select(String name) {
      // One more try than there are rows, so a full wrap visits every entry before giving up.
      for (int i = 0; i <= tab().rows.size(); i++) {
         if (selected().name.equals(name)) return selected();
         press(-2);
      }
      throw new AssertionError("no entry " + name);
   }

   /** How many pixels of the last frame in that box are not white. */
   static int inked(int x, int y, int w, int h) {
      int[] rgb = new int[w * h];
      screen.getRGB(rgb, 0, w, x, y, w, h);
      int count = 0;
      // Only RGB is compared; alpha is masked off.
      for (int i = 0; i < rgb.length; i++) if ((rgb[i] & 0xFFFFFF) != 0xFFFFFF) count++;
      return count;
   }

   static MainScreen tab() {
      return BaseScreen.currentTab;
   }

   static FileCommand selected() {
      return tab().navigator.selectedRow();
   }

   /** Paints frames until the program's own threads (commands, loaders) have ended. */
   static void settle() throws InterruptedException {
      // At least five frames, and at most 500 waits of 10 ms (about 5 s).
      for (int i = 0; i < 500 && (i < 5 || working()); i++) {
         Thread.sleep(10);
         paint();
      }
      paint();
   }

   private static boolean working() {
      // Any thread with a run frame from a class of this package counts as the program's own work.
      for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
         for (StackTraceElement frame : stack)
            if (frame.getMethodName().equals("run") && frame.getClassName().startsWith("app.filebrowser.")) return true;
      return false;
   }
}
