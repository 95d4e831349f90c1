/**
 * Abstract base class for all game stages. Contains all shared game logic,
 * HUD rendering, object rendering, input handling, and the static game state fields.
 */
public abstract class GameStage
{

    /**
     * Current stage number; drawRoad uses it to index horizonOffsets and roadOffsets, and the
     * values 4 and 11 switch drawHud and the DATA COLLECTED cheat row onto their own branches.
     */
    static int stage;
    /**
     * Coarse game state: setIdle writes 0, restartGame writes 2 and endGame writes 3.
     */
    static int state = 0;
    /**
     * Upper bound for the ENEMIES KILLED cheat row, and the divisor that splits totalReward into a
     * per-enemy bonus.
     */
    public static byte totalEnemies;
    /**
     * Upper bound for the DATA COLLECTED cheat row, which drawMenu also shows as "max".
     */
    public static byte maxData;
    public static byte bonusTargetTotal;
    public static byte heavyTargetTotal;
    public static int level = 1;
    public static int upgradePoints;
    public static int[] levelThresholds;
    public static int experience;
    /**
     * Experience value that cheat rows 1 and 2 overwrite directly; the GAME END row adds
     * enemyBonus plus dataBonus to it.
     */
    public static int exp;
    public static int score;
    public static int ranksGained;
    /**
     * Bonus for kills; the cheat menu sets it to enemiesKilled times the integer share totalReward
     * / totalEnemies.
     */
    public static short enemyBonus;
    public static byte enemiesKilled;
    public static short dataBonus;
    public static byte dataCount;
    public static byte[] abilityLevels;
    public static boolean showHitBoxes = true;
    public static short timeBonus;
    public static int totalCollected;
    public static int totalDestroyed;
    public static boolean[] levelSecrets;
    public static boolean paused;
    public static short reserve;
    public static boolean stageCleared;
    public static boolean stageFailed;
    public static int comboCount;
    public static boolean hudVisible;
    public static byte weaponLevel;
    public static byte shieldLevel;
    public static int weaponUses;
    public static short bonusTimer;
    public static int yOffset;
    public static boolean levelUpShown;
    static String hudLabel;
    /**
     * Reward that is spread evenly over totalEnemies; with 500 and 20 enemies each kill is worth
     * 25, so 7 kills give an enemyBonus of 175, and any remainder of the division is lost.
     */
    public static short totalReward;
    /**
     * Set or cleared by the SECONDARY OBJECTIVE cheat row when its value goes up or down.
     */
    public static boolean showHud;
    /**
     * Bit of the most recently pressed key, replaced on each press rather than combined;
     * handleMenuInput reads it once and then clears it.
     */
    static int inputMask;
    /**
     * Bits of all keys currently held: presses OR their bit in and releases mask it out.
     */
    static int inputState;
    static boolean gamePaused = false;
    /**
     * Nonzero once the stage has a result; tickReady reports true while it is set, setReady writes
     * it and resetState clears it.
     */
    static int result;
    static int pendingCount;
    /**
     * While true, tickReady skips tick, sound and repaint; keys 13 and 15 and endGame set it.
     */
    static boolean gameOver;
    static int scrollX;
    static int scrollY;
    static int viewWidth;
    static int trackOriginX;
    static int viewHeight;
    /**
     * Target for drawLayer and drawMesh, which draw through this static rather than through the
     * Graphics2 passed to drawTrack.
     */
    public static Graphics2 renderer;
    public static final int percent95 = MathUtil.percentOf(65536, 95);
    public static final int percent90 = MathUtil.percentOf(65536, 90);
    /**
     * Height tolerance used by updatePlayerPhysics and clampObjectHeight: an actor whose z is at
     * most this far above the track surface is snapped onto it.
     */
    public static final int clearance = MathUtil.percentOf(65536, 5);
    public static Effect[] spriteSheet = new Effect[8];
    public static int cameraPos;
    public static byte objectType;
    public static int trackLength;
    public static int trackWidth;
    public static int cameraDistance;
    public static int horizon;
    public static int basePhase;
    public static int altitude;
    public static int tilt;
    public static int gridSize;
    public static int viewDepth;
    public static int horizonScale;
    public static int farPlane;
    public static int stepX;
    public static int stepY;
    public static int sectorCount;
    public static int clipBottom;
    /**
     * Cap on how far the camera offset may move in one updateCameraPose call when no skyLayer
     * supplies its own viewDistance.
     */
    private static int maxDepth = 10000;
    public static int centerX;
    public static int centerY;
    /**
     * Multiplier that toScreenX, toScreenY and scaleDepth apply before shifting the product right
     * by 16 bits.
     */
    public static int scale;
    public static int pitch;
    public static int roll;
    /**
     * Number of entries in the trackPoints ring; segment counters grow without bound and are
     * reduced modulo this value whenever they index the ring.
     */
    public static int segmentCount;
    public static int frameTick;
    /**
     * Base width for lateral offsets: getSegmentPoint turns a signed depth into that percent of
     * roadWidth.
     */
    public static int roadWidth;
    public static int[] segmentIndices;
    public static int frameStep;
    /**
     * Lateral distance from the segment centre line at which updatePlayerPhysics treats the player
     * as being at the road edge.
     */
    public static int clipRight;
    /**
     * Lateral distance that updatePlayerPhysics places an on-track player at once they have gone
     * past clipRight.
     */
    public static int turnRate;
    public static int maxSpeed;
    public static int minSpeed;
    public static final int[] weaponSlots = {4, 5, 6, 7, 8};
    public static byte[] weapon0Stats;
    public static byte[] weapon1Stats;
    public static short[] weapon2Stats;
    public static byte[] weapon3Stats;
    public static short[] weapon4Stats;
    public static byte[] healthByLevel;
    public static byte[] energyByLevel;
    public static byte[] rankRequirements;
    public static byte[] levelOrder;
    static int hudAnimFrame = 0;
    static int reloadTimer = 0;
    static int playerShieldTimer = 0;
    int depthLimit = 10;
    int segmentLevel;
    public static final int[] weaponCooldowns = {0, 0, 0, 0, 0};
    /**
     * Per-weapon reload lengths; drawHud divides by the entry at hudAnimFrame to work out how much
     * of the weapon icon has refilled.
     */
    public static final int[] reloadTimes = {0, 0, 0, 0, 0};
    public static final int[] weaponDurations = {0, 0, 0};
    public static int elapsedFrames;
    public static long weapon1RangeSq;
    public static int frameTime;
    public static int bonusTargetsDestroyed;
    public static int hitFlashTimer;
    public static int heavyTargetsDestroyed;
    public static int usedWeaponMask;
    public static boolean fireHeld;
    public static boolean playerDamaged;
    public static boolean bossAlive;
    public static boolean timeBonusEarned;
    public static int weapon1Range;
    public static RoadRaceScene raceScene = null;
    static final Vector3 tempVecA = new Vector3();
    static final Vector3 tempVecB = new Vector3();
    static final Vector3 eyePos = new Vector3();
    /**
     * Copy of the look-at vector for the current updateCameraPose call, which shake handling
     * negates and then restores.
     */
    private static Vector3 smoothedPos = new Vector3();
    /**
     * Camera position in world space: each projection subtracts it before rotating by rotX, rotY,
     * rotZ and rotW.
     */
    private static Vector3 trackOrigin = new Vector3();
    /**
     * Current offset from the eye to the camera; registerPlayer seeds it and updateCameraPose
     * moves it a bounded step toward the target offset on each call.
     */
    private static Vector3 upVec = new Vector3();
    /**
     * Unit vector from the camera toward the eye, from which updateCameraPose derives the four
     * rotation terms.
     */
    private static Vector3 cameraForward = new Vector3();
    protected Vector3[] carVerts;
    private int shakeTimer;
    private int impactTimer;
    /**
     * Height of the horizon as seen by the camera (horizonScale times rotZ); drawRoad converts it
     * with toScreenY to place sky and ground.
     */
    private int horizonY;
    Image2 carSprite;
    Image2 defaultCarSprite;
    Image2 wallSprite;
    Image2 roadSprite;
    int xOffsetA;
    int tileWidth;
    int tileHeight;
    public static short[] horizonOffsets;
    public static short[] roadOffsets;
    /**
     * Horizontal scroll of the carSprite tile band, kept in 16-bit fractional units and wrapped
     * into the range 0 to tileWidth<<16.
     */
    private int scrollOffsetX;
    /**
     * Scroll of the wallSprite band, wrapped into the range 0 to tileHeight<<16 in the same way.
     */
    private int scrollOffsetY;
    FrameData carModel;
    int[] segmentWidths;
    int[] lanesA;
    int[] lanesB;
    int frameImageId;
    protected Image2 frameImage;
    public static Image2 finishSprite;
    public static Image2 progressBar;
    public static Image2 progressFull;
    public static int progressMax;
    public static int progressHeight;
    public static int progressWidthMax;
    protected Image2[] roadTiles;
    protected TrackSegment[] signSprites;
    static int clipLeft;
    static int clipTop;
    int clipWidth;
    int clipHeight;
    /**
     * rotX and rotY are the camera's horizontal heading divided by its horizontal length rotW;
     * rotZ is the negated vertical part, and together they form the yaw-then-pitch rotation used
     * by rotateInto and projectObject.
     */
    private int rotX;
    private int rotY;
    private int rotZ;
    private int rotW;
    static int inputRepeat;
    static int cooldown;
    static int lapTimerA;
    static int startLap;
    static int introTimer;
    static int introDelay;
    /**
     * Per-segment vectors. Index 0 is the segment's world point, index 2 a heading whose x and y
     * drive projectDistance and lateral offsets, and index 3 a point whose x and z are drawn while
     * its y serves as depth. Index 1's y is the depth that objects are tested against.
     */
    static Vector3[][] trackPoints;
    int[] segmentScale;
    /**
     * Lowest segment an actor's trackIndex may walk back to in updateObjectHeight.
     */
    static int minSegment;
    /**
     * drawTrack draws segments down to, but not including, this one.
     */
    static int startSegment;
    static int segmentCursorA;
    /**
     * Farthest segment drawn; drawTrack starts its walk here, and updateObjectHeight never lets a
     * trackIndex pass it.
     */
    static int currentSegment;
    static int segmentCursorB;
    static int segmentCursorC;
    Interval signalLayer;
    Interval gateLayer;
    Interval roofLayer;
    Interval wallLayer;
    Interval rampLayer;
    Interval edgeLayer;
    Interval carState;
    Interval fxLayer;
    Interval skyLayer;
    Actor[][] trackObjects;
    Interval[] layers;
    Point3[] decorations;
    byte bodyType;
    byte tireType = 4;
    static int[][] spriteCoords;
    static byte[][] spriteBytes;
    static short[][] spriteShorts;
    /**
     * Actors that drawTrack draws from the last entry down, interleaved with the road bands.
     */
    static ObjectStack objectList;
    static ObjectStack objectCache;
    static ObjectStack objectPool;
    public static BossController player;
    /**
     * Half-width of the lateral range that updateCamera lets player.angle move within;
     * updatePlayerPhysics narrows it as an off-track player nears the edge.
     */
    public static int carOffset;
    /**
     * Countdown that delays updatePlayerPhysics from widening carOffset again after an edge hit.
     */
    private static int edgeTimer;
    public Projectile weapon0Shot;
    public Projectile weapon1Shot;
    public EscortShip vehicle;
    public Projectile aimPoint;
    /**
     * Largest vertex count seen by readModelVersioned across all models it has loaded.
     */
    protected static int vertexCount;
    static int skyColor;
    static int skyColor2;
    static int groundColor;
    static int[] skyColors;
    static int[] groundColors;
    public static boolean immortal = false;
    public static boolean oneLifeLeft = false;
    public static boolean cheatMenu = false;
    /**
     * Selected cheat row; cheatScroll is the first row drawn, and cheatLast is the last row
     * drawMenu managed to fit, or -1 before the menu has been drawn.
     */
    private static int cheatCursor;
    private static int cheatScroll;
    private static int cheatLast;
    private static String[] cheatLabels = {"GAME END", "EXP HAS", "EXP NEW", "EXP MUL", "ENEMIES KILLED", "DATA COLLECTED",
            "SECONDARY OBJECTIVE"};
    /**
     * Values behind each cheat row: 0 is the outcome (0 to 2), 1 and 2 are experience, 3 is the
     * step multiplier for rows 1 and 2, 4 is kills, 5 is data and 6 is the secondary objective as
     * 0 or 1.
     */
    private static int[] cheatValues = {0, 0, 10, 1, 0, 0, 0};
    private static Vector3 resultVec = new Vector3();
    private static Vector3 rotVec = new Vector3();
    static int frameCounter;
    static final Vector3 tmpVecC;
    static final Vector3 tmpVecD;
    private static Vector3 workVec;
    private static Vector3 rightVec;
    /**
     * Highest-numbered sound queued since the last play, or -1 when none is waiting.
     */
    private static int pendingSound;
    private static int currentSound;
    private static long lastSoundTime;
    /**
     * Minimum play time per sound number, in the units of PlatformUtil.now; a lower-numbered sound
     * that is queued waits until this much time has passed.
     */
    private static int[] soundDurations;

