/*
 * Holds the party's shared game state in static fields: squad membership, money, grain and iron,
 * levels, hp and mp, stat points, inventory tables, effect lists and ending counters. loadData
 * fills these from a bundled resource when getInstance first builds the singleton, so the tables
 * stay null until then. Each frame, update() reads keys to walk the selected hero, open the menu
 * or shop, open chests or toggle flying mode. It then makes followers trail the leader through a
 * ring buffer of recorded positions and tests the hero's box against visible entities. Inventory
 * tables are arrays of {id, count} rows that grow by one row when full, and hero and companion
 * stats come from growthTable rows through quadratic formulas.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class Army {

    /**
     * Lazily created singleton. Only getInstance assigns it.
     */
    private static Army instance;
    /**
     * Indexes into units for the current squad. Entry 0 is the leader whose recorded path the
     * other entries replay in update().
     */
    public static byte[] squadIds;
    /**
     * One cursor per squad member into rotationBuffer. Cursor 0 is where the leader writes, and
     * each other cursor is where that follower reads.
     */
    private int[] rotation;
    /**
     * Ring buffer of {posX, posY, direction} rows, sized and seeded by initRotation.
     */
    private int[][] rotationBuffer;
    public static boolean shadowMode;
    public static byte limit = 3;
    /**
     * Fixed three-sprite array indexed by the values stored in squadIds. The methods shown never
     * resize it.
     */
    public static WalkingSprite[] units = new WalkingSprite[3];
    public static int money;
    public static int grain;
    public static int iron;
    /**
     * Index into units of the hero the player controls. setTeam sets it to the first squad entry.
     */
    public static int selected;
    /**
     * Scratch value shared by addEntry and addEffect. After a full scan it holds the last index
     * checked, and it equals length - 1 only when no free row was found, which triggers growth.
     * Insertions reset it to 0.
     */
    private static int lastIndex;
    public static short[][] unitTable;
    public static short[][] growthTable;
    /**
     * Committed per-companion bonuses, two companions by six stats. extra holds pending additions
     * that commitBonus folds in.
     */
    public static short[][] bonus;
    private static short[][] extra;
    public static String[] names;
    /**
     * One level per hero. Index 0 is the main hero, whose stats drive both companions in
     * calcBonus.
     */
    public static short[] levels;
    public static short[] experience;
    /**
     * Three entries: index 0 is the main hero, and indexes 1 and 2 are companions 0 and 1, as
     * addHp and resetUnitStats show.
     */
    public static short[] hp;
    public static short[] mp;
    /**
     * Flat additions for stats 1 to 6, stored at stat - 1. calcStat adds them, and applyEffect
     * raises them.
     */
    public static short[] statPoints;
    /**
     * counters and steps are the inputs that checkEnding tests.
     */
    public static short[] counters;
    public static short[] steps;
    /**
     * Per-hero effect slots, each {effectId, flag}. Flag 1 means in use and 0 means free.
     */
    public static byte[][][] effects;
    public static byte[][][] equipment;
    /**
     * bagItems, treasures and rareItems hold {id, count} rows. A row whose count is 0 counts as
     * free for addEntry.
     */
    public static short[][] bagItems;
    public static short[][] treasures;
    public static short[][] rareItems;
    /**
     * Scratch successor index used while removeEntry closes gaps.
     */
    private static short nextSlot;
    /**
     * Number of pushRecent calls so far. It decides whether the recent list shifts or grows.
     */
    public static short recentCount;
    /**
     * Rows of {id, flag}. A value of -1 marks an unused row.
     */
    public static byte[][] recentIds;
    /**
     * Loaded by enableShadow and dropped by disableShadow.
     */
    public static Sprite flyImage;

    /**
     * Chests whose id is at or above this value need item 11 from treasures to open, and one of
     * those is consumed per chest.
     */
    private short chestLimit = 60;

    /**
     * Private so that getInstance is the only way to build the object and run loadData.
     */
    private Army() {
        this.loadData();
    }

    /**
     * Resets all party state and then reads /d/initHero.hy in a fixed order: unit table, names,
     * levels, equipment, starting bag entries, growth table. Changing the file layout requires
     * changing this order. An IOException is swallowed, leaving any tables not yet read as null.
     */
    public final void loadData() {
        // The squad starts as a single member: unit index 0.
        Army.squadIds = new byte[] { 0 };
        Army.shadowMode = false;
        Army.selected = 0;
        // Sized for three heroes: the main hero plus two companions.
        Army.hp = new short[3];
        Army.mp = new short[3];
        Army.experience = new short[3];
        // Each hero starts with one free effect slot. addEffect grows the list as needed.
        Army.effects = new byte[3][1][2];
        // Inventory tables start with two free rows. addEntry appends rows once they are full.
        Army.bagItems = new short[2][2];
        Army.treasures = new short[2][2];
        Army.rareItems = new short[2][2];
        Army.statPoints = new short[6];
        Army.bonus = new short[2][6];
        Army.counters = new short[4];
        Army.steps = new short[4];
        // Pending extras must be cleared before the stat reset at the end, because calcBonus adds
        // them in.
        resetExtra();
        final DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/d/initHero.hy"));
        try {
            byte unitCount;
            // Each unit row is a short length followed by that many shorts.
            Army.unitTable = new short[unitCount = stream.readByte()][];
            for (int i = 0; i < unitCount; ++i) {
                final short length = stream.readShort();
                Army.unitTable[i] = new short[length];
                for (int j = 0; j < length; ++j) {
                    Army.unitTable[i][j] = stream.readShort();
                }
            }
            // A count byte followed by that many modified-UTF-8 strings from readUTF.
            Army.names = new String[stream.readByte()];
            for (byte i = 0; i < Army.names.length; ++i) {
                Army.names[i] = stream.readUTF();
            }
            Army.levels = new short[stream.readByte()];
            for (byte i = 0; i < Army.levels.length; ++i) {
                Army.levels[i] = stream.readShort();
            }
            // The main hero's level is forced to 3 whatever the file holds.
            Army.levels[0] = 3;
            byte equipmentCount;
            // Three levels of byte-counted arrays: groups, then entries, then the bytes of each
            // entry.
            Army.equipment = new byte[equipmentCount = stream.readByte()][][];
            for (byte i = 0; i < equipmentCount; ++i) {
                final byte length = stream.readByte();
                Army.equipment[i] = new byte[length][];
                for (byte j = 0; j < length; ++j) {
                    final byte entryLength = stream.readByte();
                    Army.equipment[i][j] = new byte[entryLength];
                    for (byte k = 0; k < entryLength; ++k) {
                        Army.equipment[i][j][k] = stream.readByte();
                    }
                }
            }
            byte entryCount = stream.readByte();
            for (short i = 0; i < entryCount; ++i) {
                // the byte read per entry replaces the loop bound
                entryCount = stream.readByte();
                // Each starting entry is an id short and an amount short. Target 0 makes addEntry
                // store a grown table back into bagItems.
                addEntry(Army.bagItems, stream.readShort(), stream.readShort(), 0);
            }
            byte tableCount;
            // Rows 0 to 3 are read by calcStat, rows 8 to 15 by calcBonus, and row 19 by
            // calcLevelExp.
            Army.growthTable = new short[tableCount = stream.readByte()][];
            for (int i = 0; i < tableCount; ++i) {
                final byte length = stream.readByte();
                Army.growthTable[i] = new short[length];
                for (int j = 0; j < length; ++j) {
                    Army.growthTable[i][j] = stream.readShort();
                }
            }
            // The stream is closed only on the success path. After an IOException it stays open.
            stream.close();
        }
        catch (IOException ex) {}
        // hp and mp are derived here rather than read, because they depend on growthTable and
        // statPoints, which must already be loaded. resetStats fills the main hero, and each
        // resetUnitStats call fills one companion.
        resetStats(0);
        resetUnitStats(0);
        resetUnitStats(1);
        // Four empty recent rows, each marked -1 so that isRecent finds no real id.
        Army.recentIds = new byte[4][2];
        for (int i = 0; i < Army.recentIds.length; ++i) {
            for (int j = 0; j < 2; ++j) {
                Army.recentIds[i][j] = -1;
            }
        }
        // A fresh game always starts with 1000 money and no iron or grain.
        Army.money = 1000;
        Army.iron = 0;
        Army.grain = 0;
    }

    /**
     * Not synchronized. The first caller triggers the whole loadData reset.
     */
    public static Army getInstance() {
        if (instance == null) {
            instance = new Army();
        }
        return instance;
    }

    /**
     * Returns true if any squad entry is 0. The starting squad {0} therefore reports a free slot.
     */
    public static boolean hasFreeSlot() {
        for (int i = 0; i < Army.squadIds.length; ++i) {
            if (Army.squadIds[i] == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Uses row 19 as (a*(L-1)^2 + b*L + c) / d + e with integer division. Unlike calcStat, the
     * linear term uses L rather than L-1. For example, with row {10,5,0,1,0} and level 3, the
     * result is (40 + 15 + 0) / 1 + 0 = 55.
     */
    public static int calcLevelExp(final int index) {
        return (Army.growthTable[19][0] * (Army.levels[index] - 1) * (Army.levels[index] - 1) + Army.growthTable[19][1] * Army.levels[index] + Army.growthTable[19][2]) / Army.growthTable[19][3] + Army.growthTable[19][4];
    }

    /**
     * Not clamped, so money can go negative, unlike iron and grain.
     */
    public static void addMoney(final int amount) {
        Army.money += amount;
    }

    public static void addIron(final int amount) {
        // Clamped at zero. For example, iron 3 plus -5 gives -2, which is stored as 0.
        if ((Army.iron += amount) < 0) {
            Army.iron = 0;
        }
    }

    public static void addGrain(final int amount) {
        if ((Army.grain += amount) < 0) {
            Army.grain = 0;
        }
    }

    /**
     * Index must be 0 to 3, the size of counters. No bounds check is made.
     */
    public static void addCounter(final int index, final int amount) {
        Army.counters[index] += amount;
    }

    /**
     * Steps 0 to 2 take the given value. Step 3 ignores the value and counts up by one per call.
     * Any other index does nothing.
     */
    public static void setStep(final int index, final int value) {
        switch (index) {
            case 0:
            case 1:
            case 2: {
                Army.steps[index] = (short)value;
                return;
            }
            case 3: {
                ++Army.steps[index];
                break;
            }
        }
    }

    /**
     * Tests return codes in order and the first match wins. For example, counters[2] = 4 with
     * steps[2] = 1 gives 1 unless the stricter code-0 test already passed.
     */
    public final int checkEnding() {
        // Code 0 needs steps {0,1,1} in slots 0 to 2, at least four step-3 increments, counters[2]
        // at least 3, and at least two of treasure id 12.
        if (Army.steps[0] == 0 && Army.steps[1] == 1 && Army.steps[2] == 1 && Army.steps[3] >= 4 && Army.counters[2] >= 3 && getEntryValue(Army.treasures, 12) >= 2) {
            return 0;
        }
        if (Army.counters[2] >= 4 && Army.steps[2] == 1) {
            return 1;
        }
        // Code 2 needs counters[3] of at least 4, steps[2] of 0 and steps[3] of at least 4.
        // Failing any of these falls back to 3 or 4, decided by comparing counters 0 and 1.
        if (Army.counters[3] < 4 || Army.steps[2] != 0 || Army.steps[3] < 4) {
            return (Army.counters[0] > Army.counters[1]) ? 3 : 4;
        }
        return 2;
    }

    /**
     * Adds amount to a row with the same id, otherwise fills the first row whose count is 0,
     * otherwise grows. Growth only replaces the static field chosen by target (0 bag, 1 treasures,
     * 2 rareItems), so target must name the same table that was passed in.
     */
    public static void addEntry(final short[][] table, final int id, final int amount, final int target) {
        for (int i = 0; i < table.length; ++i) {
            // A matching id gets the amount added even if its count is zero. The result is cast to
            // short with no overflow check.
            if (table[i][0] == id) {
                table[i][1] += amount;
                return;
            }
        }
        for (int j = 0; j < table.length; ++j) {
            if (table[j][1] == 0) {
                table[j] = new short[] { (short)id, (short)amount };
                Army.lastIndex = 0;
                return;
            }
            // lastIndex is set only when a row is occupied, so it reaches length - 1 only when
            // every row was full.
            Army.lastIndex = j;
        }
        if (Army.lastIndex == table.length - 1) {
            // For example, a full two-row bagItems becomes a three-row copy with the new {id,
            // amount} in row 2.
            final short[][] grown = new short[table.length + 1][2];
            for (int k = 0; k < table.length; ++k) {
                for (byte b = 0; b < 2; ++b) {
                    grown[k][b] = table[k][b];
                }
            }
            grown[table.length] = new short[] { (short)id, (short)amount };
            Army.lastIndex = 0;
            switch (target) {
                case 0: {
                    Army.bagItems = grown;
                    break;
                }
                case 1: {
                    Army.treasures = grown;
                    break;
                }
                case 2: {
                    Army.rareItems = grown;
                    break;
                }
            }
        }
    }

    /**
     * Returns the count in the first row with this id, or 0 when the id is absent.
     */
    public static short getEntryValue(final short[][] table, final int id) {
        for (int i = 0; i < table.length; ++i) {
            if (table[i][0] == id) {
                return table[i][1];
            }
        }
        return 0;
    }

    /**
     * Subtracts from the first row with this id. A count that reaches 0 or less clears the row to
     * {0,0} and triggers gap closing. When refresh is set, the table is mirrored into the GameView
     * slot arrays: target 0 reuses the existing arrays, and target 1 allocates fresh 35-slot
     * arrays.
     */
    public final void removeEntry(final short[][] table, final int id, final int amount, final int target, final boolean refresh) {
        boolean emptied = false;
        for (int i = 0; i < table.length; ++i) {
            if (table[i][0] == id) {
                table[i][1] -= amount;
                if (table[i][1] <= 0) {
                    table[i] = new short[] { 0, 0 };
                    emptied = true;
                }
                else if (refresh) {
                    switch (target) {
                        case 0: {
                            // Copies into the existing GameView arrays, which must hold at least
                            // bagItems.length entries.
                            for (int j = 0; j < Army.bagItems.length; ++j) {
                                GameView.slotIds[j] = (byte)Army.bagItems[j][0];
                                GameView.slotCounts[j] = Army.bagItems[j][1];
                            }
                            break;
                        }
                        case 1: {
                            GameView.slotIds = new byte[35];
                            GameView.slotCounts = new short[35];
                            for (int k = 0; k < Army.treasures.length; ++k) {
                                GameView.slotIds[k] = (byte)Army.treasures[k][0];
                                GameView.slotCounts[k] = Army.treasures[k][1];
                            }
                            break;
                        }
                    }
                }
                break;
            }
        }
        // A single pass pulls each empty row's successor down by one. For example, [A, {0,0}, B]
        // becomes [A, B, {0,0}].
        if (emptied) {
            // close the gap left by the emptied entry
            for (int l = 0; l < table.length; ++l) {
                // nextSlot is the successor index. The bound check keeps the last slot from
                // reading past the end.
                Army.nextSlot = (short)(l + 1);
                if (table[l][1] == 0 && Army.nextSlot < table.length) {
                    table[l] = table[Army.nextSlot];
                    table[Army.nextSlot] = new short[] { 0, 0 };
                }
            }
            if (refresh) {
                switch (target) {
                    case 0: {
                        for (int j = 0; j < Army.bagItems.length; ++j) {
                            GameView.slotIds[j] = (byte)Army.bagItems[j][0];
                            GameView.slotCounts[j] = Army.bagItems[j][1];
                        }
                        // The row under the cursor may have shifted, so the selected id is read
                        // again from the refreshed slots.
                        GameView.currentId = GameView.slotIds[GameView.slotIndex];
                        break;
                    }
                    case 1: {
                        GameView.slotIds = new byte[35];
                        GameView.slotCounts = new short[35];
                        for (int j = 0; j < Army.treasures.length; ++j) {
                            GameView.slotIds[j] = (byte)Army.treasures[j][0];
                            GameView.slotCounts[j] = Army.treasures[j][1];
                        }
                        GameView.currentId = GameView.slotIds[GameView.slotIndex];
                        break;
                    }
                }
            }
        }
    }

    /**
     * Does nothing if this effect is already active for the slot. Otherwise it reuses the first
     * row whose flag is 0, or grows the list by one row when every row is in use.
     */
    public static void addEffect(final int slot, final int effectId) {
        for (int i = 0; i < Army.effects[slot].length; ++i) {
            if (Army.effects[slot][i][0] == effectId && Army.effects[slot][i][1] == 1) {
                return;
            }
        }
        for (int j = 0; j < Army.effects[slot].length; ++j) {
            if (Army.effects[slot][j][1] == 0) {
                // The initial single {0,0} row means the first effect for a hero always lands in
                // row 0 without growth.
                Army.effects[slot][j] = new byte[] { (byte)effectId, 1 };
                Army.lastIndex = 0;
                return;
            }
            Army.lastIndex = j;
        }
        if (Army.lastIndex == Army.effects[slot].length - 1) {
            final byte[][] grown = new byte[Army.effects[slot].length + 1][2];
            for (int k = 0; k < Army.effects[slot].length; ++k) {
                for (byte b = 0; b < 2; ++b) {
                    grown[k][b] = Army.effects[slot][k][b];
                }
            }
            grown[Army.effects[slot].length] = new byte[] { (byte)effectId, 1 };
            Army.effects[slot] = grown;
            Army.lastIndex = 0;
        }
    }

    /**
     * Keeps the caller's array itself, not a copy, and makes its first entry the controlled hero.
     * initRotation must follow, because the ring buffer size depends on the squad length.
     */
    public final void setTeam(final byte[] squadIds) {
        Army.selected = squadIds[0];
        Army.squadIds = squadIds;
        this.initRotation();
    }

    /**
     * Compares member against each current unit's id and returns if one matches. Otherwise it
     * appends member to a copy one longer and rebuilds the follow buffer, which snaps followers
     * onto the leader.
     */
    public final void addMember(final int member) {
        for (int i = 0; i < Army.squadIds.length; ++i) {
            if (Army.units[Army.squadIds[i]].id == member) {
                return;
            }
        }
        final byte[] squadIds = new byte[Army.squadIds.length + 1];
        for (int j = 0; j < Army.squadIds.length; ++j) {
            squadIds[j] = Army.squadIds[j];
        }
        Army.squadIds = null;
        Army.squadIds = squadIds;
        squadIds[Army.squadIds.length - 1] = (byte)member;
        this.initRotation();
    }

    /**
     * Keeps every squad entry whose unit id differs from member. The result has exactly one fewer
     * slot, so exactly one entry must match. If none does, the copy runs past the shorter array
     * and throws ArrayIndexOutOfBoundsException. The follow buffer is not rebuilt here.
     */
    public static void removeMember(final int member) {
        final byte[] squadIds = new byte[Army.squadIds.length - 1];
        int count = 0;
        for (byte b = 0; b < Army.squadIds.length; ++b) {
            if (Army.units[Army.squadIds[b]].id != member) {
                squadIds[count] = Army.squadIds[b];
                ++count;
            }
        }
        Army.squadIds = null;
        Army.squadIds = squadIds;
    }

    /**
     * Checks only column 0 of each row, so the -1 markers match an id of -1.
     */
    public static boolean isRecent(final byte id) {
        for (int i = 0; i < Army.recentIds.length; ++i) {
            if (Army.recentIds[i][0] == id) {
                return true;
            }
        }
        return false;
    }

    /**
     * While fewer pushes than rows have happened, rows shift down into a fresh four-row array and
     * the last row drops off. Once recentCount reaches the length, the array grows by one row and
     * keeps everything. For example, the fifth push yields five rows. Either way, the new id goes
     * to row 0 with flag 1.
     */
    public static void pushRecent(final byte id) {
        if (Army.recentCount >= Army.recentIds.length) {
            final byte[][] previous = Army.recentIds;
            Army.recentIds = new byte[Army.recentCount + 1][2];
            for (int i = 0; i < previous.length; ++i) {
                for (int j = 0; j < previous[i].length; ++j) {
                    Army.recentIds[i + 1][j] = previous[i][j];
                }
            }
            Army.recentIds[0][0] = -1;
            Army.recentIds[0][1] = -1;
        }
        else {
            final byte[][] previous = Army.recentIds;
            Army.recentIds = new byte[4][2];
            for (int k = 0; k < previous.length - 1; ++k) {
                for (int l = 0; l < previous[k].length; ++l) {
                    Army.recentIds[k + 1][l] = previous[k][l];
                }
            }
            Army.recentIds[0][0] = -1;
            Army.recentIds[0][1] = -1;
        }
        Army.recentIds[0][0] = id;
        Army.recentIds[0][1] = 1;
        ++Army.recentCount;
    }

    /**
     * Input is handled by priority: the help overlay, then the open menu, then a visible message,
     * then the key that switches to scene state 2, and only then normal field play. The follower
     * replay and collision scan below run every frame whatever branch was taken.
     */
    public final void update() {
        if (GameScene.helpOpen) {
            if (MainCanvas.consumeKey(320)) {
                GameScene.helpOpen = false;
            }
        }
        else if (GameScene.menuOpen) {
            if (MainCanvas.consumeKey(288)) {
                GameScene.messageVisible = false;
                GameScene.menuOpen = false;
                GameView.getInstance().taskStep = 0;
                GameScene.getInstance().setSceneState(1);
            }
        }
        else if (GameScene.messageVisible) {
            Hud.getInstance().handleInput();
        }
        else if (MainCanvas.consumeKey(128)) {
            GameView.getInstance().needRedraw = true;
            GameScene.getInstance().setSceneState(2);
        }
        else {
            // Opening the menu does not return, so the shop key is still checked in the same
            // frame.
            if (MainCanvas.consumeKey(32)) {
                GameScene.menuOpen = true;
                GameView.getInstance().setMenuState(1);
                GameView.getInstance().setScreen((byte)15);
            }
            if (MainCanvas.consumeKey(256)) {
                ShopCanvas.getInstance();
                ShopCanvas.initItemOrder();
                ShopCanvas.getInstance().startSession(ShopCanvas.itemOrder, 0);
                ShopCanvas.getInstance().changeState(0);
                GameScene.getInstance().setSceneState(7);
            }
            else {
                // Every squad member is first set to action 4. A direction key then puts only the
                // controlled hero into action 5, with directions 0 to 3, and moves it.
                for (int i = 0; i < Army.squadIds.length; ++i) {
                    Army.units[Army.squadIds[i]].setAction(4);
                }
                if (MainCanvas.isKeyDown(8)) {
                    Army.units[Army.selected].setAction(5, 0);
                    Army.units[Army.selected].move();
                }
                else if (MainCanvas.isKeyDown(4)) {
                    Army.units[Army.selected].setAction(5, 1);
                    Army.units[Army.selected].move();
                }
                else if (MainCanvas.isKeyDown(2)) {
                    Army.units[Army.selected].setAction(5, 2);
                    Army.units[Army.selected].move();
                }
                else if (MainCanvas.isKeyDown(1)) {
                    Army.units[Army.selected].setAction(5, 3);
                    Army.units[Army.selected].move();
                }
                else if (MainCanvas.consumeKey(16)) {
                    if (Army.units[Army.selected].touchedObject != null && !Army.units[Army.selected].touchedObject.collected) {
                        if (Army.units[Army.selected].touchedObject.isScript()) {
                            ScriptRunner.getInstance().triggerEvent(Army.units[Army.selected].touchedObject.id);
                        }
                        else if (Army.units[Army.selected].touchedObject.isChest()) {
                            final byte id = Army.units[Army.selected].touchedObject.id;
                            // Paid chests need a key item 11 in treasures. One key is removed with
                            // refresh, so the visible treasure list updates.
                            if (id >= this.chestLimit) {
                                System.out.println("\u6536\u8d39\u5b9d\u7bb1");
                                // openedChests is indexed by chest id and stops any chest from
                                // paying twice.
                                if (!Assets.openedChests[id]) {
                                    boolean hasKey = false;
                                    for (int j = 0; j < Army.treasures.length; ++j) {
                                        if (Army.treasures[j][0] == 11) {
                                            hasKey = true;
                                            break;
                                        }
                                    }
                                    if (hasKey) {
                                        this.removeEntry(Army.treasures, 11, 1, 1, true);
                                        // Chests are expected to be Player instances. Any other
                                        // sprite type makes the cast throw ClassCastException.
                                        final Player chest = (Player)Army.units[Army.selected].touchedObject;
                                        chest.setAnimation(1);
                                        // typeId selects the reward: 0 grain, 1 an item of
                                        // subtypeId, 2 money, 3 iron, all scaled by amount.
                                        switch (chest.typeId) {
                                            case 0: {
                                                addGrain(chest.amount);
                                                Hud.getInstance().showNotice(1, 54, 0, 0, chest.amount);
                                                break;
                                            }
                                            case 1: {
                                                // An itemStats column 1 of -1 sends the item to
                                                // treasures, and any other value sends it to the
                                                // bag.
                                                final short equipSlot = Assets.itemStats[chest.subtypeId][1];
                                                if (equipSlot == -1) {
                                                    addEntry(Army.treasures, chest.subtypeId, chest.amount, 1);
                                                    Hud.getInstance().showNotice(2, 61, 1, chest.subtypeId, chest.amount);
                                                    break;
                                                }
                                                addEntry(Army.bagItems, chest.subtypeId, chest.amount, 0);
                                                Hud.getInstance().showNotice(2, 56, 1, chest.subtypeId, chest.amount);
                                                break;
                                            }
                                            case 2: {
                                                // Type 2 chests pay amount * 100 money.
                                                addMoney(chest.amount * 100);
                                                Hud.getInstance().showNotice(1, 53, 0, 0, chest.amount * 100);
                                                break;
                                            }
                                            case 3: {
                                                addIron(chest.amount);
                                                Hud.getInstance().showNotice(1, 55, 0, 0, chest.amount);
                                                break;
                                            }
                                        }
                                        Assets.openedChests[id] = true;
                                    }
                                    else {
                                        // Without a key, only a message is shown. openedChests
                                        // stays false, so the chest can be tried again.
                                        Hud.getInstance().showMessage(-7, "\u6ca1\u6709\u94dc\u94a5\u5319".toCharArray());
                                    }
                                }
                            }
                            else if (!Assets.openedChests[id]) {
                                final Player chest = (Player)Army.units[Army.selected].touchedObject;
                                chest.setAnimation(1);
                                switch (chest.typeId) {
                                    case 0: {
                                        addGrain(chest.amount);
                                        Hud.getInstance().showNotice(1, 54, 0, 0, chest.amount);
                                        break;
                                    }
                                    case 1: {
                                        final short equipSlot = Assets.itemStats[chest.subtypeId][1];
                                        if (equipSlot == -1) {
                                            addEntry(Army.treasures, chest.subtypeId, chest.amount, 1);
                                        }
                                        else {
                                            addEntry(Army.bagItems, chest.subtypeId, chest.amount, 0);
                                        }
                                        Hud.getInstance().showNotice(2, 56, 1, chest.subtypeId, chest.amount);
                                        break;
                                    }
                                    case 2: {
                                        addMoney(chest.amount * 100);
                                        Hud.getInstance().showNotice(1, 53, 0, 0, chest.amount * 100);
                                        break;
                                    }
                                    case 3: {
                                        addIron(chest.amount);
                                        Hud.getInstance().showNotice(1, 55, 0, 0, chest.amount);
                                        break;
                                    }
                                }
                                Assets.openedChests[id] = true;
                            }
                        }
                    }
                }
                else if (MainCanvas.consumeKey(64)) {
                    // The key toggles flying mode. Enabling is allowed when cooldowns[7] is
                    // negative or cooldowns[0] is non-negative; otherwise the help overlay opens
                    // with itemHint.
                    if (Army.shadowMode) {
                        disableShadow();
                        Hud.getInstance().showMessage(-6, "\u9634\u5175\u501f\u9053\u5df2\u5173\u95ed".toCharArray());
                    }
                    else if (ShopCanvas.cooldowns[7] < 0 || ShopCanvas.cooldowns[0] >= 0) {
                        enableShadow();
                        Hud.getInstance().showMessage(-6, "\u9634\u5175\u501f\u9053\u5df2\u5f00\u542f".toCharArray());
                    }
                    else {
                        GameScene.helpOpen = true;
                        GameScene.getInstance().textChars = GameScene.itemHint.toCharArray();
                    }
                }
            }
        }
        // followers replay the positions recorded from the leader
        if (!Army.units[Army.selected].atEdge && Army.units[Army.selected].action == 5) {
            for (int k = 0; k < Army.units.length; ++k) {
                if (k == 0) {
                    Army.units[k].depthOffset = 4;
                }
                else {
                    Army.units[k].depthOffset = 2;
                }
            }
            // The leader writes its current position at cursor 0, and the cursor then wraps around
            // the buffer.
            this.rotationBuffer[this.rotation[0]][0] = Army.units[Army.squadIds[0]].posX;
            this.rotationBuffer[this.rotation[0]][1] = Army.units[Army.squadIds[0]].posY;
            this.rotationBuffer[this.rotation[0]][2] = Army.units[Army.squadIds[0]].direction;
            ++this.rotation[0];
            this.rotation[0] = ((this.rotation[0] >= this.rotationBuffer.length) ? 0 : this.rotation[0]);
            // All cursors advance together, so each follower has a fixed lag. With three members
            // the buffer holds 11 rows and the cursors start at {0, 6, 1}. Slot 6 + t was last
            // written at frame t - 5, and slot 1 + t at frame t - 10, so the followers trail by 5
            // and 10 moves.
            for (int l = 1; l < this.rotation.length; ++l) {
                Army.units[Army.squadIds[l]].posX = this.rotationBuffer[this.rotation[l]][0];
                Army.units[Army.squadIds[l]].posY = this.rotationBuffer[this.rotation[l]][1];
                Army.units[Army.squadIds[l]].setDirection(this.rotationBuffer[this.rotation[l]][2]);
                ++this.rotation[l];
                this.rotation[l] = ((this.rotation[l] >= this.rotationBuffer.length) ? 0 : this.rotation[l]);
            }
        }
        // Only the controlled hero's animation is stepped here.
        Army.units[Army.selected].updateAnim();
        final WalkingSprite hero = Army.units[Army.selected];
        final int heroX = Army.units[Army.selected].posX;
        final int heroY = Army.units[Army.selected].posY;
        final GameScene scene = GameScene.getInstance();
        final Assets assets = Assets.getInstance();
        // Touch results are cleared every frame, so they reflect only this frame's overlap.
        hero.touchedObject = null;
        hero.touchedTrigger = null;
        boolean touched = false;
        // find the visible objects the hero touches
        for (int i = 0; i < scene.visibleCount; ++i) {
            final Sprite other = assets.entities[scene.visibleIndex[i]];
            switch (other.kind) {
                case 8:
                case 32: {
                    if (!other.collected
                            && hero.bboxTop + heroY <= other.bboxBottom + other.posY
                            && hero.bboxBottom + heroY >= other.bboxTop + other.posY
                            && hero.bboxLeft + heroX <= other.bboxRight + other.posX
                            && hero.bboxRight + heroX >= other.bboxLeft + other.posX) {
                        hero.touchedObject = other;
                        touched = true;
                    }
                    break;
                }
                case 64: {
                    if (hero.bboxTop + heroY < other.triggerBottom + other.posY
                            && hero.bboxBottom + heroY > other.triggerTop + other.posY
                            && hero.bboxLeft + heroX < other.triggerRight + other.posX
                            && hero.bboxRight + heroX > other.triggerLeft + other.posX) {
                        hero.touchedTrigger = other;
                        touched = true;
                    }
                    break;
                }
            }
        }
        if (touched) {
            if (Army.units[Army.selected].touchedTrigger != null) {
                // A touched trigger loads a scene straight away, with no key press.
                ScriptRunner.getInstance().loadScene(Army.units[Army.selected].touchedTrigger.id);
            }
            if (Army.units[Army.selected].touchedObject != null) {
                if (Army.units[Army.selected].touchedObject.isChest()) {
                    // The chest banner returns early, so no script label is shown in the same
                    // frame.
                    if (!GameScene.getInstance().overlayVisible) {
                        Hud.getInstance().showBanner("\u5b9d\u7bb1".toCharArray(), 10);
                        return;
                    }
                }
                else if (Army.units[Army.selected].touchedObject.isScript() && !GameScene.getInstance().overlayVisible && Army.units[Army.selected].touchedObject.id > 0) {
                    // Script ids are 1-based into labels, so id 0 shows no banner.
                    Hud.getInstance().showBanner(ScriptRunner.labels[Army.units[Army.selected].touchedObject.id - 1].toCharArray(), 10);
                }
            }
        }
    }

    /**
     * Follower i starts its cursor at 5*(n - i - 1) + 1 in a buffer of (n-1)*5 + 1 rows. Every row
     * starts at the leader's position, so followers first replay a standstill and then trail by
     * 5*i moves. A one-member squad gets a single row and cursor {0}.
     */
    public final void initRotation() {
        this.rotation = new int[Army.squadIds.length];
        this.rotation[0] = 0;
        for (int i = 1; i < Army.squadIds.length; ++i) {
            // Followers are activated and placed on the leader, so they never jump when the buffer
            // starts replaying.
            Army.units[Army.squadIds[i]].setActive(true);
            this.rotation[i] = 5 * (Army.squadIds.length - i - 1) + 1;
            Army.units[Army.squadIds[i]].posX = Army.units[Army.squadIds[0]].posX;
            Army.units[Army.squadIds[i]].posY = Army.units[Army.squadIds[0]].posY;
            Army.units[Army.squadIds[i]].direction = Army.units[Army.squadIds[0]].direction;
        }
        this.rotationBuffer = new int[(Army.squadIds.length - 1) * 5 + 1][3];
        for (int j = 0; j < this.rotationBuffer.length; ++j) {
            this.rotationBuffer[j][0] = Army.units[Army.squadIds[0]].posX;
            this.rotationBuffer[j][1] = Army.units[Army.squadIds[0]].posY;
            this.rotationBuffer[j][2] = Army.units[Army.squadIds[0]].direction;
        }
    }

    /**
     * Loads the flying image only if it is not already held. disableShadow clears it, so the next
     * enable loads it again.
     */
    public static void enableShadow() {
        System.out.println("设置英雄飞行 重新生成精灵文件，看看是不是short类型的");
        shadowMode = true;
        if (flyImage == null) {
            flyImage = FrameSprite.loadBytes("/u/fly");
        }
    }

    public static void disableShadow() {
        shadowMode = false;
        flyImage = null;
    }

    /**
     * Stats 1 to 4 use growthTable row stat-1 as (a*(L-1)^2 + b*(L-1) + c) / d + e plus the stat
     * points. For example, row {2,3,10,1,5} at level 3 with 0 points gives (8 + 6 + 10) / 1 + 5 =
     * 29. Stats 5 and 6 are only statPoints, and any other stat gives 0.
     */
    public static short calcStat(final int mode, final int heroIndex, final int stat) {
        int value = 0;
        final short level = Army.levels[heroIndex];
        switch (stat) {
            case 1:
            case 2:
            case 3:
            case 4: {
                value = (Army.growthTable[stat - 1][0] * (level - 1) * (level - 1) + Army.growthTable[stat - 1][1] * (level - 1) + Army.growthTable[stat - 1][2]) / Army.growthTable[stat - 1][3] + Army.growthTable[stat - 1][4] + Army.statPoints[stat - 1];
                break;
            }
            case 5:
            case 6: {
                value = Army.statPoints[stat - 1];
                break;
            }
        }
        return (short)value;
    }

    /**
     * Companion stats always derive from the main hero's stat (hero 0), scaled by 70% and then by
     * growthTable rows 8 to 11 for companion 0 or rows 12 to 15 for companion 1. For example, a
     * hero stat of 29 gives 20 after * 70 / 100; with a = 5 and b = 2, that is (100 + 20) / 10 =
     * 12, before adding bonus and extra.
     */
    public static short calcBonus(final int companion, final int stat) {
        int value = 0;
        switch (companion) {
            case 0: {
                switch (stat) {
                    case 1:
                    case 2:
                    case 3:
                    case 4: {
                        value = (calcStat(0, 0, stat) * 70 / 100 * Army.growthTable[stat + 7][0] + Army.growthTable[stat + 7][1] * 10) / 10 + Army.bonus[0][stat - 1] + Army.extra[0][stat - 1];
                        break;
                    }
                    case 5:
                    // Stats 5 and 6 copy the hero's flat points and add the companion's bonus and
                    // extra, with no scaling.
                    case 6: {
                        value = calcStat(0, 0, stat) + Army.bonus[0][stat - 1] + Army.extra[0][stat - 1];
                        break;
                    }
                }
                break;
            }
            case 1: {
                switch (stat) {
                    case 1:
                    case 2:
                    case 3:
                    case 4: {
                        value = (calcStat(0, 0, stat) * 70 / 100 * Army.growthTable[stat + 11][0] + Army.growthTable[stat + 11][1] * 10) / 10 + Army.bonus[1][stat - 1] + Army.extra[1][stat - 1];
                        break;
                    }
                    case 5:
                    case 6: {
                        value = calcStat(0, 0, stat) + Army.bonus[1][stat - 1] + Army.extra[1][stat - 1];
                        break;
                    }
                }
                break;
            }
        }
        return (short)value;
    }

    /**
     * stat here is the zero-based column, unlike the 1-based stat arguments of calcBonus. The
     * value counts in calcBonus at once.
     */
    public static void addExtra(final int companion, final int stat, final int amount) {
        Army.extra[companion][stat] += amount;
    }

    /**
     * Folds pending extras into bonus and then clears them. calcBonus sums both, so its results
     * are the same before and after a commit.
     */
    public static void commitBonus() {
        for (int i = 0; i < Army.bonus.length; ++i) {
            for (int j = 0; j < Army.bonus[i].length; ++j) {
                Army.bonus[i][j] += Army.extra[i][j];
            }
        }
        resetExtra();
    }

    public static void resetExtra() {
        Army.extra = new short[2][6];
    }

    /**
     * Refills the main hero's hp and mp to their current maximums.
     */
    public static void resetStats(final int index) {
        Army.hp[index] = calcStat(0, index, 1);
        Army.mp[index] = calcStat(0, index, 2);
    }

    /**
     * Raises or lowers hp and caps it at the maximum: calcStat for the main hero, or calcBonus for
     * companions 1 and 2. For example, hp 25 with a maximum of 29 plus 10 becomes 29. There is no
     * floor, so a large negative amount leaves hp below zero.
     */
    public static void addHp(final int index, final int amount) {
        Army.hp[index] += amount;
        switch (index) {
            case 0: {
                if (Army.hp[index] <= calcStat(0, index, 1)) {
                    break;
                }
                Army.hp[index] = calcStat(0, index, 1);
                break;
            }
            case 1:
            case 2: {
                if (Army.hp[index] <= calcBonus(index - 1, 1)) {
                    break;
                }
                Army.hp[index] = calcBonus(index - 1, 1);
                break;
            }
        }
    }

    /**
     * Same capping rule as addHp, applied to mp with stat 2.
     */
    public static void addMp(final int index, final int amount) {
        Army.mp[index] += amount;
        switch (index) {
            case 0: {
                if (Army.mp[index] <= calcStat(0, index, 2)) {
                    break;
                }
                Army.mp[index] = calcStat(0, index, 2);
                break;
            }
            case 1:
            case 2: {
                if (Army.mp[index] <= calcBonus(index - 1, 2)) {
                    break;
                }
                Army.mp[index] = calcBonus(index - 1, 2);
                break;
            }
        }
    }

    /**
     * Companion 0 owns hp and mp slot 1, and companion 1 owns slot 2.
     */
    public static void resetUnitStats(final int companion) {
        switch (companion) {
            case 0: {
                Army.hp[1] = calcBonus(0, 1);
                Army.mp[1] = calcBonus(0, 2);
                break;
            }
            case 1: {
                Army.hp[2] = calcBonus(1, 1);
                Army.mp[2] = calcBonus(1, 2);
                break;
            }
        }
    }

    /**
     * Each effectTable row is {kind, value, extra}. Kind 0 gives effect value to heroes 0 and 1.
     * Kinds 1, 3, 4, 6, 7 and 8 add value to statPoints[2], [4], [0], [1], [5] and [3]. Kinds 2
     * and 5 use value as a 1-based status index: kind 2 enables the status and sets its chance to
     * extra, and kind 5 adds extra to the chance.
     */
    public final void applyEffect(final int group, final int index) {
        switch (Assets.effectTable[group][index][0]) {
            case 0: {
                addEffect(0, Assets.effectTable[group][index][1]);
                addEffect(1, Assets.effectTable[group][index][1]);
                break;
            }
            case 1: {
                Army.statPoints[2] = (short)(Army.statPoints[2] + Assets.effectTable[group][index][1]);
                break;
            }
            case 2: {
                FlowController.getInstance().statusEnabled[Assets.effectTable[group][index][1] - 1] = 1;
                FlowController.getInstance().statusChance[Assets.effectTable[group][index][1] - 1] = (short)Assets.effectTable[group][index][2];
                break;
            }
            case 3: {
                Army.statPoints[4] = (short)(Army.statPoints[4] + Assets.effectTable[group][index][1]);
                break;
            }
            case 4: {
                Army.statPoints[0] = (short)(Army.statPoints[0] + Assets.effectTable[group][index][1]);
                break;
            }
            case 5: {
                FlowController.getInstance().statusChance[Assets.effectTable[group][index][1] - 1] = (short)(FlowController.getInstance().statusChance[Assets.effectTable[group][index][1] - 1] + Assets.effectTable[group][index][2]);
                break;
            }
            case 6: {
                Army.statPoints[1] = (short)(Army.statPoints[1] + Assets.effectTable[group][index][1]);
                break;
            }
            case 7: {
                Army.statPoints[5] = (short)(Army.statPoints[5] + Assets.effectTable[group][index][1]);
                break;
            }
            case 8: {
                Army.statPoints[3] = (short)(Army.statPoints[3] + Assets.effectTable[group][index][1]);
                break;
            }
        }
    }

}
