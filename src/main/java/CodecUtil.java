/**
 * Reads length-prefixed arrays and packed image frames from a DataReader, run-length encodes int
 * tables, draws strip frames and digit strings through PlatformUtil's root Graphics2, formats
 * integers and supplies random numbers. Arrays carry a signed short length followed by that many
 * elements. A frame entry is a base image plus, when animated, per-frame byte patches, decoded
 * into the caller's images and flags arrays. The random methods share one seed taken from
 * PlatformUtil.now() at class load, and the formatters share one char buffer whose digits are
 * copied out before each call returns.
 */
public final class CodecUtil {
   private static final char[] digitChars = new char[]{
      '0','1','2','3','4','5','6','7','8','9','a','b','c','d','e','f','g','h','i','j','k','l','m','n','o','p','q','r','s','t','u','v','w','x','y','z'
   };
   /**
    * Scratch space for formatInt; 33 chars fit 32 binary digits plus a minus sign.
    */
   private static char[] buffer = new char[33];
   private static long seed = PlatformUtil.now();

   public static byte[] readByteArray(DataReader reader) {
      // The length is a signed short, so at most 32767 elements; a negative prefix makes the
      // allocation throw, and zero gives an empty array without further reads.
      short len = reader.readShort();
      byte[] bytes = new byte[len];
      if (len > 0) {
         reader.readFully(bytes);
      }

      return bytes;
   }

   public static short[] readShortArray(DataReader reader) {
      short len = reader.readShort();
      short[] shorts = new short[len];
      int i = 0;

      while (i < len) {
         shorts[i] = reader.readShort();
         i++;
      }

      return shorts;
   }

   public static int[] readIntArray(DataReader reader) {
      short len = reader.readShort();
      int[] ints = new int[len];
      int i = 0;

      while (i < len) {
         ints[i] = reader.readInt();
         i++;
      }

      return ints;
   }

   public static String[] readStringArray(DataReader reader) {
      short len = reader.readShort();
      String[] strings = new String[len];
      int i = 0;

      while (i < len) {
         strings[i] = reader.readString();
         i++;
      }

      return strings;
   }

   public static void readFrameTable(DataReader reader, Image2[] images, byte[] flags, int count) {
      int i = 0;

      while (i < count) {
         readFrame(reader, images, flags, i, -1);
         // flags[i] now holds what readFrame stored there, and i skips that many slots, at least
         // one, so a value that reads as zero or negative still advances by one.
         int repeat = flags[i];
         i += Math.max(1, repeat);

         while (repeat > 1) {
            readFrame(reader, images, flags, 0, -1);
            repeat--;
         }
      }
   }

   public static void readFrame(DataReader reader, Image2[] images, byte[] flags, int index, int mode) {
      short flagBits = 0;
      Object unused = null;
      // When the 2 bit of type is clear the entry is a single frame and mode is forced to 0.
      byte type = reader.readByte();
      short len = reader.readShort();
      boolean isStatic = false;
      if ((type & 2) == 0) {
         isStatic = true;
         mode = 0;
      }

      // An empty entry consumes only type and length and leaves its image and flag slots
      // untouched.
      if (len == 0) {
         return;
      }

      byte[] buf = new byte[len];
      reader.readFully(buf);
      short frameCount = 1;
      if (!isStatic) {
         frameCount = reader.readShort();
      }

      // A negative mode expands every frame into consecutive slots from index; otherwise the base
      // bytes become one image at index.
      if (mode < 0) {
         int idx = index;
         byte[] temp = new byte[len];
         int i = 0;

         while (i < frameCount) {
            flagBits = (short)(flagBits | 1 << i + 8);
            // temp is refilled from the base each time, so patches apply to the first frame, not
            // the previous one.
            PlatformUtil.copyArray(buf, 0, temp, 0, buf.length);
            if (i > 0) {
               // later frames are stored as byte patches against the first one
               int count;
               // A count byte of 0 escapes to a short count, allowing more than 255 patches.
               if ((count = reader.readUnsignedByte()) == 0) {
                  count = reader.readShort();
               }

               int j = 0;

               while (j < count) {
                  short offset = reader.readShort();
                  temp[offset] = reader.readByte();
                  j++;
               }
            }

            // An existing image is kept, but its patches were already read, so the stream stays
            // aligned.
            if (images[idx] == null) {
               images[idx] = PlatformUtil.createImage(temp, 0, temp.length);
            }

            idx++;
            i++;
         }
      } else {
         flagBits = 256;
         if (images[index] == null) {
            images[index] = PlatformUtil.createImage(buf, 0, buf.length);
         }
      }

      flags[index] = (byte)frameCount;
      flags[index] = (byte)(flags[index] | flagBits);
      if ((type & 4) != 0) {
         flags[index] = (byte)(flags[index] | 128);
      }
   }

