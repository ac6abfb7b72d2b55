/*
 * Loads the game's fixed tables, the current map's entity records and the save stores, and keeps
 * them in static fields that the rest of the game reads. A new game runs loadAll, and a resumed
 * game runs loadGame. Both set mapId and the start placement. The map steps then call
 * loadResources to read that map's descriptor, loadEntities to turn its records into sprites, and
 * loadMap to hand the tileset names to TileMap. loadMap therefore depends on loadResources having
 * run first. saveGame and loadGame write and read one body in the same field order, using the same
 * length-prefixed table helpers as the data files.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Singleton world and data store: the game tables from /d/data.hy and /d/text.hy, the current
 * map's entities, the script variables and the save stores "tianzi_l1".."tianzi_l3".
 */
public final class Assets {

    /**
     * Created by the first getInstance call; all the tables below are static, so they are shared
     * no matter which instance loaded them.
     */
    private static Assets instance;
    /**
     * Sprites of the current map: filled by loadEntities and dropped by reset.
     */
    public Sprite[] entities;
    /**
     * Map to load next. It comes from the data file on a new game or from a save, and it names
     * both the descriptor /m/e<mapId>.hy and the scene script.
     */
    public int mapId;
    /**
     * Placement used when the map is entered; saveGame stores the selected unit's current position
     * instead of these.
     */
    public int startX;
    public int startY;
    public byte startAction;
    /**
     * Set from the map descriptor; saveGame copies it into byte 0 of the slot row.
     */
    public static int levelNameIndex;
    // -1 marks a finished task or script variable.
    public static byte[] taskDone;
    /**
     * A new game starts with 4 rows of 2 bytes; a loaded save replaces it with whatever shape was
     * saved.
     */
    public static byte[][] taskTable;
    public static short recordCount;
    /**
     * 128 flags, saved and restored one boolean each.
     */
    public static boolean[] openedChests;
    // Per save slot: place-name index, unread, month (0 = empty slot), day, hour, minute.
    public static byte[][] saveSlots = new byte[3][6];
    public static Sprite effectSprite;
    /**
     * Points at the same array as glyphData once loadText finishes, even if reading stopped early.
     */
    public static Object textData;
    public static short[][] enemyStats;
    public static short[][] itemStats;
    public static byte[][] itemTypes;
    public static short[][] skillLevels;
    public static short[][] skillCosts;
    public static short[][] levelTable;
    public static short[][][] levelIcons;
    public static short[][][] effectTable;
    public static short[][][] rewardTable;
    public static byte[][][] dropTable;
    /**
     * 24 bytes per glyph, in the order the count in the text file gives.
     */
    public static byte[] glyphData;
    public static short[][] iconFrames;
    public static short[][] numberGlyphs;
    public static short[][] enemyNames;
    public static short[][][] titleIds;
    public static short[][] skillIcons;
    public static short[][][] skillText;
    public static short[][][] equipNames;
    public static short[][][] levelTexts;
    public static short[][][] rewardTexts;
    public static Image[] digitImages;
    /**
     * Filled by loadResources and passed to TileMap by loadMap.
     */
    private String tilesetA;
    private String tilesetB;
    // Entity records of the current map descriptor: {x, y}, {bbox left, top, right, bottom}, record.
    private static short[][] entityPositions;
    private static byte[][] entityBoxes;
    /**
     * Variable length; byte 0 picks the sprite class and byte 1 the sheet number, and loadData
     * receives the whole record.
     */
    private static byte[][] entityRecords;

    /**
     * Private so that getInstance is the only way to create the instance.
     */
    private Assets() {
    }

    public static Assets getInstance() {
        if (instance == null) {
            instance = new Assets();
        }
        return instance;
    }

