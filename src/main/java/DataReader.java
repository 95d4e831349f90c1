/*
 * Wraps a DataInputStream so that no read throws. A failed read sets a sticky eof flag and returns
 * a default: false, 0, 0L or an empty string. Callers can therefore read a whole record and check
 * isEof() once afterwards. Nothing in this class sets the flag back to false.
 */
import java.io.DataInputStream;

public final class DataReader {
   private DataInputStream stream;
   private boolean eof;

   protected DataReader(DataInputStream stream) {
      this.stream = stream;
   }

   /**
    * Errors from closing are ignored. The field is then nulled, so a later read fails inside its
    * try and is reported through isEof() like any other failed read.
    */
   public final void close() {
      try {
         stream.close();
      } catch (Exception e) {
      }

      stream = null;
   }

   public final boolean isEof() {
      return eof;
   }

   public final boolean readBoolean() {
      try {
         return stream.readBoolean();
      } catch (Exception e) {
         eof = true;
         return false;
      }
   }

   public final byte readByte() {
      try {
         return stream.readByte();
      } catch (Exception e) {
         eof = true;
         return 0;
      }
   }

   public final int readUnsignedByte() {
      try {
         return stream.readUnsignedByte();
      } catch (Exception e) {
         eof = true;
         return 0;
      }
   }

   public final short readShort() {
      try {
         return stream.readShort();
      } catch (Exception e) {
         eof = true;
         return 0;
      }
   }

   public final int readUnsignedShort() {
      try {
         return stream.readUnsignedShort();
      } catch (Exception e) {
         eof = true;
         return 0;
      }
   }

   public final int readInt() {
      try {
         return stream.readInt();
      } catch (Exception e) {
         eof = true;
         return 0;
      }
   }

   public final long readLong() {
      try {
         return stream.readLong();
      } catch (Exception e) {
         eof = true;
         return 0L;
      }
   }

   /**
    * If the stream ends part-way, the buffer may be partly filled when eof is set, and the caller
    * cannot tell how many bytes arrived.
    */
   public final void readFully(byte[] buffer, int off, int len) {
      try {
         stream.readFully(buffer, off, len);
      } catch (Exception e) {
         eof = true;
      }
   }

   public final void readFully(byte[] buffer) {
      this.readFully(buffer, 0, buffer.length);
   }

   public final String readString() {
      try {
         return stream.readUTF();
      } catch (Exception e) {
         eof = true;
         return "";
      }
   }
}
