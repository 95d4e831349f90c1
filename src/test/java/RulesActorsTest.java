/*
 * Checks the actors' building blocks by reaching package-private game classes through reflection:
 * Phone.type finds a class, invoke calls a declared method through a method handle, and reader
 * wraps bytes in the game's DataReader. One test writes a stream of frame records and reads it
 * with CodecUtil.readFrameTable into five image slots and their flag bytes. Others make images
 * with PlatformUtil, run-length encode face colours, and step a one-shot sprite and a looping
 * sprite together until the first one hides.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/** Rules of the actors' building blocks: the frame records of the image banks and the animated sprite. */
public class RulesActorsTest {
    @BeforeClass
    public static void boot() throws Exception {
        // Runs once before any test of this class, so every test works on a booted game.
        Phone.boot();
    }

    /** Calls a method of a game object (or a static one when obj is a Class) through a method handle. */
    static Object invoke(Object obj, String name, Object... args) throws Throwable {
        // A Class argument selects a static call; any other object is the receiver of an instance
        // call.
        Class<?> c = obj instanceof Class ? (Class<?>) obj : obj.getClass();
        for (Method m : c.getDeclaredMethods()) {
            // Methods match by name and argument count only, and the first declared match wins;
            // only the receiver's own class is searched, not its superclasses.
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                // Without this, unreflect would refuse a private or package-private game method.
                m.setAccessible(true);
                if (obj instanceof Class) {
                    return MethodHandles.lookup().unreflect(m).invokeWithArguments(args);
                }
                // The handle of an instance method takes the receiver as its first argument, so
                // obj goes in front of the given arguments.
                Object[] all = new Object[args.length + 1];
                all[0] = obj;
                System.arraycopy(args, 0, all, 1, args.length);
                return MethodHandles.lookup().unreflect(m).invokeWithArguments(all);
            }
        }
        throw new NoSuchMethodException(name);
    }

    static Object reader(byte[] data) throws Exception {
        // The DataReader is built over an in-memory stream, so a test controls every byte it reads
        // and can see where reading stopped.
        Constructor<?> c = Phone.type("DataReader").getDeclaredConstructor(DataInputStream.class);
        c.setAccessible(true);
        return c.newInstance(new DataInputStream(new ByteArrayInputStream(data)));
    }

    @Test
    public void frameRecordsFillTheirSlots() throws Throwable {
        // The bytes of the tx6 resource serve as the image payload of every record below.
        byte[] png = Files.readAllBytes(Paths.get("target/classes/tx6"));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Each record starts with a type byte and a 16-bit payload length; the type-2 record is
        // expected to report 2 in its flag slot and to fill two image slots.
        out.writeByte(2); out.writeShort(png.length);              // a two-frame record: the base image ...
        out.write(png);
        out.writeShort(2);
        out.writeByte(1); out.writeShort(0); out.writeByte(png[0]);     // ... and one patch (same byte) for the second frame
        out.writeByte(0); out.writeShort(0);                       // the dummy record the table reads after it
        out.writeByte(4); out.writeShort(png.length);              // a static record with the 0x80 flag
        out.write(png);
        out.writeByte(0); out.writeShort(0);                       // an empty slot
        out.writeByte(0); out.writeShort(png.length);              // a plain static record
        out.write(png);
        Object reader = reader(bytes.toByteArray());
        Class<?> codec = Phone.type("CodecUtil");
        // Five slots: the two-frame record takes 0 and 1, then the static, empty and plain records
        // take 2, 3 and 4; the dummy record takes no slot.
        Object images = Array.newInstance(Phone.type("Image2"), 5);
        byte[] flags = new byte[5];
        invoke(codec, "readFrameTable", reader, images, flags, 5);

        assertNotNull("multi-frame record: first frame", Array.get(images, 0));
        assertNotNull("multi-frame record: second frame", Array.get(images, 1));
        assertEquals("its frame count", 2, flags[0]);
        assertNotNull("static record", Array.get(images, 2));
        // Type 4 is expected to give 0x81, the 0x80 flag on top of the 1 a plain static record
        // gets.
        assertEquals("static record with type bit 4", (byte) 0x81, flags[2]);
        assertNull("empty slot", Array.get(images, 3));
        assertEquals(0, flags[3]);
        assertNotNull("the record after an empty slot", Array.get(images, 4));
        assertEquals(1, flags[4]);
        // Reading must stop exactly at the end of the stream: eof stays false after the table and
        // turns true only on one more readByte.
        assertFalse("no read past the records", (Boolean) Phone.get(reader, "eof"));
        invoke(reader, "readByte");
        assertTrue("and all of them read", (Boolean) Phone.get(reader, "eof"));
    }

    @Test
    public void imagesAreMadeFromTheGivenBytesAndSize() throws Throwable {
        Class<?> util = Phone.type("PlatformUtil");
        byte[] png = Files.readAllBytes(Paths.get("target/classes/tx6"));
        // Three leading zero bytes stand in front of the PNG, so only an offset of 3 finds it.
        byte[] record = new byte[png.length + 3];
        System.arraycopy(png, 0, record, 3, png.length);
        Object image = Phone.get(invoke(util, "createImage", record, 3, png.length), "image");
        // An image made from the offset and length must have the same width as one made from the
        // bare PNG.
        assertEquals("the PNG after a 3-byte header", ((javax.microedition.lcdui.Image) Phone.get(invoke(util, "createImage", png, 0, png.length), "image")).getWidth(),
                ((javax.microedition.lcdui.Image) image).getWidth());
        // Twelve ints make a 4 by 3 pixel image, so the height must be 3.
        Object rgb = Phone.get(invoke(util, "createRgbImage", new int[12], 4, 3, false), "image");
        assertEquals(3, ((javax.microedition.lcdui.Image) rgb).getHeight());
    }

    @Test
    public void aModelsFaceColoursKeepRunsLongerThan127Faces() throws Throwable {
        Class<?> codec = Phone.type("CodecUtil");
        // 200 faces of one colour and 100 of another: the first run is longer than 127, which a
        // signed byte count could not hold.
        int[] colours = new int[300];
        Arrays.fill(colours, 0, 200, 0x123456);
        Arrays.fill(colours, 200, 300, 0xABCDEF);
        int[] faces = colours.clone();
        // The same array is passed as both arguments; two runs must come back, one per colour.
        int[] runs = (int[]) invoke(codec, "runLengthEncode", faces, faces);
        assertEquals(2, runs.length);
        // Faces on both sides of 127/128 catch a count that wraps, 199/200 sit on the colour
        // change, and 299 is the last face.
        for (int face : new int[] {0, 127, 128, 199, 200, 299}) {
            assertEquals("face " + face, colours[face], (int) (Integer) invoke(codec, "findRun", runs, face));
        }
    }

    @Test
    public void aOneShotAnimationHidesTheSpriteAtItsEndWhileALoopGoesOn() throws Throwable {
        Class<?> spriteClass = Phone.type("Sprite");
        Constructor<?> make = spriteClass.getDeclaredConstructor(int.class);
        make.setAccessible(true);
        Object explosion = make.newInstance(5);               // one-shot animations (the /spr data: ids 3, 4, 5, 7)
        Object pickup = make.newInstance(8);                  // looping animations
        invoke(explosion, "setAnimation", 0);
        invoke(pickup, "setAnimation", 0);
        int length = 0;
        // Both sprites are updated once per pass while the explosion stays visible; 100 passes
        // bound the loop if it never hides.
        for (int i = 0; (Boolean) Phone.get(explosion, "visible"); i++) {
            assertTrue("the one-shot animation never ended", i < 100);
            invoke(explosion, "update");
            invoke(pickup, "update");
            length++;
        }
        assertTrue("it played its frames first", length > 2);
        assertFalse("stopped", (Boolean) Phone.get(explosion, "playing"));
        // A finished one-shot animation rests on its last frame, index frameLength(0) - 1.
        assertEquals("on its last frame", (int) (Integer) invoke(explosion, "frameLength", 0) - 1, (int) (Integer) invoke(explosion, "currentFrame"));
        assertTrue("the looping sprite stays", (Boolean) Phone.get(pickup, "visible"));
        assertTrue((Boolean) Phone.get(pickup, "playing"));
        // The looping sprite keeps playing and its frame index stays below the length of animation
        // 0.
        assertTrue("and wraps within its frames", (Integer) invoke(pickup, "currentFrame") < (Integer) invoke(pickup, "frameLength", 0));
    }
}