    /**
     * Reads /d/data.hy: the new-game start (map, x, y, action), then enemyStats, itemStats,
     * itemTypes, skillLevels, skillCosts, levelTable, levelIcons, effectTable, rewardTable, dropTable.
     * The script variables, chests and task list start empty, so a second call is a new game.
     */
    public final void loadAll() {
        // Progress is replaced before the file is read, so even a failed read leaves a clean
        // new-game state.
        Assets.taskDone = new byte[128];
        Assets.openedChests = new boolean[128];
        Assets.taskTable = new byte[4][2];
        Assets.recordCount = 0;
        final DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/d/data.hy"));
        try {
            // Header order must match the file: u8 map, s16 x, s16 y, s8 action, then the tables.
            this.mapId = stream.readUnsignedByte();
            this.startX = stream.readShort();
            this.startY = stream.readShort();
            this.startAction = stream.readByte();
            Assets.enemyStats = readShorts(stream);
            Assets.itemStats = readShorts(stream);
            Assets.itemTypes = readBytes(stream);
            Assets.skillLevels = readShorts(stream);
            Assets.skillCosts = readShorts(stream);
            Assets.levelTable = readShorts(stream);
            Assets.levelIcons = readShortGroups(stream);
            Assets.effectTable = readShortGroups(stream);
            Assets.rewardTable = readShortGroups(stream);
            Assets.dropTable = readByteGroups(stream);
            stream.close();
        }
        catch (IOException ex) {}
    }

    /**
     * Reads /d/text.hy: a 16-bit glyph count and 24 bytes per glyph, then iconFrames,
     * numberGlyphs, enemyNames, titleIds, skillIcons, skillText, equipNames, levelTexts, rewardTexts.
     */
    public final void loadText() {
        final DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/d/text.hy"));
        try {
            // The glyph count is unsigned 16-bit; for example, 100 glyphs give a 2400-byte array.
            Assets.glyphData = new byte[stream.readUnsignedShort() * 24];
            stream.readFully(Assets.glyphData);
            Assets.iconFrames = readShorts(stream);
            Assets.numberGlyphs = readShorts(stream);
            Assets.enemyNames = readShorts(stream);
            Assets.titleIds = readShortGroups(stream);
            Assets.skillIcons = readShorts(stream);
            Assets.skillText = readShortGroups(stream);
            Assets.equipNames = readShortGroups(stream);
            Assets.levelTexts = readShortGroups(stream);
            Assets.rewardTexts = readShortGroups(stream);
            stream.close();
        }
        catch (IOException ex) {}
        Assets.textData = Assets.glyphData;
    }

    /**
     * Loads the four digit strips and, for each save store that exists, its slot row (record 1).
     */
    public static void preload() {
        Assets.digitImages = new Image[4];
        for (int i = 0; i < 4; ++i) {
            Assets.digitImages[i] = ImageLoader.loadImage("/u/num" + i);
        }
        for (int i = 0; i < 3; ++i) {
            try {
                // Opened without create. A store that does not exist throws, and its row stays all
                // zero, which the zero month marks as an empty slot.
                final RecordStore store = RecordStore.openRecordStore("tianzi_l" + (i + 1), false);
                // Takes the first 6 bytes of record 1; a shorter record throws and is skipped like
                // a missing store.
                System.arraycopy(store.getRecord(1), 0, Assets.saveSlots[i], 0, 6);
                store.closeRecordStore();
            }
            catch (Exception ex) {}
        }
    }

    public final void reset() {
        this.entities = null;
    }

    /**
     * Reads /m/e<mapId>.hy: the two tileset names, the place-name index, the music track and the
     * entity records, then loads the scene script of the same id.
     */
    public final void loadResources() {
        // For example, mapId 3 reads /m/e3.hy.
        final DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/m/e" + this.mapId + ".hy"));
        try {
            this.tilesetA = stream.readUTF();
            this.tilesetB = stream.readUTF();
            Assets.levelNameIndex = stream.readUnsignedByte();
            // Only the track number is stored here; nothing plays until ComboMeter.play and update
            // run.
            ComboMeter.track = stream.readByte();
            // An unsigned byte, so a map holds at most 255 entities.
            final int count = stream.readUnsignedByte();
            Assets.entityPositions = new short[count][2];
            Assets.entityBoxes = new byte[count][4];
            Assets.entityRecords = new byte[count][];
            for (int i = 0; i < count; ++i) {
                Assets.entityPositions[i][0] = stream.readShort();
                Assets.entityPositions[i][1] = stream.readShort();
                // Four signed bytes in the order left, top, right, bottom.
                stream.readFully(Assets.entityBoxes[i]);
                // Each record has its own unsigned-byte length prefix.
                Assets.entityRecords[i] = new byte[stream.readUnsignedByte()];
                stream.readFully(Assets.entityRecords[i]);
            }
            stream.close();
        }
        catch (IOException ex) {}
        // Runs even after a failed read, so the scene script always follows mapId.
        ScriptRunner.getInstance().loadScene(this.mapId);
    }

