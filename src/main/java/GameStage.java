/**
 * Abstract base class for all game stages. Contains all shared game logic,
 * HUD rendering, object rendering, input handling, and the static game state fields.
 */
public abstract class GameStage
{

    static int stage;
    static int state = 0;
    public static byte totalEnemies;
    public static byte totalData;
    public static byte stageFlags;
    public static byte stageMode;
    public static int level = 1;
    public static int levelCount;
    public static int[] levelScores;
    public static int experience;
    public static int newExperience;
    public static int score;
    public static short enemyBonus;
    public static byte enemiesKilled;
    public static short dataBonus;
    public static byte dataCollected;
    public static byte[] stageData;
    public static boolean showHitBoxes = true;
    public static short timeBonus;
    public static int bestScore;
    public static int lastScore;
    public static boolean[] stageUnlocked;
    public static boolean objectiveActive;
    public static short objectiveBonus;
    public static boolean stageCleared;
    public static boolean stageFailed;
    public static int comboCount;
    public static boolean hudVisible;
    public static byte weaponLevel;
    public static byte shieldLevel;
    public static int killCount;
    public static short bonusTimer;
    public static int yOffset;
    public static boolean showTip;
    static String hudLabel;
    public static short enemyBonusPool;
    public static boolean objectiveCompleted;
    static int inputMask;
    static int inputState;
    static boolean gamePaused = false;
    static int ready;
    static int pendingCount;
    static boolean gameOver;
    static int viewX;
    static int viewY;
    static int viewWidth;
    static int trackOriginX;
    static int viewHeight;
    public static GameGraphics renderer;
    public static final int percent95 = FixedMath.percent(65536, 95);
    public static final int percent90 = FixedMath.percent(65536, 90);
    public static final int clearance = FixedMath.percent(65536, 5);
    public static ScaledObject[] scaledObjects = new ScaledObject[8];
    public static int objectCount;
    public static byte objectType;
    public static int trackLength;
    public static int trackWidth;
    public static int cameraDistance;
    public static int horizon;
    public static int nearPlane;
    public static int altitude;
    public static int tilt;
    public static int fieldOfView;
    public static int viewDepth;
    public static int horizonScale;
    public static int farPlane;
    private static int maxDepth = 10000;
    public static int centerX;
    public static int centerY;
    public static int scale;
    public static int offsetX;
    public static int offsetY;
    public static int segmentCount;
    public static int segmentLength;
    public static int rollScale;
    public static int[] segmentTable;
    public static int clipRight;
    public static int turnRate;
    public static int maxSpeed;
    public static int minSpeed;
    public static final int[] weaponFrames = {4, 5, 6, 7, 8};
    public static byte[] layerTypes;
    public static byte[] layerModes;
    public static short[] layerStarts;
    public static byte[] objectTypes;
    public static short[] objectSegments;
    public static byte[] objectLanes;
    public static byte[] pickupTypes;
    public static byte[] pickupLanes;
    public static byte[] enemyTypes;
    static int weaponIndex = 0;
    static int reloadRemaining = 0;
    static int weaponCount = 0;
    int frameDelay = 10;
    int frameCounter;
    public static final int[] ammoCounts = {0, 0, 0, 0, 0};
    public static final int[] reloadTimes = {0, 0, 0, 0, 0};
    public static final int[] powerups = {0, 0, 0};
    public static int elapsedFrames;
    public static long startTime;
    public static int frameTime;
    public static int ammoType;
    public static GameResults results = null;
    static final Vec3 tmpVecA = new Vec3();
    static final Vec3 tmpVecB = new Vec3();
    static final Vec3 eyePos = new Vec3();
    private static Vec3 smoothedPos = new Vec3();
    private static Vec3 trackOrigin = new Vec3();
    private static Vec3 upVec = new Vec3();
    private static Vec3 cameraForward = new Vec3();
    protected Vec3[] carVerts;
    private int shakeTimer;
    private int impactTimer;
    private int horizonY;
    Sprite carSprite;
    Sprite skySprite;
    Sprite wallSprite;
    Sprite groundSprite;
    int xOffsetA;
    int tileWidth;
    int tileHeight;
    public static short[] horizonCPs;
    public static short[] wallOffsets;
    private int scrollOffsetX;
    private int scrollOffsetY;
    Model carModel;
    int[] segmentWidths;
    int[] lanesA;
    int[] lanesB;
    int laneCount;
    protected Sprite shadowSprite;
    public static Sprite finishSprite;
    public static Sprite progressBar;
    public static Sprite progressFull;
    public static int progressMax;
    public static int progressHeight;
    public static int progressWidthMax;
    protected Sprite[] roadTiles;
    protected TrackPart[] trackParts;
    int clipLeft;
    int clipTop;
    int clipWidth;
    int clipHeight;
    private int rotX;
    private int rotY;
    private int rotZ;
    private int rotW;
    static int inputRepeat;
    static int cooldown;
    static int freezeTimer;
    static Vec3[][] trackPoints;
    int[] segmentScale;
    static int minSegment;
    static int startSegment;
    static int maxSegment;
    static int currentSegment;
    static int lastSegment;
    static int finishSegment;
    TrackLayer signalLayer;
    TrackLayer gapLayer;
    TrackLayer roofLayer;
    TrackLayer wallLayer;
    TrackLayer rampLayer;
    TrackLayer edgeLayer;
    TrackLayer carState;
    TrackLayer fogLayer;
    TrackLayer trackTo;
    TrackObject[][] trackObjects;
    TrackLayer[] layers;
    TrackItem[] trackItems;
    byte weather;
    byte laneTotal = 4;
    static int[][] valueTables;
    static byte[][] byteTables;
    static short[][] shortTables;
    static ObjectList objectList;
    static ObjectList enemyList;
    static ObjectList pickupList;
    public static Player player;
    public static int carOffset;
    private static int edgeTimer;
    public Animation explosionAnim;
    public Animation smokeAnim;
    public Vehicle bossVehicle;
    public Animation sparkAnim;
    protected static int maxVerts;
    static int colorPools;
    static int fogColor;
    static int groundColor;
    static int[] tableX;
    static int[] tableY;
    public static boolean immortal = false;
    public static boolean oneLifeLeft = false;
    public static boolean cheatMenu = false;
    private static int cheatCursor;
    private static int cheatScroll;
    private static int cheatLast;
    private static String[] cheatLabels = {"GAME END", "EXP HAS", "EXP NEW", "EXP MUL", "ENEMIES KILLED", "DATA COLLECTED",
            "SECONDARY OBJECTIVE"};
    private static int[] cheatValues = {0, 0, 10, 1, 0, 0, 0};
    private static Vec3 resultVec = new Vec3();
    private static Vec3 rotVec = new Vec3();
    static int flashTimer;
    static final Vec3 tmpVecC;
    static final Vec3 tmpVecD;
    private static Vec3 workVec;
    private static Vec3 rightVec;
    private static int pendingSound;
    private static int currentSound;
    private static long lastSoundTime;
    private static int[] soundDurations;