    static {
        int[] zeros = {0, 0, 0, 0};
        tmpVecC = new Vector3();
        tmpVecD = new Vector3();
        workVec = new Vector3();
        rightVec = new Vector3();
        // Sounds 0 to 3 have no duration, so any sound may replace them at once; sounds 13 and 14
        // hold off lower numbers the longest.
        soundDurations = new int[]{0, 0, 0, 0, 400, 600, 400, 500, 500, 500, 500, 500, 500, 2500, 2500};
    }

    public abstract void initScreen();

    public static final int toScreenX(int i) {
        // The value is scaled, shifted right by 16 bits and added to centerX, so positive world x
        // lands right of the screen centre.
        return GameStage.centerX + (MathUtil.multiply(i, GameStage.scale) >> 16);
    }

    public static final int toScreenY(int i) {
        // The scaled value is subtracted from centerY because screen rows grow downward while
        // world z grows upward.
        return GameStage.centerY - (MathUtil.multiply(i, GameStage.scale) >> 16);
    }

    private static int scaleDepth(int i) {
        // Same scaling as toScreenX and toScreenY without the centre offset, so it yields
        // on-screen sizes such as the carState rectangle's width and height.
        return MathUtil.multiply(i, GameStage.scale) >> 16;
    }

    /**
     * Writes the camera-space form of aeVector into aeVector1: the position relative to
     * trackOrigin is turned by the yaw terms rotX and rotY in x and y, then by the pitch terms
     * rotZ and rotW in y and z, leaving y as depth ahead of the camera. The copy happens before
     * any change, so both arguments may be the same vector.
     */
    public final void rotateInto(Vector3 aeVector, Vector3 aeVector1) {
        aeVector1.set(aeVector);
        aeVector1.subtract(trackOrigin);
        int i  = MathUtil.multiply(aeVector1.x, rotY) - MathUtil.multiply(aeVector1.y, rotX);
        int j1 = MathUtil.multiply(aeVector1.x, rotX) + MathUtil.multiply(aeVector1.y, rotY);
        int k  = aeVector1.z;
        aeVector1.x = i;
        aeVector1.y = MathUtil.multiply(j1, rotW) - MathUtil.multiply(k, rotZ);
        aeVector1.z = MathUtil.multiply(j1, rotZ) + MathUtil.multiply(k, rotW);
    }

    /**
     * Dot product of the point's x and y, taken relative to the camera, with the direction (i,
     * j1); drawTrack passes a segment heading so that the result is distance along that heading.
     */
    private static int projectDistance(Vector3 aeVector, int i, int j1) {
        int k = aeVector.x - trackOrigin.x;
        int l = aeVector.y - trackOrigin.y;
        return MathUtil.multiply(k, i) + MathUtil.multiply(l, j1);
    }

    private void projectObject(Actor gObj, Vector3 aeAVector[]) {
        // Perspective factor horizon/depth, applied to the actor's own camera-space point to give
        // screenPos; oldPos.y is the divisor, so it must not be zero.
        int i = MathUtil.divide(horizon, gObj.oldPos.y);
        gObj.screenPos.x = MathUtil.multiply(i, gObj.oldPos.x);
        gObj.screenPos.z = MathUtil.multiply(i, gObj.oldPos.z);
        switch (gObj.kind) {
        case 0:
            AnimatedModel o1 = (AnimatedModel)gObj;
            int j = o1.order.length / 3;
            for (int i2 = 0; i2 < j; i2++) {
                // Each vertex is three entries of order added to pos, transformed exactly as
                // rotateInto does, and written into the caller's scratch array, which must hold at
                // least order.length/3 vectors.
                int k3 = (o1.order[i2 * 3] + o1.pos.x) - trackOrigin.x;
                int l3 = (o1.order[i2 * 3 + 1] + o1.pos.y) - trackOrigin.y;
                int i4 = (o1.order[i2 * 3 + 2] + o1.pos.z) - trackOrigin.z;
                int k4 = MathUtil.multiply(k3, rotY) - MathUtil.multiply(l3, rotX);
                int i5 = MathUtil.multiply(k3, rotX) + MathUtil.multiply(l3, rotY);
                int j5 = i4;
                aeAVector[i2].x = k4;
                aeAVector[i2].y = MathUtil.multiply(i5, rotW) - MathUtil.multiply(j5, rotZ);
                aeAVector[i2].z = MathUtil.multiply(i5, rotZ) + MathUtil.multiply(j5, rotW);
                // Only vertices farther than horizon get the perspective divide; nearer ones keep
                // their raw camera-space x and z.
                if (aeAVector[i2].y > horizon) {
                    int l5 = MathUtil.divide(horizon, aeAVector[i2].y);
                    aeAVector[i2].x = MathUtil.multiply(l5, aeAVector[i2].x);
                    aeAVector[i2].z = MathUtil.multiply(l5, aeAVector[i2].z);
                }
            }

            // Each face's sort key is its average vertex depth, for example (300 + 330 + 360) / 3
            // = 330; a face with any vertex at or before horizon gets 0 instead. The face list is
            // then sorted by these keys.
            for (int j3 = 0; j3 < o1.faceIndex.length; j3++) {
                byte abyte0[] = o1.faceIndices[o1.faceIndex[j3]];
                o1.sortKeys[j3] = 0;
                for (int j4 = 0; j4 < 3; j4++) {
                    if (aeAVector[abyte0[j4]].y <= horizon) {
                        o1.sortKeys[j3] = 0;
                        break;
                    }
                    o1.sortKeys[j3] += aeAVector[abyte0[j4]].y;
                }
                o1.sortKeys[j3] /= 3;
            }
            o1.sortRange(0, o1.faceIndices.length - 1);
            break;

        case 1:
            AnimatedModel o2 = (AnimatedModel)gObj;
            int k1 = o2.order.length / 3;
            for (int k2 = 0; k2 < k1; k2++) {
                // Flat models use only two entries per vertex, scaled by unitScale and offset from
                // the actor's camera-space point, with the same perspective factor i applied to
                // the whole shape.
                aeAVector[k2].x = MathUtil.multiply(i, ((Actor)o2).oldPos.x + MathUtil.multiply(o2.order[k2 * 3], o2.unitScale));
                aeAVector[k2].z = MathUtil.multiply(i, ((Actor)o2).oldPos.z + MathUtil.multiply(o2.order[k2 * 3 + 1], o2.unitScale));
            }
            break;


        case 3:
            Effect m1 = (Effect)gObj;
            // Effects project themselves from horizon; kinds other than 0, 1 and 3 only receive
            // screenPos.
            m1.updateSmooth(horizon);
            break;
        }
    }

