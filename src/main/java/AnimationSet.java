/*
 * Loads animation data from one .anj resource per requested id, stores it in parallel arrays
 * indexed by sprite slot, and draws composed frames from shared images. The constructor reads each
 * file into a byte buffer and parses it with loadSprite. The read methods all move one shared
 * position cursor through that buffer. Each distinct image name is then loaded once through
 * PackedImageLoader. Callers turn an id into a slot with idIndex and an action into a slot with
 * actionFrameIndex, then pass both, with a step number, to the accessors or drawFrame. After
 * release, these calls find null tables.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimationSet {

    /**
     * Indexed by the values in imageIndex, so several sprites can draw from the same entry.
     */
    private Image[] images;
    PackedImageLoader imageLoader;
    private InputStream stream;
    private int dataLength;
    private byte[] data;
    /**
     * Read cursor into data, shared by every read method; each one advances it by exactly the
     * bytes it consumes.
     */
    private int position;
    private String currentName;
    private int spriteCount;
    /**
     * Copy of the first spriteCount ids given to the constructor; slot i here is slot i in every
     * per-sprite table below.
     */
    private short[] idTable;
    private int imageCount;
    private String[] spriteNames;
    private String frameName;
    private String[] imageNames;
    private int[] imageIndex;
    /**
     * Per sprite, one rectangle per image cell, stored as left, top, width and height; drawFrame
     * indexes these by a part's first short.
     */
    private int[] frameTotal;
    private int[][] frameOffsetX;
    private int[][] frameOffsetY;
    private int[][] frameWidth;
    private int[][] frameHeight;
    /**
     * Per sprite, the number of composed frames; the layer, frameMap and part tables have this
     * length, and actionFrameIdx values index them.
     */
    private int[] layerCount;
    private int[][] layerX;
    private int[][] layerY;
    private int[][] layerW;
    private int[][] layerH;
    private int[][] frameMapX;
    private int[][] frameMapY;
    private int[][] frameMapW;
    private int[][] frameMapH;
    private short[][] partX;
    private short[][] partY;
    private int[][] partCount;
    /**
     * Per sprite, per composed frame, per part, the four shorts in file order: drawFrame uses the
     * first as a cell index, the second as x offset and the third as y offset, while the fourth's
     * sign sets partFlip.
     */
    private short[][][] partImageX;
    private short[][][] partImageY;
    private short[][][] partClipX;
    private short[][][] partClipY;
    private boolean[][][] partFlip;
    /**
     * Per sprite, per action: actionFrames holds an ACTION_NAMES position, actionTimes the step
     * count, actionFrameIdx the composed frame for each step, and actionFrameTicks a tick count.
     */
    private int[] actionCount;
    private int[][] actionFrames;
    private int[][] actionTimes;
    private short[][][] actionFrameIdx;
    private byte[][] actionFrameTicks;
    /**
     * Scratch values for drawFrame's loop, overwritten on every call.
     */
    private int currentFrame;
    private int currentPart;

    /**
     * idTableRef must hold at least count entries, and each of them must appear in
     * GameConstants.ID_TABLE, or the copy or nameForId throws.
     */
    public AnimationSet(int count, short[] idTableRef) {

        this.spriteCount = count;
        this.idTable = new short[spriteCount];
        for (int spriteIndex = 0; spriteIndex < this.spriteCount; spriteIndex++) {
            this.idTable[spriteIndex] = idTableRef[spriteIndex];
        }
        // Starting at zero makes loadSprite store the first image name as new.
        this.imageCount = 0;
        this.allocateArrays(count);
        for (int spriteIndex = 0; spriteIndex < count; spriteIndex++) {
            // For example, id 22 gives "c", so the resource read is "c.anj".
            this.currentName = nameForId(idTableRef[spriteIndex]);
            try {
                // First pass counts the bytes, second pass reads them
                this.stream = this.getClass().getResourceAsStream(
                        new StringBuffer().append(currentName).append(".anj")
                                .toString());
                // getResourceAsStream gives no length, so the size comes from reading to the end;
                // the stream is then reopened because the first one is used up.
                this.dataLength = 0;
                while (this.stream.read() != -1) {
                    dataLength++;
                }
                this.stream.close();
                this.stream = this.getClass().getResourceAsStream(
                        new StringBuffer().append(currentName).append(".anj")
                                .toString());
                this.data = new byte[dataLength];
                // A single read may return fewer bytes than asked for, so readFully fills the buffer.
                new DataInputStream(this.stream).readFully(this.data, 0, dataLength);
                this.stream.close();
            } catch (IOException e) {
                // Only a message is printed; loading goes on to loadSprite for this slot.
                System.out.println(new StringBuffer().append(currentName)
                        .append(".anj not exist!").toString());
            }
            // Every reader indexes data from position, and the previous sprite left it at the end
            // of its own file.
            this.position = 0;
            this.loadSprite(spriteIndex);
            // Only the parsed tables are kept; the raw bytes are dropped before the next file is
            // read.
            this.data = null;
        }
        System.gc();
        imageLoader = new PackedImageLoader();
        // Sized by distinct image names found during parsing, which can be fewer than sprites.
        this.images = new Image[imageCount];
        for (int imageNo = 0; imageNo < imageCount; imageNo++) {
            this.images[imageNo] = imageLoader.loadImage(imageNames[imageNo]);
        }
        // The loader and imageNames are dropped here because drawing needs only the images array.
        imageLoader.reset();
        imageLoader = null;
        System.gc();
        this.imageNames = null;
    }

    /**
     * Nulls every table except the scratch ints; afterwards the accessors, idIndex and drawFrame
     * dereference null and throw, so this belongs at the end of the object's use.
     */
    public void release() {

        this.images = null;
        this.idTable = null;
        this.spriteNames = null;
        this.imageNames = null;
        this.imageIndex = null;
        this.frameTotal = null;
        this.frameOffsetX = null;
        this.frameOffsetY = null;
        this.frameWidth = null;
        this.frameHeight = null;
        this.layerCount = null;
        this.layerX = null;
        this.layerY = null;
        this.layerW = null;
        this.layerH = null;
        this.frameMapX = null;
        this.frameMapY = null;
        this.frameMapW = null;
        this.frameMapH = null;
        this.partX = null;
        this.partY = null;
        this.partCount = null;
        this.partImageX = null;
        this.partImageY = null;
        this.partClipX = null;
        this.partFlip = null;
        this.partClipY = null;
        this.actionCount = null;
        this.actionFrames = null;
        this.actionTimes = null;
        this.actionFrameIdx = null;
        this.actionFrameTicks = null;
    }

    private byte readByte() {

        // Returns the signed byte and moves the cursor by one.
        return data[this.position++];
    }

    // Little-endian 16-bit value
    private short readShort() {

        // Adding 256 happens before the mask, so each byte becomes 0..255; bytes 0xFE, 0xFF give
        // 254 + 255*256 = 65534, which the cast turns into -2.
        return (short) ((data[this.position++] + 256 & 0xff) + ((data[this.position++] + 256 & 0xff) << 8));
    }

    // Little-endian 32-bit value
    private int readInt() {

        // Four unsigned bytes, lowest first: 0x10,0,0,0 gives 16, and four 0xFF bytes give -1.
        return (data[this.position++] + 256 & 0xff)
                + ((data[this.position++] + 256 & 0xff) << 8)
                + ((data[this.position++] + 256 & 0xff) << 16)
                + ((data[this.position++] + 256 & 0xff) << 24);
    }

    // Fixed 32-byte, zero-terminated name field
    private String readString() {

        // Always consumes 32 bytes: for "hero" the zero is found at i = 4 after 5 bytes, and 31 -
        // 4 = 27 more are skipped; with no zero, all 32 bytes form the name.
        byte[] temp = new byte[32];
        int i;
        for (i = 0; i < 32; i++) {
            temp[i] = this.readByte();
            if (temp[i] == 0) {
                this.position += 31 - i;
                break;
            }
        }
        // The bytes are decoded with the platform default charset.
        return new String(temp, 0, i);
    }

    /**
     * Linear search of ID_TABLE, returning the NAME_TABLE entry at the same position; an id not in
     * the table runs the index past the end and throws ArrayIndexOutOfBoundsException.
     */
    private String nameForId(short id) {

        int idIndex;
        for (idIndex = 0; id != GameConstants.ID_TABLE[idIndex]; idIndex++) {
        }
        return GameConstants.NAME_TABLE[idIndex];
    }

    /**
     * Returns the position of the name in ACTION_NAMES, so "shot" gives 2; an unknown name runs
     * past the end and throws.
     */
    private int actionIndex(String actionName) {

        int index;
        for (index = 0; !actionName
                .equals(GameConstants.ACTION_NAMES[index]); index++) {
        }
        return index;
    }

    /**
     * Only the outer arrays are made here; loadSprite sizes the inner ones from counts in each
     * file. imageNames needs no more than one slot per sprite because each sprite adds at most one
     * name.
     */
    private void allocateArrays(int spriteCountRef) 
    {
        spriteNames = new String[spriteCountRef];
        imageIndex = new int[spriteCountRef];
        imageNames = new String[spriteCountRef];
        frameTotal = new int[spriteCountRef];
        frameOffsetX = new int[spriteCountRef][];
        frameOffsetY = new int[spriteCountRef][];
        frameWidth = new int[spriteCountRef][];
        frameHeight = new int[spriteCountRef][];
        layerCount = new int[spriteCountRef];
        layerX = new int[spriteCountRef][];
        layerY = new int[spriteCountRef][];
        layerW = new int[spriteCountRef][];
        layerH = new int[spriteCountRef][];
        frameMapX = new int[spriteCountRef][];
        frameMapY = new int[spriteCountRef][];
        frameMapW = new int[spriteCountRef][];
        frameMapH = new int[spriteCountRef][];
        partX = new short[spriteCountRef][];
        partY = new short[spriteCountRef][];
        partCount = new int[spriteCountRef][];
        partImageX = new short[spriteCountRef][][];
        partImageY = new short[spriteCountRef][][];
        partClipX = new short[spriteCountRef][][];
        partClipY = new short[spriteCountRef][][];
        partFlip = new boolean[spriteCountRef][][];
        actionCount = new int[spriteCountRef];
        actionFrames = new int[spriteCountRef][];
        actionTimes = new int[spriteCountRef][];
        actionFrameIdx = new short[spriteCountRef][][];
        actionFrameTicks = new byte[spriteCountRef][];
    }

    /**
     * Parses one .anj buffer in strict file order: sprite name, image name, 4 skipped bytes, cell
     * rectangles, composed frames with their parts, then actions. Each read moves the cursor, so
     * reordering any read shifts every later field.
     */
    private void loadSprite(int spriteLoadIndex) {

        int frameIndex;
        int actionNo;
        this.spriteNames[spriteLoadIndex] = this.readString();
        this.frameName = this.readString();
        // Share one image between sprites that name the same file
        this.imageIndex[spriteLoadIndex] = 0;
        // Scans the known names from slot 0; reaching imageCount means the name is new and it is
        // stored there. With names {"hero"}, "worm" stops at 1 and becomes slot 1 with imageCount
        // 2, while "hero" stops at 0 and adds nothing.
        if (this.imageCount != 0) {
            while (!this.frameName
                    .equals(this.imageNames[imageIndex[spriteLoadIndex]])) {
                (this.imageIndex[spriteLoadIndex])++;
                if (imageIndex[spriteLoadIndex] == imageCount) {
                    break;
                }
            }
            if (this.imageIndex[spriteLoadIndex] == this.imageCount) {
                this.imageNames[this.imageIndex[spriteLoadIndex]] = frameName;
                this.imageCount++;
            }
        } else {
            // The first sprite's image always takes slot 0.
            this.imageNames[GameConstants.INDEX_ZERO] = frameName;
            this.imageCount++;
        }
        // Four bytes here are skipped without being read.
        this.position += 4;
        this.frameTotal[spriteLoadIndex] = this.readInt();
        this.frameOffsetX[spriteLoadIndex] = new int[this.frameTotal[spriteLoadIndex]];
        this.frameOffsetY[spriteLoadIndex] = new int[this.frameTotal[spriteLoadIndex]];
        this.frameWidth[spriteLoadIndex] = new int[this.frameTotal[spriteLoadIndex]];
        this.frameHeight[spriteLoadIndex] = new int[this.frameTotal[spriteLoadIndex]];
        for (frameIndex = 0; frameIndex < this.frameTotal[spriteLoadIndex]; frameIndex++) {
            this.frameOffsetX[spriteLoadIndex][frameIndex] = this.readInt();
            this.frameOffsetY[spriteLoadIndex][frameIndex] = this.readInt();
            // The file stores right and bottom edges, so the sizes are derived: left 10 and right
            // 30 give width 20.
            this.frameWidth[spriteLoadIndex][frameIndex] = this.readInt()
                    - this.frameOffsetX[spriteLoadIndex][frameIndex];
            this.frameHeight[spriteLoadIndex][frameIndex] = this.readInt()
                    - this.frameOffsetY[spriteLoadIndex][frameIndex];
        }
        this.layerCount[spriteLoadIndex] = this.readInt();
        this.partX[spriteLoadIndex] = new short[this.layerCount[spriteLoadIndex]];
        this.partY[spriteLoadIndex] = new short[this.layerCount[spriteLoadIndex]];
        this.layerX[spriteLoadIndex] = new int[this.layerCount[spriteLoadIndex]];
        this.layerY[spriteLoadIndex] = new int[this.layerCount[spriteLoadIndex]];
        this.layerW[spriteLoadIndex] = new int[this.layerCount[spriteLoadIndex]];
        this.layerH[spriteLoadIndex] = new int[this.layerCount[spriteLoadIndex]];
        this.frameMapX[spriteLoadIndex] = new int[this.layerCount[spriteLoadIndex]];
        this.frameMapY[spriteLoadIndex] = new int[this.layerCount[spriteLoadIndex]];
        this.frameMapW[spriteLoadIndex] = new int[this.layerCount[spriteLoadIndex]];
        this.frameMapH[spriteLoadIndex] = new int[this.layerCount[spriteLoadIndex]];
        this.partCount[spriteLoadIndex] = new int[this.layerCount[spriteLoadIndex]];
        this.partImageX[spriteLoadIndex] = new short[this.layerCount[spriteLoadIndex]][];
        this.partImageY[spriteLoadIndex] = new short[this.layerCount[spriteLoadIndex]][];
        this.partClipX[spriteLoadIndex] = new short[this.layerCount[spriteLoadIndex]][];
        this.partClipY[spriteLoadIndex] = new short[this.layerCount[spriteLoadIndex]][];
        this.partFlip[spriteLoadIndex] = new boolean[this.layerCount[spriteLoadIndex]][];
        // frameIndex counts composed frames here, not cells.
        for (frameIndex = 0; frameIndex < this.layerCount[spriteLoadIndex]; frameIndex++) {
            // Thirty-two bytes before each composed frame's data are skipped.
            this.position += 32;
            this.partX[spriteLoadIndex][frameIndex] = this.readShort();
            this.partY[spriteLoadIndex][frameIndex] = this.readShort();
            this.layerX[spriteLoadIndex][frameIndex] = this.readInt();
            this.layerY[spriteLoadIndex][frameIndex] = this.readInt();
            this.layerW[spriteLoadIndex][frameIndex] = this.readInt()
                    - layerX[spriteLoadIndex][frameIndex];
            this.layerH[spriteLoadIndex][frameIndex] = this.readInt()
                    - this.layerY[spriteLoadIndex][frameIndex];
            this.frameMapX[spriteLoadIndex][frameIndex] = this.readInt();
            this.frameMapY[spriteLoadIndex][frameIndex] = this.readInt();
            this.frameMapW[spriteLoadIndex][frameIndex] = this.readInt()
                    - this.frameMapX[spriteLoadIndex][frameIndex];
            this.frameMapH[spriteLoadIndex][frameIndex] = this.readInt()
                    - this.frameMapY[spriteLoadIndex][frameIndex];
            // The part count sizes the five part arrays for this composed frame.
            this.partCount[spriteLoadIndex][frameIndex] = this.readInt();
            this.partImageX[spriteLoadIndex][frameIndex] = new short[this.partCount[spriteLoadIndex][frameIndex]];
            this.partImageY[spriteLoadIndex][frameIndex] = new short[this.partCount[spriteLoadIndex][frameIndex]];
            this.partClipX[spriteLoadIndex][frameIndex] = new short[this.partCount[spriteLoadIndex][frameIndex]];
            this.partClipY[spriteLoadIndex][frameIndex] = new short[this.partCount[spriteLoadIndex][frameIndex]];
            this.partFlip[spriteLoadIndex][frameIndex] = new boolean[this.partCount[spriteLoadIndex][frameIndex]];
            for (int partIndex = 0; partIndex < this.partCount[spriteLoadIndex][frameIndex]; partIndex++) {
                this.partImageX[spriteLoadIndex][frameIndex][partIndex] = this
                        .readShort();
                this.partImageY[spriteLoadIndex][frameIndex][partIndex] = this
                        .readShort();
                this.partClipX[spriteLoadIndex][frameIndex][partIndex] = this
                        .readShort();
                this.partClipY[spriteLoadIndex][frameIndex][partIndex] = this
                        .readShort();
                // Any negative fourth short, such as -1, marks the part as flipped.
                if (this.partClipY[spriteLoadIndex][frameIndex][partIndex] < 0) {
                    this.partFlip[spriteLoadIndex][frameIndex][partIndex] = true;
                } else {
                    this.partFlip[spriteLoadIndex][frameIndex][partIndex] = false;
                }
            }
        }
        this.actionCount[spriteLoadIndex] = this.readInt();
        this.actionFrames[spriteLoadIndex] = new int[this.actionCount[spriteLoadIndex]];
        this.actionTimes[spriteLoadIndex] = new int[this.actionCount[spriteLoadIndex]];
        this.actionFrameIdx[spriteLoadIndex] = new short[this.actionCount[spriteLoadIndex]][];
        this.actionFrameTicks[spriteLoadIndex] = new byte[this.actionCount[spriteLoadIndex]];
        for (actionNo = 0; actionNo < this.actionCount[spriteLoadIndex]; actionNo++) {
            this.actionFrames[spriteLoadIndex][actionNo] = this
                    .actionIndex(this.readString());
            // Halves the stored value with a minimum of 1: 7 gives 3, and 1 gives 0 and then 1.
            // Stored values up to 255 give at most 127 and fit the byte.
            this.actionFrameTicks[spriteLoadIndex][actionNo] = (byte) Math.max(
                    1, this.readShort() * 50 / 100);
            this.actionTimes[spriteLoadIndex][actionNo] = this.readInt();
            // Each step holds a composed frame index for the layer, frameMap and part tables.
            this.actionFrameIdx[spriteLoadIndex][actionNo] = new short[this.actionTimes[spriteLoadIndex][actionNo]];
            for (int actionFrame = 0; actionFrame < this.actionTimes[spriteLoadIndex][actionNo]; actionFrame++) {
                this.actionFrameIdx[spriteLoadIndex][actionNo][actionFrame] = this
                        .readShort();
            }
        }
    }

    /**
     * Turns an id into its sprite slot by linear search; an id not passed to the constructor runs
     * past the end and throws.
     */
    public int idIndex(short id) {

        int idIndex;
        for (idIndex = 0; id != this.idTable[idIndex]; idIndex++) {
        }
        return idIndex;
    }

    /**
     * actionIdIndex is an ACTION_NAMES position; the result is that action's slot in this sprite's
     * action list, and an action the sprite lacks runs past the end and throws.
     */
    public int actionFrameIndex(int spriteIdIndex, int actionIdIndex) {
        int actionFrameIndex;
        for (actionFrameIndex = 0; actionIdIndex != this.actionFrames[spriteIdIndex][actionFrameIndex]; actionFrameIndex++) {
        }
        return actionFrameIndex;
    }

    /**
     * Tick count per step of the action, already halved and at least 1 at load time.
     */
    public short frameTicks(int spriteIdIndex, int actionFrameIndex) {
        return this.actionFrameTicks[spriteIdIndex][actionFrameIndex];
    }

    /**
     * Valid step numbers for the other accessors and drawFrame run from 0 to this count minus one.
     */
    public int actionFrameCount(int spriteIdIndex, int actionFrameIndex) {
        return this.actionTimes[spriteIdIndex][actionFrameIndex];
    }

    /**
     * The frameMap and layer accessors first map the step to its composed frame through
     * actionFrameIdx, then return that frame's rectangle value; W and H are sizes derived at load
     * time.
     */
    public int frameMapX(int spriteIdIndex, int actionFrameIndex,
            int frameIndex) {
        return this.frameMapX[spriteIdIndex][this.actionFrameIdx[spriteIdIndex][actionFrameIndex][frameIndex]];
    }

    public int frameMapY(int spriteIdIndex, int actionFrameIndex,
            int frameIndex) {
        return this.frameMapY[spriteIdIndex][this.actionFrameIdx[spriteIdIndex][actionFrameIndex][frameIndex]];
    }

    public int frameMapW(int spriteIdIndex, int actionFrameIndex,
            int frameIndex) {
        return this.frameMapW[spriteIdIndex][this.actionFrameIdx[spriteIdIndex][actionFrameIndex][frameIndex]];
    }

    public int frameMapH(int spriteIdIndex, int actionFrameIndex,
            int frameIndex) {
        return this.frameMapH[spriteIdIndex][this.actionFrameIdx[spriteIdIndex][actionFrameIndex][frameIndex]];
    }

    public int layerX(int spriteIdIndex, int actionFrameIndex, int frameIndex) {
        return this.layerX[spriteIdIndex][this.actionFrameIdx[spriteIdIndex][actionFrameIndex][frameIndex]];
    }

    public int layerY(int spriteIdIndex, int actionFrameIndex, int frameIndex) {
        return this.layerY[spriteIdIndex][this.actionFrameIdx[spriteIdIndex][actionFrameIndex][frameIndex]];
    }

    public int layerW(int spriteIdIndex, int actionFrameIndex, int frameIndex) {
        return this.layerW[spriteIdIndex][this.actionFrameIdx[spriteIdIndex][actionFrameIndex][frameIndex]];
    }

    public int layerH(int spriteIdIndex, int actionFrameIndex, int frameIndex) {
        return this.layerH[spriteIdIndex][this.actionFrameIdx[spriteIdIndex][actionFrameIndex][frameIndex]];
    }

    /**
     * Draws every part of the composed frame for the given step, each one clipped to its cell. The
     * Graphics clip is left set to the last part's rectangle.
     */
    public void drawFrame(Graphics g, int xPos, int yPos,
            int frameGlobalIndex, int actionFrameIndex, int frameIndex) {
        this.currentFrame = this.actionFrameIdx[frameGlobalIndex][actionFrameIndex][frameIndex];
        for (int partIndex = 0; partIndex < this.partCount[frameGlobalIndex][this.currentFrame]; partIndex++) {
            this.currentPart = this.partImageX[frameGlobalIndex][this.currentFrame][partIndex];
            // The clip is the cell's size placed at xPos + the frame's partX + the part's x
            // offset, and likewise for y.
            g.setClip(xPos + this.partX[frameGlobalIndex][this.currentFrame]
                    + this.partImageY[frameGlobalIndex][this.currentFrame][partIndex],
                    yPos + this.partY[frameGlobalIndex][this.currentFrame]
                            + this.partClipX[frameGlobalIndex][this.currentFrame][partIndex],
                    this.frameWidth[frameGlobalIndex][this.currentPart],
                    this.frameHeight[frameGlobalIndex][this.currentPart]);
            // The whole shared image is shifted back by the cell's left and top so only the cell
            // shows in the clip, and anchor 20 is Graphics.TOP | Graphics.LEFT. For a cell at
            // (10,0) sized 20x20 placed at (50,60), the clip is (50,60,20,20) and the image is
            // drawn at (40,60).
            g.drawImage(
                    this.images[this.imageIndex[frameGlobalIndex]],
                    xPos
                            + this.partX[frameGlobalIndex][this.currentFrame]
                            + this.partImageY[frameGlobalIndex][this.currentFrame][partIndex]
                            - this.frameOffsetX[frameGlobalIndex][this.currentPart],
                    yPos
                            + this.partY[frameGlobalIndex][this.currentFrame]
                            + this.partClipX[frameGlobalIndex][this.currentFrame][partIndex]
                            - this.frameOffsetY[frameGlobalIndex][this.currentPart],
                    20);
        }
    }
}
