/*
 * On first start, creates a full-screen DisplayHelper canvas, makes it current and starts it.
 * Pausing calls hideNotify on the canvas, and destroying calls DisplayHelper.shutdown().
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class PlatformMIDlet extends MIDlet {
   public static PlatformMIDlet instance;
   public static Display display;
   private static DisplayHelper canvas;

   protected final void startApp() {
      instance = this;
      // display being set marks that setup has run, so a resume after pauseApp only updates
      // instance and reuses the same canvas.
      if (display == null) {
         canvas = new DisplayHelper();
         display = Display.getDisplay(this);
         canvas.setFullScreenMode(true);
         display.setCurrent(canvas);
         display.setCurrent(canvas);
         canvas.start();
      }
   }

   protected final void pauseApp() {
      if (canvas != null) {
         canvas.hideNotify();
      }
   }

   protected final void destroyApp(boolean unconditional) {
      DisplayHelper.shutdown();
   }
}