    public final void loadMap(final int id) {
        final TileMap map = TileMap.getInstance();
        // Only the low 8 bits of the id are kept.
        map.mapIndex = (byte) id;
        map.tilesetNameA = this.tilesetA;
        map.tilesetNameB = this.tilesetB;
        map.loadMap();
    }

    /**
     * Builds one sprite per record read by loadResources. Byte 0 picks the class, byte 1 the sheet
     * /n/<n>; the position is set before loadData because Chaser takes its home from it.
     */
    public static void loadEntities(final int id) {
        // Sized from the records of the last loadResources call, so that call must come first.
        final Sprite[] sprites = new Sprite[Assets.entityRecords.length];
        for (int i = 0; i < sprites.length; ++i) {
            final byte[] record = Assets.entityRecords[i];
            // The sheet is loaded for every record; the subclasses take its image and byte tables
            // rather than loading their own.
            final FrameSprite sheet = FrameSprite.loadBytes("/n/" + record[1]);
            // Class codes are single values 2, 4, 8, 16, 32 and 64; any other code, including 0,
            // keeps the plain sheet sprite.
            switch (record[0]) {
                case 2:
                    sprites[i] = new Enemy(sheet.image, sheet.regionBytes, sheet.cellBytes, sheet.animBytes);
                    break;
                case 4:
                    sprites[i] = new Chaser(sheet.image, sheet.regionBytes, sheet.cellBytes, sheet.animBytes);
                    break;
                case 8:
                    sprites[i] = new Stationary(sheet.image, sheet.regionBytes, sheet.cellBytes, sheet.animBytes);
                    break;
                case 16:
                    sprites[i] = new WalkingSprite(sheet.image, sheet.regionBytes, sheet.cellBytes, sheet.animBytes);
                    break;
                case 32:
                    sprites[i] = new Player(sheet.image, sheet.regionBytes, sheet.cellBytes, sheet.animBytes);
                    break;
                case 64:
                    sprites[i] = new ItemSprite(sheet.image, sheet.regionBytes, sheet.cellBytes, sheet.animBytes);
                    break;
                default:
                    sprites[i] = sheet;
            }
            sprites[i].setPosition(Assets.entityPositions[i][0], Assets.entityPositions[i][1]);
            sprites[i].bboxLeft = Assets.entityBoxes[i][0];
            sprites[i].bboxTop = Assets.entityBoxes[i][1];
            sprites[i].bboxRight = Assets.entityBoxes[i][2];
            sprites[i].bboxBottom = Assets.entityBoxes[i][3];
            // Called last because loadData can depend on the position and box already being set.
            sprites[i].loadData(record);
        }
        // Assigned only after every sprite is built, so an exception part way leaves the previous
        // list in place.
        Assets.getInstance().entities = sprites;
    }

    /**
     * Heroes outside the squad are hidden and inactive; loading step 8 activates the members.
     */
    public final void finishLoading() {
        for (int i = 0; i < Army.units.length; ++i) {
            boolean member = false;
            for (int j = 0; j < Army.squadIds.length; ++j) {
                // squadIds holds byte indexes into Army.units, compared against the loop index.
                if (Army.squadIds[j] == i) {
                    member = true;
                }
            }
            // Only non-members are changed; members keep whatever visibility and activity they
            // already have.
            if (!member) {
                Army.units[i].setVisible(false);
                Army.units[i].setActive(false);
            }
        }
    }

