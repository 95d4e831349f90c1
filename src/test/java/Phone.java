import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts the game's MIDlet (PlatformMIDlet from target/classes) in MicroEmulator's headless mode on the
 * large 240x320 device, presses its keys through the canvas, and reads the game's state through the MIDlet's own
 * class loader. The record store is kept in files under a fresh home folder, so a restart reads it back.
 */
final class Phone {
    /**
     * Negative codes are the device's navigation and soft keys; STAR and POUND are their character
     * codes.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7, CLEAR = -8;
    static final int STAR = '*', POUND = '#';

    static {
        // A new folder for every JVM run, so the file record store starts empty, yet a stop and
        // start within the run reads it back.
        File home = new File("target/phone-home-" + System.nanoTime());
        home.mkdirs();
        // Set before any MIDlet starts, because the emulator's record-store files are placed under
        // user.home.
        System.setProperty("user.home", home.getAbsolutePath());
    }

    /** Starts the MIDlet with these JAD properties ("Name: value" lines) and waits for the menus. */
    static void start(String... properties) throws Exception {
        File jad = File.createTempFile("phone", ".jad", new File("target"));
        FileWriter out = new FileWriter(jad);
        // The four required MIDlet attributes come first; each extra property is appended as its
        // own line.
        out.write("MIDlet-Name: RoadRace\nMIDlet-Vendor: RoadRace\nMIDlet-Version: 1.0.0\nMIDlet-1: RoadRace, , PlatformMIDlet\n");
        for (String p : properties) {
            out.write(p + "\n");
        }
        out.close();
        // Game classes come from target/classes through the MIDlet's class loader, not from the
        // test class path.
        Headless.main(new String[] {"--device", "org/microemu/device/large/device.xml", "--rms", "file",
                "--propertiesjad", jad.getAbsolutePath(), "--appclasspath", new File("target/classes").getAbsolutePath(), "PlatformMIDlet"});
        set("DisplayHelper", "framePeriod", 10);
    }

    /** Starts the game and waits until the boot has reached the menus (BaseGame state 2). */
    static void boot(String... properties) throws Exception {
        start(properties);
        waitFor("BaseGame", "state", 2, 30000);
    }

    /** Ends the MIDlet as the phone does. */
    static void stop() throws Exception {
        MIDletBridge.getMIDletAccess().destroyApp(true);
        // Gives the MIDlet time to finish being destroyed before a new start.
        Thread.sleep(300);
    }

    static Class<?> type(String name) throws Exception {
        // Loaded through the MIDlet's own loader, so the statics read and written are those of the
        // running game.
        return MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass(name);
    }

    private static Field field(Class<?> c, String name) throws Exception {
        // Walks up the superclasses so inherited fields are found; the declaration nearest the
        // object's class wins.
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** A static field of a game class. */
    static Object get(String cls, String name) throws Exception {
        return field(type(cls), name).get(null);
    }

    /** A field of a game object. */
    static Object get(Object obj, String name) throws Exception {
        return field(obj.getClass(), name).get(obj);
    }

    static int num(String cls, String name) throws Exception {
        return ((Number) get(cls, name)).intValue();
    }

    static void set(String cls, String name, Object value) throws Exception {
        store(field(type(cls), name), null, value);
    }

    /** Sets a field of a game object. */
    static void set(Object obj, String name, Object value) throws Exception {
        store(field(obj.getClass(), name), obj, value);
    }

    private static void store(Field f, Object obj, Object value) throws Exception {
        // Field.set will not narrow an Integer into a byte or short field, so those are converted
        // here and callers can pass int literals.
        if (f.getType() == byte.class) {
            f.setByte(obj, ((Number) value).byteValue());
        } else if (f.getType() == short.class) {
            f.setShort(obj, ((Number) value).shortValue());
        } else {
            f.set(obj, value);
        }
    }

    /** Calls a static method of a game class. */
    static Object call(String cls, String name, Object... args) throws Exception {
        for (Class<?> c = type(cls); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                // Matched on name and argument count only; the first match wins, so overloads with
                // the same count cannot be chosen between.
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    // An instance method is always called on BaseGame.instance, whatever class it
                    // was found in.
                    return m.invoke(java.lang.reflect.Modifier.isStatic(m.getModifiers()) ? null : get("BaseGame", "instance"), args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Presses and releases a key as the player does, then lets the game run a few frames. */
    static void press(int key) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        // The key stays down 60 ms, and the game then gets 120 ms before the next key, so each
        // press reads as a separate event.
        Thread.sleep(60);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
        Thread.sleep(120);
    }

    static void press(int... keys) throws Exception {
        for (int k : keys) {
            press(k);
        }
    }

    /** Holds a key as the phone does: pressed, repeated every 40 ms, released. */
    static void hold(int key, int repeats) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        // The total hold is about 40 × (repeats + 1) ms; hold(LEFT, 10) keeps the key down about
        // 440 ms.
        for (int i = 0; i < repeats; i++) {
            Thread.sleep(40);
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyRepeated(key);
        }
        Thread.sleep(40);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
    }

    /** Waits until a static int field of a game class has the value. */
    static void waitFor(String cls, String name, int value, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // Polled every 50 ms; a value that already matches returns at once, without a sleep.
        while (num(cls, name) != value) {
            if (System.currentTimeMillis() > end) {
                // The field is read again for the message, so it shows the value at the moment of
                // failure.
                throw new AssertionError(cls + "." + name + " stayed " + num(cls, name) + ", expected " + value);
            }
            Thread.sleep(50);
        }
    }

    /** Waits until the menu on screen is another than this one, and returns it. */
    static Object waitWidgetChange(Object from, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // Compared by identity, so any other widget object counts as a change, even one with the
        // same items.
        while (widget() == from) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the screen stayed on " + texts(from));
            }
            Thread.sleep(50);
        }
        return widget();
    }

    /** The menu on screen. */
    static Object widget() throws Exception {
        return get("BaseGame", "activeWidget");
    }

    /** The text an item shows. */
    static String label(Object item) throws Exception {
        if (item == null) {
            return null;
        }
        Object payload = get(item, "payload");
        String[] labels = (String[]) get(item, "labels");
        // Type 3 indexes labels by textIndex, 4 holds the string itself, and 6 maps the chosen
        // option through an int[] into labels; any other type prints the payload, with null shown
        // as "null".
        switch (((Number) get(item, "payloadType")).intValue()) {
            case 3:
                return labels[((Number) get(item, "textIndex")).intValue()];
            case 4:
                return (String) payload;
            case 6:
                return labels[((int[]) payload)[((Number) get(item, "option")).intValue()]];
            default:
                return String.valueOf(payload);
        }
    }

    /** The texts of a menu's items, one line each. */
    static String texts(Object menu) throws Exception {
        StringBuilder b = new StringBuilder();
        for (Object item : (java.util.Vector<?>) get(menu, "items")) {
            // An item with no label adds the line "null".
            b.append(label(item)).append('\n');
        }
        return b.toString();
    }
}