    static {
        int[] zeros = {0, 0, 0, 0};
        tmpVecC = new Vec3();
        tmpVecD = new Vec3();
        workVec = new Vec3();
        rightVec = new Vec3();
        soundDurations = new int[]{0, 0, 0, 0, 400, 600, 400, 500, 500, 500, 500, 500, 500, 2500, 2500};
    }

    public abstract void setup();

    public static final int toScreenX(int i) {
        return GameStage.centerX + (FixedMath.mul(i, GameStage.scale) >> 16);
    }

    public static final int toScreenY(int i) {
        return GameStage.centerY - (FixedMath.mul(i, GameStage.scale) >> 16);
    }

    private static int scaleDepth(int i) {
        return FixedMath.mul(i, GameStage.scale) >> 16;
    }

    public final void rotateInto(Vec3 aeVector, Vec3 aeVector1) {
        aeVector1.set(aeVector);
        aeVector1.subtract(trackOrigin);
        int i  = FixedMath.mul(aeVector1.x, rotY) - FixedMath.mul(aeVector1.y, rotX);
        int j1 = FixedMath.mul(aeVector1.x, rotX) + FixedMath.mul(aeVector1.y, rotY);
        int k  = aeVector1.z;
        aeVector1.x = i;
        aeVector1.y = FixedMath.mul(j1, rotW) - FixedMath.mul(k, rotZ);
        aeVector1.z = FixedMath.mul(j1, rotZ) + FixedMath.mul(k, rotW);
    }

    private static int projectDistance(Vec3 aeVector, int i, int j1) {
        int k = aeVector.x - trackOrigin.x;
        int l = aeVector.y - trackOrigin.y;
        return FixedMath.mul(k, i) + FixedMath.mul(l, j1);
    }

    private void projectObject(TrackObject gObj, Vec3 aeAVector[]) {
        int i = FixedMath.div(horizon, gObj.viewPos.y);
        gObj.screenPos.x = FixedMath.mul(i, gObj.viewPos.x);
        gObj.screenPos.z = FixedMath.mul(i, gObj.viewPos.z);
        switch (gObj.kind) {
        case 0: // '\0'
            MeshObject o1 = (MeshObject)gObj;
            int j = o1.vertices.length / 3;
            for (int i2 = 0; i2 < j; i2++) {
                int k3 = (o1.vertices[i2 * 3] + o1.pos.x) - trackOrigin.x;
                int l3 = (o1.vertices[i2 * 3 + 1] + o1.pos.y) - trackOrigin.y;
                int i4 = (o1.vertices[i2 * 3 + 2] + o1.pos.z) - trackOrigin.z;
                int k4 = FixedMath.mul(k3, rotY) - FixedMath.mul(l3, rotX);
                int i5 = FixedMath.mul(k3, rotX) + FixedMath.mul(l3, rotY);
                int j5 = i4;
                aeAVector[i2].x = k4;
                aeAVector[i2].y = FixedMath.mul(i5, rotW) - FixedMath.mul(j5, rotZ);
                aeAVector[i2].z = FixedMath.mul(i5, rotZ) + FixedMath.mul(j5, rotW);
                if (aeAVector[i2].y > horizon) {
                    int l5 = FixedMath.div(horizon, aeAVector[i2].y);
                    aeAVector[i2].x = FixedMath.mul(l5, aeAVector[i2].x);
                    aeAVector[i2].z = FixedMath.mul(l5, aeAVector[i2].z);
                }
            }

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

        case 1: // '\001'
            MeshObject o2 = (MeshObject)gObj;
            int k1 = o2.vertices.length / 3;
            for (int k2 = 0; k2 < k1; k2++) {
                aeAVector[k2].x = FixedMath.mul(i, ((TrackObject)o2).viewPos.x + FixedMath.mul(o2.vertices[k2 * 3], o2.unitScale));
                aeAVector[k2].z = FixedMath.mul(i, ((TrackObject)o2).viewPos.z + FixedMath.mul(o2.vertices[k2 * 3 + 1], o2.unitScale));
            }
            break;


        case 3: // '\003'
            ScaledObject m1 = (ScaledObject)gObj;
            m1.updateSmooth(horizon);
            break;
        }
    }