    /**
     * Paints the track far to near, walking j from currentSegment down toward startSegment. Each
     * step fills the band of screen rows between the previous and current segment points with side
     * colours, draws one road tile row per screen row, draws the trackside meshes, and then draws
     * any actors that lie beyond that band so that nearer bands cover them.
     */
    protected final void drawTrack(Graphics2 gDrawGraphics) {
        // Ring indices of the previous and current segment, passed to drawMesh, where a face
        // vertex's sign selects which of the two it sits on.
        int triVertices[] = { 0, 0 };
        int s = segmentWidths.length;
        int currSrcClr;
        // Distance index into the segment colour tables, capped at the last entry. For example,
        // with 8 entries, currentSegment 40 and startSegment 30 the index starts at 7 and drops by
        // one per band until it reaches 0.
        if ((currSrcClr = currentSegment - startSegment) >= s) currSrcClr = s - 1;
        int j = currentSegment;
        int k = objectList.count() - 1;
        Graphics2 _g = gDrawGraphics;
        GameStage _this = this;
        // The carState rectangle is drawn before any band, so everything else paints over it.
        if (isLayerActive(carState, currentSegment)) {
            _this.carVerts[1].x = MathUtil.multiply(_this.segmentScale[currentSegment % segmentCount], _this.carState.spriteX);
            _this.carVerts[1].z = MathUtil.multiply(_this.segmentScale[currentSegment % segmentCount], _this.carState.spriteY);
            // The rectangle is centred on the segment point by moving left half its width, and its
            // top sits its height above the point.
            _this.carVerts[0].x = trackPoints[currentSegment % segmentCount][3].x - (_this.carVerts[1].x >> 1);
            _this.carVerts[0].z = trackPoints[currentSegment % segmentCount][3].z + _this.carVerts[1].z;
            _g.setColor(_this.carState.color);
            _g.fillRect(toScreenX(_this.carVerts[0].x), toScreenY(_this.carVerts[0].z), scaleDepth(_this.carVerts[1].x), scaleDepth(_this.carVerts[1].z));
        }
        do {
            int curr = j;
            int prev = j - 1;
            triVertices[1] = curr % segmentCount;
            triVertices[0] = prev % segmentCount;
            Vector3 currVert = trackPoints[curr % segmentCount][3];
            Vector3 prevVert = trackPoints[prev % segmentCount][3];
            int l = toScreenX(currVert.x);
            int i1 = toScreenY(currVert.z);
            int j1 = toScreenY(prevVert.z);
            int k1 = toScreenX(prevVert.x) - l;
            int l1 = j1 - i1;
            boolean ramp_layer_active = isLayerActive(gateLayer, j);
            boolean hasGateLayer = isLayerActive(signalLayer, j);
            boolean wallLayerActive = isLayerActive(wallLayer, j);
            boolean ramp = isLayerActive(rampLayer, j);
            boolean edge_layer_active = isLayerActive(edgeLayer, j);
            // Both side colours default to the entry for this distance; srcClr fills left of the
            // road centre and dstClr fills right of it.
            int dstClr, srcClr = dstClr = segmentWidths[currSrcClr];
            if (hasGateLayer) {
                // Signal-layer overrides: each lookup uses the distance index into valuesA or
                // valuesB, falls back to the array's last entry when the index runs past its end,
                // and uses defaultA or defaultB when the array is null. The flag bits 2, 4, 8 and
                // 12 choose which side each lookup writes.
                if ((signalLayer.flags & 2) != 0) srcClr = signalLayer.valuesA != null ? currSrcClr < signalLayer.valuesA.length ? signalLayer.valuesA[currSrcClr] : signalLayer.valuesA[signalLayer.valuesA.length - 1] : signalLayer.defaultA;
                if ((signalLayer.flags & 12) == 12) {
                    srcClr = signalLayer.valuesA != null ? currSrcClr < signalLayer.valuesA.length ? signalLayer.valuesA[currSrcClr] : signalLayer.valuesA[signalLayer.valuesA.length - 1] : signalLayer.defaultA;
                    dstClr = signalLayer.valuesB != null ? currSrcClr < signalLayer.valuesB.length ? signalLayer.valuesB[currSrcClr] : signalLayer.valuesB[signalLayer.valuesB.length - 1] : signalLayer.defaultB;
                }
                if ((signalLayer.flags & 4) != 0) srcClr = signalLayer.valuesA != null ? currSrcClr < signalLayer.valuesA.length ? signalLayer.valuesA[currSrcClr] : signalLayer.valuesA[signalLayer.valuesA.length - 1] : signalLayer.defaultA;
                if ((signalLayer.flags & 8) != 0) dstClr = signalLayer.valuesA != null ? currSrcClr < signalLayer.valuesA.length ? signalLayer.valuesA[currSrcClr] : signalLayer.valuesA[signalLayer.valuesA.length - 1] : signalLayer.defaultA;
            }
            // l1 is the number of screen rows between the two segment points; a nonzero value
            // means the band is visible and gets filled row by row.
            if (l1 != 0) {
                // Row step of +1 or -1, so the loop walks from the current point's row toward the
                // previous point's row.
                int i2 = l1 > 0 ? 1 : -1;
                int j2 = MathUtil.abs(l1);
                if (wallLayerActive)
                    drawLayer(wallLayer, dstClr, srcClr, triVertices, j, l, i1, j1, j2);
                else if (ramp)
                    drawLayer(rampLayer, dstClr, srcClr, triVertices, j, l, i1, j1, j2);
                else if (edge_layer_active)
                    drawLayer(edgeLayer, dstClr, srcClr, triVertices, j, l, i1, j1, j2);
                else {
                    int k2 = i1 < j1 ? i1 : j1;
                    _g.setColor(srcClr);
                    _g.fillRect(0, k2, l, j2);
                    _g.setColor(dstClr);
                    _g.fillRect(l, k2, viewWidth - l, j2);
                }
                // Distance along the previous heading and depth both start at the current
                // segment's values and are stepped per row toward the previous segment's values,
                // giving the band's near edge for the actor test after the loop.
                int onlyXTri0 = projectDistance(trackPoints[curr % segmentCount][0], trackPoints[prev % segmentCount][2].x, trackPoints[prev % segmentCount][2].y);
                int dxTri0 = MathUtil.divide(onlyXTri0 - projectDistance(trackPoints[prev % segmentCount][0], trackPoints[prev % segmentCount][2].x, trackPoints[prev % segmentCount][2].y), j2 << 16);
                int ptSpc0 = trackPoints[curr % segmentCount][1].y;
                int dptSpc0 = MathUtil.divide(ptSpc0 - trackPoints[prev % segmentCount][1].y, j2 << 16);
                // The road centre's per-row x step is kept with 16 fractional bits in l2, so
                // sub-pixel slopes add up over the rows.
                int dx = MathUtil.divide(k1 << 16, j2 << 16);
                int l2 = l << 16;
                int j3 = trackPoints[curr % segmentCount][3].y;
                int k3 = MathUtil.divide(trackPoints[prev % segmentCount][3].y - j3, j2 << 16);
                for (int l3 = 0; l3 < j2; l3++) {
                    // The tile index rises by one for every two units of scaled depth above ten,
                    // and j4 = 10 + 2*i4 is the tile width assumed for it; index 10 gives a width
                    // of 30. j4 is computed before the cap that follows.
                    int i4 = MathUtil.divide(MathUtil.multiply(j3, scale) - 655360, 131072) >> 16;
                    int j4 = 10 + (i4 << 1);
                    // The index is capped at 214, so very deep rows reuse that tile.
                    if (i4 >= 215) i4 = 214;
                    int i5 = l2 >> 16;
                    // The row loop stops once the scaled depth falls below ten (a negative index)
                    // or the row has passed the bottom of the view.
                    if (i4 < 0 || i1 > viewHeight) break;
                    int magic = roadTiles[i4].image.getWidth();
                    // The road is drawn as two halves meeting at centre i5, one plain and one
                    // mirrored (transform 2), placed by the anchors 24 (right edge at x) and 20
                    // (left edge at x). When the centre is off one side of the screen, only the
                    // half that can reach the view is drawn, and which side of trackOriginX its
                    // half-width point falls on decides its placement.
                    if (i5 < 0) {
                        if (i5 + (j4 >> 1) < trackOriginX) {
                            _g.drawRegion(roadTiles[i4], 0, 0, magic, 1, 2, i5 + j4, i1, 24);
                        } else
                            _g.drawRegion(roadTiles[i4], 0, 0, magic, 1, 2, i5,      i1, 20);
                    } else if (i5 > viewWidth) {
                        if (i5 - (j4 >> 1) < trackOriginX) {
                            _g.drawImage(roadTiles[i4], i5, i1, 24);
                        }
                        else
                            _g.drawImage(roadTiles[i4], i5 - j4, i1, 20);
                    } else {
                        _g.drawImage(roadTiles[i4], i5, i1, 24);
                        _g.drawRegion(roadTiles[i4], 0, 0, magic, 1, 2, i5, i1, 20);
                    }
                    l2 += dx;
                    i1 += i2;
                    j3 += k3;
                    onlyXTri0 -= dxTri0;
                    ptSpc0 -= dptSpc0;
                }

                // Bits 0x70 of the roof layer choose the models: 64 puts frameSetC on both sides,
                // 96 puts C first and D second, 80 puts C first only, and any other value puts C
                // second only, with carModel filling any side not set.
                if (isLayerActive(roofLayer, j)) {
                    FrameData model1 = carModel;
                    FrameData model2 = carModel;
                    int d_ = roofLayer.flags & (112);
                    if (d_ == 64) {
                        model1 = model2 = roofLayer.frameSetC;
                    } else if (d_ == 96) {
                        model1 = roofLayer.frameSetC;
                        model2 = roofLayer.frameSetD;
                    } else if (d_ == 80) {
                        model1 = roofLayer.frameSetC;
                    } else {
                        model2 = roofLayer.frameSetC;
                    }
                    // MIN_VALUE bounds together with a false flag make drawMesh draw every face,
                    // with colours taken from the model's own table.
                    drawMesh(Integer.MIN_VALUE, Integer.MIN_VALUE, model1, model2, triVertices, j, false, 0, false, 0, false);
                } else
                    drawMesh(Integer.MIN_VALUE, Integer.MIN_VALUE, carModel, carModel, triVertices, j, false, 0, false, 0, false);
                // Actors are consumed from the end of objectList while each one's distance along
                // the previous heading minus its maxDistance, and its depth minus maxDistance,
                // both reach the band's edge values. The first actor that fails stops the check
                // until the next band.
                boolean flag4 = true;
                for (; k >= 0 && flag4;) {
                    Actor object = objectList.get(k);
                    if (projectDistance(object.pos, trackPoints[prev % segmentCount][2].x, trackPoints[prev % segmentCount][2].y) - object.maxDistance >= onlyXTri0 && object.oldPos.y - object.maxDistance >= ptSpc0) {
                        projectObject(object, carVerts);
                        object.render(carVerts, _g);
                        k--;
                    } else
                        flag4 = false;
                }

            } else if (!ramp_layer_active && (wallLayerActive || ramp)) {
                // Reached only when the band has no rows and the gate layer is inactive; a wall or
                // ramp layer still draws its meshes, with a zero-height fill.
                if (wallLayerActive)
                    drawLayer(wallLayer, dstClr, srcClr, triVertices, j, l, i1, j1, l1);
                else if (ramp)
                    drawLayer(rampLayer, dstClr, srcClr, triVertices, j, l, i1, j1, l1);
                else if (edge_layer_active)
                    drawLayer(edgeLayer, dstClr, srcClr, triVertices, j, l, i1, j1, l1);
            } else if (l1 == 0) {
                // A band with no rows still gets its segment meshes, so trackside models appear
                // even when two segment points project onto the same screen row.
                if (isLayerActive(roofLayer, j)) {
                    FrameData model = carModel;
                    FrameData model2 = carModel;
                    int d_ = roofLayer.flags & (112);
                    if (d_ == 64) {
                        model = model2 = roofLayer.frameSetC;
                    } else if (d_ == 96) {
                        model = roofLayer.frameSetC;
                        model2 = roofLayer.frameSetD;
                    } else if (d_ == 80) {
                        model = roofLayer.frameSetC;
                    } else {
                        model2 = roofLayer.frameSetC;
                    }
                    drawMesh(Integer.MIN_VALUE, Integer.MIN_VALUE, model, model2, triVertices, j, false, 0, false, 0, false);
                } else
                    drawMesh(Integer.MIN_VALUE, Integer.MIN_VALUE, carModel, carModel, triVertices, j, false, 0, false, 0, false);
            }
            // Moves the colour index one step nearer, stopping at 0.
            if (currSrcClr > 0) currSrcClr--;
        } while (--j > startSegment);

        // Actors left over lie nearer than every band, so they are drawn last and end up on top.
        for (; k >= 0; k--) {
            Actor object = objectList.get(k);
            projectObject(object, carVerts);
            object.render(carVerts, _g);
        }

    }