   // entries hold a run length in the top byte and a 24-bit value below it
   public static final int findRun(int[] runs, int position) {
      int total = 0;
      int idx = -1;

      // Adds the run lengths, read unsigned through >>>, until the total passes position. Example:
      // runs {3<<24|7, 2<<24|9} with position 3 give totals 3 then 5, returning 9. A position at
      // or beyond the sum of all lengths runs off the array and throws.
      do {
         idx++;
         total += runs[idx] >>> 24;
      } while (total <= position);

      return runs[idx] & 16777215;
   }

   /**
    * values must be non-empty, and encoded is scratch that must hold one entry per run; a trimmed
    * copy is returned.
    */
   public static int[] runLengthEncode(int[] values, int[] encoded) {
      // Only the low 8 bits of this byte reach the top byte of an entry, so a run of 256 or more
      // wraps.
      byte count = 1;
      int index = 1;
      int outIdx = 0;
      int current = values[0];

      while (index < values.length) {
         if (current == values[index]) {
            count++;
            index++;
         } else {
            encoded[outIdx++] = count << 24 | current & 16777215;
            // count restarts at 0 because index is not advanced; the next pass matches and counts
            // the new value. Example: {5,5,8} yields 2<<24|5 then 1<<24|8.
            count = 0;
            current = values[index];
         }
      }

      if (count > 0) {
         encoded[outIdx++] = count << 24 | current & 16777215;
      }

      int[] result = new int[outIdx];
      PlatformUtil.copyArray(encoded, 0, result, 0, outIdx);
      return result;
   }

   public static void drawFrame(Image2 image, int x, int y, int frameCount, int extraA, int frameIndex, int extraB) {
      Graphics2 gfx = PlatformUtil.getRoot();
      // The image is a horizontal strip of frameCount equal frames; integer division drops
      // leftover pixels.
      int frameWidth = image.image.getWidth() / frameCount;
      int frameHeight = image.image.getHeight();
      gfx.drawRegion(image, frameIndex * frameWidth, frameHeight * 0, frameWidth, frameHeight, 0, x, y, 20);
   }

   // draws digits right to left from a strip of 11 glyphs (0-9 and a blank)
   public static int drawNumber(Image2 image, int value, int digits, int x, int y, int extraA, boolean extraB) {
      Graphics2 gfx = PlatformUtil.getRoot();
      int frameWidth = image.image.getWidth() / 11;
      int frameHeight = image.image.getHeight();
      // x arrives as the right edge of the number.
      x -= frameWidth;
      int i = 0;

      while (i < digits) {
         // Glyph 10 is blank: it pads past the last significant digit, zero still shows one 0, and
         // a negative value draws only blanks. Example: 42 with 4 digits draws 2, 4, blank, blank
         // from right to left.
         int glyph = 10;
         if (value > 0) {
            glyph = value % 10;
         } else if (value == 0 && i == 0) {
            glyph = 0;
         }

         gfx.drawRegion(image, glyph * frameWidth, 0, frameWidth, frameHeight, 0, x, y, 20);
         int previousX = x;
         if (i + 1 > 0) {
            int groupPos = (i + 1) % 3;
         }

         x = previousX - frameWidth;
         value /= 10;
         i++;
      }

      // This is the original x minus digits times the glyph width, the left edge of the leftmost
      // cell.
      return x + frameWidth;
   }

