/*
 * Wraps MIDP platform services in static helpers: fonts, timing, vibration, app properties, URL
 * launch and exit, resource and connection streams, one-record RMS storage, sound and image
 * creation, and screen metrics. Shared state is the Graphics2 root built when the class loads,
 * plus the font table, which loadFonts must fill before getFontHeight or getStringWidth index it.
 * Each save slot maps to a record store named "RMS" plus the slot number and keeps its data in
 * record 1.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class PlatformUtil {

   static final Graphics2 instance;
   static Graphics graphics;
   static Font[] fonts;

   private static int callCount = 0;

   static {
      instance = new Graphics2();
   }

   /**
    * Uses the standard MIDP constants: face 0 is system, style 0 plain and 1 bold, size 8 small, 0
    * medium, 16 large. Even indexes are therefore plain and odd ones bold, with 0–1 small, 2–3
    * medium and 4–5 large.
    */
   static void loadFonts() {
      fonts = new Font[6];
      fonts[0] = Font.getFont(0, 0, 8);
      fonts[1] = Font.getFont(0, 1, 8);
      fonts[2] = Font.getFont(0, 0, 0);
      fonts[3] = Font.getFont(0, 1, 0);
      fonts[4] = Font.getFont(0, 0, 16);
      fonts[5] = Font.getFont(0, 1, 16);
   }

   public static void flush() {
      DisplayHelper.flush();
   }

   public static void collectGarbage() {
      System.gc();
   }

   public static void vibrate(int duration) {
      PlatformMIDlet.display.vibrate(duration);
   }

   /**
    * A zero or negative delay only yields the thread. An interrupt ends the sleep early without
    * any signal to the caller.
    */
   public static void sleep(int ms) {
      if (ms <= 0) {
         Thread.yield();
      } else {
         try {
            Thread.sleep((long)ms);
         } catch (InterruptedException e) {
         }

      }
   }

   public static long now() {
      return System.currentTimeMillis();
   }

   public static void copyArray(Object src, int srcOffset, Object dst, int dstOffset, int length) {
      System.arraycopy(src, srcOffset, dst, dstOffset, length);
   }

   public static String getProperty(String name) {
      return ((MIDlet)PlatformMIDlet.instance).getAppProperty(name);
   }

   public static String getVersion() {
      return ((MIDlet)PlatformMIDlet.instance).getAppProperty("MIDlet-Version");
   }

   /**
    * Sound is stopped before the platform request, and any failure of the request is ignored.
    * After a 300 ms pause the app is destroyed whether or not the URL opened.
    */
   public static void openUrlAndExit(String url) {
      Sound.stopAll();

      try {
         ((MIDlet)PlatformMIDlet.instance).platformRequest(url);
      } catch (Exception e) {
      }

      sleep(300);
      PlatformMIDlet.instance.destroyApp(true);
   }

   public static void exit() {
      PlatformMIDlet.instance.destroyApp(true);
   }

   /**
    * Any Throwable from the connector becomes null, so callers must check the result.
    */
   public static DataReader openStream(String url) {
      try {
         DataInputStream stream = Connector.openDataInputStream(url);
         return new DataReader(stream);
      } catch (Throwable e) {
         return null;
      }
   }

   /**
    * Looks the path up through the MIDlet's class. A missing resource gives null rather than an
    * exception.
    */
   public static DataReader openResource(String resourcePath) {
      InputStream resourceStream;
      if ((resourceStream = ((Object)PlatformMIDlet.instance).getClass().getResourceAsStream(resourcePath)) == null) {
         return null;
      } else {
         return new DataReader(new DataInputStream(resourceStream));
      }
   }

   /**
    * Returns null when the store is missing or empty, or when reading fails.
    */
   public static byte[] readRecord(int slot) {
      return readRecordStore("RMS" + slot, 0);
   }

   public static void writeRecord(int slot, byte[] data, int length) {
      try {
         writeRecordStore("RMS" + slot, 0, data, length);
      } catch (Exception e) {
      }

   }

   private static byte[] readRecordStore(String storeName, int recordId) {
      RecordStore store = null;

      try {
         // The store is opened without creating it, so a missing store throws and is caught below
         // as null. RMS record ids start at 1, which is why record 1 is read.
         store = RecordStore.openRecordStore(storeName, false);
         if (store.getNumRecords() < 1) {
            return null;
         }

         return store.getRecord(1);
      } catch (Exception e) {
         return null;
      } finally {
         // Runs on every path, including the early null return, so the store is always closed once
         // opened.
         try {
            if (store != null) {
               store.closeRecordStore();
            }
         } catch (RecordStoreException e) {
         }

      }
   }

   private static void writeRecordStore(String storeName, int slot, byte[] data, int length) {
      RecordStore store = null;

      try {
         store = RecordStore.openRecordStore(storeName, true);
         int count;
         // For an empty store, emptySlots is 1 - 0 - 1 = 0, so the loop adds nothing and addRecord
         // creates record 1 holding the data. Otherwise record 1 is overwritten in place. Errors
         // are swallowed, so a failed save is silent.
         if ((count = store.getNumRecords()) < 1) {
            int emptySlots = 1 - count - 1;

            for(int i = 0; i < emptySlots; ++i) {
               store.addRecord(data, 0, 1);
            }

            store.addRecord(data, 0, length);
         } else {
            store.setRecord(1, data, 0, length);
         }
      } catch (Exception e) {
      } finally {
         try {
            if (store != null) {
               store.closeRecordStore();
            }
         } catch (RecordStoreException e) {
         }

      }

   }

   public static Sound createSound(int format, byte[] data) {
      return new SoundPlayer(format, data);
   }

   public static Graphics2 getRoot() {
      return instance;
   }

   public static int getScreenWidth() {
      return DisplayHelper.width;
   }

   public static int getScreenHeight() {
      return DisplayHelper.height;
   }

   public static Image2 createImage(byte[] data, int offset, int length) {
      Image image = Image.createImage(data, offset, length);
      return new Image2(image);
   }

   public static Image2 loadImage(String resourcePath) {
      InputStream stream;
      Image image;
      if ((stream = ((Object)PlatformMIDlet.instance).getClass().getResourceAsStream(resourcePath)) == null) {
         image = null;
      } else {
         image = decodeImage(stream);
      }

      if (image == null) {
         return null;
      } else {
         return new Image2(image);
      }
   }

   /**
    * Returns null when decoding fails. After a successful decode it pauses 50 ms, and the stream
    * is closed in every case.
    */
   private static Image decodeImage(InputStream stream) {
      Image image = null;

      try {
         image = Image.createImage(stream);
         sleep(50);
      } catch (Exception e) {
      } finally {
         try {
            stream.close();
         } catch (Exception e) {
         }

      }

      return image;
   }

   public static Image2 createRgbImage(int[] pixels, int width, int height, boolean flag) {
      return new Image2(Image.createRGBImage(pixels, width, height, flag));
   }

   public static void requestRepaint() {
      DisplayHelper.repaintRequested = true;
   }

   /**
    * Requires loadFonts to have run, because fonts is null until then.
    */
   public static int getFontHeight(int fontIndex) {
      Font font;
      return (font = fonts[fontIndex]).getHeight();
   }

   public static int getStringWidth(int fontIndex, String text) {
      Font font;
      return (font = fonts[fontIndex]).stringWidth(text);
   }

   public static void incrementCallCount() {
      ++callCount;
   }

}