    private static boolean isLayerActive(Interval layer, int trackCounter) {
        // Null layers are inactive, and both ends of the range count; a layer spanning 10 to 20 is
        // active at 10 and at 20 but not at 21.
        if (layer != null && layer.startSegment <= trackCounter && trackCounter <= layer.endSegment) return true;
        else return false;
    }

    /**
     * Draws one layer for segment j, where clr1 is the right-hand colour and clr2 the left-hand
     * colour, k is the road centre's x, l and i1 are the band's two rows and j1 its height. Only
     * segments that are a multiple of layer.interval are drawn (with interval 3: 0, 3, 6 and so
     * on), so interval must not be zero.
     */
    private void drawLayer(Interval layer, int clr1, int clr2, int index[], int j, int k, int l, int i1, int j1) {
        // Passed to drawMesh as its last flag; when set, faces lying wholly on one segment are
        // drawn only at the layer's ends.
        boolean visible = (layer.flags & 0x2000) == 0;
        if ((j % layer.interval) != 0) return;
        // Bit 0x80 draws the same model on both sides.
        if ((layer.flags & 0x80) != 0) {
            drawMesh(layer.startSegment, layer.endSegment, layer.model, layer.model, index, j, layer.solidColor, clr2, layer.solidColor, clr1, visible);
            return;
        }
        // Both bits 0x100 and 0x200 are tested here first, so each of the two checks below only
        // ever runs with its own bit set alone.
        if ((layer.flags & 0x300) == 0x300) {
            drawMesh(layer.startSegment, layer.endSegment, layer.model, layer.modelRight, index, j, layer.solidColor, clr2, layer.solidColorRight, clr1, visible);
            return;
        }
        // Bit 0x100 repaints the band right of the road centre with clr1 and draws the model only
        // through drawMesh's first slot.
        if ((layer.flags & 0x100) != 0) {
            renderer.setColor(clr1);
            renderer.fillRect(k, l < i1 ? l : i1, viewWidth - k, j1);
            drawMesh(layer.startSegment, layer.endSegment, layer.model, null, index, j, layer.solidColor, clr2, false, 0, visible);
        }
        // Bit 0x200 repaints the band left of the road centre with clr2 and draws the model only
        // through the second slot.
        if ((layer.flags & 0x200) != 0) {
            renderer.setColor(clr2);
            renderer.fillRect(0, l < i1 ? l : i1, k, j1);
            drawMesh(layer.startSegment, layer.endSegment, null, layer.model, index, j, false, 0, layer.solidColor, clr1, visible);
        }
    }

    /**
     * Draws two trackside meshes between segments tri[0] (previous) and tri[1] (current). Each
     * face holds three signed, 1-based vertex numbers: a negative sign places that corner on the
     * previous segment and a positive sign on the current one, and the absolute value minus one
     * picks an x,z pair from frameTimes scaled by that segment's segmentScale. The first model's
     * offsets are subtracted from the segment point and the second's added, and the segment
     * point's y is subtracted on the first side and added on the second.
     */
    private void drawMesh(int i, int j, FrameData carModel, FrameData carModel1, int tri[],
                          int trackCount, boolean tri_left_active, int tl_clr, boolean tri_right_active, int tr_clr,
                          boolean layer_invisible_ind) {
        // The first model's faces are drawn last to first and the second's first to last; a null
        // model skips its side.
        if(carModel != null)
            for (int j1 = carModel.frameFaces.length - 1; j1 >= 0; j1--) {
                boolean left   = carModel.frameFaces[j1][0] < 0;
                int p0 = tri[left ? 0 : 1];
                int p1 = tri[carModel.frameFaces[j1][1] < 0 ? 0 : 1];
                int p2 = tri[carModel.frameFaces[j1][2] < 0 ? 0 : 1];
                // With the flag set, a face whose three corners share one segment is skipped,
                // unless its first corner is on the previous segment and i equals trackCount, or
                // it is on the current segment and j equals trackCount + 1.
                if (!layer_invisible_ind || p0 != p1 || p1 != p2 || (left ? i == trackCount : j == trackCount + 1)) {
                    int i2 = MathUtil.abs(carModel.frameFaces[j1][0]) - 1;
                    int j2 = trackPoints[p0][3].x - MathUtil.multiply(segmentScale[p0], carModel.frameTimes[i2 * 3]);
                    int k2 = trackPoints[p0][3].z + MathUtil.multiply(segmentScale[p0], carModel.frameTimes[i2 * 3 + 2]);
                    int l2 = trackPoints[p0][3].y;
                    i2 = MathUtil.abs(carModel.frameFaces[j1][1]) - 1;
                    int i3 = trackPoints[p1][3].x - MathUtil.multiply(segmentScale[p1], carModel.frameTimes[i2 * 3]);
                    int j3 = trackPoints[p1][3].z + MathUtil.multiply(segmentScale[p1], carModel.frameTimes[i2 * 3 + 2]);
                    int k3 = trackPoints[p1][3].y;
                    i2 = MathUtil.abs(carModel.frameFaces[j1][2]) - 1;
                    int l3 = trackPoints[p2][3].x - MathUtil.multiply(segmentScale[p2], carModel.frameTimes[i2 * 3]);
                    int i4 = trackPoints[p2][3].z + MathUtil.multiply(segmentScale[p2], carModel.frameTimes[i2 * 3 + 2]);
                    int j4 = trackPoints[p2][3].y;
                    // The colour is either the layer's solid colour or the face's entry in the
                    // frameVertices row chosen by segment modulo row count; with 4 rows, segment
                    // 10 uses row 2.
                    int siggz1 = tri_left_active ? tl_clr : carModel.frameVertices[trackCount % carModel.frameVertices.length][j1];
                    renderer.setColor(siggz1);
                    renderer.fillTriangle(toScreenX(j2 - l2), toScreenY(k2), toScreenX(i3 - k3), toScreenY(j3), toScreenX(l3 - j4), toScreenY(i4));
                }
            }
        if(carModel1 != null)
            for (int k1 = 0; k1 < carModel1.frameFaces.length; k1++) {
                boolean right   = carModel1.frameFaces[k1][0] < 0;
                int p0 = tri[right ? 0 : 1];
                int p1 = tri[carModel1.frameFaces[k1][1] < 0 ? 0 : 1];
                int p2 = tri[carModel1.frameFaces[k1][2] < 0 ? 0 : 1];
                if (!layer_invisible_ind || p0 != p1 || p1 != p2 || (right ? i == trackCount : j == trackCount + 1)) {
                    int k2 = MathUtil.abs(carModel1.frameFaces[k1][0]) - 1;
                    int l2 = trackPoints[p0][3].x + MathUtil.multiply(segmentScale[p0], carModel1.frameTimes[k2 * 3]);
                    int i3 = trackPoints[p0][3].z + MathUtil.multiply(segmentScale[p0], carModel1.frameTimes[k2 * 3 + 2]);
                    int j3 = trackPoints[p0][3].y;
                    k2 = MathUtil.abs(carModel1.frameFaces[k1][1]) - 1;
                    int k3 = trackPoints[p1][3].x + MathUtil.multiply(segmentScale[p1], carModel1.frameTimes[k2 * 3]);
                    int l3 = trackPoints[p1][3].z + MathUtil.multiply(segmentScale[p1], carModel1.frameTimes[k2 * 3 + 2]);
                    int i4 = trackPoints[p1][3].y;
                    k2 = MathUtil.abs(carModel1.frameFaces[k1][2]) - 1;
                    int j4 = trackPoints[p2][3].x + MathUtil.multiply(segmentScale[p2], carModel1.frameTimes[k2 * 3]);
                    int k4 = trackPoints[p2][3].z + MathUtil.multiply(segmentScale[p2], carModel1.frameTimes[k2 * 3 + 2]);
                    int l4 = trackPoints[p2][3].y;
                    int siggz2 = tri_right_active ? tr_clr : carModel1.frameVertices[trackCount % carModel1.frameVertices.length][k1];
                    renderer.setColor(siggz2);
                    renderer.fillTriangle(toScreenX(l2 + j3), toScreenY(i3), toScreenX(k3 + i4), toScreenY(l3), toScreenX(j4 + l4), toScreenY(k4));
                }
            }
    }

    public static void clearInput() {
        inputMask = 0;
        inputState = 0;
    }

    public static void resetStage() {
        clearInput();
        // A sound queued before the reset is dropped.
        pendingSound = -1;
    }

    public final void keyPressed(int key) {
        // Keys 13 and 15 end play at once, whatever cooldown is in effect.
        if (key == 15 || key == 13) {
            gameOver = true;
            GameStage.clearInput();
            return;
        }
        // Presses are ignored while either cooldown or lapTimerA is still positive.
        if (cooldown <= 0 && lapTimerA <= 0) {
            inputMask = keyToMask(key);
            inputState |= inputMask;
        }
    }

    public final void keyReleased(int key) {
        // An unmapped key gives mask 0, so releasing it leaves inputState unchanged.
        int mask = keyToMask(key);
        inputState &= ~mask;
    }

    /**
     * Two key codes map to each of five bits. Elsewhere 2 and 4 steer in updateCamera and lower or
     * raise the value in the cheat menu, 8 and 16 move the menu cursor up and down, and 1 selects.
     */
    private static int keyToMask(int key) {
        switch (key) {
            case 6: case 16: return 0x01;
            case 5: case 19: return 0x02;
            case 7: case 20: return 0x04;
            case 3: case 17: return 0x08;
            case 9: case 18: return 0x10;
            default: return 0;
        }
    }

    protected final void endGame() {
        GameStage.clearInput();
        gameOver = true;
        state = 3;
    }

    protected final void restartGame() {
        GameStage.clearInput();
        gameOver = false;
        // Sound 1 is queued only when setting 1 is 0; otherwise nothing is waiting.
        pendingSound = BaseGame.getSetting(1) == 0 ? 1 : -1;
        state = 2;
    }

    protected static void setReady(int i) {
        result = i;
    }

