/*
 * Plays one audio clip through a MIDP media Player built from the constructor's bytes, with a
 * content type of audio/ plus the subtype chosen by formatIndex. play builds, realizes and
 * prefetches a player on first use, then starts it, rebuilding and retrying when start fails; stop
 * tears the player down so the next play builds a new one. isPlaying reports a flag set by a
 * successful start and cleared by stop, not the player's own state.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class SoundPlayer extends Sound implements PlayerListener {
   /**
    * A formatIndex outside 0..5 throws inside play's try, so no player is made.
    */
   private static final String[] subtypes = new String[]{"midi", "x-wav", "amr", "x-ogg", "mpeg", "aac"};
   private int formatIndex;
   private byte[] data;
   private int started;
   private int loopCount;
   private Player player;

   public SoundPlayer(int formatIndex, byte[] data) {
      this.formatIndex = formatIndex;
      this.data = data;
      Sound.register(this);
   }

   /**
    * Takes effect only when play builds a new player.
    */
   public final void setLoopCount(int loopCount) {
      this.loopCount = loopCount;
   }

   public final void play() {
      int retries = 0;
      boolean failed = false;

      do {
         load: {
            InputStream stream = null;
            // A kept player is only prefetched again before restarting.
            if (this.player != null) {
               try {
                  this.player.prefetch();
               } catch (Exception e) {
               }
               break load;
            }

            if (this.data != null) {
               stream = new ByteArrayInputStream(this.data, 0, this.data.length);
            } else {
               stream = this.getClass().getResourceAsStream(null);
            }

            try {
               this.player = Manager.createPlayer(stream, new StringBuffer().append("audio/").append(subtypes[this.formatIndex]).toString());

               // Each step swallows its own exception so the player can still be started.
               try {
                  this.player.realize();
               } catch (Exception e) {
               }

               try {
                  this.player.prefetch();
               } catch (Exception e) {
               }

               try {
                  this.player.setLoopCount(this.loopCount);
               } catch (Exception e) {
               }
            } catch (Exception e) {
               if (this.player != null) {
                  try {
                     this.player.close();
                  } catch (Exception ignored) {
                  }

                  this.player = null;
               }
            } finally {
               try {
                  if (stream != null) {
                     stream.close();
                  }
               } catch (Exception ignored) {
               }
            }
         }

         if (this.player == null) {
            return;
         }

         failed = false;

         try {
            this.player.start();
         } catch (Exception e) {
            failed = true;
         }

         if (failed) {
            // release the player and retry after a pause
            retries++;
            // stop nulls the player, so the next pass rebuilds it; at most 3 attempts run.
            this.stop();
            PlatformUtil.sleep(2000);
         }
      } while (failed && retries < 3);

      if (failed) {
         return;
      }

      this.started = 1;
   }

   public final boolean isPlaying() {
      if (this.player == null) {
         return false;
      } else {
         try {
            return this.started != 0;
         } catch (Exception e) {
            return false;
         }
      }
   }

   public final void stop() {
      if (this.player == null) {
         return;
      }

      this.started = 0;

      // Separate tries let close run even if stop or deallocate throw.
      try {
         if (this.player != null) {
            this.player.stop();
         }
      } catch (Exception e) {
      }

      try {
         if (this.player != null) {
            this.player.deallocate();
         }
      } catch (Exception e) {
      }

      try {
         if (this.player != null) {
            this.player.close();
         }
      } catch (Exception e) {
      }

      this.player = null;
   }

   /**
    * Events are ignored, so started is not cleared when playback ends by itself.
    */
   public final void playerUpdate(Player player, String event, Object data) {
   }
}