    /**
     * Writes the store: record 1 is the slot row, record 2 the body that loadGame reads back.
     */
    public final boolean saveGame(final String store) {
        try {
            final Calendar now = Calendar.getInstance();
            // Calendar.MONTH counts from 0, so +1 makes January 1 and keeps a written slot from
            // ever having month 0, the empty marker.
            final byte[] slot = new byte[] { (byte) Assets.levelNameIndex, 0, (byte) (now.get(Calendar.MONTH) + 1), (byte) now.get(Calendar.DAY_OF_MONTH), (byte) now.get(Calendar.HOUR_OF_DAY), (byte) now.get(Calendar.MINUTE) };
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            final DataOutputStream out = new DataOutputStream(bytes);
            // Body order: map, x, y, action, chests, flags, tasks, counters, resources, stats,
            // lists, effects, equipment, recent ids, feature flag, combo count. loadGame must read
            // exactly this order.
            out.writeInt(this.mapId);
            out.writeInt(Army.units[Army.selected].posX);
            out.writeInt(Army.units[Army.selected].posY);
            out.writeByte(Army.units[Army.selected].action);
            for (int i = 0; i < 128; ++i) {
                out.writeBoolean(Assets.openedChests[i]);
            }
            // Two rows packed as one table; loadGame splits row 0 back into taskDone and row 1
            // into squadIds. The row length 128 is written as byte 0x80 and read back unsigned as
            // 128.
            writeBytes(out, new byte[][] { Assets.taskDone, Army.squadIds });
            writeBytes(out, Assets.taskTable);
            out.writeShort(Assets.recordCount);
            out.writeByte(ScriptRunner.currentTask);
            out.writeInt(Army.selected);
            out.writeInt(Army.money);
            out.writeInt(Army.grain);
            out.writeInt(Army.iron);
            // Seven rows in a fixed order that loadGame assigns back as stats[0] to stats[6].
            writeShorts(out, new short[][] { Army.levels, Army.hp, Army.mp, Army.experience, Army.statPoints, Army.counters, Army.steps });
            writeShortGroups(out, new short[][][] { Army.bonus, Army.bagItems, Army.treasures, Army.rareItems });
            writeByteGroups(out, Army.effects);
            writeByteGroups(out, Army.equipment);
            writeBytes(out, Army.recentIds);
            out.writeShort(Army.recentCount);
            out.writeBoolean(GameView.getInstance().featureOpen);
            out.writeInt(FlowController.getInstance().comboCount);
            out.close();
            final byte[] body = bytes.toByteArray();
            final RecordStore rs = RecordStore.openRecordStore(store, true);
            // In a new store the two added records get ids 1 and 2, which are the ids preload and
            // loadGame read.
            if (rs.getNumRecords() == 0) {
                rs.addRecord(slot, 0, slot.length);
                rs.addRecord(body, 0, body.length);
            } else {
                // An existing store has both records overwritten in place.
                rs.setRecord(1, slot, 0, slot.length);
                rs.setRecord(2, body, 0, body.length);
            }
            rs.closeRecordStore();
            // The slot index comes from the store name's last digit: "tianzi_l2" gives '2' - '1' =
            // 1.
            Assets.saveSlots[store.charAt(store.length() - 1) - '1'] = slot;
            return true;
        }
        catch (Exception ex) {
            // Any failure, whether from the record store or while writing, reports false; the
            // in-memory slot row is then left unchanged.
            return false;
        }
    }