    /**
     * Key 68 toggles immortality, 85 toggles oneLifeLeft and 102 toggles the menu. Toggling the
     * menu resets the cursor and scroll, copies experience into rows 1 and 2, and zeroes rows 4 to
     * 6, while rows 0 and 3 keep their values. The method returns true for every code.
     */
    public static boolean handleCheatKey(int code) {
        switch (code) {
            case 68:
                immortal = !immortal;
                BaseGame.showMessage("IMMORTALITY");
                break;
            case 85:
                oneLifeLeft = !oneLifeLeft;
                BaseGame.showMessage("ONE LIFE LEFT");
                break;
            case 102:
                cheatMenu = !cheatMenu;
                cheatCursor = 0;
                cheatScroll = 0;
                cheatLast = -1;
                cheatValues[1] = experience;
                cheatValues[2] = experience;
                cheatValues[4] = 0;
                cheatValues[5] = 0;
                cheatValues[6] = 0;
                BaseGame.showMessage("CHEAT MENU");
                break;
            default:
                break;
        }
        return true;
    }

    public final void handleMenuInput() {
        // Each press is acted on once, because inputMask is cleared at the end even if the key is
        // still held.
        if (inputMask != 0) {
            if (inputMask == 8) {
                if (--cheatCursor < 0) {
                    cheatCursor = 0;
                }
                // Moving up pulls the scroll back so the selected row stays the first drawn.
                if (cheatScroll > cheatCursor) {
                    cheatScroll = cheatCursor;
                }
            } else if (inputMask == 16) {
                if (++cheatCursor > cheatLabels.length - 1) {
                    cheatCursor = cheatLabels.length - 1;
                }
                // Moving down scrolls one row once the cursor passes the last row drawMenu fitted;
                // before the first draw cheatLast is -1 and no scrolling happens.
                if (cheatLast != -1 && cheatLast < cheatCursor) {
                    cheatScroll++;
                }
            } else {
                // -99 marks a key that does not change the selected value
                int step = -99;
                if (inputMask == 4) {
                    step = 1;
                }
                if (inputMask == 2) {
                    step = -1;
                }
                if (inputMask == 1) {
                    step = 0;
                }
                if (step != -99) {
                    switch (cheatCursor) {
                        case 0:
                            // Selecting GAME END closes the menu and starts race event 1, 2 or 3
                            // for WIN, LOSE or WIN BOSS. Below level 14 it then credits the
                            // bonuses to exp, first halving them (and reserve) and passing them
                            // through roundToTen when MenuScreen.inLevel is false; a bonus of 175
                            // becomes 87 before rounding.
                            if (step == 0) {
                                cheatMenu = false;
                                RoadRaceScene.startRaceEvent(cheatValues[0] + 1);
                                if (level < 14) {
                                    if (!MenuScreen.inLevel) {
                                        enemyBonus = (short) RoadRaceScene.roundToTen(enemyBonus /= 2);
                                        dataBonus = (short) RoadRaceScene.roundToTen(dataBonus /= 2);
                                        reserve = (short) RoadRaceScene.roundToTen(reserve /= 2);
                                    }
                                    exp += enemyBonus + dataBonus;
                                }
                                break;
                            }
                            // Left and right step the outcome within 0 to 2.
                            if (step == 1) {
                                cheatValues[0] = cheatValues[0] + 1;
                                if (cheatValues[0] > 2) {
                                    cheatValues[0] = 2;
                                }
                                break;
                            }
                            if (step == -1) {
                                cheatValues[0] = cheatValues[0] - 1;
                                if (cheatValues[0] < 0) {
                                    cheatValues[0] = 0;
                                }
                            }
                            break;
                        case 1:
                        case 2:
                            // Rows 1 and 2 move by step times row 3's multiplier and stop at 0;
                            // with a multiplier of 1, 120 becomes 121. Select is step 0 and only
                            // copies the value into exp.
                            cheatValues[cheatCursor] += step * cheatValues[3];
                            if (cheatValues[cheatCursor] < 0) {
                                cheatValues[cheatCursor] = 0;
                            }
                            exp = cheatValues[cheatCursor];
                            break;
                        case 3:
                            // The multiplier moves in steps of 50.
                            cheatValues[cheatCursor] += step * 50;
                            break;
                        case 4:
                            // Kills are held between 0 and totalEnemies, and the kill bonus is
                            // recomputed from them unless totalEnemies is 0 or the level is 14 or
                            // above.
                            if (step == 1) {
                                cheatValues[cheatCursor]++;
                                if (cheatValues[cheatCursor] >= totalEnemies) {
                                    cheatValues[cheatCursor] = totalEnemies;
                                }
                            } else if (step == -1) {
                                cheatValues[cheatCursor]--;
                                if (cheatValues[cheatCursor] <= 0) {
                                    cheatValues[cheatCursor] = 0;
                                }
                            }
                            enemiesKilled = (byte) cheatValues[cheatCursor];
                            if (totalEnemies != 0 && level < 14) {
                                enemyBonus = (short) (enemiesKilled * (totalReward / totalEnemies));
                            }
                            break;
                        case 5:
                            // Data is held between 0 and maxData; its bonus is dataCount times
                            // spriteCoords[38][0], but only below level 14 and outside stages 4
                            // and 11.
                            if (step == 1) {
                                cheatValues[cheatCursor]++;
                                if (cheatValues[cheatCursor] >= maxData) {
                                    cheatValues[cheatCursor] = maxData;
                                }
                            } else if (step == -1) {
                                cheatValues[cheatCursor]--;
                                if (cheatValues[cheatCursor] <= 0) {
                                    cheatValues[cheatCursor] = 0;
                                }
                            }
                            dataCount = (byte) cheatValues[cheatCursor];
                            if (level < 14 && stage != 11 && stage != 4) {
                                dataBonus = (short) (dataCount * spriteCoords[38][0]);
                            }
                            break;
                        case 6:
                            // The secondary objective is 0 or 1, and showHud follows the direction
                            // of the last change.
                            if (step == 1) {
                                cheatValues[cheatCursor]++;
                                if (cheatValues[cheatCursor] > 1) {
                                    cheatValues[cheatCursor] = 1;
                                }
                                showHud = true;
                                break;
                            }
                            if (step == -1) {
                                cheatValues[cheatCursor]--;
                                if (cheatValues[cheatCursor] < 0) {
                                    cheatValues[cheatCursor] = 0;
                                }
                                showHud = false;
                            }
                            break;
                        case 7:
                            cheatValues[cheatCursor] += step;
                            break;
                        default:
                            cheatValues[cheatCursor] += step * cheatValues[4];
                            break;
                    }
                }
            }
            inputMask = 0;
        }
    }

    /**
     * Each row takes a label line plus a value line, 2*lineHeight + 15 pixels in all (39 for a
     * 12-pixel font). Rows are drawn from cheatScroll until the next one would start past bottom,
     * which keeps room for two lines and margins.
     */
    public final void drawMenu(Graphics2 g) {
        g.setClip(0, 0, BaseGame.screenWidth, BaseGame.screenHeight);
        g.setColor(0xFF0000);
        int y = 20;
        int lineHeight = PlatformUtil.getFontHeight(0);
        int bottom = BaseGame.screenHeight - 20 - lineHeight * 2 - 5;
        for (int row = cheatScroll; row < cheatLabels.length && y < bottom; row++) {
            // The selected row gets yellow squares at both screen edges and a yellow label; the
            // others are green.
            if (row == cheatCursor) {
                g.setColor(0xFFFF00);
                g.fillRect(10, y, 10, 10);
                g.fillRect(BaseGame.screenWidth - 20, y, 10, 10);
            } else {
                g.setColor(0x00FF00);
            }
            g.drawText(0, cheatLabels[row], BaseGame.screenWidth >> 1, y, 17);
            // == works here because both sides are the same interned string literal from
            // cheatLabels.
            if (cheatLabels[row] == "ENEMIES KILLED") {
                g.drawText(0, "max: " + totalEnemies, (BaseGame.screenWidth >> 1) + TextRenderer.width(0, cheatLabels[row]), y,
                        17);
            } else if (cheatLabels[row] == "DATA COLLECTED") {
                g.drawText(0, "max: " + maxData, (BaseGame.screenWidth >> 1) + TextRenderer.width(0, cheatLabels[row]), y,
                        17);
            }
            int valueY = y + (lineHeight + 5);
            String value;
            switch (row) {
                case 0:
                    {
                        String result = "";
                        // The outcome names follow the order of the values that GAME END passes to
                        // startRaceEvent.
                        if (cheatValues[0] == 0) {
                            result = "WIN";
                        } else if (cheatValues[0] == 1) {
                            result = "LOSE";
                        } else if (cheatValues[0] == 2) {
                            result = "WIN BOSS";
                        }
                        value = result;
                        break;
                    }
                case 6:
                    value = cheatValues[6] == 0 ? "FAILED" : "COMPLETED";
                    break;
                default:
                    value = "" + cheatValues[row];
                    break;
            }
            g.drawText(0, value, BaseGame.screenWidth >> 1, valueY, 17);
            y = valueY + (lineHeight + 10);
            // Records the last row that fitted, which handleMenuInput uses to decide when moving
            // down should scroll.
            cheatLast = row;
        }
    }

    protected void onFrameEnd() {
    }

    /**
     * Clears the result and pending count so tickReady returns false again, and always reports
     * true.
     */
    public boolean resetState() {
        result = 0;
        pendingCount = 0;
        return true;
    }

    public void setIdle() {
        state = 0;
    }

    public abstract void tick();

    public final boolean tickReady() {
        // The result is checked even after the game is over, so a stage that has ended can still
        // report completion.
        if (!gameOver) {
            tick();
            updateSound();
            PlatformUtil.requestRepaint();
        }
        if (result != 0) return true;
        return false;
    }

    public final void onResumed() {
        onFrameEnd();
    }

    /**
     * Fills trackObjects[1] with one model per row of objects. Column 0 picks the model, 1 to 3
     * give the position, 4 the level, 5 the colour row used as defaultOrder, and 6 the unitScale.
     * trackObjects must already have room for that slot.
     */
    protected final void buildObjects(int objects[][], FrameData aModels[]) {
        int count = objects.length;
        trackObjects[1] = new Actor[count];
        for (int i = 0; i < count; i++) {
            trackObjects[1][i] = new AnimatedModel((byte)1);
            AnimatedModel obj = (AnimatedModel)trackObjects[1][i];
            FrameData model = aModels[objects[i][0]];
            obj.order = model.frameTimes;
            obj.pos.x = objects[i][1];
            obj.pos.y = objects[i][2];
            obj.pos.z = objects[i][3];
            obj.unitScale = objects[i][6];
            obj.level = (byte)objects[i][4];
            obj.faceIndices = model.frameFaces;
            int count2 = obj.faceIndices.length;
            obj.faceIndex = new byte[count2];
            // faceIndex starts as the identity order 0 to n-1 stored in bytes; readModelVersioned
            // refuses models with more than 127 faces, which keeps these numbers within a byte.
            for (byte k = 0; k < count2; k++) obj.faceIndex[k] = k;
            obj.sortKeys = null;
            obj.maxDistance = model.frameCount;
            obj.defaultOrder = model.frameVertices[objects[i][5]];
        }

    }

