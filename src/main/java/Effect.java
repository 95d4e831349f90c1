/** A beam effect drawn as a strip of colored triangles. */
public final class Effect extends Actor {

    /** Builds an effect; the type argument is not used. */
    public Effect(byte type) {
        // Every effect passes kind 3 and sets level 34, which start uses to read its hit threshold
        // from GameStage.spriteCoords.
        super((byte) 3);

        int i;
        super.level = 34;

        // Each node is a pair of vertices at indices 2k and 2k+1. The 50 slots cover node indices
        // 0..24, since extend caps nodeCount at 24 and setEnd writes pair nodeCount.
        this.nodes = new Vector3[50];
        this.smoothNodes = new Vector3[this.nodes.length];

        for (i = 0; i < this.nodes.length; ++i) {
            this.nodes[i] = new Vector3();
            this.smoothNodes[i] = new Vector3();
        }

        // Every constructor refills the shared index table with the same values. Rows 2k and 2k+1
        // join pair k to pair k+1 as two triangles; for k = 0 they are (0,1,2) and (1,2,3).
        for (i = 0; i < 24; ++i) {
            int n = i << 1;

            nodeIndex[n][0] = n;
            nodeIndex[n][1] = n + 1;
            nodeIndex[n][2] = n + 2;

            nodeIndex[n + 1][0] = n + 1;
            nodeIndex[n + 1][1] = n + 2;
            nodeIndex[n + 1][2] = n + 3;
        }

        this.state = 3;

        this.sampleIndex = 0;
        // Ring of the last six boss distances, written by checkTarget at sampleIndex modulo 6.
        this.recentDists = new int[6];

        this.setPreset(0);
    }

    /** Selects the color palette; out-of-range indices fall back to the first one. */
    public final void setPreset(int idx) {
        if (idx < 0 || idx > presets.length - 1) {
            idx = 0;
        }

        this.weights = presets[idx];
    }

    public final void update() {
    }

    public final void takeDamage(int amount) {
    }

    public final void stun(int frames) {
        super.hitDelay = frames;
    }

    public final void start(Vector3 origin) {
        this.nodeCount = 0;
        this.frameCount = 0;
        this.firstNode = 0;
        this.currentNode = 0;
        this.levelCounter = 0;
        this.lastSlope = 0;

        // stableFrames starts above 2, so the sign-change test in checkTarget can fire before any
        // near sample.
        this.stableFrames = 10;
        this.sampleIndex = 0;

        // Integer.MAX_VALUE keeps samples from an earlier run from counting as near in the
        // sign-change test.
        for (int i = 0; i < this.recentDists.length; ++i) {
            this.recentDists[i] = 2147483647;
        }

        this.setEnd(origin);

        super.pos.set(origin);
        super.stopped = true;
        this.threshold = GameStage.spriteCoords[this.level][0];
    }

    public final void extend(Vector3 origin) {
        this.nodeCount++;

        // At the cap nodeCount stays 24, so further calls overwrite the last pair instead of
        // growing the strip.
        if (this.nodeCount > 24) {
            this.nodeCount = 24;
        }

        this.setEnd(origin);
    }

    private void setEnd(Vector3 origin) {
        // Pair k sits at the origin's x and y, with the lower vertex 20000 below it and the upper
        // vertex 90000 above it in z.
        int n = this.nodeCount << 1;

        this.nodes[n].set(origin);
        this.nodes[n].add(0, 0, -20000);

        this.nodes[n + 1].set(origin);
        this.nodes[n + 1].add(0, 0, 90000);
    }

    public final void tick() {
    }

