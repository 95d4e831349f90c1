/**
 * The sound manager (BaseGame's name for it; this is sound, not vibration). Holds the sounds of
 * the sound bank in /l and plays one at a time through SoundPlayer. Sounds 0 and 1 (menu and game music) loop.
 * Nothing plays while the sound volume (setting 0) is off.
 */
public final class Vibrator {
    private static Updatable[] sounds;
    private static Updatable current;

    public static void load(DataReader reader) {
        int count = reader.readUnsignedByte();
        sounds = new Updatable[count];

        for (int i = 0; i < count; ++i) {
            byte format = reader.readByte();
            byte[] data = CodecUtil.readByteArray(reader);
            if (data.length > 0) {
                sounds[i] = PlatformUtil.createStream(format, data);
            }
        }
    }

    public static void play(int id) {
        stop();
        if (BaseGame.getSetting(0) != 0 && sounds != null && id >= 0 && id < sounds.length && sounds[id] != null) {
            Updatable sound = sounds[id];
            sound.onEvent(id < 2 ? -1 : 1);
            sound.onDetach();
            current = sound;
        }
    }

    public static void stop() {
        Updatable sound = current;
        current = null;
        if (sound != null) {
            sound.onUpdate();
        }
    }

    public static void reset() {
        current = null;
        Updatable.updateAll();
    }
}