    /**
     * Reads back what saveGame wrote; the map and hero placement go to mapId and start*, which the
     * map loading steps use. Returns false if the store holds no save.
     */
    public boolean loadGame(final String store) {
        try {
            // Opened without create, so a missing store throws and the method returns false.
            final RecordStore rs = RecordStore.openRecordStore(store, false);
            final DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(2)));
            // The record bytes are already in a byte array, so the store can close before parsing.
            rs.closeRecordStore();
            Army.getInstance();
            this.mapId = in.readInt();
            // The saved position goes to the start fields; the map steps place the hero from them.
            this.startX = in.readInt();
            this.startY = in.readInt();
            this.startAction = in.readByte();
            // Expects exactly the 128 booleans saveGame writes.
            Assets.openedChests = new boolean[128];
            for (int i = 0; i < 128; ++i) {
                Assets.openedChests[i] = in.readBoolean();
            }
            // Row 0 is taskDone and row 1 is squadIds, the same packing saveGame used.
            final byte[][] flags = readBytes(in);
            Assets.taskDone = flags[0];
            Army.squadIds = flags[1];
            Assets.taskTable = readBytes(in);
            Assets.recordCount = in.readShort();
            ScriptRunner.currentTask = in.readByte();
            Army.selected = in.readInt();
            Army.money = in.readInt();
            Army.grain = in.readInt();
            Army.iron = in.readInt();
            final short[][] stats = readShorts(in);
            Army.levels = stats[0];
            Army.hp = stats[1];
            Army.mp = stats[2];
            Army.experience = stats[3];
            Army.statPoints = stats[4];
            Army.counters = stats[5];
            Army.steps = stats[6];
            final short[][][] lists = readShortGroups(in);
            Army.bonus = lists[0];
            Army.bagItems = lists[1];
            Army.treasures = lists[2];
            Army.rareItems = lists[3];
            Army.effects = readByteGroups(in);
            Army.equipment = readByteGroups(in);
            Army.recentIds = readBytes(in);
            Army.recentCount = in.readShort();
            GameView.getInstance().featureOpen = in.readBoolean();
            FlowController.getInstance().comboCount = in.readInt();
            in.close();
            return true;
        }
        catch (Exception ex) {
            // Fields read before a failure have already been replaced, so a broken body can leave
            // a mix of saved and earlier state.
            return false;
        }
    }

    public static void prepare() {
        // Loaded on the first call only; later calls reuse it.
        if (Assets.effectSprite == null) {
            Assets.effectSprite = FrameSprite.loadBytes("/u/emote");
        }
    }

    // Table forms shared by the data files and the save body; counts are unsigned bytes.
    // u8 rows; rows x (u8 len; len x s16)
    private static short[][] readShorts(final DataInputStream stream) throws IOException {
        // Example: the bytes 02 01 00 05 00 give two rows, {5} and an empty row.
        final short[][] table = new short[stream.readUnsignedByte()][];
        for (int i = 0; i < table.length; ++i) {
            table[i] = new short[stream.readUnsignedByte()];
            for (int j = 0; j < table[i].length; ++j) {
                table[i][j] = stream.readShort();
            }
        }
        return table;
    }

    // u8 rows; rows x (u8 k; k x (u8 len; len x s16))
    private static short[][][] readShortGroups(final DataInputStream stream) throws IOException {
        // Each group is a complete readShorts table with its own row count.
        final short[][][] table = new short[stream.readUnsignedByte()][][];
        for (int i = 0; i < table.length; ++i) {
            table[i] = readShorts(stream);
        }
        return table;
    }

    // u8 rows; rows x (u8 len; len x s8)
    private static byte[][] readBytes(final DataInputStream stream) throws IOException {
        final byte[][] table = new byte[stream.readUnsignedByte()][];
        for (int i = 0; i < table.length; ++i) {
            table[i] = new byte[stream.readUnsignedByte()];
            // readFully throws EOFException if the stream ends before the row is complete.
            stream.readFully(table[i]);
        }
        return table;
    }

    // u8 rows; rows x (u8 k; k x (u8 len; len x s8))
    private static byte[][][] readByteGroups(final DataInputStream stream) throws IOException {
        final byte[][][] table = new byte[stream.readUnsignedByte()][][];
        for (int i = 0; i < table.length; ++i) {
            table[i] = readBytes(stream);
        }
        return table;
    }

    private static void writeShorts(final DataOutputStream out, final short[][] table) throws IOException {
        // writeByte keeps only the low 8 bits, so row counts and row lengths must be 255 or less
        // to read back correctly.
        out.writeByte(table.length);
        for (int i = 0; i < table.length; ++i) {
            out.writeByte(table[i].length);
            for (int j = 0; j < table[i].length; ++j) {
                out.writeShort(table[i][j]);
            }
        }
    }

    /**
     * Mirrors readShortGroups: a group count, then one writeShorts table per group.
     */
    private static void writeShortGroups(final DataOutputStream out, final short[][][] table) throws IOException {
        out.writeByte(table.length);
        for (int i = 0; i < table.length; ++i) {
            writeShorts(out, table[i]);
        }
    }

    private static void writeBytes(final DataOutputStream out, final byte[][] table) throws IOException {
        out.writeByte(table.length);
        for (int i = 0; i < table.length; ++i) {
            out.writeByte(table[i].length);
            // Raw bytes follow the length byte, matching the readFully in readBytes.
            out.write(table[i]);
        }
    }

    /**
     * Mirrors readByteGroups: a group count, then one writeBytes table per group.
     */
    private static void writeByteGroups(final DataOutputStream out, final byte[][][] table) throws IOException {
        out.writeByte(table.length);
        for (int i = 0; i < table.length; ++i) {
            writeBytes(out, table[i]);
        }
    }
}