    public final void setPhase(int phase) {
        int offset = 0;

        // Order matters: advance moves currentNode and firstNode, relax trims firstNode by screen
        // projection, and palette levels are then assigned over the resulting range.
        this.advance(phase);
        this.relax();

        if (this.firstNode >= this.nodeCount && this.nodeCount > 0) {
            super.cached = false;
        }

        this.frameCount++;

        // The starting offset grows by one per call while frameCount and nodeCount differ by more
        // than one, or while a trimmed tail is shorter than the palette. It stays put once it
        // reaches the last palette index.
        if (Math.abs(this.frameCount - this.nodeCount) > 1
                || this.firstNode > 0 && this.nodeCount - this.firstNode < this.weights.length) {
            offset = this.levelCounter >= this.weights.length - 1 ? this.levelCounter : ++this.levelCounter;
        }

        int i;

        // Walking from the newest node back to firstNode, each older node gets the next palette
        // index, capped at the last one. The middle index is held while at least half a palette of
        // nodes remain: with six colours, nodes 0..9 and a start of 0, nodes 9..7 get 0..2, nodes
        // 6..2 get 3, node 1 gets 4 and node 0 gets 5.
        for (i = this.nodeCount - 1; i >= this.firstNode; --i) {
            this.levels[i] = (byte) offset;

            if (offset >= this.weights.length - 1) {
                offset = this.weights.length - 1;
            } else {
                if (offset == this.weights.length >> 1 && i - this.firstNode >= this.weights.length >> 1) {
                    // Don't increase offset in this case.
                } else {
                    ++offset;
                }
            }
        }
    }

    /** Checks for a boss hit along the beam path. */
    public final void checkTarget(BossController boss) {
        if (this.nodeCount < 1) {
            return;
        }

        // The distance is measured from the lower vertex of currentNode, the node advance has
        // reached; each call stores one or two samples in the ring.
        int dist = this.nodes[this.currentNode << 1].distance2D(boss.pos);

        this.recentDists[this.sampleIndex++ % 6] = dist;

        // Within 650, cached takes the boss's tryHit result and stableFrames restarts.
        if (dist < 650) {
            super.cached = boss.tryHit(this.threshold);
            this.stableFrames = 0;
        } else if (this.firstNode < this.currentNode) {
            // Otherwise the midpoint between the lower vertices of the previous and current node
            // is also tested, which catches a boss lying between two nodes. It uses the shared
            // static scratch vector.
            Vector3 tmp = scratch;
            Vector3 a = this.nodes[this.currentNode - 1 << 1];
            Vector3 b = this.nodes[this.currentNode << 1];

            Vector3 src = a;
            // Addition binds tighter than the shift, so each coordinate is (a + b) >> 1.
            tmp.x = src.x + b.x >> 1;
            tmp.y = src.y + b.y >> 1;
            tmp.z = src.z + b.z >> 1;

            dist = scratch.distance2D(boss.pos);
            this.recentDists[this.sampleIndex++ % 6] = dist;

            if (dist < 650) {
                super.cached = boss.tryHit(this.threshold);
                this.stableFrames = 0;
            }
        }

        // This is the projected x written by updateSmooth. A sign flip against the previous call
        // while stableFrames is above 2, with any of the six recent samples under 1300, also
        // triggers a hit test.
        int slope = this.smoothNodes[this.currentNode << 1].x;

        if (this.stableFrames > 2 && (slope < 0 && this.lastSlope > 0 || slope > 0 && this.lastSlope < 0)) {
            boolean hit = false;

            for (int i = 0; i < this.recentDists.length; ++i) {
                hit |= this.recentDists[i] < 1300;
            }

            if (hit) {
                super.cached = boss.tryHit(this.threshold);
                this.stableFrames = 0;
            }
        }

        this.lastSlope = slope;
        ++this.stableFrames;
    }

    /** Transforms the segment to screen space. */
    private void advance(int horizon) {
        // Rotates pos into oldPos in camera space and applies the horizon/y perspective scale to
        // get a screen y for the current node's origin.
        GameStage.raceScene.rotateInto(super.pos, super.oldPos);

        int scale = MathUtil.divide(GameStage.horizon, super.oldPos.y);

        super.screenPos.z = MathUtil.multiply(scale, super.oldPos.z);

        int screenY = GameStage.toScreenY(super.screenPos.z);

        if (this.currentNode < this.nodeCount) {
            // Once that y passes the given horizon value, the head steps to the next node,
            // firstNode trails two behind, and pos moves to the next lower vertex plus 20000,
            // which is that node's origin. The recursion lets one call pass several nodes.
            if (screenY > horizon) {
                this.currentNode++;

                this.firstNode = this.currentNode - 2;

                if (this.firstNode < 0) {
                    this.firstNode = 0;
                }

                super.pos.set(this.nodes[this.currentNode << 1]);
                super.pos.add(0, 0, 20000);

                this.advance(horizon);
            }
        } else if (this.currentNode >= this.nodeCount && this.nodeCount > 0) {
            super.cached = false;
        }
    }