   public static void drawRegion(Image2 image, int unused, int srcY, int w, int h, int x, int y, int anchor) {
      Graphics2 gfx = PlatformUtil.getRoot();
      // Bit 8 makes x the right edge and bit 1 its centre; bit 32 makes y the bottom and bit 2 its
      // centre; otherwise x,y is the top-left.
      if ((anchor & 8) != 0) {
         x -= w;
      } else if ((anchor & 1) != 0) {
         x -= w / 2;
      }

      if ((anchor & 32) != 0) {
         y -= h;
      } else if ((anchor & 2) != 0) {
         y -= h / 2;
      }

      // The clip stays set after this call returns.
      gfx.setClip(x, y, w, h);
      gfx.drawRegion(image, 0, srcY, w, h, 0, x, y, 20);
   }

   // 48-bit linear congruential generator
   private static int nextSeedBits(int bits) {
      // Uses java.util.Random's multiplier and increment masked to 48 bits and returns the top
      // bits of the new state, so 10 bits give 0 to 1023 and 31 bits a non-negative int.
      seed = seed * 25214903917L + 11L & 281474976710655L;
      return (int)(seed >>> 48 - bits);
   }

   public static int nextRandom(int ignored) {
      return nextSeedBits(10);
   }

   public static int randomRange(int min, int max) {
      // Both ends are inclusive; if max - min + 1 is zero the modulo throws. Example: 3..5 gives 3
      // + r % 3.
      return min + nextSeedBits(31) % (max - min + 1);
   }

   public static int computeHeight(int offset, int minimum) {
      int height = Math.max(minimum, TextRenderer.height(3));
      return BaseGame.screenHeight - 2 - height;
   }

   public static int mimeTypeIndex(String type) {
      // Stays -1 when type matches none of the listed entries; type must not be null.
      int index = -1;
      if (type.equals(BaseGame.strings[9]) || type.equals(BaseGame.strings[1])) {
         index = 0;
      } else if (type.equals(BaseGame.strings[18]) || type.equals(BaseGame.strings[8]) || type.equals(BaseGame.strings[10]) || type.equals(BaseGame.strings[28])) {
         index = 1;
      } else if (type.equals(BaseGame.strings[4])) {
         index = 2;
      } else if (type.equals(BaseGame.strings[37])) {
         index = 4;
      } else if (type.equals(BaseGame.strings[11])) {
         index = 3;
      }

      return index;
   }

   // writes the digits backwards ending at pos and returns the start index
   private static int formatInt(int value, int base, char[] chars, int pos) {
      // Bases outside 1..32 fall back to 10.
      if (base < 1 || base > 32) {
         base = 10;
      }

      boolean negative = false;
      if (value < 0) {
         negative = true;
         // Negating Integer.MIN_VALUE leaves it negative, so its last digit comes from the
         // negative value and the quotient continues positive. Base 10: -(MIN_VALUE + 10) % 10 is
         // 8 and the quotient is 214748364, giving -2147483648.
         if ((value = -value) < 0) {
            pos--;
            chars[pos] = digitChars[-(value + base) % base];
            value = -(value / base);
         }
      }

      // The do-while writes one digit even for zero.
      do {
         pos--;
         chars[pos] = digitChars[value % base];
      } while ((value /= base) > 0);

      if (negative) {
         pos--;
         chars[pos] = 45;
      }

      return pos;
   }

   public static String toHexString(int value, int unused) {
      // Negatives keep a minus sign rather than two's complement: -255 gives -ff.
      int start = formatInt(value, 16, buffer, buffer.length);
      int length = buffer.length - start;
      return new String(buffer, start, length);
   }

   public static int formatDecimal(int value, int radix, char[] dst, int off) {
      // Always base 10; dst needs room at off for the returned count, e.g. 3 for -42.
      int start = formatInt(value, 10, buffer, buffer.length);
      int length = buffer.length - start;
      PlatformUtil.copyArray(buffer, start, dst, off, length);
      return length;
   }
}
