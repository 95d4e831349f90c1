/**
 * A shot (enemy shots, the drone's and the player's missiles). Launched from its owner, it flies along the
 * track to its target in a fixed number of frames; on arrival it damages the target through takeDamage
 * (a shot at the player hits if the player is still within 20% of the road of the lane it was aimed at).
 * In flight its Actor state is 1; idle it is 0 (-1 when its owner cancelled it).
 */
public final class Projectile extends Actor {
    private static final int FLIGHT_FRAMES = 10;
    private static Vector3 aim = new Vector3();
    private final Vector3 offset = new Vector3();

    private Actor owner;
    private Actor target;
    private int damage;
    private int lane;
    private int height;
    private int delay;
    private Sprite sprite;
    int targetIndex;

    public Projectile(byte kind, byte level, Actor owner, int damage) {
        super(kind);
        this.level = level;
        this.owner = owner;
        this.damage = damage;
        // targetIndex is -1 while idle; in flight it counts the frames left.
        this.targetIndex = -1;
        byte[] ids = GameStage.spriteBytes[level];
        if (ids != null && ids.length > 0) {
            this.sprite = new Sprite(ids[0]);
        }
    }

    public Projectile(byte kind) {
        super(kind);
        this.targetIndex = -1;
    }

    /** Index of the first shot not in flight, or -1. */
    public static int findInactive(Projectile[] shots) {
        for (int i = 0; i < shots.length; i++) {
            if (shots[i].isReady()) {
                return i;
            }
        }
        return -1;
    }

    public final boolean isReady() {
        return this.state != 1;
    }

    public final void attach(Actor target, int lane) {
        this.launchAt(target, lane, 0);
    }

    /** Fires at the target; against the player the shot aims at its lane at launch plus a (in % of the road), b higher. */
    public final void launchAt(Actor target, int a, int b) {
        if (this.state == -1) {
            this.cached = false;
        }
        this.target = target;
        // Only shots at the player keep a lane; other targets are hit at their position.
        this.lane = target == GameStage.player ? GameStage.player.angle + a : 0;
        // b is a percentage of the road width: 10 on a road of 200 raises the aim by 20.
        this.height = MathUtil.percentOf(GameStage.roadWidth, b);
        this.delay = 0;
        this.state = 1;
        // The countdown starts at FLIGHT_FRAMES; tick() records the offset while it still has that
        // value.
        this.targetIndex = FLIGHT_FRAMES;
        this.pos.set(this.owner.pos);
        this.trackIndex = this.owner.trackIndex;
        if (this.sprite != null) {
            this.sprite.visible = true;
            this.sprite.setAnimation(0);
            this.sprite.update();
        }
    }

    /** Frames the shot waits at its owner before it flies. */
    public final void setLifetime(int frames) {
        this.delay = frames;
    }

    /** setTarget(-1, ..) cancels the shot. */
    public final void setTarget(int index, int frames) {
        this.targetIndex = index;
        this.delay = frames;
        if (index < 0 && this.state == 1) {
            this.reset();
        }
    }

    public final void update() {
    }

    public final void tick() {
        if (this.state != 1) {
            return;
        }
        if (this.delay > 0) {
            this.delay--;
            // While delayed the shot follows its owner, so it flies from where the owner is when
            // the delay ends.
            this.pos.set(this.owner.pos);
            return;
        }
        if (this.target == GameStage.player) {
            // The aim is the target moved sideways by the gap between the aimed lane and the
            // player's present lane, so it stays on the lane aimed at.
            aim.set(GameStage.getSegmentPoint(this.target.trackIndex, this.lane)).subtract(GameStage.getSegmentPoint(this.target.trackIndex, GameStage.player.angle)).add(this.target.pos);
            aim.z = this.target.pos.z + this.height;
        } else {
            aim.set(this.target.pos);
        }
        // The offset is taken only on the first frame of flight, after any delay.
        if (this.targetIndex == FLIGHT_FRAMES) {
            this.offset.set(this.pos).subtract(aim);
        }
        // the shot closes in on its target as seen from the target, so a target that runs away is still reached
        this.trackIndex += (this.target.trackIndex - this.trackIndex) / this.targetIndex;
        // The factor is (n-1)/n in 16.16 fixed point: 9/10 (58982) with 10 frames left, 0 on the
        // last, so the shot ends on the aim.
        this.pos.set(aim).add(this.offset.scale(((this.targetIndex - 1) << 16) / this.targetIndex));
        if (--this.targetIndex > 0) {
            return;
        }
        // A player hit needs the player within 20 of the aimed lane; another target must still
        // have bars left.
        if (this.target == GameStage.player ? Math.abs(GameStage.player.angle - this.lane) < 20 : this.target.bars > 0) {
            this.target.takeDamage(this.damage);
        }
        this.reset();
    }

    public final void setPhase(int depth) {
        // The phase is the index of the first boundary past depth: boundaries {5, 12} and depth 7
        // give 1; past all of them, the count.
        this.power = GameStage.segmentIndices.length;
        for (int i = 0; i < GameStage.segmentIndices.length; i++) {
            if (depth < GameStage.segmentIndices[i]) {
                this.power = i;
                break;
            }
        }
        applyTrack(this.sprite);
    }

    public final void render(Vector3[] points, Graphics2 g) {
        if (this.sprite != null) {
            this.sprite.drawAt(GameStage.toScreenX(this.screenPos.x), GameStage.toScreenY(this.screenPos.z));
        }
    }

    public final void reset() {
        super.reset();
        // Set after super.reset(), so the shot always ends idle.
        this.state = 0;
        this.targetIndex = -1;
    }

    public final void takeDamage(int amount) {
    }

    public final void stun(int frames) {
    }

    public final void clearCache() {
        super.clearCache();
        this.sprite = null;
        this.owner = null;
        this.target = null;
    }
}