    public static void drawLoadingScreen(Graphics2 g) {
        g.setClip(0, 0, BaseGame.screenWidth, BaseGame.screenHeight);
        // Anchor 40 pins the image's bottom-right corner to the screen's bottom-right corner.
        g.drawImage(BaseGame.images[0], BaseGame.screenWidth, BaseGame.screenHeight, 40);
    }

    public static final void drawBackdrop(Graphics2 g) {
        Input.draw(g);
    }

    protected static void updateCamera(int input) {
        int effectiveCurve = 0;

        // Input 6 means both steering bits are set, and it is treated as no input.
        if (input == 6) {
            input = 0;
        }

        // Estimate how sharply the track bends ahead of the player
        int maxPreview = 8;
        int look;
        // The preview starts two segments behind the player and runs over the following seven.
        // Coordinates are shifted right by 14 bits to keep the cross products within int range.
        if ((look = ((Actor) player).trackIndex - (maxPreview >> 2)) > 0) {
            int j2 = trackPoints[look % segmentCount][0].x >> 14;
            int j3 = trackPoints[look % segmentCount][0].y >> 14;
            int lx = j2, ly = j3;
            int intro13Curve = 0, intro14Curve = 0;

            // The summed differences equal the chord from the first preview point to the last.
            for (int k3 = look + 1; k3 < look + maxPreview; k3++) {
                int segIdx = k3 % segmentCount;
                int rx = trackPoints[segIdx][0].x >> 14;
                int ry = trackPoints[segIdx][0].y >> 14;
                intro13Curve += rx - lx;
                intro14Curve += ry - ly;
                lx = rx;
                ly = ry;
            }

            int curvePower = 0;
            // Each intermediate point's cross product with that chord, taken relative to the start
            // point, measures how far it bulges to one side; the sum's sign gives the bend's
            // direction and its size the bend's strength.
            for (int k3 = look + 1; k3 < look + maxPreview - 1; k3++) {
                int segIdx = k3 % segmentCount;
                curvePower += computeCross(intro13Curve, intro14Curve, trackPoints[segIdx][0].x >> 14, trackPoints[segIdx][0].y >> 14, j2, j3);
            }

            // The sum maps to a curve offset of -3 to 3 in opposite sign; a sum of 100000 gives
            // -2, and anything within ±30000 counts as straight.
            if (curvePower > 150000) {
                effectiveCurve = -3;
            } else if (curvePower > 90000) {
                effectiveCurve = -2;
            } else if (curvePower > 30000) {
                effectiveCurve = -1;
            } else if (curvePower < -150000) {
                effectiveCurve = 3;
            } else if (curvePower < -90000) {
                effectiveCurve = 2;
            } else if (curvePower < -30000) {
                effectiveCurve = 1;
            }
        }

        // The target lateral position is the current angle nudged by the curve, and its bounds are
        // ±carOffset shifted by four times the curve; carOffset 140 with curve -2 allows -148 to
        // 132.
        int k1 = player.angle + effectiveCurve;
        int i2 = -carOffset + (effectiveCurve << 2);
        int j2 = carOffset + (effectiveCurve << 2);

        // Each steering call moves the target by 10. The steer counter stays within ±15; if it was
        // past 7 the other way it is first snapped to 7, so reversing reacts quickly. At a bound,
        // steer relaxes toward 0 instead.
        if ((input & 2) != 0) {
            k1 -= 10;
            if (k1 <= i2) {
                if (player.steer < 0) player.steer++;
            } else {
                if (player.steer > 7) player.steer = 7;
                player.steer--;
                if (player.steer < -15) player.steer = -15;
            }
        } else if ((input & 4) != 0) {
            k1 += 10;
            if (k1 >= j2) {
                if (player.steer > 0) player.steer--;
            } else {
                if (player.steer < -7) player.steer = -7;
                player.steer++;
                if (player.steer > 15) player.steer = 15;
            }
        } else {
            // With no steering, steer relaxes by one per call, and on a bend a near-centre target
            // (under 5 either way) is pushed to five times the curve value.
            if (player.steer > 0) player.steer--;
            if (player.steer < 0) player.steer++;

            if (effectiveCurve != 0 && Math.abs(k1) < 5) {
                k1 = effectiveCurve * 5;
            }
        }

        // Clamp lateral movement
        if (k1 >= j2) k1 = j2;
        if (k1 <= i2) k1 = i2;
        player.angle = k1;

        BossController taxiPlayer = player;
        // The player heads for the next segment's point at the chosen lateral offset; velocity2
        // becomes that direction normalised while keeping its previous z.
        int i3 = taxiPlayer.segOffset + 1;

        int savedZ3 = taxiPlayer.velocity2.z;
        taxiPlayer.velocity2.set(getSegmentPoint(i3, player.angle)).subtract(taxiPlayer.pos).normalize2();
        taxiPlayer.velocity2.z = savedZ3;

        // Speed moves toward phase by formationSlot per call without overshooting; from 10 toward
        // 25 in steps of 4 it goes 14, 18, 22, then 25.
        if (player.speed < player.phase) {
            player.speed += player.formationSlot;
            if (player.speed > player.phase) player.speed = player.phase;
        } else if (player.speed > player.phase) {
            player.speed -= player.formationSlot;
            if (player.speed < player.phase) player.speed = player.phase;
        }

    }

    public static final int computeCross(int i, int j, int k, int l, int i1, int j1) {
        // 2D cross product of (i, j) with (k - i1, l - j1); its sign tells which side of the
        // direction (i, j) the point lies on.
        return -j * (k - i1) + i * (l - j1);
    }

    /**
     * Returns the shared resultVec, which the next call overwrites, so callers must use or copy it
     * straight away. A depth of 0 gives the segment's centre point. A positive depth moves that
     * percent of roadWidth along (y, -x) of the heading, and a negative depth d moves |d + 1|
     * percent the other way, so -1 also gives the centre and -11 gives 10 percent.
     */
    public static Vector3 getSegmentPoint(int segmentCounter, int depth) {
        segmentCounter %= segmentCount;
        resultVec.set(trackPoints[segmentCounter][0]);
        if (depth > 0) {
            depth = MathUtil.percentOf(roadWidth, depth);
            rotVec.set(trackPoints[segmentCounter][2].y, -trackPoints[segmentCounter][2].x, 0);
            resultVec.addScaled(rotVec, depth);
        } else if (depth < 0) {
            depth = MathUtil.percentOf(roadWidth, MathUtil.abs(depth + 1));
            rotVec.set(-trackPoints[segmentCounter][2].y, trackPoints[segmentCounter][2].x, 0);
            resultVec.addScaled(rotVec, depth);
        }
        return resultVec;
    }

    public static void updateObjectHeight(Actor trackObject) {
        // The index jumps ahead by three (capped at currentSegment) and then walks back while the
        // previous segment point is no farther away, ending at the nearest point with minSegment
        // as the floor. On equal distances it keeps walking back.
        trackObject.trackIndex += 3;
        if (trackObject.trackIndex > currentSegment) trackObject.trackIndex = currentSegment;
        tmpVecC.set(trackPoints[trackObject.trackIndex % segmentCount][0]).subtract(trackObject.pos);
        long l = MathUtil.squaredLength3(tmpVecC.x, tmpVecC.y, tmpVecC.z);
        while (trackObject.trackIndex - 1 >= minSegment) {
            tmpVecC.set(trackPoints[(trackObject.trackIndex - 1) % segmentCount][0]).subtract(trackObject.pos);
            long i1 = MathUtil.squaredLength3(tmpVecC.x, tmpVecC.y, tmpVecC.z);
            if (i1 > l) break;
            trackObject.trackIndex--;
            l = i1;
        }

        int i = trackObject.trackIndex % segmentCount;
        rightVec.set(trackPoints[i][2]);
        tmpVecD.set(rightVec.y, -rightVec.x, 0);
        workVec.set(trackObject.pos).subtract(trackPoints[i][0]);
        // This expression equals the dot product of the heading with the object's offset from the
        // segment point, so a negative value means the object is behind that point. trackAnchor
        // then becomes the segment behind the object and segOffset the one ahead, each clamped to
        // minSegment and currentSegment.
        if ((MathUtil.multiply(tmpVecD.x, workVec.y) - MathUtil.multiply(tmpVecD.y, workVec.x)) < 0) {
            trackObject.segOffset = trackObject.trackIndex;
            if (trackObject.trackIndex == minSegment) trackObject.trackAnchor = trackObject.trackIndex;
            else trackObject.trackAnchor = trackObject.trackIndex - 1;
        } else {
            trackObject.trackAnchor = trackObject.trackIndex;
            if (trackObject.trackIndex == currentSegment) trackObject.segOffset = trackObject.trackIndex;
            else trackObject.segOffset = trackObject.trackIndex + 1;
        }
    }