    /**
     * Recalculates the first visible segment based on screen projection.
     */
    private void relax() {
        // Trims from the tail. While firstNode's lower vertex projects above the screen, past
        // twice the screen height, or with a scale over 1800000, firstNode advances and the test
        // repeats, stopping at currentNode.
        if (this.firstNode >= this.currentNode) {
            return;
        }

        int base = this.firstNode << 1;

        GameStage.raceScene.rotateInto(this.nodes[base], this.smoothNodes[base]);

        int scale = MathUtil.divide(GameStage.horizon, this.smoothNodes[base].y);

        this.smoothNodes[base].z = MathUtil.multiply(scale, this.smoothNodes[base].z);

        int screenY;

        if ((screenY = GameStage.toScreenY(this.smoothNodes[base].z)) < 0 || scale > 1800000
                || screenY > 2 * BaseGame.screenHeight) {
            this.firstNode++;

            this.relax();
        }
    }

    /** Projects the visible vertices using the given focal distance. */
    public final void updateSmooth(int horizon) {
        // Covers vertex pairs firstNode through nodeCount inclusive, because (nodeCount + 1) << 1
        // is the exclusive end. The strip's last triangles reach the pair that setEnd wrote at
        // index nodeCount.
        for (int i = this.firstNode << 1; i < this.nodeCount + 1 << 1; ++i) {
            GameStage.raceScene.rotateInto(this.nodes[i], this.smoothNodes[i]);

            int scale = MathUtil.divide(horizon, this.smoothNodes[i].y);

            this.smoothNodes[i].x = MathUtil.multiply(scale, this.smoothNodes[i].x);
            this.smoothNodes[i].z = MathUtil.multiply(scale, this.smoothNodes[i].z);
        }
    }

    public final void render(Vector3[] cache, Graphics2 gfx) {
        int size = this.nodeCount << 1;

        // Draws from the newest triangle back to firstNode's first, two triangles per node, each
        // coloured by its node's palette index from setPhase. It reads smoothNodes, so the
        // projection from updateSmooth must be current.
        for (int i = size - 1; i > (this.firstNode << 1) - 1; --i) {
            int n = this.levels[i >> 1];

            gfx.setColor(this.weights[n]);

            int index1 = nodeIndex[i][0];
            int index2 = nodeIndex[i][1];
            int index3 = nodeIndex[i][2];

            gfx.fillTriangle(GameStage.toScreenX(this.smoothNodes[index1].x),
                    GameStage.toScreenY(this.smoothNodes[index1].z),
                    GameStage.toScreenX(this.smoothNodes[index2].x),
                    GameStage.toScreenY(this.smoothNodes[index2].z),
                    GameStage.toScreenX(this.smoothNodes[index3].x),
                    GameStage.toScreenY(this.smoothNodes[index3].z));
        }
    }

    /**
     * Releases the vertex arrays and palette levels along with Actor's cache.
     */
    public final void clearCache() {
        super.clearCache();

        this.levels = null;

        if (this.nodes != null) {
            int i;

            for (i = 0; i < this.nodes.length; ++i) {
                this.nodes[i] = null;
            }

            this.nodes = null;
        }

        if (this.smoothNodes != null) {
            int i;

            for (i = 0; i < this.smoothNodes.length; ++i) {
                this.smoothNodes[i] = null;
            }

            this.smoothNodes = null;
        }
    }

    /** Preset color palettes. */
    private static int[][] presets = {ColorTables.blueShades, ColorTables.warmColors, ColorTables.coolColors,
            ColorTables.greenShades};

    private int[] weights;

    /**
     * One palette index per node, sized to the 24-node cap.
     */
    private byte[] levels = new byte[24];
    private int levelCounter;
    private int frameCount;

    private static Vector3 scratch = new Vector3();

    private Vector3[] nodes;
    private Vector3[] smoothNodes;
    private static int[][] nodeIndex = new int[48][3];

    /**
     * Node k uses vertices 2k and 2k+1, and pair nodeCount is the open end of the strip.
     */
    private int nodeCount;
    /**
     * firstNode is the oldest node still drawn; currentNode is the head that checkTarget measures
     * from.
     */
    private int firstNode;
    private int currentNode;

    private int threshold;
    private int lastSlope;
    /**
     * Counts calls since the last near sample or sign-change hit; the sign-change test needs it
     * above 2.
     */
    private int stableFrames;

    private int sampleIndex;
    private int[] recentDists;
}
