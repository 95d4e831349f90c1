/**
 * The sound manager. Holds the sounds of the sound bank in /l and plays one at a time through SoundPlayer.
 * Sounds 0 and 1 (menu and game music) loop.
 * Nothing plays while the sound volume (setting 0) is off.
 */
public final class SoundManager {
    private static Sound[] sounds;
    private static Sound current;

    public static void load(DataReader reader) {
        // An unsigned byte: at most 255 sounds.
        int count = reader.readUnsignedByte();
        sounds = new Sound[count];

        for (int i = 0; i < count; ++i) {
            byte format = reader.readByte();
            byte[] data = CodecUtil.readByteArray(reader);
            // Empty entries leave a null slot, which play() skips.
            if (data.length > 0) {
                sounds[i] = PlatformUtil.createSound(format, data);
            }
        }
    }

    public static void play(int id) {
        // The playing sound stops first, even when the new id cannot play.
        stop();
        if (BaseGame.getSetting(0) != 0 && sounds != null && id >= 0 && id < sounds.length && sounds[id] != null) {
            Sound sound = sounds[id];
            // -1 loops the two music tracks; other sounds play once.
            sound.setLoopCount(id < 2 ? -1 : 1);
            sound.play();
            current = sound;
        }
    }

    public static void stop() {
        Sound sound = current;
        // current is cleared before the sound stops.
        current = null;
        if (sound != null) {
            sound.stop();
        }
    }

    public static void reset() {
        current = null;
        // Stops every registered sound, not only the current one.
        Sound.stopAll();
    }
}