    public static void updatePlayerPhysics(BossController player) {
        int s = player.trackAnchor % segmentCount;
        rightVec.set(trackPoints[s][2]);
        tmpVecD.set(player.pos).subtract(trackPoints[s][0]);
        // i1 is the player's distance along the anchor segment's heading and j1 their signed
        // sideways distance from its centre line.
        int i1 = MathUtil.multiply(tmpVecD.x, rightVec.x) - MathUtil.multiply(tmpVecD.y, -rightVec.y);
        int j1 = MathUtil.multiply(tmpVecD.x, -rightVec.y) + MathUtil.multiply(tmpVecD.y, rightVec.x);
        if (!player.onTrack) {
            // Off the track, touching clipRight sets phase 5 and narrows carOffset to 70 for six
            // calls. After that, carOffset widens with distance from the edge; with clipRight 1000
            // a sideways distance of 850 gives 110.
            if (MathUtil.abs(j1) >= clipRight) {
                player.setPhase(5);
                carOffset = 70;
                edgeTimer = 6;
            } else if (--edgeTimer < 0) {
                if (MathUtil.abs(j1) > MathUtil.percentOf(clipRight, 95)) {
                    carOffset = 80;
                    edgeTimer = 3;
                } else if (MathUtil.abs(j1) > MathUtil.percentOf(clipRight, 90)) {
                    carOffset = 90;
                } else if (MathUtil.abs(j1) > MathUtil.percentOf(clipRight, 80)) {
                    carOffset = 110;
                } else {
                    carOffset = 140;
                }
            }
        } else if (MathUtil.abs(j1) > clipRight) {
            // On the track and past the edge, the position is rebuilt in the heading frame with
            // the sideways part set to ±turnRate and the along-track part adjusted in proportion.
            // The player's direction is reset to the segment heading with its previous z kept. On
            // every other path tmpVecD still holds the original offset, so only the z snap below
            // can change the position.
            int j2 = turnRate;
            i1 += i1 - MathUtil.multiply(MathUtil.divide(j2, MathUtil.abs(j1)), i1);
            int k2 = j1 < 0 ? -j2 : j2;
            tmpVecD.x = MathUtil.multiply(i1, rightVec.x) - MathUtil.multiply(k2, rightVec.y);
            tmpVecD.y = MathUtil.multiply(i1, rightVec.y) + MathUtil.multiply(k2, rightVec.x);
            int flightVecSavedZ = ((EscortShip)player).scratch.z;
            ((EscortShip)player).scratch.set(trackPoints[((Actor)player).trackIndex % segmentCount][2]);
            ((EscortShip)player).scratch.z = flightVecSavedZ;
            ((EscortShip)player).scratch.normalize3();
            player.velocity2.set(((EscortShip)player).scratch);
        }
        // l1 is the track surface height at the player's along-track distance (heading z times
        // distance, plus the segment's height).
        int l1 = MathUtil.multiply(rightVec.z, i1) + trackPoints[s][0].z;
        tmpVecD.add(trackPoints[s][0]);
        player.pos.set(tmpVecD);
        // Positions from below the surface up to clearance above it snap onto the surface;
        // anything higher keeps its z.
        if (player.pos.z <= l1 + clearance) player.pos.z = l1;
    }

    public static void clampObjectHeight(Actor object) {
        int s = object.trackAnchor % segmentCount;
        rightVec.set(trackPoints[s][2]);
        tmpVecD.set(object.pos).subtract(trackPoints[s][0]);
        int i1 = MathUtil.multiply(tmpVecD.x, rightVec.x) - MathUtil.multiply(tmpVecD.y, -rightVec.y);
        int j1 = MathUtil.multiply(rightVec.z, i1) + trackPoints[s][0].z;
        if (object.pos.z <= j1 + clearance) object.pos.z = j1;
    }

    /**
     * look sets the eye and at the viewing direction. The camera keeps an offset from the eye in
     * upVec, which moves toward the target offset -at*cameraDistance + altitude by at most the
     * view limit per call. Camera orientation and the scroll of the horizon bands are derived from
     * the result.
     */
    protected final void updateCameraPose(Vector3 look, Vector3 at) {
        eyePos.set(look);
        smoothedPos.set(at);

        // Scale shake output directly from remaining timer
        if (shakeTimer > 0) {
            // The shake shrinks by 6553 per call (one tenth of 65536), so a full shake fades out
            // within eleven calls, and until then the eye is pushed back along at by the remaining
            // amount.
            shakeTimer -= 6553;
            if (shakeTimer < 0) shakeTimer = 0;
            else {
                smoothedPos.negate();
                eyePos.addScaled(smoothedPos, shakeTimer);
                smoothedPos.set(at);
            }
        }

        if (impactTimer > 0) {
            // The impact fades by 3276 per call; while it lasts it lowers the target offset and,
            // by a quarter of it, the camera itself.
            impactTimer -= 3276;
            if (impactTimer < 0) impactTimer = 0;
        }

        // Calculate view direction
        workVec.set(smoothedPos);
        workVec.negate();
        workVec.scale(cameraDistance);
        workVec.add(0, 0, altitude - impactTimer);

        // The side on which the target lies relative to the current offset sets the direction the
        // horizon bands scroll.
        int upSign = upVec.cross2D(workVec) >= 0 ? 0 : 1;
        workVec.subtract(upVec);
        int len = MathUtil.length3(workVec.x, workVec.y, workVec.z);

        // Determine scaling factor
        int limitA = skyLayer != null ? skyLayer.viewDistance : maxDepth;
        int lenScale = lanesA.length - 1;
        int lanesLast = lanesB.length - 1;

        if (len >= limitA) {
            workVec.x = MathUtil.divide(workVec.x, len);
            workVec.y = MathUtil.divide(workVec.y, len);
            workVec.z = MathUtil.divide(workVec.z, len);
            workVec.scale(limitA);
        } else {
            // A short move scales the scroll-speed indices in proportion; with lanesA of length 9,
            // a limit of 10000 and a move of 5000, the index is 4.
            lenScale = MathUtil.multiply(MathUtil.divide(lenScale << 16, limitA), len) >> 16;
            lanesLast = MathUtil.multiply(MathUtil.divide(lanesLast << 16, limitA), len) >> 16;
        }

        // Update camera position
        upVec.add(workVec);
        workVec.set(upVec);
        trackOrigin.set(eyePos);
        trackOrigin.add(workVec);
        trackOrigin.z += tilt - (impactTimer >> 2);

        // Update rotation matrices
        workVec.negate();
        // The forward vector points from the camera back toward the eye.
        workVec.normalize3();
        cameraForward.set(workVec);

        rotW = MathUtil.length2(cameraForward.x, cameraForward.y);
        rotX = MathUtil.divide(cameraForward.x, rotW);
        rotY = MathUtil.divide(cameraForward.y, rotW);
        rotZ = -cameraForward.z;
        horizonY = MathUtil.multiply(horizonScale, rotZ);

        // Update parallax scrolling
        if (len != 0 && carSprite != null) {
            // Java's % keeps the sign of a negative offset, so the wrap adds one tile width to
            // keep the offset non-negative.
            scrollOffsetX = (upSign != 0 ? (scrollOffsetX - lanesA[lenScale]) : (scrollOffsetX + lanesA[lenScale])) % (tileWidth << 16);
            if (scrollOffsetX < 0) scrollOffsetX += tileWidth << 16;
        }

        if (len != 0 && wallSprite != null) {
            scrollOffsetY = (upSign != 0 ? (scrollOffsetY - lanesB[lanesLast]) : (scrollOffsetY + lanesB[lanesLast])) % (tileHeight << 16);
            if (scrollOffsetY < 0) scrollOffsetY += tileHeight << 16;
        }
    }

    public static void registerPlayer(BossController player) {
        // Seeds the camera offset with the same formula updateCameraPose aims for, taking the
        // player's scratch vector as the direction, so the first camera step starts on target.
        upVec.set(((EscortShip)player).scratch);
        upVec.negate();
        upVec.scale(cameraDistance);
        upVec.add(0, 0, altitude);
    }

    public static void checkVisibility(BossController player) {
        // Marks the player as flipped when their screen x is right of the screen centre.
        player.flipped = toScreenX(((Actor)player).screenPos.x) > (BaseGame.screenWidth >> 1);
    }

    /**
     * Fills trackObjects[2] from aiObjects rows: column 0 picks the model, 1 to 3 the position and
     * 4 the type. Types 16 and 17 become BossControllers with the variant from column 5, and the
     * rest become EscortShips. Each model's flags are passed to Sprite.addValue.
     */
    public final void buildVehicles(int aiObjects[][], FrameData aModels[]) {
        int count = aiObjects.length;
        trackObjects[2] = new Actor[count];
        for (int i = 0; i < count; i++) {
            byte byte0 = (byte)aiObjects[i][4];
            if (byte0 == 17 || byte0 == 16) {
                trackObjects[2][i] = new BossController(byte0);
                ((BossController)trackObjects[2][i]).variant = (byte)aiObjects[i][5];
            } else trackObjects[2][i] = new EscortShip();
            EscortShip npcCar = (EscortShip)trackObjects[2][i];
            FrameData model = aModels[aiObjects[i][0]];
            npcCar.pos.x = aiObjects[i][1];
            npcCar.pos.y = aiObjects[i][2];
            npcCar.pos.z = aiObjects[i][3];
            npcCar.level = (byte)aiObjects[i][4];
            npcCar.maxDistance = model.frameCount;
            npcCar.modelId = model.flags;
            Sprite.addValue(model.flags);
        }

    }

    public static void readModel(DataReader r1, FrameData model) {
        // Layout: one skipped byte, an int frameCount, a short vertex count with two ints per
        // vertex, a short face count with three bytes per face, a short row count with one int per
        // face per row, and a short offset-row count with one short per face per row.
        r1.readByte();
        model.frameCount = r1.readInt();
        short vertexCount = r1.readShort();
        model.frameTimes = new int[vertexCount * 3];
        for (int vertexIdx = 0; vertexIdx < vertexCount; vertexIdx++) {
            // The two ints fill the x and z slots of each triple, leaving the middle slot 0; two
            // vertices give a six-entry array with indices 1 and 4 unset.
            model.frameTimes[vertexIdx * 3] = r1.readInt();
            model.frameTimes[vertexIdx * 3 + 2] = r1.readInt();
        }

        short faceCount = r1.readShort();
        model.frameFaces = new byte[faceCount][3];
        for (int faceIdx = 0; faceIdx < faceCount; faceIdx++) {
            for (int vertexIdx = 0; vertexIdx < 3; vertexIdx++) model.frameFaces[faceIdx][vertexIdx] = r1.readByte();
        }

        short vertexFaceCount = r1.readShort();
        model.frameVertices = new int[vertexFaceCount][faceCount];
        for (int idx = 0; idx < vertexFaceCount; idx++) {
            for (int faceIdx = 0; faceIdx < faceCount; faceIdx++) model.frameVertices[idx][faceIdx] = r1.readInt();
        }

        short offsetCount = r1.readShort();
        model.frameOffsets = new short[offsetCount][faceCount];
        for (int offsetIdx = 0; offsetIdx < offsetCount; offsetIdx++) {
            for (int faceIdx = 0; faceIdx < faceCount; faceIdx++) model.frameOffsets[offsetIdx][faceIdx] = r1.readShort();
        }
    }

