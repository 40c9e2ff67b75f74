/*
 * Entry point: on its first start it creates the Palette canvas, publishes it as
 * BaseScreen.mainCanvas, shows it and runs it on its own thread.
 */
package app.filebrowser;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainMidlet extends MIDlet {
   private Display display;
   public static MainMidlet instance;
   private static Palette canvas;
   public static RecordStoreReader session;

   public void startApp() {
      this.display = Display.getDisplay(this);
      // The session reader is replaced on every startApp call, including resumes.
      session = new RecordStoreReader(new String(new byte[]{(byte)70, (byte)69}));
      if(instance == null) {
         instance = this;
         canvas = BaseScreen.mainCanvas = new Palette();
         this.display.setCurrent(canvas);
         new Thread(canvas).start();
      }

   }

   public void pauseApp() {
      // Clearing keyCode stops a key held at pause time from acting after resume.
      BaseScreen.keyCode = 0;
   }

   public void destroyApp(boolean unconditional) {
      this.notifyDestroyed();
   }
}