    protected final void drawTrack(GameGraphics gDrawGraphics) {
        int triVertices[] = { 0, 0 };
        int s = segmentWidths.length;
        int currSrcClr;
        if ((currSrcClr = currentSegment - startSegment) >= s) currSrcClr = s - 1;
        int j = currentSegment;
        int k = objectList.size() - 1;
        GameGraphics _g = gDrawGraphics;
        GameStage _this = this;
        if (isLayerActive(carState, currentSegment)) {
            _this.carVerts[1].x = FixedMath.mul(_this.segmentScale[currentSegment % segmentCount], _this.carState.spriteX);
            _this.carVerts[1].z = FixedMath.mul(_this.segmentScale[currentSegment % segmentCount], _this.carState.spriteY);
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
            Vec3 currVert = trackPoints[curr % segmentCount][3];
            Vec3 prevVert = trackPoints[prev % segmentCount][3];
            int l = toScreenX(currVert.x);
            int i1 = toScreenY(currVert.z);
            int j1 = toScreenY(prevVert.z);
            int k1 = toScreenX(prevVert.x) - l;
            int l1 = j1 - i1;
            boolean ramp_layer_active = isLayerActive(gapLayer, j);
            boolean hasGateLayer = isLayerActive(signalLayer, j);
            boolean wallLayerActive = isLayerActive(wallLayer, j);
            boolean ramp = isLayerActive(rampLayer, j);
            boolean edge_layer_active = isLayerActive(edgeLayer, j);
            int dstClr, srcClr = dstClr = segmentWidths[currSrcClr];
            if (hasGateLayer) {
                if ((signalLayer.flags & 2) != 0) srcClr = signalLayer.valuesA != null ? currSrcClr < signalLayer.valuesA.length ? signalLayer.valuesA[currSrcClr] : signalLayer.valuesA[signalLayer.valuesA.length - 1] : signalLayer.defaultA;
                if ((signalLayer.flags & 12) == 12) {
                    srcClr = signalLayer.valuesA != null ? currSrcClr < signalLayer.valuesA.length ? signalLayer.valuesA[currSrcClr] : signalLayer.valuesA[signalLayer.valuesA.length - 1] : signalLayer.defaultA;
                    dstClr = signalLayer.valuesB != null ? currSrcClr < signalLayer.valuesB.length ? signalLayer.valuesB[currSrcClr] : signalLayer.valuesB[signalLayer.valuesB.length - 1] : signalLayer.defaultB;
                }
                if ((signalLayer.flags & 4) != 0) srcClr = signalLayer.valuesA != null ? currSrcClr < signalLayer.valuesA.length ? signalLayer.valuesA[currSrcClr] : signalLayer.valuesA[signalLayer.valuesA.length - 1] : signalLayer.defaultA;
                if ((signalLayer.flags & 8) != 0) dstClr = signalLayer.valuesA != null ? currSrcClr < signalLayer.valuesA.length ? signalLayer.valuesA[currSrcClr] : signalLayer.valuesA[signalLayer.valuesA.length - 1] : signalLayer.defaultA;
            }
            if (l1 != 0) {
                int i2 = l1 > 0 ? 1 : -1;
                int j2 = FixedMath.abs(l1);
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
                int onlyXTri0 = projectDistance(trackPoints[curr % segmentCount][0], trackPoints[prev % segmentCount][2].x, trackPoints[prev % segmentCount][2].y);
                int dxTri0 = FixedMath.div(onlyXTri0 - projectDistance(trackPoints[prev % segmentCount][0], trackPoints[prev % segmentCount][2].x, trackPoints[prev % segmentCount][2].y), j2 << 16);
                int ptSpc0 = trackPoints[curr % segmentCount][1].y;
                int dptSpc0 = FixedMath.div(ptSpc0 - trackPoints[prev % segmentCount][1].y, j2 << 16);
                int dx = FixedMath.div(k1 << 16, j2 << 16);
                int l2 = l << 16;
                int j3 = trackPoints[curr % segmentCount][3].y;
                int k3 = FixedMath.div(trackPoints[prev % segmentCount][3].y - j3, j2 << 16);
                for (int l3 = 0; l3 < j2; l3++) {
                    int i4 = FixedMath.div(FixedMath.mul(j3, scale) - 655360, 131072) >> 16;
                    int j4 = 10 + (i4 << 1);
                    if (i4 >= 215) i4 = 214;
                    int i5 = l2 >> 16;
                    if (i4 < 0 || i1 > viewHeight) break;
                    int magic = roadTiles[i4].image.getWidth();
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

                if (isLayerActive(roofLayer, j)) {
                    Model model1 = carModel;
                    Model model2 = carModel;
                    int d_ = roofLayer.flags & (112);
                    if (d_ == 4) {
                        model1 = model2 = roofLayer.frameSetC;
                    } else if (d_ == 96) {
                        model1 = roofLayer.frameSetC;
                        model2 = roofLayer.frameSetD;
                    } else if (d_ == 5) {
                        model1 = roofLayer.frameSetC;
                    } else {
                        model2 = roofLayer.frameSetC;
                    }
                    drawMesh(Integer.MIN_VALUE, Integer.MIN_VALUE, model1, model2, triVertices, j, false, 0, false, 0, false);
                } else
                    drawMesh(Integer.MIN_VALUE, Integer.MIN_VALUE, carModel, carModel, triVertices, j, false, 0, false, 0, false);
                boolean flag4 = true;
                for (; k >= 0 && flag4;) {
                    TrackObject object = objectList.get(k);
                    if (projectDistance(object.pos, trackPoints[prev % segmentCount][2].x, trackPoints[prev % segmentCount][2].y) - object.maxDistance >= onlyXTri0 && object.viewPos.y - object.maxDistance >= ptSpc0) {
                        projectObject(object, carVerts);
                        object.render(carVerts, _g);
                        k--;
                    } else
                        flag4 = false;
                }

            } else if (!ramp_layer_active && (wallLayerActive || ramp)) {
                if (wallLayerActive)
                    drawLayer(wallLayer, dstClr, srcClr, triVertices, j, l, i1, j1, l1);
                else if (ramp)
                    drawLayer(rampLayer, dstClr, srcClr, triVertices, j, l, i1, j1, l1);
                else if (edge_layer_active)
                    drawLayer(edgeLayer, dstClr, srcClr, triVertices, j, l, i1, j1, l1);
            } else if (l1 == 0) {
                if (isLayerActive(roofLayer, j)) {
                    Model model = carModel;
                    Model model2 = carModel;
                    int d_ = roofLayer.flags & (112);
                    if (d_ == 4) {
                        model = model2 = roofLayer.frameSetC;
                    } else if (d_ == 96) {
                        model = roofLayer.frameSetC;
                        model2 = roofLayer.frameSetD;
                    } else if (d_ == 5) {
                        model = roofLayer.frameSetC;
                    } else {
                        model2 = roofLayer.frameSetC;
                    }
                    drawMesh(Integer.MIN_VALUE, Integer.MIN_VALUE, model, model2, triVertices, j, false, 0, false, 0, false);
                } else
                    drawMesh(Integer.MIN_VALUE, Integer.MIN_VALUE, carModel, carModel, triVertices, j, false, 0, false, 0, false);
            }
            if (currSrcClr > 0) currSrcClr--;
        } while (--j > startSegment);

        for (; k >= 0; k--) {
            TrackObject object = objectList.get(k);
            projectObject(object, carVerts);
            object.render(carVerts, _g);
        }

    }

    private static boolean isLayerActive(TrackLayer layer, int trackCounter) {
        if (layer != null && layer.startSegment <= trackCounter && trackCounter <= layer.endSegment) return true;
        else return false;
    }

    private void drawLayer(TrackLayer layer, int clr1, int clr2, int index[], int j, int k, int l, int i1, int j1) {
        boolean visible = (layer.flags & 0x2000) == 0;
        if ((j % layer.interval) != 0) return;
        if ((layer.flags & 0x80) != 0) {
            drawMesh(layer.startSegment, layer.endSegment, layer.model, layer.model, index, j, layer.solidColor, clr2, layer.solidColor, clr1, visible);
            return;
        }
        if ((layer.flags & 0x300) == 0x300) {
            drawMesh(layer.startSegment, layer.endSegment, layer.model, layer.modelRight, index, j, layer.solidColor, clr2, layer.solidColorRight, clr1, visible);
            return;
        }
        if ((layer.flags & 0x100) != 0) {
            renderer.setColor(clr1);
            renderer.fillRect(k, l < i1 ? l : i1, viewWidth - k, j1);
            drawMesh(layer.startSegment, layer.endSegment, layer.model, null, index, j, layer.solidColor, clr2, false, 0, visible);
        }
        if ((layer.flags & 0x200) != 0) {
            renderer.setColor(clr2);
            renderer.fillRect(0, l < i1 ? l : i1, k, j1);
            drawMesh(layer.startSegment, layer.endSegment, null, layer.model, index, j, false, 0, layer.solidColor, clr1, visible);
        }
    }

    private void drawMesh(int i, int j, Model carModel, Model carModel1, int tri[],
                          int trackCount, boolean tri_left_active, int tl_clr, boolean tri_right_active, int tr_clr,
                          boolean layer_invisible_ind) {
        if(carModel != null)
            for (int j1 = carModel.frameFaces.length - 1; j1 >= 0; j1--) {
                boolean left   = carModel.frameFaces[j1][0] < 0;
                int p0 = tri[left ? 0 : 1];
                int p1 = tri[carModel.frameFaces[j1][1] < 0 ? 0 : 1];
                int p2 = tri[carModel.frameFaces[j1][2] < 0 ? 0 : 1];
                if (!layer_invisible_ind || p0 != p1 || p1 != p2 || (left ? i == trackCount : j == trackCount + 1)) {
                    int i2 = FixedMath.abs(carModel.frameFaces[j1][0]) - 1;
                    int j2 = trackPoints[p0][3].x - FixedMath.mul(segmentScale[p0], carModel.frameTimes[i2 * 3]);
                    int k2 = trackPoints[p0][3].z + FixedMath.mul(segmentScale[p0], carModel.frameTimes[i2 * 3 + 2]);
                    int l2 = trackPoints[p0][3].y;
                    i2 = FixedMath.abs(carModel.frameFaces[j1][1]) - 1;
                    int i3 = trackPoints[p1][3].x - FixedMath.mul(segmentScale[p1], carModel.frameTimes[i2 * 3]);
                    int j3 = trackPoints[p1][3].z + FixedMath.mul(segmentScale[p1], carModel.frameTimes[i2 * 3 + 2]);
                    int k3 = trackPoints[p1][3].y;
                    i2 = FixedMath.abs(carModel.frameFaces[j1][2]) - 1;
                    int l3 = trackPoints[p2][3].x - FixedMath.mul(segmentScale[p2], carModel.frameTimes[i2 * 3]);
                    int i4 = trackPoints[p2][3].z + FixedMath.mul(segmentScale[p2], carModel.frameTimes[i2 * 3 + 2]);
                    int j4 = trackPoints[p2][3].y;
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
                    int k2 = FixedMath.abs(carModel1.frameFaces[k1][0]) - 1;
                    int l2 = trackPoints[p0][3].x + FixedMath.mul(segmentScale[p0], carModel1.frameTimes[k2 * 3]);
                    int i3 = trackPoints[p0][3].z + FixedMath.mul(segmentScale[p0], carModel1.frameTimes[k2 * 3 + 2]);
                    int j3 = trackPoints[p0][3].y;
                    k2 = FixedMath.abs(carModel1.frameFaces[k1][1]) - 1;
                    int k3 = trackPoints[p1][3].x + FixedMath.mul(segmentScale[p1], carModel1.frameTimes[k2 * 3]);
                    int l3 = trackPoints[p1][3].z + FixedMath.mul(segmentScale[p1], carModel1.frameTimes[k2 * 3 + 2]);
                    int i4 = trackPoints[p1][3].y;
                    k2 = FixedMath.abs(carModel1.frameFaces[k1][2]) - 1;
                    int j4 = trackPoints[p2][3].x + FixedMath.mul(segmentScale[p2], carModel1.frameTimes[k2 * 3]);
                    int k4 = trackPoints[p2][3].z + FixedMath.mul(segmentScale[p2], carModel1.frameTimes[k2 * 3 + 2]);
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

    public final void onKeyPressed(int key) {
        if (key == 15 || key == 13) {
            gameOver = true;
            GameStage.clearInput();
            return;
        }
        if (cooldown <= 0 && freezeTimer <= 0) {
            inputMask = keyToMask(key);
            inputState |= inputMask;
        }
    }

    public final void onKeyReleased(int key) {
        int mask = keyToMask(key);
        inputState &= ~mask;
    }

    private static int keyToMask(int key) {
        return switch (key) {
            case 6, 16 -> 0x01;
            case 5, 19 -> 0x02;
            case 7, 20 -> 0x04;
            case 3, 17 -> 0x08;
            case 9, 18 -> 0x10;
            default -> 0;
        };
    }

    protected final void endGame() {
        GameStage.clearInput();
        gameOver = true;
        state = 3;
    }

    protected final void restartGame() {
        GameStage.clearInput();
        gameOver = false;
        pendingSound = BaseGame.getMode(1) == 0 ? 1 : -1;
        state = 2;
    }

    protected static void setReady(int i) {
        ready = i;
    }

    public static boolean toggleCheat(int code) {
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

    public final void updateCheatMenu() {
        if (inputMask != 0) {
            if (inputMask == 8) {
                if (--cheatCursor < 0) {
                    cheatCursor = 0;
                }
                if (cheatScroll > cheatCursor) {
                    cheatScroll = cheatCursor;
                }
            } else if (inputMask == 16) {
                if (++cheatCursor > cheatLabels.length - 1) {
                    cheatCursor = cheatLabels.length - 1;
                }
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
                            if (step == 0) {
                                cheatMenu = false;
                                GameResults.finish(cheatValues[0] + 1);
                                if (level < 14) {
                                    if (!PlayerStats.bonusUnlocked) {
                                        enemyBonus = (short) GameResults.adjustBonus(enemyBonus /= 2);
                                        dataBonus = (short) GameResults.adjustBonus(dataBonus /= 2);
                                        objectiveBonus = (short) GameResults.adjustBonus(objectiveBonus /= 2);
                                    }
                                    newExperience += enemyBonus + dataBonus;
                                }
                                break;
                            }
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
                            cheatValues[cheatCursor] += step * cheatValues[3];
                            if (cheatValues[cheatCursor] < 0) {
                                cheatValues[cheatCursor] = 0;
                            }
                            newExperience = cheatValues[cheatCursor];
                            break;
                        case 3:
                            cheatValues[cheatCursor] += step * 50;
                            break;
                        case 4:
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
                                enemyBonus = (short) (enemiesKilled * (enemyBonusPool / totalEnemies));
                            }
                            break;
                        case 5:
                            if (step == 1) {
                                cheatValues[cheatCursor]++;
                                if (cheatValues[cheatCursor] >= totalData) {
                                    cheatValues[cheatCursor] = totalData;
                                }
                            } else if (step == -1) {
                                cheatValues[cheatCursor]--;
                                if (cheatValues[cheatCursor] <= 0) {
                                    cheatValues[cheatCursor] = 0;
                                }
                            }
                            dataCollected = (byte) cheatValues[cheatCursor];
                            if (level < 14 && stage != 11 && stage != 4) {
                                dataBonus = (short) (dataCollected * valueTables[38][0]);
                            }
                            break;
                        case 6:
                            if (step == 1) {
                                cheatValues[cheatCursor]++;
                                if (cheatValues[cheatCursor] > 1) {
                                    cheatValues[cheatCursor] = 1;
                                }
                                objectiveCompleted = true;
                                break;
                            }
                            if (step == -1) {
                                cheatValues[cheatCursor]--;
                                if (cheatValues[cheatCursor] < 0) {
                                    cheatValues[cheatCursor] = 0;
                                }
                                objectiveCompleted = false;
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

    public final void drawCheatMenu(GameGraphics g) {
        g.setClip(0, 0, BaseGame.screenWidth, BaseGame.screenHeight);
        g.setColor(0xFF0000);
        int y = 20;
        int lineHeight = PlatformUtil.fontHeight(0);
        int bottom = BaseGame.screenHeight - 20 - lineHeight * 2 - 5;
        for (int row = cheatScroll; row < cheatLabels.length && y < bottom; row++) {
            if (row == cheatCursor) {
                g.setColor(0xFFFF00);
                g.fillRect(10, y, 10, 10);
                g.fillRect(BaseGame.screenWidth - 20, y, 10, 10);
            } else {
                g.setColor(0x00FF00);
            }
            g.drawString(0, cheatLabels[row], BaseGame.screenWidth >> 1, y, 17);
            if (cheatLabels[row] == "ENEMIES KILLED") {
                g.drawString(0, "max: " + totalEnemies, (BaseGame.screenWidth >> 1) + FontRenderer.stringWidth(0, cheatLabels[row]), y,
                        17);
            } else if (cheatLabels[row] == "DATA COLLECTED") {
                g.drawString(0, "max: " + totalData, (BaseGame.screenWidth >> 1) + FontRenderer.stringWidth(0, cheatLabels[row]), y,
                        17);
            }
            int valueY = y + (lineHeight + 5);
            String value;
            switch (row) {
                case 0:
                    {
                        String result = "";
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
            g.drawString(0, value, BaseGame.screenWidth >> 1, valueY, 17);
            y = valueY + (lineHeight + 10);
            cheatLast = row;
        }
    }

    protected void onFrameEnd() {
    }

    public boolean resetState() {
        ready = 0;
        pendingCount = 0;
        return true;
    }

    public void setIdle() {
        state = 0;
    }

    public abstract void tick();

    public final boolean isTickReady() {
        if (!gameOver) {
            tick();
            PlatformUtil.markPaused();
        }
        if (ready != 0) return true;
        return false;
    }

    public final void onResumed() {
        onFrameEnd();
    }

    protected final void buildObjects(int objects[][], Model aModels[]) {
        int count = objects.length;
        trackObjects[1] = new TrackObject[count];
        for (int i = 0; i < count; i++) {
            trackObjects[1][i] = new MeshObject((byte)1);
            MeshObject obj = (MeshObject)trackObjects[1][i];
            Model model = aModels[objects[i][0]];
            obj.vertices = model.frameTimes;
            obj.pos.x = objects[i][1];
            obj.pos.y = objects[i][2];
            obj.pos.z = objects[i][3];
            obj.unitScale = objects[i][6];
            obj.level = (byte)objects[i][4];
            obj.faceIndices = model.frameFaces;
            int count2 = obj.faceIndices.length;
            obj.faceIndex = new byte[count2];
            for (byte k = 0; k < count2; k++) obj.faceIndex[k] = k;
            obj.sortKeys = null;
            obj.maxDistance = model.frameCount;
            obj.defaultOrder = model.frameVertices[objects[i][5]];
        }

    }

    public static void drawLoadingScreen(GameGraphics g) {
        g.setClip(0, 0, BaseGame.screenWidth, BaseGame.screenHeight);
        g.drawImage(BaseGame.images[0], BaseGame.screenWidth, BaseGame.screenHeight, 40);
    }

    public static final void drawBackdrop(GameGraphics g) {
        Backdrop.draw(g);
    }

    protected static void updateCamera(int input) {
        int effectiveCurve = 0;

        if (input == 6) {
            input = 0;
        }

        // Estimate how sharply the track bends ahead of the player
        int maxPreview = 8;
        int look;
        if ((look = ((TrackObject) player).segmentIndex - maxPreview >> 2) > 0) {
            int j2 = trackPoints[look % segmentCount][0].x >> 14;
            int j3 = trackPoints[look % segmentCount][0].y >> 14;
            int lx = j2, ly = j3;
            int intro13Curve = 0, intro14Curve = 0;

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
            for (int k3 = look + 1; k3 < look + maxPreview - 1; k3++) {
                int segIdx = k3 % segmentCount;
                curvePower += computeCross(intro13Curve, intro14Curve, trackPoints[segIdx][0].x >> 14, trackPoints[segIdx][0].y >> 14, j2, j3);
            }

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

        int k1 = player.throttleAccel + effectiveCurve;
        int i2 = -carOffset + (effectiveCurve << 2);
        int j2 = carOffset + (effectiveCurve << 2);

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
            if (player.steer > 0) player.steer--;
            if (player.steer < 0) player.steer++;

            if (effectiveCurve != 0 && Math.abs(k1) < 5) {
                k1 = effectiveCurve * 5;
            }
        }

        // Clamp lateral movement
        if (k1 >= j2) k1 = j2;
        if (k1 <= i2) k1 = i2;
        player.throttleAccel = k1;

        Player taxiPlayer = player;
        int i3 = taxiPlayer.targetSegment + 1;

        int savedZ3 = taxiPlayer.targetAngle.z;
        taxiPlayer.targetAngle.set(getSegmentPoint(i3, player.throttleAccel)).subtract(taxiPlayer.pos).normalize2();
        taxiPlayer.targetAngle.z = savedZ3;

        if (player.speed < player.phase) {
            player.speed += player.formationSlot;
            if (player.speed > player.phase) player.speed = player.phase;
        } else if (player.speed > player.phase) {
            player.speed -= player.formationSlot;
            if (player.speed < player.phase) player.speed = player.phase;
        }

    }

    public static final int computeCross(int i, int j, int k, int l, int i1, int j1) {
        return -j * (k - i1) + i * (l - j1);
    }

    public static Vec3 getSegmentPoint(int segmentCounter, int depth) {
        segmentCounter %= segmentCount;
        resultVec.set(trackPoints[segmentCounter][0]);
        if (depth > 0) {
            depth = FixedMath.percent(rollScale, depth);
            rotVec.set(trackPoints[segmentCounter][2].y, -trackPoints[segmentCounter][2].x, 0);
            resultVec.addScaled(rotVec, depth);
        } else if (depth < 0) {
            depth = FixedMath.percent(rollScale, FixedMath.abs(depth + 1));
            rotVec.set(-trackPoints[segmentCounter][2].y, trackPoints[segmentCounter][2].x, 0);
            resultVec.addScaled(rotVec, depth);
        }
        return resultVec;
    }

    public static void updateObjectHeight(TrackObject trackObject) {
        trackObject.segmentIndex += 3;
        if (trackObject.segmentIndex > currentSegment) trackObject.segmentIndex = currentSegment;
        tmpVecC.set(trackPoints[trackObject.segmentIndex % segmentCount][0]).subtract(trackObject.pos);
        long l = FixedMath.squaredLength3(tmpVecC.x, tmpVecC.y, tmpVecC.z);
        while (trackObject.segmentIndex - 1 >= minSegment) {
            tmpVecC.set(trackPoints[(trackObject.segmentIndex - 1) % segmentCount][0]).subtract(trackObject.pos);
            long i1 = FixedMath.squaredLength3(tmpVecC.x, tmpVecC.y, tmpVecC.z);
            if (i1 > l) break;
            trackObject.segmentIndex--;
            l = i1;
        }

        int i = trackObject.segmentIndex % segmentCount;
        rightVec.set(trackPoints[i][2]);
        tmpVecD.set(rightVec.y, -rightVec.x, 0);
        workVec.set(trackObject.pos).subtract(trackPoints[i][0]);
        if ((FixedMath.mul(tmpVecD.x, workVec.y) - FixedMath.mul(tmpVecD.y, workVec.x)) < 0) {
            trackObject.targetSegment = trackObject.segmentIndex;
            if (trackObject.segmentIndex == minSegment) trackObject.renderSegs = trackObject.segmentIndex;
            else trackObject.renderSegs = trackObject.segmentIndex - 1;
        } else {
            trackObject.renderSegs = trackObject.segmentIndex;
            if (trackObject.segmentIndex == currentSegment) trackObject.targetSegment = trackObject.segmentIndex;
            else trackObject.targetSegment = trackObject.segmentIndex + 1;
        }
    }

    public static void updatePlayerPhysics(Player player) {
        int s = player.renderSegs % segmentCount;
        rightVec.set(trackPoints[s][2]);
        tmpVecD.set(player.pos).subtract(trackPoints[s][0]);
        int i1 = FixedMath.mul(tmpVecD.x, rightVec.x) - FixedMath.mul(tmpVecD.y, -rightVec.y);
        int j1 = FixedMath.mul(tmpVecD.x, -rightVec.y) + FixedMath.mul(tmpVecD.y, rightVec.x);
        if (!player.airborne) {
            if (FixedMath.abs(j1) >= clipRight) {
                player.setPhase(5);
                carOffset = 70;
                edgeTimer = 6;
            } else if (--edgeTimer < 0) {
                if (FixedMath.abs(j1) > FixedMath.percent(clipRight, 95)) {
                    carOffset = 80;
                    edgeTimer = 3;
                } else if (FixedMath.abs(j1) > FixedMath.percent(clipRight, 90)) {
                    carOffset = 90;
                } else if (FixedMath.abs(j1) > FixedMath.percent(clipRight, 80)) {
                    carOffset = 110;
                } else {
                    carOffset = 140;
                }
            }
        } else if (FixedMath.abs(j1) > clipRight) {
            int j2 = turnRate;
            i1 += i1 - FixedMath.mul(FixedMath.div(j2, FixedMath.abs(j1)), i1);
            int k2 = j1 < 0 ? -j2 : j2;
            tmpVecD.x = FixedMath.mul(i1, rightVec.x) - FixedMath.mul(k2, rightVec.y);
            tmpVecD.y = FixedMath.mul(i1, rightVec.y) + FixedMath.mul(k2, rightVec.x);
            int flightVecSavedZ = ((Vehicle)player).scratch.z;
            ((Vehicle)player).scratch.set(trackPoints[((TrackObject)player).segmentIndex % segmentCount][2]);
            ((Vehicle)player).scratch.z = flightVecSavedZ;
            ((Vehicle)player).scratch.normalize3();
            player.targetAngle.set(((Vehicle)player).scratch);
        }
        int l1 = FixedMath.mul(rightVec.z, i1) + trackPoints[s][0].z;
        tmpVecD.add(trackPoints[s][0]);
        player.pos.set(tmpVecD);
        if (player.pos.z <= l1 + clearance) player.pos.z = l1;
    }

    public static void clampObjectHeight(TrackObject object) {
        int s = object.renderSegs % segmentCount;
        rightVec.set(trackPoints[s][2]);
        tmpVecD.set(object.pos).subtract(trackPoints[s][0]);
        int i1 = FixedMath.mul(tmpVecD.x, rightVec.x) - FixedMath.mul(tmpVecD.y, -rightVec.y);
        int j1 = FixedMath.mul(rightVec.z, i1) + trackPoints[s][0].z;
        if (object.pos.z <= j1 + clearance) object.pos.z = j1;
    }

    protected final void updateCameraPose(Vec3 look, Vec3 at) {
        eyePos.set(look);
        smoothedPos.set(at);

        // Scale shake output directly from remaining timer
        if (shakeTimer > 0) {
            shakeTimer -= 6553;
            if (shakeTimer < 0) shakeTimer = 0;
            else {
                smoothedPos.negate();
                eyePos.addScaled(smoothedPos, shakeTimer);
                smoothedPos.set(at);
            }
        }

        if (impactTimer > 0) {
            impactTimer -= 3276;
            if (impactTimer < 0) impactTimer = 0;
        }

        // Calculate view direction
        workVec.set(smoothedPos);
        workVec.negate();
        workVec.scale(cameraDistance);
        workVec.add(0, 0, altitude - impactTimer);

        int upSign = upVec.cross2D(workVec) >= 0 ? 0 : 1;
        workVec.subtract(upVec);
        int len = FixedMath.length(workVec.x, workVec.y, workVec.z);

        // Determine scaling factor
        int limitA = trackTo != null ? trackTo.viewDistance : maxDepth;
        int lenScale = lanesA.length - 1;
        int lanesLast = lanesB.length - 1;

        if (len >= limitA) {
            workVec.x = FixedMath.div(workVec.x, len);
            workVec.y = FixedMath.div(workVec.y, len);
            workVec.z = FixedMath.div(workVec.z, len);
            workVec.scale(limitA);
        } else {
            lenScale = FixedMath.mul(FixedMath.div(lenScale << 16, limitA), len) >> 16;
            lanesLast = FixedMath.mul(FixedMath.div(lanesLast << 16, limitA), len) >> 16;
        }

        // Update camera position
        upVec.add(workVec);
        workVec.set(upVec);
        trackOrigin.set(eyePos);
        trackOrigin.add(workVec);
        trackOrigin.z += tilt - (impactTimer >> 2);

        // Update rotation matrices
        workVec.negate();
        workVec.normalize3();
        cameraForward.set(workVec);

        rotW = FixedMath.length2D(cameraForward.x, cameraForward.y);
        rotX = FixedMath.div(cameraForward.x, rotW);
        rotY = FixedMath.div(cameraForward.y, rotW);
        rotZ = -cameraForward.z;
        horizonY = FixedMath.mul(horizonScale, rotZ);

        // Update parallax scrolling
        if (len != 0 && carSprite != null) {
            scrollOffsetX = (upSign != 0 ? (scrollOffsetX - lanesA[lenScale]) : (scrollOffsetX + lanesA[lenScale])) % (tileWidth << 16);
            if (scrollOffsetX < 0) scrollOffsetX += tileWidth << 16;
        }

        if (len != 0 && wallSprite != null) {
            scrollOffsetY = (upSign != 0 ? (scrollOffsetY - lanesB[lanesLast]) : (scrollOffsetY + lanesB[lanesLast])) % (tileHeight << 16);
            if (scrollOffsetY < 0) scrollOffsetY += tileHeight << 16;
        }
    }

    public static void setCameraFromPlayer(Player player) {
        upVec.set(((Vehicle)player).scratch);
        upVec.negate();
        upVec.scale(cameraDistance);
        upVec.add(0, 0, altitude);
    }

    public static void checkVisibility(Player player) {
        player.flipped = toScreenX(((TrackObject)player).screenPos.x) > (BaseGame.screenWidth >> 1);
    }

    public final void buildVehicles(int aiObjects[][], Model aModels[]) {
        int count = aiObjects.length;
        trackObjects[2] = new TrackObject[count];
        for (int i = 0; i < count; i++) {
            byte byte0 = (byte)aiObjects[i][4];
            if (byte0 == 17 || byte0 == 16) {
                trackObjects[2][i] = new Player(byte0);
                ((Player)trackObjects[2][i]).variant = (byte)aiObjects[i][5];
            } else trackObjects[2][i] = new Vehicle();
            Vehicle npcCar = (Vehicle)trackObjects[2][i];
            Model model = aModels[aiObjects[i][0]];
            npcCar.pos.x = aiObjects[i][1];
            npcCar.pos.y = aiObjects[i][2];
            npcCar.pos.z = aiObjects[i][3];
            npcCar.level = (byte)aiObjects[i][4];
            npcCar.maxDistance = model.frameCount;
            npcCar.modelId = model.flags;
            ModelLoader.preload(model.flags);
        }

    }

    public static void readModel(DataReader r1, Model model) {
        r1.readByte();
        model.frameCount = r1.readInt();
        short vertexCount = r1.readShort();
        model.frameTimes = new int[vertexCount * 3];
        for (int vertexIdx = 0; vertexIdx < vertexCount; vertexIdx++) {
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

    public static void readModelVersioned(DataReader reader, Model model, int version) {
        if (version == 0 || version == 1) {
            reader.readByte();
            model.frameCount = reader.readInt();
            short s = reader.readShort();
            if (s > 127) {
                new StringBuffer().append("!!!!!!ERROR!!!!!! Object has ").append(s).append(" vertices, MAX IS 127 !!!!!.").toString();
                return;
            }
            if (s > maxVerts) maxVerts = s;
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
            model.flags = reader.readByte();
            short tag = reader.readShort();
            for(int k = 0; k < tag; k++) {
                byte attrval = reader.readByte();
                switch (attrval) {
                    case 0:
                        model.frameCount = reader.readInt();
                        break;

                    case 1:
                        model.isLoaded = reader.readBoolean();
                        break;
                }
            }

        }
    }

    public static void drawHud(GameGraphics g) {
        g.setClip(0, 0, BaseGame.screenWidth, BaseGame.screenHeight);
        int hudLabelXPos        = BaseGame.images[3].image.getWidth();
        int hudLabelXPosFlipped = BaseGame.screenWidth - BaseGame.images[4].image.getWidth();
        int engineHeight        = player.getEnergyBar(118);
        int fuelHeight          = player.getHealthBar(118);

        int engineBarWidth = Player.scaleByProgress(PlayerStats.barWidth);
        int frame          = weaponIndex + 6;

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

                int width = progressWidthMax * ((TrackObject)player).segmentIndex / progressMax;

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

        if(reloadRemaining <= 0) {
            g.drawImage(BaseGame.images[20 + weaponIndex], hudLabelXPosFlipped - 31, 10, 20);
            g.setColor(0xFFFFFF);
        } else {
            g.drawImage(BaseGame.images[frame], hudLabelXPosFlipped - 31, 10, 20);
            g.setClip(hudLabelXPosFlipped - 31, 10, 30, 30 * (reloadTimes[weaponIndex] - reloadRemaining) / reloadTimes[weaponIndex]);
            g.drawImage(BaseGame.images[frame + 7], hudLabelXPosFlipped - 31, 10, 20);
        }

        g.setClip(0, 0, BaseGame.screenWidth, BaseGame.screenHeight);
        if (stage != 4 && stage != 11) {
            FontRenderer.drawString(0, hudLabel, BaseGame.images[3].image.getWidth() + 2 + 23, 15, 20);
        }
        if(bonusTimer > 0) {
            int len = Integer.toString(score).length();
            CodecUtil.drawNumber(BaseGame.images[39], score, len + 1, BaseGame.screenWidth - 30, yOffset, 0, false);
            if (showTip) {
                FontRenderer.drawString(2, BaseGame.strings[88], BaseGame.screenWidth - FontRenderer.stringWidth(2, BaseGame.strings[88]) - 15, yOffset + BaseGame.images[39].image.getHeight() + 5, 20);
            }
            yOffset -= 2;
        }
    }

    public static void drawSpeedometer(int i, int j, int k, GameGraphics g) {
        int width = BaseGame.images[3].image.getWidth();
        int right = BaseGame.screenWidth - BaseGame.images[4].image.getWidth();
        g.setColor(0x81EE);
        g.fillRect(width, 6, PlayerStats.barWidth, 3);

        g.drawLine(width, 0, right, 0);
        g.setColor(0);
        g.fillRect(width, 2, PlayerStats.barWidth, 4);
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

        if(ammoType-- <= 0 || flashTimer % 2 != 0) {
            int l3;
            if ((l3 = j / 39) == 0) {
                if (flashTimer % 3 == 0) {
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

    public static final void drawHudFrame(GameGraphics g, int i) {
        g.drawImage(BaseGame.images[40], i + 2, 11, 20);
    }

    public final void drawRoad(GameGraphics g) {
        if (carSprite == null) return;
        int roadY = toScreenY(horizonY) + horizonCPs[stage];
        g.setClip(0, 0, viewWidth, viewHeight);
        g.setColor(colorPools);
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
            int wallY = toScreenY(horizonY) + wallOffsets[stage];
            int wallX = (scrollOffsetY >> 16) + xOffsetA;
            while(wallX > 0) wallX -= tileHeight;
            do {
                g.drawImage(wallSprite, wallX, wallY, 36);
            }
            while ((wallX += tileHeight) < viewWidth);
        }

    }

    public static final void requestSound(int sound) {
        if (BaseGame.getMode(1) == 1 && BaseGame.getMode(0) != 0 && sound > pendingSound) {
            pendingSound = sound;
        }
    }

    public static void updateSound() {
        if (pendingSound != -1) {
            long now = PlatformUtil.currentTime();
            // A lower-priority sound waits until the current one has played out
            if (currentSound >= 0 && pendingSound < currentSound && now - lastSoundTime < soundDurations[currentSound]) {
                return;
            }
            lastSoundTime = now;
            currentSound = pendingSound;
            SoundPlayer.play(pendingSound);
            pendingSound = -1;
        }
    }

}
