/*
 * Loads a scene from a .sce resource and keeps its tile layers, collision map, labels, objects and
 * timed event records. The constructor copies the whole file into memory, then readHeader parses
 * it front to back with cursor-based little-endian readers; the flags word decides which sections
 * follow. When object data is present, readSprites builds the sprites, two inactive pools, the
 * event tables and an AnimationSet shared by all sprites. The raw bytes are dropped after parsing,
 * so the readers work only during construction.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

// 场景类
public final class SceneData {
    private InputStream stream;
    private byte[] data;
    private int size;
    private int cursor;
    private short flags;
    private byte[][] collisionMap;
    private short[][][] tiles;
    private int[] layerScrollX, layerScrollY;
    private AnimationSet world;

    /**
     * playerIndex stays -1 when no placed object has type 0.
     */
    public int layerCount, stringCount, actorCount, eventCount, playerIndex = -1;
    /**
     * eventPositions, eventTypes and eventParams are parallel arrays indexed 0..eventCount-1.
     */
    public int[] layerRows, layerCols, eventPositions, eventParams;
    public short extraFlags;
    public short[] eventTypes;
    public int mapWidth, mapHeight, tileW, tileH;
    public String[] labels;
    public Sprite[] sprites;
    public Sprite indicator;
    /**
     * Set from placed object codes: code 5 ORs in 2, code 6 ORs in 3, codes 50-59 OR in 4;
     * readSprites uses bits 1 and 2 to choose extra image types.
     */
    public byte flagBits;

    public SceneData(String name) {
        // 读取场景文件
        try {
            // 文件总大小
            stream = getClass().getResourceAsStream(name + ".sce");
            // A missing resource gives null here; throwing routes it to the same
            // message-and-return path, leaving every field at its default and readHeader unrun.
            if (stream == null)
                throw new IOException();
            // The length is not known in advance, so a first pass counts the bytes and a second
            // stream fills an array of exactly that size.
            size = 0;
            while (stream.read() != -1)
                size++;
            stream.close();

            // 读取文件全部内容
            stream = getClass().getResourceAsStream(name + ".sce");
            data = new byte[size];
            // A single read may return fewer bytes than asked for, so readFully fills the buffer.
            new DataInputStream(stream).readFully(data, 0, size);
            stream.close();
        } catch (IOException e) {
            System.out.println(name + ".sce not exist!");
            return;
        }

        // cursor is shared by every reader; flagBits starts clear because readSprites only ORs
        // bits into it.
        cursor = 0;
        flagBits = 0;

        // 读取文件头
        readHeader();

        // Once the file bytes are dropped, readByte and the other readers can no longer be used.
        data = null;
    }

    // 从缓冲中读取一个字节
    private byte readByte() {
        return data[cursor++];
    }

    // 从缓冲中读取一个短整数
    private short readShort() {
        // Two bytes little-endian: FF 7F gives 32767, while 01 80 gives 0x8001, which the cast
        // turns into -32767.
        return (short) ((data[cursor++] + 256 & 0xff) + ((data[cursor++] + 256 & 0xff) << 8));
    }

    // 从缓冲中读取一个整数
    private int readInt() {
        return (data[cursor++] + 256 & 0xff) + ((data[cursor++] + 256 & 0xff) << 8)
                + ((data[cursor++] + 256 & 0xff) << 16) + ((data[cursor++] + 256 & 0xff) << 24);
    }

    // 从缓冲中读取字符串
    private String readString() {
        byte[] data = new byte[32];
        int i = 0;

        // Each label fills a fixed 32-byte field ending at its first zero byte. A field with no
        // zero byte yields a 32-character string and no skip.
        while (i < 32) {
            data[i] = this.readByte();
            if (data[i] == 0) {
                // For "abc" the loop has read 4 bytes including the zero, so 28 more are skipped
                // and the field totals 32.
                cursor += 31 - i;
                break;
            }
            i++;
        }
        String result = new String(data, 0, i);
        data = null;
        return result;
    }

    // 读入场景文件各项描述
    private void readHeader() {

        // 读入地图总宽度和总高度，单位为“点”
        mapWidth = readInt();
        mapHeight = readInt();

        // 读入单位瓦片宽度和高度
        tileW = readByte();
        tileH = readByte();

        // 地图要素标记
        flags = readShort();

        // 读入地图层数
        layerCount = 0;
        // Each of the four low flag bits adds one layer; flags 0x0B set bits 1, 2 and 8, so
        // layerCount is 3. Layers are read in file order whichever bits are set.
        if ((flags & 1) == 1)
            layerCount++;
        if ((flags & 2) == 2)
            layerCount++;
        if ((flags & 4) == 4)
            layerCount++;
        if ((flags & 8) == 8)
            layerCount++;

        // 读取字符串值部分
        stringCount = readInt();
        labels = new String[stringCount];
        for (int id = 0; id < stringCount; id++) {
            labels[id] = readString();
        }

        extraFlags = readShort();

        // 读取场景层各项
        if ((flags & 0x0f) != 0) {
            tiles = new short[layerCount][][];
            layerScrollX = new int[layerCount];
            layerScrollY = new int[layerCount];
            layerRows = new int[layerCount];
            layerCols = new int[layerCount];

            // Each layer begins with two ints, then layerRows times layerCols shorts; a 20 by 15
            // layer takes 8 + 600 bytes.
            for (int layer = 0; layer < layerCount; layer++) {

                layerRows[layer] = readInt();    // 当前层瓦片列数
                layerCols[layer] = readInt();    // 当前层瓦片行数

                // 读取瓦片索引数据
                tiles[layer] = new short[layerRows[layer]][layerCols[layer]];
                // The second index varies fastest in the file: for each col, every row of that col
                // is read into tiles[layer][row][col].
                for (int col = 0; col < layerCols[layer]; col++) {
                    for (int row = 0; row < layerRows[layer]; row++) {
                        tiles[layer][row][col] = readShort();
                    }
                }
            }
        }
        // 读取地图属性数据
        if ((flags & 0x20) == 32) {
            // Sized by layer 0, so this section relies on at least one layer bit being set.
            collisionMap = new byte[layerRows[0]][layerCols[0]];
            for (int col = 0; col < layerCols[0]; col++) {
                for (int row = 0; row < layerRows[0]; row++) {
                    collisionMap[row][col] = readByte();
                }
                // Each stored column spans mapWidth / tileW bytes and the part past layerRows[0]
                // is skipped: mapWidth 320 and tileW 16 give 20, so 18 rows leave 2 to skip.
                cursor += (mapWidth / tileW) - layerRows[0];
            }
        }
        // 读取游戏对象属性数据
        if ((flags & 0x10) == 16) {
            // Object data is the last section, after the layers and the collision map.
            readSprites();
        }
    }

    public void release() {

        labels = null;        // 字符串
        tiles = null;        // 瓦片索引
        layerRows = null;        // 当前层瓦片列数
        layerCols = null;        // 当前层瓦片行数
        layerScrollX = null;
        layerScrollY = null;
        collisionMap = null;        // 地图属性

        if (sprites != null) {    // 游戏对象
            // Only the actorCount placed sprites are released one by one; the pooled sprites are
            // dropped with the array.
            for (int index = 0; index < actorCount; index++)
                sprites[index].release();
            sprites = null;
        }
        eventPositions = null;
        eventTypes = null;
        eventParams = null;

        // A scene without object data never created the indicator.
        if (indicator != null) {
            indicator.release();
            indicator = null;
        }

        if (world != null) {
            world.release();
            world = null;
        }
    }

    public short getTile(int layer, int col, int row) {
        // Indices wrap by the layer's size so the layer repeats: with layerRows 10, col 23 reads
        // index 3. Java's % keeps the sign, so indices must not be negative.
        return tiles[layer][col % layerRows[layer]][row % layerCols[layer]];
    }

    public byte getCollision(int col, int row) {
        // Wraps the same way as getTile, using layer 0's dimensions.
        return collisionMap[col % layerRows[0]][row % layerCols[0]];
    }

    private void readSprites() {
        // count covers both placed objects and event records, which are interleaved in the file.
        int count = readInt();
        // Two pools of 20 follow the placed objects: type 80 first, then type 60. Event records
        // (code 100 and up) take no slot.
        sprites = new Sprite[count + 20 + 20];

        int tsInd = 0;                    // 固定对象寄存器
        int talInd = 0;                    // 类型寄存器
        short tempCode;                    // 图像库标识寄存器
        // Room for every placed code plus the extra codes from ID_TABLE added after the loop.
        short[] types = new short[count + GameConstants.ID_TABLE.length];
        // At most 10 event records fit.
        eventPositions = new int[10];        // 最大可能的敌人出现时间
        eventTypes = new short[10];
        eventParams = new int[10];
        actorCount = 0;
        eventCount = 0;
        short tempShort;

        // 循环读取游戏对象属性
        for (int id = 0; id < count; id++) {
            // 图像ID
            tempCode = readShort();

            // Codes 100 and above become timed event records in the three event arrays; lower
            // codes become placed sprites.
            if (tempCode >= 100) {
                eventTypes[eventCount] = tempCode;

                // 敌人出现时间
                eventPositions[eventCount] = readInt();
                // Skips 40 bytes of the record that event entries do not use.
                cursor += 4 + 4 + 32;

                // 参数个数
                int apcount = readInt();

                // 循环读取游戏对象参数属性
                for (int paramid = 0; paramid < apcount; paramid++) {
                    // 参数ID
                    tempShort = readShort();

                    // 参数值（动态改变）
                    switch (readShort()) {
                        // Only this key is read. Values under other keys are not skipped, so event
                        // records must carry only this key.
                        case 31706:
                            eventParams[eventCount] = readInt();
                            break;
                    }
                }

                eventCount++;
            } else {
                // types lists each distinct placed code once in first-seen order: codes 3, 1, 3
                // give types [3, 1] and talInd 2. The search reaching talInd means the code is
                // new.
                int ind = 0;
                if (talInd == 0) {
                    types[talInd] = tempCode;
                    talInd++;
                } else {
                    while (tempCode != types[ind]) {
                        if (++ind == talInd)
                            break;
                    }
                    if (ind == talInd) {
                        types[talInd] = tempCode;
                        talInd++;
                    }
                }
                if (tempCode == 5) {
                    flagBits = (byte) (flagBits | 2);
                } else if (tempCode == 6) {
                    flagBits = (byte) (flagBits | 3);
                } else if (tempCode >= 50 && tempCode < 60) {
                    flagBits = (byte) (flagBits | 4);
                }

                // The constructor applies setType defaults; the file then overwrites position and
                // facing, and possibly layer and yOffset.
                sprites[tsInd] = new Sprite(tempCode);
                // X坐标
                sprites[tsInd].x = readInt();

                // Y坐标
                sprites[tsInd].y = readInt();

                // 设置对象属性
                sprites[tsInd].facing = readByte();
                // The 3 bytes after the facing byte are not used.
                cursor += 3;

                // 对象名称
                cursor += 32;

                // 参数个数
                int apcount = readInt();

                // 循环读取游戏对象参数属性
                for (int paramid = 0; paramid < apcount; paramid++) {
                    // 参数ID
                    tempShort = readShort();

                    // 参数值（动态改变）
                    switch (readShort()) {
                        // Each parameter is a kind short followed by a key short; key -4543
                        // carries a one-byte layer and key 7817 a four-byte yOffset.
                        case -4543:
                            sprites[tsInd].layer = readByte();
                            break;

                        case 7817:
                            sprites[tsInd].yOffset = readInt();
                            break;

                        default:        // 实值型数据处理
                            // Any other key's value is skipped by the kind read first: 0 skips one
                            // byte, 1 two, 2 four and 3 thirty-two; an unlisted kind skips
                            // nothing.
                            switch (tempShort) {
                                case 0:
                                    cursor += 1;
                                    break;

                                case 1:
                                    cursor += 2;
                                    break;

                                case 2:
                                    cursor += 4;
                                    break;

                                case 3:
                                    cursor += 32;
                                    break;
                            } // /~ switch (tempShort)
                    }
                }

                // tsInd advances only for placed objects, while id counts every record.
                tsInd++;
            }
        } // /~ for (int id = 0; id < count; id++)
        // Placed sprites fill slots 0..actorCount-1, and the two pools start right after them.
        actorCount = tsInd;
        // Pool sprites start in state 0, which Sprite.update and draw skip until the game
        // activates them.
        for (int ind = tsInd; ind < tsInd + 20; ind++) {
            sprites[ind] = new Sprite((short) 80);
            sprites[ind].state = 0;
            sprites[ind].layer = 1;

        }
        for (int ind = tsInd + 20; ind < tsInd + 20 + 20; ind++) {
            sprites[ind] = new Sprite((short) 60);
            sprites[ind].state = 0;
            sprites[ind].layer = 1;

        }

        // 排序
        for (int target = 0; target < tsInd - 1; target++) {
            // Exchange sort, ascending by x, over the placed sprites only, so the pools stay at
            // the end.
            for (int from = target + 1; from < tsInd; from++) {
                if (sprites[target].x > sprites[from].x) {
                    Sprite t = sprites[target];
                    sprites[target] = sprites[from];
                    sprites[from] = t;
                }
            }
        }

        // Orders event records by position. All three arrays are swapped together so each record
        // stays aligned.
        for (int eventTarget = 0; eventTarget < eventCount - 1; eventTarget++) {
            for (int eventFrom = eventTarget + 1; eventFrom < eventCount; eventFrom++) {
                if (eventPositions[eventTarget] > eventPositions[eventFrom]) {
                    int tempPosition = eventPositions[eventTarget];
                    eventPositions[eventTarget] = eventPositions[eventFrom];
                    eventPositions[eventFrom] = tempPosition;
                    short tempType = eventTypes[eventTarget];
                    eventTypes[eventTarget] = eventTypes[eventFrom];
                    eventTypes[eventFrom] = tempType;
                    int tempParam = eventParams[eventTarget];
                    eventParams[eventTarget] = eventParams[eventFrom];
                    eventParams[eventFrom] = tempParam;
                }
            }
        }

        // 找到玩家游戏对象在队列中的位置
        for (int p = 0; p < actorCount; p++) {
            // This runs after the sort so playerIndex is the sorted slot. If several type 0
            // sprites exist, the last one wins and each gets facing 1.
            if (sprites[p].typeId == 0) {
                playerIndex = p;
                sprites[p].facing = 1;
            }
        }

        // 加入需要的附加图像类型
        for (int i = 0; i < GameConstants.ID_TABLE.length; i++) {
            // Adds codes 60-99 from ID_TABLE. Code 71 needs flagBits & 3 nonzero, meaning code 5
            // or 6 was placed; 72 and 74 need bit 1, which only code 6 sets. A scene with code 5
            // alone gets 71 but not 72 or 74.
            if (GameConstants.ID_TABLE[i] >= 60 && GameConstants.ID_TABLE[i] < 100
                    && (GameConstants.ID_TABLE[i] != 71 && GameConstants.ID_TABLE[i] != 72 && GameConstants.ID_TABLE[i] != 74
                    || GameConstants.ID_TABLE[i] == 71 && (flagBits & 3) != 0
                    || (GameConstants.ID_TABLE[i] == 72 || GameConstants.ID_TABLE[i] == 74) && (flagBits & 1) != 0)) {
                types[talInd] = GameConstants.ID_TABLE[i];
                talInd++;
            }
        }

        // The indicator is a separate type 81 sprite at fixed position 88, 104, outside sprites
        // and actorCount.
        indicator = new Sprite((short) 81);
        indicator.state = 0;
        indicator.x = 88;
        indicator.y = 104;
        indicator.yOffset = 0;

        // Asks for garbage collection before the AnimationSet is allocated; the VM may ignore the
        // request.
        System.gc();

        // 创建图像库
        world = new AnimationSet(talInd, types);

        // 将游戏对象与图像库挂接
        for (int ind = 0; ind < tsInd + 20 + 20; ind++)
            sprites[ind].attachWorld(world);
        // Sprites and then the indicator are attached only after world exists, because attachWorld
        // looks up their sheets through it.
        indicator.attachWorld(world);
    }

    // 设置地图属性
    public void setAttribute(int x, int y, int value) {
        // Writes without the wrapping that getCollision applies, so x and y must already be within
        // layer 0's bounds.
        collisionMap[x][y] = (byte) value;
    }
}
