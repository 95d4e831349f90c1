/**
 * A track interval: a stretch of the track (start..end, 16.16 track positions) where a definition applies.
 * The flag bits select what GameStage draws there: gate, ground colours, road cross-section, walls,
 * a rectangle at the horizon, a background change and a camera limit.
 * Placements are read by readFrom, definitions by readInto, and link copies a definition into a placement.
 */
public final class Interval {
    /**
     * loadModel builds its resource path from the second entry followed by the decimal id, so id 3
     * opens "/f3".
     */
    static String[] prefixes = {"/o", "/f", "/v"};

    int start;
    int end;
    int index;
    boolean active;
    int startSegment;
    int endSegment;
    int flags;
    /**
     * Stays 1 until readInto overwrites it from the stream.
     */
    int interval = 1;
    FrameData model;
    FrameData modelRight;
    boolean solidColor;
    boolean solidColorRight;
    int[] valuesA;
    int[] valuesB;
    int defaultA;
    int defaultB;
    FrameData frameSetC;
    FrameData frameSetD;
    int spriteX;
    int spriteY;
    int color;
    int viewDistance;
    Image2 spriteA;
    Image2 spriteB;
    boolean altA;
    boolean altB;
    /**
     * Stays -1 until readInto reads a value.
     */
    int colorIndex = -1;

    /**
     * Reads only the placement part (int start, int end, signed short index) and leaves every
     * definition field alone; it returns this so it can be chained.
     */
    public final Interval readFrom(DataReader reader) {
        this.start = reader.readInt();
        this.end = reader.readInt();
        this.index = reader.readShort();
        return this;
    }

    /**
     * Fields are read back to back with no tags, so this order must match the stream exactly. One
     * skipped or extra read shifts every later value.
     */
    public final Interval readInto(DataReader reader) {
        this.flags = reader.readInt();
        this.interval = reader.readShort();
        this.model = loadModel(reader.readByte());
        this.modelRight = loadModel(reader.readByte());
        this.solidColor = reader.readByte() != 0;
        this.solidColorRight = reader.readByte() != 0;
        this.valuesA = CodecUtil.readIntArray(reader);
        // An empty array is stored as null, so users need only a null check to tell that there are
        // no values.
        if (this.valuesA.length == 0) {
            this.valuesA = null;
        }
        this.valuesB = CodecUtil.readIntArray(reader);
        if (this.valuesB.length == 0) {
            this.valuesB = null;
        }
        this.defaultA = reader.readInt();
        this.defaultB = reader.readInt();
        this.frameSetC = loadModel(reader.readByte());
        this.frameSetD = loadModel(reader.readByte());
        this.spriteX = reader.readInt();
        this.spriteY = reader.readInt();
        this.color = reader.readInt();
        this.viewDistance = reader.readInt();
        short id;
        // A negative id means no image; otherwise the image comes from MenuScreen.loadTextImage.
        this.spriteA = (id = reader.readShort()) < 0 ? null : MenuScreen.loadTextImage(id);
        this.spriteB = (id = reader.readShort()) < 0 ? null : MenuScreen.loadTextImage(id);
        this.altA = reader.readByte() != 0;
        this.altB = reader.readByte() != 0;
        this.colorIndex = reader.readInt();
        return this;
    }

    /**
     * A negative id returns null without opening anything. Otherwise it fills a new FrameData
     * through GameStage.readModel and closes the reader afterwards.
     */
    private static FrameData loadModel(int id) {
        if (id < 0) {
            return null;
        }
        FrameData model = new FrameData();
        DataReader reader = PlatformUtil.openResource(new StringBuffer().append(prefixes[1]).append(id).toString());
        GameStage.readModel(reader, model);
        reader.close();
        return model;
    }

    /**
     * Only references are copied, so the placement shares models, arrays and images with the
     * definition. The placement's start, end, index, active and segment fields are kept.
     */
    public static void link(Interval def, Interval layer) {
        layer.flags = def.flags;
        layer.interval = def.interval;
        layer.model = def.model;
        layer.modelRight = def.modelRight;
        layer.solidColor = def.solidColor;
        layer.solidColorRight = def.solidColorRight;
        layer.valuesA = def.valuesA;
        layer.valuesB = def.valuesB;
        layer.defaultA = def.defaultA;
        layer.defaultB = def.defaultB;
        layer.frameSetC = def.frameSetC;
        layer.frameSetD = def.frameSetD;
        layer.spriteX = def.spriteX;
        layer.spriteY = def.spriteY;
        layer.color = def.color;
        layer.viewDistance = def.viewDistance;
        layer.spriteA = def.spriteA;
        layer.spriteB = def.spriteB;
        layer.altA = def.altA;
        layer.altB = def.altB;
        layer.colorIndex = def.colorIndex;
    }

    /**
     * Clears only object references; flags, counts and other scalars keep their values. Other
     * intervals linked to the same objects still hold them.
     */
    public final void release() {
        this.model = null;
        this.modelRight = null;
        this.frameSetC = null;
        this.frameSetD = null;
        this.valuesA = null;
        this.valuesB = null;
        this.spriteA = null;
        this.spriteB = null;
    }
}