    public static void readModelVersioned(DataReader reader, FrameData model, int version) {
        // Versions 0 and 1 share readModel's layout, but version 0 reads three ints per vertex and
        // version 1 reads two, storing 0 in the third slot.
        if (version == 0 || version == 1) {
            reader.readByte();
            model.frameCount = reader.readInt();
            short s = reader.readShort();
            // A count above 127 makes the method return at once, leaving the model holding only
            // the fields read so far.
            if (s > 127) {
                new StringBuffer().append("!!!!!!ERROR!!!!!! Object has ").append(s).append(" vertices, MAX IS 127 !!!!!.").toString();
                return;
            }
            if (s > vertexCount) vertexCount = s;
            model.frameTimes = new int[s * 3];
            for(int k = 0; k < s; k++) {
                model.frameTimes[k * 3] = reader.readInt();
                model.frameTimes[k * 3 + 1] = reader.readInt();
                model.frameTimes[k * 3 + 2] = version == 0 ? reader.readInt() : 0;
            }

            short short1 = reader.readShort();
            if (short1 > 127) {
                new StringBuffer().append("!!!!!!ERROR!!!!!! Object has ").append(short1).append(" faces, MAX IS 127 !!!!!.").toString();
                return;
            }
            model.frameFaces = new byte[short1][3];
            for (int k1 = 0; k1 < short1; k1++) {
                for (int i2 = 0; i2 < 3; i2++) {
                    model.frameFaces[k1][i2] = reader.readByte();
                }
            }
            short short2 = reader.readShort();
            model.frameVertices = new int[short2][];
            for (int l1 = 0; l1 < short2; l1++) {
                int ai[] = new int[short1];
                for (int j2 = 0; j2 < short1; j2++) ai[j2] = reader.readInt();

                // Each colour row is passed through CodecUtil.runLengthEncode before it is stored.
                model.frameVertices[l1] = CodecUtil.runLengthEncode(ai, ai);

            }
            short short3 = reader.readShort();
            model.frameOffsets = new short[short3][short1];
            for (int i2 = 0; i2 < short3; i2++) {
                for (int k2 = 0; k2 < short1; k2++) {
                    model.frameOffsets[i2][k2] = reader.readShort();
                }
            }
        } else {
            // Any other version holds a flags byte and then a count of attribute records: id 0
            // carries an int frameCount and id 1 a boolean loaded, while any other id consumes
            // only its own byte.
            model.flags = reader.readByte();
            short tag = reader.readShort();
            for(int k = 0; k < tag; k++) {
                byte attrval = reader.readByte();
                switch (attrval) {
                    case 0:
                        model.frameCount = reader.readInt();
                        break;

                    case 1:
                        model.loaded = reader.readBoolean();
                        break;
                }
            }

        }
    }

    public static void drawHud(Graphics2 g) {
        g.setClip(0, 0, BaseGame.screenWidth, BaseGame.screenHeight);
        int hudLabelXPos        = BaseGame.images[3].image.getWidth();
        int hudLabelXPosFlipped = BaseGame.screenWidth - BaseGame.images[4].image.getWidth();
        // Both side bars are up to 118 pixels tall.
        int engineHeight        = player.getEnergyBar(118);
        int fuelHeight          = player.getHealthBar(118);

        int engineBarWidth = BossController.scaleByProgress(MenuScreen.screenRight);
        int frame          = hudAnimFrame + 6;

        drawSpeedometer(engineHeight, fuelHeight, engineBarWidth, g);

        g.drawImage(BaseGame.images[41], hudLabelXPos, 9, 20);

        if (stage == 4) {
            if (finishSprite != null) {
                g.drawImage(finishSprite, hudLabelXPos, 9, 20);
            }
            else {
                drawHudFrame(g, hudLabelXPos);
            }
        }
        else if (stage == 11) {
            if (finishSprite != null) {
                g.drawImage(finishSprite, hudLabelXPos, 9, 20);

                // Stage 11 shows progress as a share of progressWidthMax; with 100, trackIndex 30
                // and progressMax 120 that is 25 pixels, and the full image is used once the share
                // reaches the maximum.
                int width = progressWidthMax * ((Actor)player).trackIndex / progressMax;

                if(width >= progressWidthMax) {
                    g.drawImage(progressFull, hudLabelXPos, 9, 20);
                }
                else if (width > 0) {
                    g.setClip(hudLabelXPos, 9, width, progressHeight);
                    g.drawImage(progressBar, hudLabelXPos, 9, 20);
                    g.setClip(0, 0, BaseGame.screenWidth, BaseGame.screenHeight);
                }
            }
            else {
                drawHudFrame(g, hudLabelXPos);
            }

        }
        else {
            drawHudFrame(g, hudLabelXPos);
        }

        int width = BaseGame.images[42].image.getWidth();
        g.drawImage(BaseGame.images[42], hudLabelXPosFlipped - width, 9, 20);

        // A ready weapon shows its icon at 20 + hudAnimFrame. While reloading, the empty icon is
        // drawn and the full one is revealed from the top in proportion to the time elapsed:
        // 30*(60 - 15)/60 = 22 rows.
        if(reloadTimer <= 0) {
            g.drawImage(BaseGame.images[20 + hudAnimFrame], hudLabelXPosFlipped - 31, 10, 20);
            g.setColor(0xFFFFFF);
        } else {
            g.drawImage(BaseGame.images[frame], hudLabelXPosFlipped - 31, 10, 20);
            g.setClip(hudLabelXPosFlipped - 31, 10, 30, 30 * (reloadTimes[hudAnimFrame] - reloadTimer) / reloadTimes[hudAnimFrame]);
            g.drawImage(BaseGame.images[frame + 7], hudLabelXPosFlipped - 31, 10, 20);
        }

        g.setClip(0, 0, BaseGame.screenWidth, BaseGame.screenHeight);
        // The text label appears only on stages that have no progress panel.
        if (stage != 4 && stage != 11) {
            TextRenderer.drawText(0, hudLabel, BaseGame.images[3].image.getWidth() + 2 + 23, 15, 20);
        }
        // While bonusTimer is positive the score is drawn at yOffset, which rises by two pixels on
        // each call; bonusTimer itself is not counted down here.
        if(bonusTimer > 0) {
            int len = Integer.toString(score).length();
            CodecUtil.drawNumber(BaseGame.images[39], score, len + 1, BaseGame.screenWidth - 30, yOffset, 0, false);
            if (levelUpShown) {
                TextRenderer.drawText(2, BaseGame.strings[88], BaseGame.screenWidth - TextRenderer.width(2, BaseGame.strings[88]) - 15, yOffset + BaseGame.images[39].image.getHeight() + 5, 20);
            }
            yOffset -= 2;
        }
    }

    /**
     * i and j are the heights of the right and left bars and k the fill width of the top strip.
     * Each bar is made of 4-pixel columns, one per colour, filled upward from the bottom of a
     * 118-pixel well that starts at row 31.
     */
    public static void drawSpeedometer(int i, int j, int k, Graphics2 g) {
        int width = BaseGame.images[3].image.getWidth();
        int right = BaseGame.screenWidth - BaseGame.images[4].image.getWidth();
        g.setColor(0x81EE);
        g.fillRect(width, 6, MenuScreen.screenRight, 3);

        g.drawLine(width, 0, right, 0);
        g.setColor(0);
        g.fillRect(width, 2, MenuScreen.screenRight, 4);
        g.setColor(0x42D52);
        g.drawLine(width, 1, right, 1);
        g.drawLine(width, 9, right, 9);
        g.setColor(0xFFFFFF);
        g.fillRect(width, 2, k, 4);
        g.setColor(0);
        int x = 0;

        g.fillRect(0, 31, 9, 118);
        int engine_width = BaseGame.screenWidth - 8;

        g.fillRect(engine_width - 1, 31, 9, 118);
        for(int i3 = 0; i3 < ColorTables.highlightColors.length; i3++) {
            g.setColor(ColorTables.highlightColors[i3]);
            g.fillRect(engine_width, 31 + (118 - i), 4, i);
            engine_width += 4;
        }

        // hitFlashTimer counts down on every call; while it is positive the left bar shows only on
        // odd frames.
        if(hitFlashTimer-- <= 0 || frameCounter % 2 != 0) {
            int l3;
            // j/39 picks the colour set, so 0 to 38 use set 0 and 50 uses set 1; the lowest set is
            // drawn only on every third frame.
            if ((l3 = j / 39) == 0) {
                if (frameCounter % 3 == 0) {
                    for (int i4 = 0; i4 < ColorTables.gradientPairs[l3].length; i4++) {
                        g.setColor(ColorTables.gradientPairs[l3][i4]);
                        g.fillRect(x, 31 + (118 - j), 4, j);
                        x += 4;
                    }
                }
            } else {
                for (int i4 = 0; i4 < ColorTables.gradientPairs[l3].length; i4++) {
                    g.setColor(ColorTables.gradientPairs[l3][i4]);
                    g.fillRect(x, 31 + (118 - j), 4, j);
                    x += 4;
                }
            }
        }

        g.drawImage(BaseGame.images[3], 0, 0, 20);
        g.drawImage(BaseGame.images[4], right, 0, 20);
    }

    public static final void drawHudFrame(Graphics2 g, int i) {
        g.drawImage(BaseGame.images[40], i + 2, 11, 20);
    }

    /**
     * Fills sky above the horizon row and ground below it, then tiles the carSprite band along the
     * horizon, offset per stage. Anchor 36 rests each tile's bottom-left corner on that row. An
     * extra tile on the left fills the gap left by a positive scroll.
     */
    public final void drawRoad(Graphics2 g) {
        if (carSprite == null) return;
        int roadY = toScreenY(horizonY) + horizonOffsets[stage];
        g.setClip(0, 0, viewWidth, viewHeight);
        g.setColor(skyColor);
        g.fillRect(0, 0, viewWidth, roadY);
        g.setColor(groundColor);
        g.fillRect(0, roadY, viewWidth, viewHeight - roadY);

        if (scrollOffsetX >> 16 > 0) {
            g.drawImage(carSprite, (scrollOffsetX >> 16) - tileWidth, roadY, 36);
        }
        for (int i2 = scrollOffsetX >> 16; i2 < viewWidth; i2 += tileWidth) {
            g.drawImage(carSprite, i2, roadY, 36);
        }

        if (wallSprite != null) {
            // The wall band steps by tileHeight; its start is moved left until it is at or before
            // x = 0, so the first tile covers the left edge.
            int wallY = toScreenY(horizonY) + roadOffsets[stage];
            int wallX = (scrollOffsetY >> 16) + xOffsetA;
            while(wallX > 0) wallX -= tileHeight;
            do {
                g.drawImage(wallSprite, wallX, wallY, 36);
            }
            while ((wallX += tileHeight) < viewWidth);
        }

    }

    public static final void queueSound(int sound) {
        // Queued only when setting 1 is 1 and setting 0 is nonzero, and only if its number is
        // above the one already waiting; after 4, queueing 2 leaves 4 waiting.
        if (BaseGame.getSetting(1) == 1 && BaseGame.getSetting(0) != 0 && sound > pendingSound) {
            pendingSound = sound;
        }
    }

    public static void updateSound() {
        if (pendingSound != -1) {
            long now = PlatformUtil.now();
            // A lower-priority sound waits until the current one has played out
            if (currentSound >= 0 && pendingSound < currentSound && now - lastSoundTime < soundDurations[currentSound]) {
                return;
            }
            lastSoundTime = now;
            currentSound = pendingSound;
            SoundManager.play(pendingSound);
            pendingSound = -1;
        }
    }

}
