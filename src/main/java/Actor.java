/** Abstract base for interactive world objects. */
public abstract class Actor {
    /**
     * Counts constructed actors; each constructor call adds one and nothing shown subtracts.
     */
    private static int instanceCount;

    public short state;
    public void clearCache() {
        this.cache = null;
    }

    public abstract void update();

    public abstract void render(Vector3[] points, Graphics2 gfx);

    /** Draws the blinking power bar above the given screen point. */
    public final void drawPowerBar(Graphics2 gfx, int screenX, int screenY) {
        // The clip is reset before the early returns, so it holds even on calls that draw nothing.
        gfx.setClip(0, 0, GameStage.viewWidth, GameStage.viewHeight);

        // Each call uses up one frame, and the bar shows only while the decremented count is odd
        // and non-negative, so it blinks. With frames at 5, the next calls see 4 (skipped), 3
        // (drawn), 2 (skipped), and drawing stops after 0.
        if (--this.frames < 0) {
            return;
        }
        if (this.frames % 2 == 0) {
            return;
        }
        if (this.bars <= 0) {
            return;
        }

        // The bar shrinks as the combined level rises: level 2 gives a 28 by 4 bar (36 - 8, 5 -
        // 1), centred on screenX and placed 12 pixels above screenY.
        int level = this.power + powerOffsets[this.level];

        int w = 36 - level * 4;
        int h = 5 - level / 2;

        int x = screenX - (w >> 1);
        int y = screenY - h * 3;

        gfx.setColor(0);
        gfx.fillRect(x, y, w, h);

        // The colour index and the filled width both scale with bars/maxBars: 3 of 6 bars picks
        // index 2 and fills half the width, and full bars pick index 5.
        gfx.setColor(ColorTables.alertColors[this.bars * 5 / this.maxBars]);
        gfx.fillRect(x, y, w * this.bars / this.maxBars, h);
    }

    protected final void applyTrack(Sprite s) {
        if (s != null && s.loaded == true) {
            int f = s.currentFrame();
            int a;

            // Clamped to 0..6 because the value is used directly as an animation index.
            if ((a = this.power + powerOffsets[this.level]) < 0) {
                a = 0;
            }
            if (a > 6) {
                a = 6;
            }

            applyTrackAt(s, a, f);
        }
    }

    protected static void applyTrackAt(Sprite sprite, int animIndex, int frame) {
        Sprite spr = sprite;
        // Only a change of animation resets state, and the old frame is kept when the new
        // animation is long enough to contain it; the sprite advances on every call either way.
        if (animIndex != spr.animation) {
            spr.setAnimation(animIndex);

            if (frame >= 0 && frame < (spr.animation >= 0 ? spr.frameLength(spr.animation) : 0)) {
                sprite.setFrame(animIndex, frame);
            }
        }

        sprite.update();
    }

    public boolean stop() {
        this.stopped = true;
        this.hitDelay = 0;
        return false;
    }

    public abstract void setPhase(int newPhase);
    public abstract void tick();
    public abstract void takeDamage(int amount);
    public abstract void stun(int frames);

    protected final void decayPower() {
        if (this.onTrack == true) {
            // Each call lowers z by a fixed step until it reaches the first track point of the
            // current segment (wrapped by segmentCount). There z is clamped and onTrack is
            // cleared, so later calls do nothing.
            this.pos.z -= 196608;

            int limit = GameStage.trackPoints[this.trackIndex % GameStage.segmentCount][0].z;

            if (this.pos.z < limit) {
                this.pos.z = limit;
                this.onTrack = false;
            }
        }
    }

    public void reset() {
        this.cached = false;
        this.stopped = false;
        this.timer = GameStage.frameCounter;
    }

    public Actor(byte t) {
        // A cell of -1 marks no grid cell; timer starts at -1200 until reset stamps the current
        // frame counter.
        this.cellRow = -1;
        this.cellCol = -1;
        this.maxDistance = 65536;
        this.timer = -1200;
        this.hitDelay = 0;
        this.kind = t;
        instanceCount++;
        this.state = 0;
        this.active = false;

        this.pos = new Vector3();
        this.oldPos = new Vector3();
        this.screenPos = new Vector3();
    }

    int[] cache;
    byte kind;
    byte level;
    int maxDistance;
    int cellRow;
    int cellCol;
    int prevDist;
    int trackIndex;
    int tickCount;
    boolean onTrack;
    boolean stopped;
    boolean cached;

    public int power;
    public int timer;
    public int hitDelay;
    public int bars;
    public int maxBars;
    public int frames;
    public boolean active;

    final Vector3 pos;
    final Vector3 oldPos;
    final Vector3 screenPos;

    public int trackAnchor;
    public int segOffset;
    public byte variant;

    public static final int[] powerOffsets = {0, 0, 0, 0, 0, 0, 0, 0, 0, -1, -1, -2, -2, -3, -3, -3, 1, 1, -6, -8, -8, -8, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
}
