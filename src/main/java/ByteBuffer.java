/**
 * Reads and writes big-endian values over a byte array through one shared cursor that setSource
 * resets to zero; each read or write advances the cursor by the bytes it touches, so values must
 * be read back in the order they were written.
 */
public final class ByteBuffer {
    public final void setSource(byte[] buffer, int length, int count) {
        this.data = buffer;

        this.position = 0;
    }

    public final int getPosition() {
        return this.position;
    }

    public final boolean readBoolean() {
        return (this.readByte() != 0);
    }

    public final byte readByte() {
        return this.data[this.position++];
    }

    public final int readInt() {
        // Assembles four bytes, most significant first; bytes 0x01, 0x02, 0x03, 0x04 give
        // 0x01020304. Masking with 0xFF stops a negative byte from sign-extending into the higher
        // bits.
        return ((this.data[this.position++] & 0xFF) << 24)
            | ((this.data[this.position++] & 0xFF) << 16)
            | ((this.data[this.position++] & 0xFF) << 8)
            | (this.data[this.position++] & 0xFF);
    }

    public final void readBytes(byte[] buffer, int length, int count) {
        PlatformUtil.copyArray(this.data, this.position, buffer, 0, count);
        this.position += count;
    }

    public final void writeBoolean(boolean value) {
        this.writeByte(value ? 1 : 0);
    }

    public final void writeByte(int value) {
        this.data[this.position++] = (byte) value;
    }

    public final void writeInt(int value) {
        // Stores the top byte first, matching readInt, so a written int reads back unchanged.
        this.data[this.position++] = (byte) (value >>> 24);
        this.data[this.position++] = (byte) (value >>> 16);
        this.data[this.position++] = (byte) (value >>> 8);
        this.data[this.position++] = (byte) value;
    }

    public final void writeBytes(byte[] buffer, int length, int count) {
        PlatformUtil.copyArray(buffer, 0, this.data, this.position, count);
        this.position += count;
    }

    private int position;

    private byte[] data;
}
