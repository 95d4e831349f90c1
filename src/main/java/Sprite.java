/**
 * Animated sprite. A definition read from /spr holds animations, each a list of frames
 * (frame image, offset of its top-left from the anchor point, ticks); an instance plays one of them.
 * The statics are the registry: the frame images and the definitions, loaded by reference count.
 */
public final class Sprite {
    static Sprite[] sprites;
    private static Image2[] frames;
    private static byte[] frameFlags;
    private static int[] refCounts;

    int handle;
    private short[][] frameIds;
    private byte[][] offsetsX;
    private byte[][] offsetsY;
    private int[][] ticks;
    private boolean[] oneShot;

    boolean loaded;
    boolean visible = true;
    boolean playing = true;
    int animation = -1;
    int animState;
    byte facing;
    byte tilt;
    int offsetX;
    int offsetY;
    int frameStart;
    private int frame;
    private int tick;

    public Sprite() {
    }

    public Sprite(int id) {
        this.handle = id;
        Sprite def;
        if (id >= 0 && id < sprites.length && (def = sprites[id]) != null && def.frameIds != null) {
            this.frameIds = def.frameIds;
            this.offsetsX = def.offsetsX;
            this.offsetsY = def.offsetsY;
            this.ticks = def.ticks;
            this.oneShot = def.oneShot;
            this.loaded = this.frameIds.length > 0;
        }
    }

    public static void allocateFrames(short count) {
        frames = new Image2[count];
        frameFlags = new byte[count];
    }

    public static void readFrames(DataReader reader) {
        CodecUtil.readFrameTable(reader, frames, frameFlags, frames.length);
    }

    public static void allocateSprites(short count) {
        sprites = new Sprite[count];
        refCounts = new int[count];
    }

    /** u8 animCount; per animation: u8 frames (bit 7 = one-shot); per frame: s16 frame, s8 dx, s8 dy, u8 ticks. */
    public final void read(DataReader reader) {
        int count = reader.readUnsignedByte();
        this.frameIds = new short[count][];
        this.offsetsX = new byte[count][];
        this.offsetsY = new byte[count][];
        this.ticks = new int[count][];
        this.oneShot = new boolean[count];

        for (int a = 0; a < count; a++) {
            int n = reader.readUnsignedByte();
            this.oneShot[a] = (n & 128) != 0;
            n &= 127;
            this.frameIds[a] = new short[n];
            this.offsetsX[a] = new byte[n];
            this.offsetsY[a] = new byte[n];
            this.ticks[a] = new int[n];

            for (int f = 0; f < n; f++) {
                this.frameIds[a][f] = reader.readShort();
                this.offsetsX[a][f] = reader.readByte();
                this.offsetsY[a][f] = reader.readByte();
                this.ticks[a][f] = reader.readUnsignedByte();
            }
        }
    }

    /** Number of animations; 0 for an empty definition. */
    public final int frameCount() {
        return this.frameIds == null ? 0 : this.frameIds.length;
    }

    // the animation shown: the one of the current state (animState * 7 further on) if the sprite has it
    private int resolve(int anim) {
        int n = this.frameIds.length;
        if (anim + this.animState * 7 < n) {
            anim += this.animState * 7;
        }
        return anim < n ? anim : n - 1;
    }

    public final int frameLength(int anim) {
        return this.loaded ? this.frameIds[resolve(anim)].length : 0;
    }

    public final int currentFrame() {
        return this.frame;
    }

    public final void setAnimation(int anim) {
        this.animation = anim;
        this.frame = this.frameStart;
        this.tick = -1;
        this.playing = true;
    }

    public final void setFrame(int anim, int f) {
        this.animation = anim;
        this.setFrame(f);
    }

    public final void setFrame(int f) {
        this.frame = f;
        this.tick = -1;
        this.playing = true;
    }

    /** Advances one tick; a looping animation starts again, a one-shot one hides the sprite at its end. */
    public final void update() {
        if (!this.loaded || !this.visible || !this.playing || this.animation < 0) {
            return;
        }
        int a = resolve(this.animation);
        int[] t = this.ticks[a];
        if (t.length == 0) {
            return;
        }
        if (this.frame >= t.length) {
            this.frame = 0;
        }
        if (t[this.frame] > 0 && ++this.tick >= t[this.frame]) {
            this.tick = 0;
            if (++this.frame >= t.length) {
                if (this.oneShot[a]) {
                    this.frame = t.length - 1;
                    this.playing = false;
                    this.visible = false;
                } else {
                    this.frame = 0;
                }
            }
        }
    }

    // frame index shown within animation a (tilt picks a later frame)
    private int shown(int a) {
        int f = this.frame + this.tilt;
        return f < this.frameIds[a].length ? f : this.frameIds[a].length - 1;
    }

    public final void drawAt(int x, int y) {
        if (!this.visible || !this.loaded || this.animation < 0) {
            return;
        }
        int a = resolve(this.animation);
        int f;
        Image2 img;
        if ((f = shown(a)) < 0 || (img = frames[this.frameIds[a][f]]) == null) {
            return;
        }
        Graphics2 g = PlatformUtil.getRoot();
        int w = img.image.getWidth();
        int top = y + this.offsetY + this.offsetsY[a][f];
        if (this.facing != 0) {
            g.drawRegion(img, 0, 0, w, img.image.getHeight(), 2, x + this.offsetX - this.offsetsX[a][f] - w, top, 20);
        } else {
            g.drawImage(img, x + this.offsetX + this.offsetsX[a][f], top, 20);
        }
    }

    /** Offset of the current frame's top edge from the anchor point. */
    public final int getHeight() {
        if (!this.loaded) {
            return 0;
        }
        int a = resolve(this.animation < 0 ? 0 : this.animation);
        int f = shown(a);
        return f < 0 ? 0 : this.offsetsY[a][f];
    }

    /** Offset of the current frame's bottom edge from the anchor point. */
    public final int getBottom() {
        if (!this.loaded) {
            return 0;
        }
        int a = resolve(this.animation < 0 ? 0 : this.animation);
        int f = shown(a);
        Image2 img;
        if (f < 0 || (img = frames[this.frameIds[a][f]]) == null) {
            return getHeight();
        }
        return this.offsetsY[a][f] + img.image.getHeight();
    }

    public static void addValue(int id) {
        if (id >= 0) {
            refCounts[id]++;
        }
    }

    public static void release(int id) {
        if (id >= 0 && refCounts[id] > 0) {
            refCounts[id]--;
        }
    }

    /** Frees the frame images no referenced sprite uses and loads the missing ones from /spr. */
    public static void releaseAll() {
        boolean[] used = new boolean[frames.length];
        for (int i = 0; i < sprites.length; i++) {
            Sprite s = sprites[i];
            if (s != null && refCounts[i] > 0 && s.frameIds != null) {
                for (int a = 0; a < s.frameIds.length; a++) {
                    for (int f = 0; f < s.frameIds[a].length; f++) {
                        used[s.frameIds[a][f]] = true;
                    }
                }
            }
        }

        boolean missing = false;
        for (int k = 0; k < frames.length; k++) {
            if (!used[k]) {
                frames[k] = null;
            } else if (frames[k] == null) {
                missing = true;
            }
        }

        if (missing) {
            DataReader reader = PlatformUtil.openResource("/spr");
            reader.readShort();
            for (int k = 0; k < frames.length; k++) {
                if (used[k] && frames[k] == null) {
                    CodecUtil.readFrame(reader, frames, frameFlags, k, -1);
                } else {
                    reader.readByte();
                    reader.readFully(new byte[reader.readShort()]);
                }
            }
            reader.close();
        }
    }
}
