import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Single shared instance (see getInstance) that holds all battle state in instance fields plus a
 * few statics read by other classes; update() and paint() are the Scene entry points and
 * dispose()/restartBattle() release or reset it.
 */
public final class FlowController implements Scene {
    /**
     * Text drawn centred below the top edge by renderField each frame; setMenuState clears it, and
     * setState(5) puts the win or loss text in it.
     */
    private String message = "";
    /**
     * Top-level phase read by update() and paint(); set it through setState so the entry work for
     * states 1, 2 and 5 runs.
     */
    public byte state;
    /**
     * Meaning depends on state: the loading step (0 to 10) in state 0, the chosen action in state
     * 2 (1 menu, 2 target, 3 skills, 4 attack, 5 item, 6 skill animation, 7 slot screen, 8 escape,
     * 9 special strike, 10 confused attack) and the enemy step in state 3.
     */
    public byte subState;
    /**
     * In the result state, index of the reward entry being shown after a win; after a loss it
     * selects the message step, starting at 0 when Army.hasFreeSlot() and at 2 otherwise.
     */
    private byte resultStep;
    private Image background;
    private Image strikeNumberImage;
    private Image cursorImage;
    /**
     * Two menu panel images loaded from "/u/ui0" and "/u/ui1" and drawn by drawMenu.
     */
    private Image[] panelImages;
    /**
     * Every enemy and hero sprite in one array, rebuilt at loading step 9 and re-sorted by posY in
     * every renderField so sprites lower on screen are drawn later and appear in front.
     */
    private Sprite[] drawOrder;
    private Sprite[] enemySprites;
    private Sprite[] heroSprites;
    private Sprite[] enemySpriteCopies;
    /**
     * Five effect templates loaded from "/u/gx_00" to "/u/gx_04"; skill animations copy them per
     * enemy or draw index 0, 1 or 4 directly.
     */
    private Sprite[] effectSprites;
    /**
     * Per-enemy effect copies made while a multi-target skill plays; entries of downed enemies
     * stay null, and the array is set back to null when those skills finish.
     */
    private Sprite[] attackSprites;
    private Sprite[] uiSprites;
    private Sprite dodgeSprite;
    private Sprite uiSprite;
    private Sprite statusIcon;
    /**
     * Status icon sprites, three copies of "/u/gx_06", indexed by squad id when drawn and when a
     * status is inflicted on a hero.
     */
    private Sprite[] heroStatusIcons;
    /**
     * Status icon sprites, one copy of "/u/gx_06" per enemy slot, shown above enemies that carry a
     * status.
     */
    private Sprite[] enemyStatusIcons;
    private Sprite impactSprite;
    private Sprite fxSprite;
    private Sprite[] extraSprites;
    /**
     * One byte per enemy slot, set to 1 by applyHit when that enemy goes down and cleared to 0 by
     * resetTurn after each hero action.
     */
    private byte[] enemyDone;
    /**
     * True when the heroes won; selects the reward branch of the result state instead of the
     * defeat messages.
     */
    private boolean heroesWon;
    /**
     * Reward entries built by setState(5), 20 rows of [kind, a, b, c]; kinds seen here are 0
     * experience, 1 level reached, 2 grain, 3 iron, 4 item, 5 money and 7 combo award, and values
     * above one byte are stored as a high byte and a low byte.
     */
    private byte[][] rewardEntries;
    private byte rewardCount = 0;
    /**
     * Name icon rows per enemy slot taken from Assets.enemyNames, shown in the enemy panel.
     */
    private short[][] enemyFrames;
    /**
     * Current hp per enemy slot; attacks subtract from it and clamp it at 0, while applyHit later
     * marks the enemy down.
     */
    private int[] enemyHp;
    /**
     * Home screen coordinates per enemy slot, computed from enemyOffsets around the centre (160,
     * 120); effects and numbers are placed relative to these.
     */
    private short[][] enemyPositions;
    /**
     * Home screen coordinates per hero position, computed from heroOffsets around (160, 120).
     */
    private short[][] heroPositions;
    /**
     * Status turn counters per squad id: [0] lowered defence, [1] confusion, [2] poison, [3] stun;
     * each one clears the matching heroFlags slot (1 to 4) and resets to 0 when it reaches 3.
     */
    public byte[][] heroTimers = new byte[3][4];
    /**
     * Status turn counters per enemy slot, laid out like heroTimers and clearing the matching
     * enemyFlags slot at 3.
     */
    private byte[][] enemyTimers;
    /**
     * Per enemy slot: [0] is -1 when the enemy is down, [1] lowered defence, [2] confusion, [3]
     * poison, [4] stun; any other value means not set.
     */
    private byte[][] enemyFlags;
    /**
     * Per squad id, same layout as enemyFlags: [0] down, [1] lowered defence, [2] confusion, [3]
     * poison, [4] stun.
     */
    public byte[][] heroFlags = new byte[3][5];
    /**
     * Indexed by statusToInflict - 1; a 0 entry stops tryInflictStatus from inflicting that status with a hero
     * skill.
     */
    public byte[] statusEnabled = new byte[4];
    /**
     * Percent chance, indexed by statusToInflict - 1, that a hero skill inflicts its status; entry 0
     * also adds to the 20 percent defence cut applied to enemies with lowered defence.
     */
    public short[] statusChance = new short[4];
    /**
     * Maximum hp per enemy slot, the denominator of the enemy hp bar and the base of enemy poison
     * damage.
     */
    private int[] enemyMaxHp;
    /**
     * Target scope of the current action: 0 one target, 1 every living unit of the target side;
     * skills read it from Assets.skillLevels column 5.
     */
    private byte attackMode;
    /**
     * Status index (1 to 4) the current skill or acting enemy can inflict, used as the flag slot
     * to set; 0 means the action inflicts nothing.
     */
    private byte statusToInflict;
    /**
     * Enemies defeated, raised by applyHit while not -1; setState(5) turns thresholds of it into
     * award entries and sets it to -1 after the highest award so counting stops.
     */
    public int comboCount;
    public byte currentHero;
    private byte currentEnemy;
    /**
     * Lazily created by getInstance.
     */
    private static FlowController instance;
    /**
     * True when target selection was reached from the skill list rather than a plain attack;
     * decides whether the confirmed action plays the skill (subState 6, with mp cost) or a normal
     * attack, and where the back key returns to.
     */
    private boolean autoSkill;
    /**
     * Set when a hit is critical and dodgeSprite plays its animation 1; the drawing code clears it
     * when that animation finishes.
     */
    private boolean criticalHit;
    /**
     * Set when the last attack roll missed, so the normal attack step does not subtract damage and
     * the enemy attack does not hurt the hero.
     */
    private boolean attackMissed;
    /**
     * Hero position targeted by an own-side skill or item, or the ally picked by a confused unit.
     */
    public byte targetIndex;
    /**
     * Step inside one skill animation in playHealSkill or playSkill; every finished animation
     * resets it to 0 so the next skill starts at its setup step.
     */
    private byte skillStep;
    /**
     * Read after the battle: a value of 2 sends a defeat back to the script, and any positive
     * value without missions resumes the script at the end.
     */
    public static byte scriptBattleMode;
    /**
     * Formation offsets indexed by [enemy count - 1][slot], added to (160, 120); for two enemies
     * slot 1 sits at (80, 95), left of centre, because all offsets have negative x.
     */
    private final byte[][][] enemyOffsets = {
            {{-100, 75}},
            {{-110, 65}, {-80, -25}},
            {{-105, 85}, {-70, 45}, {-105, 5}}};
    /**
     * Hero formation offsets indexed by [party size - 1][position]; a lone hero stands at (250,
     * 180), on the right side facing the enemies.
     */
    private final byte[][][] heroOffsets = {
            {{90, 60}},
            {{75, 80}, {110, 40}},
            {{80, 60}, {110, 95}, {110, 20}}};
    private boolean flag = false;
    private byte turnCount = 0;
    /**
     * Up to five floating numbers, each [kind, value, x, y]; callers reset numberCount to 0
     * before each new hit so only that hit's numbers are shown.
     */
    private int[][] floatingNumbers = new int[5][4];
    private byte numberCount = 0;
    /**
     * Cursor bob counter cycling 1 to 16; shifting it right by 3 gives a 0 to 2 pixel sway.
     */
    private int animTick;
    /**
     * Frame counter for the bouncing shake modes; the bounce index moves on every second frame.
     */
    private byte shakeTick;
    /**
     * Step within the current action: for attacks and skills 0 animate, 1 settle deaths and
     * status, 2 one-frame pause, 3 poison check, 4 hand the turn on; menus use it for their own
     * steps.
     */
    public byte battlePhase;
    /**
     * Step inside updateConfusedAttack and updatePoison, reset to 0 when each of them finishes.
     */
    private byte subPhase;
    /**
     * Units of the side in play that have acted or been skipped this round; when it reaches that
     * side's count the round passes to the other side and it returns to 0.
     */
    private byte turnCounter;
    /**
     * Single-target damage from the latest roll, kept between the step that computes it and the
     * step that applies it.
     */
    private int damage;
    /**
     * Damage per enemy slot for attacks on every enemy; slots of downed enemies stay 0.
     */
    private int[] damageList;
    /**
     * Upward rise of floating numbers per frame, passed to drawNumbers as the vertical camera
     * offset, so frame 0 draws 5 px above the unit and frame 10 draws 55 px above.
     */
    private byte[] moveOffsets = {5, 10, 15, 20, 25, 30, 35, 40, 45, 50, 55};
    /**
     * Sideways drift rows passed as the horizontal camera offset; since drawNumbers subtracts it,
     * row 0 moves the number left, row 1 right and row 2 keeps it straight, and callers pick the
     * row by (attackStep - 2) % 3 so the first hit drifts left, the second right, the third
     * straight up.
     */
    private byte[][] frameOffsets = {
            {5, 10, 15, 20, 25, 30, 35, 40, 45, 50, 55},
            {-5, -10, -15, -20, -25, -30, -35, -40, -45, -50, -55},
            {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}
    };
    /**
     * Frame of the floating-number rise, an index into moveOffsets and frameOffsets; most callers
     * clamp it at 10 so it never passes the array end.
     */
    private byte frameIndex;
    /**
     * Skill id being used, an index into Assets.skillLevels, Assets.skillCosts and skillHitFrames;
     * 11 marks the special strike from handleStrike.
     */
    private byte skillIndex;
    /**
     * Recoil pattern read by renderField: for enemies 0 pushes the current target, 2 bounces it, 7
     * pushes all, 9 bounces all; for heroes 0 pushes the current hero, 4 bounces it, 5 pushes all
     * living heroes.
     */
    private byte shakeMode;
    /**
     * Recoil distance in pixels for the push modes, or the current index into bounceOffsets for
     * the bounce modes.
     */
    private byte shakeAmplitude;
    /**
     * Which info panel drawPortraitPanel shows: 0 the hero, 1 the selected enemy; any other value,
     * such as 2 in the result state, shows none.
     */
    public byte menuMode;
    /**
     * Flash pattern chosen by startTransition and played by drawTransition.
     */
    private byte transitionType;
    /**
     * Variant of flash pattern 1: 0 ends on its own, 1 also resumes the script when done.
     */
    private byte transitionParam;
    private byte backgroundY;
    /**
     * Frames shown so far of the current flash, counted from 1.
     */
    private byte transitionTick;
    /**
     * Pixel steps for the bounce shake modes, set to {2, -2, 1, -1} by the special strike; the
     * four steps add up to zero.
     */
    private byte[] bounceOffsets;
    /**
     * While true, renderField moves enemy sprites away from the heroes according to shakeMode.
     */
    private static boolean enemiesShaking;
    /**
     * While true, renderField moves hero sprites according to shakeMode.
     */
    private static boolean heroesShaking;
    /**
     * While true, renderField calls drawTransition every frame; the flash patterns clear it when
     * done.
     */
    public static boolean fadeActive;
    /**
     * Normal attack timing per squad id: the first number is the hit count, the rest are the
     * animation frames on which each hit lands, so id 0 hits twice on frames 3 and 7 and id 2 hits
     * once on frame 12.
     */
    private byte[][] hitFrames = {{2, 3, 7}, {2, 3, 7}, {1, 12}};
    /**
     * 1-based number of the next hit; after the first hit lands it is above 1, which starts the
     * floating-number drawing.
     */
    private byte attackStep = 1;
    /**
     * Skill timing per skill id, laid out like hitFrames: skill 0 lands 7 hits on frames 3, 6, 12,
     * 18, 25, 33 and 39, and damage per hit is divided by that first number.
     */
    private byte[][] skillHitFrames = {{7, 3, 6, 12, 18, 25, 33, 39}, {2, 6, 9}, {3, 4, 10, 18}, {3, 8, 12, 15}, {3, 3, 7, 10}, {1, 3}, {5, 11, 15, 19, 23, 27}, {2, 0, 4}, {2, 2, 5}, {2, 2, 5}};
    /**
     * Slot of the last living enemy (for the heal skill, hero) that got an effect copy; its effect
     * frame decides when multi-target hits land.
     */
    private int attackTarget = 0;
    /**
     * Uses left of the special strike in handleStrike; when it is 0 the shop session opens
     * instead.
     */
    public static int remainingRevives;
    /**
     * Name icon row of the selected enemy, set by selectEnemy.
     */
    private short[] enemyFrameBuffer;
    /**
     * Holds the selected enemy's current hp, copied by selectEnemy and drawn as the number and bar
     * of the enemy panel.
     */
    private int selectedEnemyHp;
    /**
     * 0 for a random encounter, where initEnemies rolls the group, and any other value for a group
     * given through setEnemyGroup; escape from the menu is only allowed at 0.
     */
    private byte mode;
    /**
     * Enemy id placed in the lead slot of a given group; also the dropTable group key for drops when
     * mode is 1.
     */
    private byte leadEnemyId;
    /**
     * Number of enemies (1 to 3), rolled from party size in random encounters or given by
     * setEnemyGroup.
     */
    private byte enemyCount;
    /**
     * For a given group, the enemy id used in the other slots; for random encounters it is copied
     * from encounterGroup and centres the enemy id roll.
     */
    private byte baseEnemyId;
    /**
     * Enemy ids of a given group, arranged around the lead enemy by initEnemies.
     */
    private byte[] groupEnemyIds;
    /**
     * Enemy id per slot, the row used in Assets.enemyStats for stats, rewards and sprites.
     */
    private byte[] enemyIds;
    /**
     * 1 for random encounters and 2 for given groups, set by initEnemies and passed to
     * ComboMeter.play when loading ends.
     */
    private static byte battleTrack;
    private static boolean pausedFlag = false;
    /**
     * Base for the random enemy id roll, copied into baseEnemyId for random encounters.
     */
    public byte encounterGroup;
    /**
     * Set by setLootOptions; 1 adds a guaranteed lootItemId item to the rewards and, after the battle,
     * may jump the script when the player holds at least minAmount of it.
     */
    public byte lootMode;
    public byte lootItemId;
    public byte minAmount;
    /**
     * Randomly 0 or 1 in setState(5): 1 grants a random drop, and it also selects the dropTable
     * column the drop is drawn from.
     */
    private byte dropKind;
    /**
     * Experience won, summed over all enemies in setState(5).
     */
    private int rewardExp;
    /**
     * Set while levels were gained in the level-up loop so one level entry is queued afterwards.
     */
    private boolean rewardPending;
    /**
     * Mission rows [trigger step, done flag] checked by checkMissions; null when the battle
     * has no missions.
     */
    public static byte[][] missions;
    /**
     * Mission id matched against script commands by checkMissions.
     */
    public static byte missionId;
    /**
     * Trigger step compared by checkMissions: 1 after a normal attack, 2 after a skill, 10 at
     * the end of the battle.
     */
    private static byte missionStep;
    /**
     * Set when a mission fired its script; hides the hero cursor while choosing the acting hero.
     */
    public static boolean missionDone = false;
    /**
     * Released by GameScene at map loading step 9; nothing else reads or writes it.
     */
    public static Object cachedData;
    /**
     * Battle menu cursor, an item index 0 to 5 used in menuTransitions and menuPositions.
     */
    private byte menuIndex;
    /**
     * One row per menu item; columns 1 to 4 give the item the cursor moves to on keys 8, 4, 2 and
     * 1.
     */
    private byte[][] menuTransitions;
    /**
     * Screen position of the menu cursor sprite for each menu item; item 0 sits at the centre
     * (160, 120).
     */
    private short[][] menuPositions = {{160, 120}, {120, 120}, {160, 80}, {160, 160}, {200, 120}, {160, 30}};

    private FlowController() {
    }

    /**
     * Creates the instance on first call and returns the same one afterwards; no locking is done
     * here.
     */
    public static FlowController getInstance() {
        if (instance == null) {
            instance = new FlowController();
        }
        return instance;
    }

    /**
     * Appends one floating number; value stays a full int so the 99999 special strike survives,
     * while kind and coordinates go through a short cast. The index is not bounds-checked, so at
     * most five entries fit between resets of numberCount.
     */
    private void addNumber(int kind, int param1, int param2, int param3) {
        this.floatingNumbers[this.numberCount][0] = (short) kind;
        this.floatingNumbers[this.numberCount][1] = param1;
        this.floatingNumbers[this.numberCount][2] = (short) param2;
        this.floatingNumbers[this.numberCount][3] = (short) param3;
        this.numberCount++;
    }

    /**
     * Draws every buffered number at its world position minus the camera offsets; callers pass the
     * per-frame drift as the offsets, which makes numbers move up and sideways without changing
     * the stored positions.
     */
    private void drawNumbers(Graphics g, int cameraX, int cameraY) {
        for (byte i = 0; i < this.numberCount; i++) {
            int screenX = this.floatingNumbers[i][2] - cameraX;
            int screenY = this.floatingNumbers[i][3] - cameraY;
            switch (this.floatingNumbers[i][0]) {
                case 1: // damage number
                    // The damage icon, a 12x14 region of the first button image, is placed left of
                    // the digits by 10 px per digit, so 123 puts it 30 px left of x.
                    Renderer.drawImageRegion(g, Assets.digitImages[0], 132, 0, 12, 14, 24, screenX - String.valueOf(this.floatingNumbers[i][1]).length() * 10, screenY - 15);
                    Renderer.drawDigits(g, this.floatingNumbers[i][1], screenX, screenY, 0, Graphics.BOTTOM | Graphics.HCENTER);
                    break;
                case 2: // miss
                    // The miss sprite uses the stored y, not the shifted one, so it stays in place
                    // while the numbers rise.
                    this.dodgeSprite.setPosition(screenX - 20, this.floatingNumbers[i][3]);
                    this.dodgeSprite.draw(g);
                    this.dodgeSprite.update();
                    if (this.dodgeSprite.isDone()) {
                        this.dodgeSprite.setActive(false);
                        // Clears the miss flag once the miss animation has played through.
                        this.attackMissed = false;
                    }
                    break;
                case 3: // heal number
                    // Same layout as the damage number but with the icon region next to it, used
                    // for heals.
                    Renderer.drawImageRegion(g, Assets.digitImages[0], 120, 0, 12, 14, 24, screenX - String.valueOf(this.floatingNumbers[i][1]).length() * 10, screenY - 15);
                    Renderer.drawDigits(g, this.floatingNumbers[i][1], screenX, screenY, 0, Graphics.BOTTOM | Graphics.HCENTER);
                    break;
                case 4:
                    // Kind 4, used by the special strike, draws strikeNumberImage under
                    // the number and uses digit style 3.
                    Renderer.drawImageTransformed(g, this.strikeNumberImage, 0, screenX, screenY + 2, Graphics.BOTTOM | Graphics.HCENTER);
                    Renderer.drawDigits(g, this.floatingNumbers[i][1], screenX, screenY, 3, Graphics.BOTTOM | Graphics.HCENTER);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Nothing to do when the battle becomes the current scene.
     */
    public final void enter() {
    }

    // selection sort of the draw list by y
    private void sortSprites() {
        for (byte i = 0; i < this.drawOrder.length - 1; i++) {
            byte minIndex = i;
            for (byte j = (byte) (i + 1); j < this.drawOrder.length; j++) {
                if (this.drawOrder[j].posY < this.drawOrder[minIndex].posY) {
                    minIndex = j;
                }
            }
            if (minIndex != i) {
                Sprite temp = this.drawOrder[i];
                this.drawOrder[i] = this.drawOrder[minIndex];
                this.drawOrder[minIndex] = temp;
            }
        }
    }

    /**
     * Drops sprite and image references so they can be collected and resets mode to 0; loading
     * steps 5 to 9 create them again before the next battle draws.
     */
    public final void dispose() {
        this.mode = 0;
        this.heroSprites = null;
        this.enemySprites = null;
        this.enemySpriteCopies = null;
        this.effectSprites = null;
        this.attackSprites = null;
        this.uiSprite = null;
        this.uiSprites = null;
        this.background = null;
        this.dodgeSprite = null;
        this.drawOrder = null;
        this.statusIcon = null;
        this.enemyStatusIcons = null;
        this.heroStatusIcons = null;
        this.panelImages = null;
        this.impactSprite = null;
    }

    /**
     * Draws the current state and, for attack, skill and enemy steps, also advances their
     * animation state machines, so those steps progress only as frames are painted.
     */
    public final void paint(Graphics g) {
        switch (this.state) {
            // loading screen
            case 0: {
                // The loading step doubles as progress, shown as step x 10 percent, so step 5
                // shows 50 percent.
                byte progress = this.subState;
                Renderer.fillColorRect(g, 0, 0, 0, 320, 240);
                Renderer.drawText(g, "天子传说-真龙觉醒", 160, 5, Graphics.TOP | Graphics.HCENTER, 16776960);
                g.setColor(16777215);
                // Tip characters are wrapped by hand; a charWidth of 12 gives 25 characters per
                // line, the first line starting one lineHeight below y 10.
                byte charsPerLine = (byte) (310 / FontSize.charWidth);
                for (byte i = 0; i < GameScene.getInstance().loadingTips[GameScene.getInstance().tipIndex].length; i++) {
                    // Column and row come from the character's index, so character 30 with 25 per
                    // line goes to column 5 of the second line.
                    int x = 5 + FontSize.charWidth * (i % charsPerLine);
                    int y = 10 + FontSize.lineHeight + FontSize.lineHeight * (i / charsPerLine);
                    g.drawChar(GameScene.getInstance().loadingTips[GameScene.getInstance().tipIndex][i], x, y, Graphics.TOP | Graphics.LEFT);
                }
                Renderer.drawText(g, "加载中..." + (progress * 10) + "%", 150, 200, 0, 16777215);
                return;
            }
            // choosing the acting hero
            case 1: {
                // Hero selection: the cursor points at the current hero unless a mission script
                // has taken over.
                renderField(g);
                drawPortraitPanel(g);
                if (!missionDone) {
                    drawPointer(g, this.heroSprites[this.currentHero].posX, this.heroSprites[this.currentHero].posY - 35, 0);
                }
                return;
            }
            // player's turn
            case 2: {
                renderField(g);
                switch (this.subState) {
                    case 1: // main menu
                        drawPortraitPanel(g);
                        drawMenu(g);
                        return;
                    case 2: // target selection
                        drawPortraitPanel(g);
                        // A plain attack marks only the selected enemy; a skill marks one enemy
                        // or, with attackMode 1, every living enemy.
                        if (!this.autoSkill) {
                            drawPointer(g, this.enemySprites[this.currentEnemy].posX, this.enemySprites[this.currentEnemy].posY, 1);
                            return;
                        }
                        switch (this.attackMode) {
                            case 0:
                                drawPointer(g, this.enemySprites[this.currentEnemy].posX, this.enemySprites[this.currentEnemy].posY, 1);
                                return;
                            case 1:
                                drawPointers(g, 1);
                                return;
                            default:
                                return;
                        }
                    case 3: // skill menu
                        drawPortraitPanel(g);
                        switch (this.battlePhase) {
                            case 0:
                                // Skill list phase: the slot panel shows the current hero's
                                // skills.
                                GameView.getInstance().drawSlotInfo(g, this.currentHero);
                                return;
                            case 1:
                                switch (this.attackMode) {
                                    case 0:
                                        // Own-side skill target phase: a single ally is marked, or
                                        // all living heroes when the skill hits all.
                                        drawPointer(g, this.heroSprites[this.targetIndex].posX, this.heroSprites[this.targetIndex].posY - 35, 0);
                                        return;
                                    case 1:
                                        drawPointers(g, 0);
                                        return;
                                    default:
                                        return;
                                }
                            case 2:
                                // Heal skill phase: the heal animation and hp gain run while
                                // drawing.
                                playHealSkill(g);
                                System.out.println("绘制技能加血效果");
                                return;
                            case 3:
                                // After the heal animation, the turn is handed on.
                                resetTurn();
                                return;
                            default:
                                return;
                        }
                    case 4: // normal attack
                        drawPortraitPanel(g);
                        switch (this.battlePhase) {
                            case 0:
                                // Attack start: the attack animation runs at delay 2, and every
                                // hero except squad id 2 jumps to stand 78 px right of the target.
                                this.heroSprites[this.currentHero].setAnimation(4);
                                this.heroSprites[this.currentHero].frameDelay = 2;
                                if (Army.squadIds[this.currentHero] != 2) {
                                    this.heroSprites[this.currentHero].setPosition(this.enemySprites[this.currentEnemy].posX + 78, this.enemySprites[this.currentEnemy].posY + 1);
                                }
                                this.battlePhase = 1;
                                this.attackStep = 1;
                                this.impactSprite.setActive(false);
                                return;
                            case 1:
                                // Squad id 2 moves onto the target only when its animation reaches
                                // frame 11, one frame before its hit on frame 12.
                                if (Army.squadIds[this.currentHero] == 2 && this.heroSprites[this.currentHero].frame == 11) {
                                    this.heroSprites[this.currentHero].setPosition(this.enemySprites[this.currentEnemy].posX, this.enemySprites[this.currentEnemy].posY);
                                }
                                // A hit lands when the hero's frame equals the next listed hit
                                // frame and hits remain; for squad id 0 attackStep goes 1, 2, 3 on
                                // frames 3 and 7, after which no more hits match.
                                if (this.attackStep <= this.hitFrames[Army.squadIds[this.currentHero]][0] && this.heroSprites[this.currentHero].frame == this.hitFrames[Army.squadIds[this.currentHero]][this.attackStep]) {
                                    this.frameIndex = 0;
                                    // Clears the rise and the number buffer so only this hit's
                                    // number is shown, starting from the bottom.
                                    this.numberCount = 0;
                                    rollHeroDamage(this.currentHero, this.currentEnemy, 0, 0);
                                    this.attackStep = (byte) (this.attackStep + 1);
                                    enemiesShaking = true;
                                    this.shakeMode = 0;
                                    this.shakeAmplitude = 8;
                                    if (!this.attackMissed) {
                                        // Hp is subtracted as each hit lands, clamped at 0; the
                                        // enemy is only marked down by applyHit when the attack
                                        // animation ends.
                                        this.enemyHp[this.currentEnemy] = this.enemyHp[this.currentEnemy] - this.damage;
                                        if (this.enemyHp[this.currentEnemy] <= 0) {
                                            this.enemyHp[this.currentEnemy] = 0;
                                        }
                                    }
                                    // The impact effect restarts on every hit at delay 1.
                                    this.impactSprite.frameDelay = 1;
                                    this.impactSprite.setAnimation(1);
                                    this.impactSprite.setActive(true);
                                }
                                this.impactSprite.setPosition(this.enemyPositions[this.currentEnemy][0], this.enemyPositions[this.currentEnemy][1]);
                                this.impactSprite.draw(g);
                                this.impactSprite.update();
                                if (this.impactSprite.isDone()) {
                                    this.impactSprite.setActive(false);
                                }
                                // Critical marker over the target while its animation plays.
                                if (this.criticalHit) {
                                    this.dodgeSprite.setPosition(this.enemyPositions[this.currentEnemy][0], this.enemyPositions[this.currentEnemy][1]);
                                    this.dodgeSprite.draw(g);
                                    this.dodgeSprite.update();
                                    if (this.dodgeSprite.isDone()) {
                                        this.dodgeSprite.setActive(false);
                                        this.criticalHit = false;
                                    }
                                }
                                if (this.attackStep > 1) {
                                    // Numbers are drawn only after the first hit landed; the drift
                                    // row follows the hit number.
                                    drawNumbers(g, this.frameOffsets[(this.attackStep - 2) % 3][this.frameIndex], this.moveOffsets[this.frameIndex]);
                                    this.frameIndex = (byte) (this.frameIndex + 1);
                                    // Clamp keeps the number at its top position until the next
                                    // hit resets the rise.
                                    this.frameIndex = this.frameIndex > ((byte) (this.moveOffsets.length - 1)) ? (byte) (this.moveOffsets.length - 1) : this.frameIndex;
                                }
                                // When the attack animation has played out the hero returns home
                                // with the pose matching its hp, enemies stop recoiling, and a
                                // downed target is marked before the step moves on.
                                if (this.heroSprites[this.currentHero].isDone()) {
                                    this.impactSprite.setActive(false);
                                    enemiesShaking = false;
                                    restoreSpritePositions();
                                    this.heroSprites[this.currentHero].setPosition(this.heroSprites[this.currentHero].originX, this.heroSprites[this.currentHero].originY);
                                    resetHeroPose(this.currentHero, 0);
                                    applyHit(0, this.currentEnemy, this.damage);
                                    this.frameIndex = 0;
                                    this.numberCount = 0;
                                    this.battlePhase = 2;
                                    return;
                                }
                                return;
                            case 2:
                                // One-frame pause before the poison check.
                                this.battlePhase = 3;
                                return;
                            case 3:
                                // Poison damage to the hero who just acted, if poisoned.
                                updatePoison(g, 0);
                                return;
                            case 4:
                                // Missions tied to step 1 may start their script after a normal
                                // attack.
                                if (missions != null) {
                                    missionStep = 1;
                                    checkMissions();
                                }
                                // Hands the turn to the next hero or to the enemies.
                                resetTurn();
                                return;
                            default:
                                return;
                        }
                    case 5: // item use
                        drawPortraitPanel(g);
                        switch (this.battlePhase) {
                            case 0:
                                // Item grid phase; the panel shows the item target hero because
                                // subState is 5.
                                GameView.getInstance().drawSlotGrid(g, 1);
                                return;
                            case 1:
                                switch (GameView.useScope) {
                                    case 0:
                                        drawPointer(g, this.heroSprites[this.targetIndex].posX, this.heroSprites[this.targetIndex].posY - 35, 0);
                                        return;
                                    case 1:
                                        drawPointers(g, 0);
                                        return;
                                    default:
                                        return;
                                }
                            case 2:
                                switch (GameView.resultCode) {
                                    case 1:
                                        return;
                                    default:
                                        // Heal numbers rise while the gradual heal in
                                        // handleItemUse runs; resultCode 1 shows nothing.
                                        drawNumbers(g, 0, this.moveOffsets[this.frameIndex]);
                                        this.frameIndex = (byte) (this.frameIndex + 1);
                                        return;
                                }
                            default:
                                return;
                        }
                    case 6: // skill animation
                        drawPortraitPanel(g);
                        // Skill animations and their follow-up steps run in playSkill.
                        playSkill(g);
                        return;
                    case 7:
                        switch (this.battlePhase) {
                            case 0:
                            case 2:
                                GameView.getInstance().paintSlotList(g);
                                return;
                            case 1:
                                GameView.getInstance().paintSlotList(g);
                                // Second phase of the slot screen also draws the forge panel.
                                GameView.getInstance().paintBuyPanel(g);
                                return;
                            default:
                                return;
                        }
                    case 9:
                        if (GameView.resultCode == 1) {
                            // The pointer left of the current hero and the menu are redrawn after
                            // the special strike was refused.
                            drawPointer(g, this.heroSprites[this.currentHero].posX - 55, this.heroSprites[this.currentHero].posY - 35, 1);
                            drawPortraitPanel(g);
                            drawMenu(g);
                            return;
                        }
                        return;
                    case 10: // confused hero attacks an ally
                        // Confused hero attacking an ally, advanced while drawing.
                        updateConfusedAttack(g, 0);
                        return;
                    default:
                        return;
                }
            }
            // enemy turn
            case 3:
                renderField(g);
                switch (this.subState) {
                    case 4: // enemy normal attack
                        switch (this.battlePhase) {
                            case 0:
                                // Enemy attack start: the attacker steps 8 px toward the heroes
                                // and the current hero starts recoiling; impactSprite plays its hit
                                // animation 0 on the hero.
                                this.shakeAmplitude = 8;
                                this.shakeMode = 0;
                                heroesShaking = true;
                                this.enemySprites[this.currentEnemy].posX += this.shakeAmplitude;
                                this.battlePhase = 1;
                                this.impactSprite.setAnimation(0);
                                this.impactSprite.setActive(true);
                                return;
                            case 1:
                                if (this.criticalHit) {
                                    // Critical marker above the hero while its animation plays.
                                    this.dodgeSprite.setPosition(this.heroPositions[this.currentHero][0], this.heroPositions[this.currentHero][1] - 40);
                                    this.dodgeSprite.draw(g);
                                    this.dodgeSprite.update();
                                    if (this.dodgeSprite.isDone()) {
                                        this.dodgeSprite.setActive(false);
                                        this.criticalHit = false;
                                    }
                                }

                                this.impactSprite.setPosition(this.heroPositions[this.currentHero][0] + 30, this.heroPositions[this.currentHero][1] - 10);
                                this.impactSprite.draw(g);
                                this.impactSprite.update();
                                if (this.impactSprite.isDone()) {
                                    this.impactSprite.setActive(false);
                                }

                                // Rise is advanced before drawing here, so the number starts 10 px
                                // up, and the hit resolves after ten frames when the index reaches
                                // 10.
                                this.frameIndex = (byte) (this.frameIndex + 1);
                                this.frameIndex = this.frameIndex > ((byte) (this.moveOffsets.length - 1)) ? (byte) (this.moveOffsets.length - 1) : this.frameIndex;
                                drawNumbers(g, 0, this.moveOffsets[this.frameIndex]);
                                if (this.frameIndex >= this.moveOffsets.length - 1) {
                                    // Enemies and heroes return to their homes and poses before
                                    // the damage is applied.
                                    restoreSpritePositions();
                                    heroesShaking = false;
                                    syncSprites();
                                    this.frameIndex = 0;
                                    this.numberCount = 0;

                                    // A missed attack neither hurts nor inflicts a status; a hit
                                    // may inflict the enemy's status with a fixed 10 percent
                                    // chance via tryInflictStatus(1).
                                    if (!this.attackMissed) {
                                        applyHit(1, this.currentHero, this.damage);
                                        tryInflictStatus(1);
                                    }
                                    this.battlePhase = 2;
                                    return;
                                }
                                return;
                            case 2:
                                // Poison damage to the enemy that just acted.
                                updatePoison(g, 1);
                                return;
                            case 3:
                                // Passes the turn to the next enemy or back to the heroes.
                                enemyTurn();
                                return;
                            default:
                                return;
                        }
                    case 6: // confused enemy attacks an ally
                        updateConfusedAttack(g, 1);
                        return;
                    default:
                        return;
                }
            // battle result
            case 5:
                renderField(g);
                // While GameScene.messageVisible is set the code below waits for key 144, which
                // moves to the next entry; otherwise it shows the entry at resultStep.
                if (!GameScene.messageVisible) {
                    if (this.heroesWon) {
                        if (this.resultStep < this.rewardCount) {
                            switch (this.rewardEntries[this.resultStep][0]) {
                                case 0: {
                                    // Experience entry; the shown amount joins the stored high
                                    // and low bytes.
                                    int amount = ImageLoader.combineBytes(this.rewardEntries[this.resultStep][2], this.rewardEntries[this.resultStep][3]);
                                    Hud.getInstance().showNotice(1, 51, 0, 0, amount);
                                    return;
                                }
                                case 1: // level up
                                    Hud.getInstance().showNotice(1, 52, 0, 0, this.rewardEntries[this.resultStep][2]);
                                    return;
                                case 2: {
                                    int amount = ImageLoader.combineBytes(this.rewardEntries[this.resultStep][1], this.rewardEntries[this.resultStep][2]);
                                    Hud.getInstance().showNotice(1, 54, 0, 0, amount);
                                    return;
                                }
                                case 3: {
                                    int amount = ImageLoader.combineBytes(this.rewardEntries[this.resultStep][1], this.rewardEntries[this.resultStep][2]);
                                    Hud.getInstance().showNotice(1, 55, 0, 0, amount);
                                    return;
                                }
                                case 4: // item drop
                                    // Item entry, passing the item slot and amount stored by
                                    // queueItemReward.
                                    Hud.getInstance().showNotice(2, 56, 1, this.rewardEntries[this.resultStep][1], this.rewardEntries[this.resultStep][2]);
                                    return;
                                case 5: {
                                    int amount = ImageLoader.combineBytes(this.rewardEntries[this.resultStep][1], this.rewardEntries[this.resultStep][2]);
                                    Hud.getInstance().showNotice(1, 53, 0, 0, amount);
                                    return;
                                }
                                case 7:
                                    // Combo award entry with its tier from setState(5).
                                    Hud.getInstance().showNotice(3, 57, 0, 0, this.rewardEntries[this.resultStep][1]);
                                    return;
                                default:
                                    return;
                            }
                        }
                        // All reward entries shown: input is cleared, resources released and the
                        // battle closed.
                        MainCanvas.keyState = 0;
                        dispose();
                        endBattle();
                        return;
                    }
                    // Defeat path: step 0 shows the defeat message, and step 1 either opens a shop
                    // session or, for scriptBattleMode 2, resumes the script with the battle fully
                    // reset.
                    this.message = " ";
                    switch (this.resultStep) {
                        case 0: // defeat
                            Hud.getInstance().showMessage(-6, "全军覆没!".toCharArray());
                            return;
                        case 1:
                            if (scriptBattleMode != 2) {
                                ShopCanvas.getInstance().startSession(ShopCanvas.getInstance().extraItem, 2);
                                GameScene.getInstance().setSceneState(7);
                                return;
                            }
                            this.mode = 0;
                            this.resultStep = 0;
                            scriptBattleMode = 0;
                            missions = null;
                            setState((byte) 0);
                            ScriptRunner.getInstance().advance();
                            return;
                        default:
                            return;
                    }
                }
                // Confirm key closes the shown message and moves to the next entry or step.
                if (MainCanvas.consumeKey(144)) {
                    this.resultStep = (byte) (this.resultStep + 1);
                    GameScene.messageVisible = false;
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Called after an enemy finished its action; if any hero is still up it walks currentEnemy
     * forward to the next living enemy, counting skipped downed enemies into turnCounter and
     * counting stun turns of the slots it passes, then skips stunned enemies through skipStunned.
     */
    private void enemyTurn() {
        this.battlePhase = 0;
        this.attackMode = 0;
        this.criticalHit = false;
        this.message = " ";
        resetShake();
        if (!isAllDone(1)) {
            for (byte i = 0; i < this.enemySprites.length; i++) {
                if (this.enemyFlags[i][4] == -1) {
                    this.enemyTimers[i][3] = (byte) (this.enemyTimers[i][3] + 1);
                    if (this.enemyTimers[i][3] == 3) {
                        this.enemyFlags[i][4] = 0;
                        this.enemyTimers[i][3] = 0;
                    }
                }
                this.currentEnemy = (byte) (this.currentEnemy + 1);
                this.currentEnemy = this.currentEnemy > ((byte) (this.enemySprites.length - 1)) ? (byte) 0 : this.currentEnemy;
                if (this.enemyFlags[this.currentEnemy][0] != -1) {
                    break;
                }
                this.turnCounter = (byte) (this.turnCounter + 1);
            }
            skipStunned(1, 0);
            // Counts the enemy that just acted; once every enemy slot has acted or been skipped,
            // the round passes to the heroes, otherwise the next enemy picks a target.
            this.turnCounter = (byte) (this.turnCounter + 1);
            if (this.turnCounter >= this.enemySprites.length) {
                this.turnCounter = 0;
                setState((byte) 1);
                return;
            }
            setMenuState(2);
            return;
        }
        // No hero is left standing, so the battle goes to the result state as a defeat.
        this.frameIndex = 0;
        this.turnCounter = 0;
        this.currentHero = 0;
        this.currentEnemy = 0;
        this.heroesWon = false;
        setState((byte) 5);
    }

    /**
     * Closes the battle: downed heroes come back with 10 hp, and control returns to missions, the
     * script or scene state 1 in that order of checks.
     */
    private void endBattle() {
        // Starts canvas animation 1 before the battle state is torn down.
        MainCanvas.getInstance().startAnimation(1);
        for (int i = 0; i < Army.squadIds.length; i++) {
            if (this.heroFlags[Army.squadIds[i]][0] == -1) {
                Army.hp[Army.squadIds[i]] = 10;
                this.heroFlags[Army.squadIds[i]][0] = 0;
            }
        }
        if (missions != null) {
            missionStep = 10;
            checkMissions();
        } else if (scriptBattleMode > 0) {
            ScriptRunner.getInstance().advance();
        } else {
            GameScene.getInstance().setSceneState(1);
        }
        scriptBattleMode = 0;
        this.mode = 0;
        // Combo meter restarts and takes its level from ComboMeter.trackBeforeBattle.
        ComboMeter.stop();
        ComboMeter.play(ComboMeter.trackBeforeBattle);
        setState((byte) 0);
        missions = null;
        missionId = 0;
        missionStep = 0;
        GameScene.getInstance().playMode = 0;
        // Restores the transition flag that loading step 4 had put aside.
        if (GameScene.getInstance().transitionPaused) {
            GameScene.getInstance().transitionPaused = false;
            GameScene.getInstance().transitionActive = true;
        }
        switch (this.lootMode) {
            case 0:
                return;
            case 1: {
                // When the player now holds at least minAmount of lootItemId, the first script
                // command 112 naming that id with a value of at least minAmount is jumped to, and
                // lootMode goes back to 0 so it fires once.
                short heldAmount = Army.getInstance().getEntryValue(Army.bagItems, this.lootItemId);
                if (heldAmount >= this.minAmount) {
                    for (int i = 0; i < ScriptRunner.getInstance().script.length; i++) {
                        if (ScriptRunner.getInstance().script[i][0] == 112 && ScriptRunner.getInstance().script[i][1] == this.lootItemId && ScriptRunner.getInstance().script[i][2] >= this.minAmount) {
                            this.lootMode = 0;
                            ScriptRunner.getInstance().scriptPos = i;
                            ScriptRunner.getInstance().advance();
                            return;
                        }
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Resets heroes and the music and returns to loading state 0 with HudPanel on screen, so the
     * battle is rebuilt from the loading steps.
     */
    public final void restartBattle() {
        HudPanel.getInstance().frameCounter = 0;
        for (byte i = 0; i < Army.squadIds.length; i++) {
            this.heroFlags[Army.squadIds[i]][0] = 0;
            this.heroSprites[i].setAnimation(0);
        }
        ComboMeter.stop();
        ComboMeter.play(0);
        this.frameIndex = 0;
        this.turnCounter = 0;
        this.currentHero = 0;
        dispose();
        scriptBattleMode = 0;
        setState((byte) 0);
        MainCanvas.getInstance().setScreen(HudPanel.getInstance());
    }

    private void drawMenu(Graphics g) {
        // Draws the two menu panels, the second vertically centred on y 120, then the animated
        // cursor at the selected item's position.
        Renderer.drawImageTransformed(g, this.panelImages[1], 0, 162, 72, Graphics.BOTTOM | Graphics.HCENTER);
        Renderer.drawImageTransformed(g, this.panelImages[0], 0, 160, 120 - this.panelImages[0].getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
        short posX = this.menuPositions[this.menuIndex][0];
        short posY = this.menuPositions[this.menuIndex][1];
        this.uiSprite.setPosition(posX, posY);
        this.uiSprite.draw(g);
        this.uiSprite.update();
    }

    /**
     * Draws the target pointer; animTick 1 to 16 shifted by 3 gives a 0 to 2 pixel sway, so tick 9
     * moves it 1 px left.
     */
    private void drawPointer(Graphics g, int x, int y, int direction) {
        if (this.animTick > 15) {
            this.animTick = 0;
        }
        this.animTick++;
        switch (direction) {
            case 0: // pointing left
                // Direction 0 puts a mirrored pointer 35 px left of x for allies; direction 1 puts
                // the plain pointer 35 px right of x and 35 px up for enemies.
                Renderer.drawImageTransformed(g, this.cursorImage, 1, x - 35 - (this.animTick >> 3), y, 0);
                return;
            case 1: // pointing right
                Renderer.drawImageTransformed(g, this.cursorImage, 0, x + 35 - (this.animTick >> 3), y - 35, 0);
                return;
            default:
                return;
        }
    }

    /**
     * Same bobbing pointer over every living unit of one side: phase 0 heroes, phase 1 enemies.
     */
    private void drawPointers(Graphics g, int phase) {
        if (this.animTick > 15) {
            this.animTick = 0;
        }
        this.animTick++;
        switch (phase) {
            case 0:
                for (int i = 0; i < this.heroSprites.length; i++) {
                    if (this.heroFlags[Army.squadIds[i]][0] != -1) {
                        Renderer.drawImageTransformed(g, this.cursorImage, 1, this.heroSprites[i].posX - 35 - (this.animTick >> 3), this.heroSprites[i].posY - 35, 0);
                    }
                }
                return;
            case 1:
                for (int i = 0; i < this.enemySprites.length; i++) {
                    if (this.enemyFlags[i][0] != -1) {
                        Renderer.drawImageTransformed(g, this.cursorImage, 0, this.enemySprites[i].posX + 35 - (this.animTick >> 3), this.enemySprites[i].posY - 35, 0);
                    }
                }
                return;
            default:
                return;
        }
    }

    /**
     * Arms a screen flash; fadeActive makes renderField call drawTransition every frame from tick
     * 0.
     */
    public final void startTransition(int type, int param) {
        this.transitionType = (byte) type;
        this.transitionParam = (byte) param;
        fadeActive = true;
        this.transitionTick = 0;
    }

    /**
     * Each call advances the flash by one frame and fills the whole screen; since renderField
     * draws sprites afterwards, the fill covers only the background.
     */
    public final void drawTransition(Graphics g) {
        int color;
        switch (this.transitionType) {
            case 1:
                this.transitionTick = (byte) (this.transitionTick + 1);
                switch (this.transitionParam) {
                    case 0:
                        // Pattern 1 variant 0: two red frames, two white frames, then the flash
                        // ends on the fifth call.
                        switch (this.transitionTick) {
                            case 1:
                            case 2:
                                g.setColor(16711680);
                                g.fillRect(0, 0, 320, 240);
                                return;
                            case 3:
                            case 4:
                                g.setColor(16777215);
                                g.fillRect(0, 0, 320, 240);
                                return;
                            case 5:
                                fadeActive = false;
                                this.transitionTick = 0;
                                return;
                            default:
                                return;
                        }
                    case 1:
                        // Variant 1: four white frames, four red frames, then on the ninth call
                        // the flash ends and the script advances.
                        switch (this.transitionTick) {
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                                g.setColor(16777215);
                                g.fillRect(0, 0, 320, 240);
                                return;
                            case 5:
                            case 6:
                            case 7:
                            case 8:
                                g.setColor(16711680);
                                g.fillRect(0, 0, 320, 240);
                                return;
                            case 9:
                                fadeActive = false;
                                this.transitionTick = 0;
                                ScriptRunner.getInstance().advance();
                                return;
                            default:
                                return;
                        }
                    default:
                        return;
                }
            case 2:
                this.transitionTick = (byte) (this.transitionTick + 1);
                // Pattern 2 flashes red twice and white twice, then fills black every frame; it
                // never clears fadeActive itself.
                switch (this.transitionTick) {
                    case 1:
                    case 2:
                        color = 16711680;
                        break;
                    case 3:
                    case 4:
                        color = 16777215;
                        break;
                    default:
                        color = 0;
                        break;
                }
                g.setColor(color);
                g.fillRect(0, 0, 320, 240);
                return;
            case 3:
                this.transitionTick = (byte) (this.transitionTick + 1);
                // Pattern 3 alternates red and white for eight frames, then fills black until the
                // special strike clears fadeActive.
                switch (this.transitionTick) {
                    case 1:
                    case 2:
                        color = 16711680;
                        break;
                    case 3:
                    case 4:
                        color = 16777215;
                        break;
                    case 5:
                        color = 16711680;
                        break;
                    case 6:
                        color = 16777215;
                        break;
                    case 7:
                        color = 16711680;
                        break;
                    case 8:
                        color = 16777215;
                        break;
                    default:
                        color = 0;
                        break;
                }
                g.setColor(color);
                g.fillRect(0, 0, 320, 240);
                return;
            default:
                return;
        }
    }

    /**
     * Called after a hero finished its action; if any enemy is still up it walks currentHero to
     * the next living hero, counting skipped downed heroes and the stun turns of the heroes it
     * passes.
     */
    private void resetTurn() {
        resetShake();
        this.criticalHit = false;
        for (int i = 0; i < this.enemyDone.length; i++) {
            this.enemyDone[i] = 0;
        }
        this.battlePhase = 0;
        if (!isAllDone(0)) {
            for (byte i2 = 0; i2 < this.heroSprites.length; i2++) {
                if (this.heroFlags[Army.squadIds[i2]][4] == -1) {
                    this.heroTimers[Army.squadIds[i2]][3] = (byte) (this.heroTimers[Army.squadIds[i2]][3] + 1);
                    if (this.heroTimers[Army.squadIds[i2]][3] == 3) {
                        this.heroFlags[Army.squadIds[i2]][4] = 0;
                        this.heroTimers[Army.squadIds[i2]][3] = 0;
                    }
                }
                this.currentHero = (byte) (this.currentHero + 1);
                this.currentHero = this.currentHero > ((byte) (this.heroSprites.length - 1)) ? (byte) 0 : this.currentHero;
                if (this.heroFlags[Army.squadIds[this.currentHero]][0] != -1) {
                    break;
                }
                this.turnCounter = (byte) (this.turnCounter + 1);
            }
            // Counts the hero that just acted; when every party member has acted or been skipped
            // the enemies take over.
            this.turnCounter = (byte) (this.turnCounter + 1);
            if (this.turnCounter >= Army.squadIds.length) {
                this.turnCounter = 0;
                setState((byte) 3);
            }
            // changeSubState(1) is needed in both cases: for heroes it reopens the battle menu,
            // and after setState(3), which sets no sub-state, it starts the enemy side at its step
            // that picks the next living enemy.
            this.menuMode = 0;
            changeSubState(1);
            return;
        }
        // Every enemy is down: victory, with all hero status effects cleared before the rewards.
        this.frameIndex = 0;
        this.turnCounter = 0;
        this.currentHero = 0;
        this.currentEnemy = 0;
        this.heroesWon = true;
        for (int i3 = 0; i3 < Army.squadIds.length; i3++) {
            clearFlags(0, i3);
        }
        setState((byte) 5);
    }

    // 0: all enemies down, 1: all heroes down
    private boolean isAllDone(int targetType) {
        switch (targetType) {
            case 0:
                for (int i = 0; i < this.enemySprites.length; i++) {
                    if (this.enemyFlags[i][0] != -1) {
                        return false;
                    }
                }
                break;
            case 1:
                for (int i2 = 0; i2 < Army.squadIds.length; i2++) {
                    if (this.heroFlags[Army.squadIds[i2]][0] != -1) {
                        return false;
                    }
                }
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Returns how much to subtract from defence for a unit with lowered defence and counts one
     * use; on the third use the status clears, and since each damage roll counts, a three-hit
     * attack uses it up. Heroes lose 20 percent, so defence 50 gives 10; enemies lose 20 plus
     * statusChance[0] percent, so 15 with a bonus of 10.
     */
    private int calcDefenseBonus(int targetType, int baseDamage, int index) {
        int reduction = 0;
        switch (targetType) {
            case 0:
                reduction = (baseDamage * 20) / 100;
                this.heroTimers[index][0] = (byte) (this.heroTimers[index][0] + 1);
                if (this.heroTimers[index][0] == 3) {
                    this.heroFlags[index][1] = 0;
                    this.heroTimers[index][0] = 0;
                }
                break;
            case 1:
                reduction = baseDamage * (20 + this.statusChance[0]) / 100;
                this.enemyTimers[index][0] = (byte) (this.enemyTimers[index][0] + 1);
                if (this.enemyTimers[index][0] == 3) {
                    this.enemyFlags[index][1] = 0;
                    this.enemyTimers[index][0] = 0;
                }
                break;
            default:
                break;
        }
        return reduction;
    }

    /**
     * Runs when an action is confirmed: a confused unit with at least two living units on its side
     * attacks an ally when a 0 to 99 roll is above 30, 69 of 100 outcomes; otherwise it acts
     * normally.
     */
    private void selectTarget(int side) {
        byte targetsAlive;
        switch (side) {
            case 0:
                if (this.heroFlags[Army.squadIds[this.currentHero]][2] == -1) {
                    if (Army.squadIds.length < 2) {
                        startHeroAction();
                        return;
                    }
                    targetsAlive = 0;
                    for (int i = 0; i < Army.squadIds.length; i++) {
                        if (this.heroFlags[Army.squadIds[i]][0] != -1) {
                            targetsAlive++;
                        }
                    }
                    if (targetsAlive < 2) {
                        startHeroAction();
                        return;
                    }
                    // A roll of 30 or less lets the confused hero act as chosen.
                    if (ImageLoader.randomRange(0, 99) > 30) {
                        changeSubState(10);
                        return;
                    }
                    startHeroAction();
                    return;
                }
                startHeroAction();
                return;
            case 1:
                if (this.enemyFlags[this.currentEnemy][2] == -1) {
                    if (this.enemySprites.length < 2) {
                        pickNextHero();
                    }
                    targetsAlive = 0;
                    for (int i2 = 0; i2 < this.enemySprites.length; i2++) {
                        if (this.enemyFlags[i2][0] != -1) {
                            targetsAlive++;
                        }
                    }
                    if (targetsAlive >= 2) {
                        // Confused enemy: roll above 30 sends it at an ally through subState 6,
                        // otherwise it picks a hero as usual.
                        if (ImageLoader.randomRange(0, 99) > 30) {
                            setMenuState(6);
                            return;
                        }
                        pickNextHero();
                        return;
                    }
                }
                pickNextHero();
                return;
            default:
                return;
        }
    }

    /**
     * Starts the hero's confirmed action: subState 4 for a plain attack, or subState 6 for a
     * skill, paying the skill's mp cost from Assets.skillLevels column 7.
     */
    private void startHeroAction() {
        if (!this.autoSkill) {
            changeSubState(4);
            return;
        }
        changeSubState(6);
        Army.mp[Army.squadIds[this.currentHero]] -= Assets.skillLevels[this.skillIndex][7];
    }

    /**
     * Picks the enemy's target by rolling a random start and taking the first living hero after
     * it, wrapping around; with three heroes and a roll of 2 the search checks position 0 first.
     */
    private void pickNextHero() {
        this.currentHero = (byte) ImageLoader.randomRange(0, this.heroSprites.length - 1);
        for (int i = 0; i < this.heroSprites.length; i++) {
            this.currentHero = (byte) (this.currentHero + 1);
            this.currentHero = this.currentHero > ((byte) (this.heroSprites.length - 1)) ? (byte) 0 : this.currentHero;
            if (this.heroFlags[Army.squadIds[this.currentHero]][0] != -1) {
                this.menuMode = 0;
                break;
            }
        }
        setMenuState(3);
    }

    /**
     * Lists the positions on one side other than the excluded one; heroes are excluded by squad id
     * and enemies by slot, and since one unit is left out only the first length - 1 entries are
     * filled, which is why callers draw from 0 to length - 2.
     */
    private byte[] buildTargetList(int side, int excludeIndex) {
        byte[] indices = null;
        switch (side) {
            case 0: {
                indices = new byte[Army.squadIds.length];
                byte count = 0;
                for (int i = 0; i < Army.squadIds.length; i++) {
                    if (Army.squadIds[i] != excludeIndex) {
                        indices[count] = (byte) i;
                        count = (byte) (count + 1);
                    }
                }
                for (int k = 0; k < indices.length - 1; k++) {
                    System.out.println(new StringBuffer().append("混乱攻击人的索引 ").append(indices[k]).toString());
                }
                break;
            }
            case 1: {
                indices = new byte[this.enemySprites.length];
                byte count = 0;
                for (int k = 0; k < this.enemySprites.length; k++) {
                    if (k != excludeIndex) {
                        indices[count] = (byte) k;
                        count = (byte) (count + 1);
                    }
                }
                break;
            }
            default:
                break;
        }
        return indices;
    }

    // a confused unit attacks one of its own side
    private void updateConfusedAttack(Graphics g, int targetType) {
        byte[] validTargets;
        switch (targetType) {
            case 0:
                switch (this.subPhase) {
                    case 0:
                        validTargets = buildTargetList(0, Army.squadIds[this.currentHero]);
                        this.targetIndex = validTargets[ImageLoader.randomRange(0, validTargets.length - 2)];
                        this.subPhase = 1;
                        return;
                    case 1:
                        // The hero jumps onto the ally, 1 px lower, and plays its attack
                        // animation.
                        this.heroSprites[this.currentHero].setAnimation(4);
                        this.heroSprites[this.currentHero].setPosition(this.heroSprites[this.targetIndex].posX, this.heroSprites[this.targetIndex].posY + 1);
                        this.subPhase = 2;
                        computeDamageAndQueue(0, this.currentHero, this.targetIndex);
                        return;
                    case 2: {
                        Sprite sprite = this.heroSprites[this.currentHero];
                        if (sprite.posX + sprite.width != sprite.posX + sprite.height) {
                            drawNumbers(g, 0, this.moveOffsets[this.frameIndex]);
                            this.frameIndex = (byte) (this.frameIndex + 1);
                            this.frameIndex = this.frameIndex > ((byte) (this.moveOffsets.length - 1)) ? (byte) (this.moveOffsets.length - 1) : this.frameIndex;
                        }
                        // When the attack animation ends the hero returns home and the ally takes
                        // the damage.
                        if (this.heroSprites[this.currentHero].isDone()) {
                            this.heroSprites[this.currentHero].setPosition(this.heroSprites[this.currentHero].originX, this.heroSprites[this.currentHero].originY);
                            resetHeroPose(this.currentHero, 0);
                            this.frameIndex = 0;
                            this.numberCount = 0;
                            applyHit(1, this.targetIndex, this.damage);
                            this.subPhase = 3;
                            return;
                        }
                        return;
                    }
                    case 3:
                        // Counts the actor's confusion turn, then moves to the next living hero
                        // and counts turns like resetTurn, handing over to the enemies when the
                        // party has all acted.
                        this.heroTimers[Army.squadIds[this.currentHero]][1] = (byte) (this.heroTimers[Army.squadIds[this.currentHero]][1] + 1);
                        if (this.heroTimers[Army.squadIds[this.currentHero]][1] == 3) {
                            this.heroFlags[Army.squadIds[this.currentHero]][2] = 0;
                            this.heroTimers[Army.squadIds[this.currentHero]][1] = 0;
                        }
                        for (byte i = 0; i < this.heroSprites.length; i++) {
                            this.currentHero = (byte) (this.currentHero + 1);
                            this.currentHero = this.currentHero > ((byte) (this.heroSprites.length - 1)) ? (byte) 0 : this.currentHero;
                            if (this.heroFlags[Army.squadIds[this.currentHero]][0] != -1) {
                                break;
                            }
                            this.turnCounter = (byte) (this.turnCounter + 1);
                        }
                        this.turnCounter = (byte) (this.turnCounter + 1);
                        if (this.turnCounter >= Army.squadIds.length) {
                            setState((byte) 3);
                            this.turnCounter = 0;
                            this.currentHero = 0;
                        }
                        changeSubState(1);
                        this.subPhase = 0;
                        return;
                    default:
                        return;
                }
            case 1:
                switch (this.subPhase) {
                    case 0:
                        validTargets = buildTargetList(1, this.currentEnemy);
                        this.targetIndex = validTargets[ImageLoader.randomRange(0, validTargets.length - 2)];
                        this.subPhase = 1;
                        return;
                    case 1:
                        // The confused enemy's target ally starts recoiling; the attacker plays
                        // animation 0.
                        this.shakeAmplitude = 8;
                        this.shakeMode = 0;
                        enemiesShaking = true;
                        this.enemySprites[this.currentEnemy].setAnimation(0);
                        this.subPhase = 2;
                        computeDamageAndQueue(1, this.currentEnemy, this.targetIndex);
                        return;
                    case 2:
                        drawNumbers(g, 0, this.moveOffsets[this.frameIndex]);
                        this.frameIndex = (byte) (this.frameIndex + 1);
                        this.frameIndex = this.frameIndex > ((byte) (this.moveOffsets.length - 1)) ? (byte) (this.moveOffsets.length - 1) : this.frameIndex;
                        // After ten frames of rise the ally takes the damage and may be marked
                        // down.
                        if (this.frameIndex >= this.moveOffsets.length - 1) {
                            restoreSpritePositions();
                            this.frameIndex = 0;
                            this.numberCount = 0;
                            this.enemyHp[this.targetIndex] -= this.damage;
                            applyHit(0, this.targetIndex, this.damage);
                            this.subPhase = 3;
                            return;
                        }
                        return;
                    case 3:
                        // Counts the actor's confusion turn, then moves to the next living enemy
                        // and updates the round count, handing over to the heroes when every
                        // enemy has acted; otherwise the enemy side continues at step 0.
                        this.enemyTimers[this.currentEnemy][1] = (byte) (this.enemyTimers[this.currentEnemy][1] + 1);
                        if (this.enemyTimers[this.currentEnemy][1] == 3) {
                            this.enemyFlags[this.currentEnemy][2] = 0;
                            this.enemyTimers[this.currentEnemy][1] = 0;
                        }
                        for (byte i2 = 0; i2 < this.enemySprites.length; i2++) {
                            this.currentEnemy = (byte) (this.currentEnemy + 1);
                            this.currentEnemy = this.currentEnemy > ((byte) (this.enemySprites.length - 1)) ? (byte) 0 : this.currentEnemy;
                            if (this.enemyFlags[this.currentEnemy][0] != -1) {
                                break;
                            }
                            this.turnCounter = (byte) (this.turnCounter + 1);
                        }
                        this.turnCounter = (byte) (this.turnCounter + 1);
                        if (this.turnCounter >= this.enemySprites.length) {
                            this.turnCounter = 0;
                            this.currentHero = 0;
                            setState((byte) 1);
                        }
                        setMenuState(0);
                        this.subPhase = 0;
                        return;
                    default:
                        return;
                }
            default:
                return;
        }
    }

    /**
     * Damage for a confused attack on an ally is the attacker's attack minus the target's defence,
     * with lowered defence applied first, and at least 1; the number is placed at the attacker's
     * sprite.
     */
    private void computeDamageAndQueue(int side, int sourceIndex, int targetIndex) {
        switch (side) {
            case 0: {
                short attackPower;
                // Squad id 0 reads its stats through Army.calcStat and other heroes through
                // Army.calcBonus with id - 1; stat 3 is attack power and stat 4 defence.
                if (Army.squadIds[sourceIndex] == 0) {
                    attackPower = Army.calcStat(0, Army.squadIds[sourceIndex], 3);
                } else {
                    attackPower = Army.calcBonus(Army.squadIds[sourceIndex] - 1, 3);
                }
                int defense;
                if (Army.squadIds[targetIndex] == 0) {
                    defense = Army.calcStat(0, Army.squadIds[targetIndex], 4);
                } else {
                    defense = Army.calcBonus(Army.squadIds[targetIndex] - 1, 4);
                }
                if (this.heroFlags[Army.squadIds[targetIndex]][1] == -1) {
                    defense -= calcDefenseBonus(0, defense, Army.squadIds[targetIndex]);
                }
                this.damage = attackPower - defense;
                this.damage = this.damage <= 0 ? 1 : this.damage;
                addNumber(1, this.damage, this.heroSprites[this.currentHero].posX, this.heroSprites[this.currentHero].posY);
                return;
            }
            case 1: {
                // Enemy attack and defence come from Assets.enemyStats columns 6 and 7.
                int attack = Assets.enemyStats[this.enemyIds[sourceIndex]][6];
                int defense = Assets.enemyStats[this.enemyIds[targetIndex]][7];
                if (this.enemyFlags[targetIndex][1] == -1) {
                    defense -= calcDefenseBonus(1, defense, targetIndex);
                }
                this.damage = attack - defense;
                this.damage = this.damage <= 0 ? 1 : this.damage;
                addNumber(1, this.damage, this.enemySprites[this.currentEnemy].posX, this.enemySprites[this.currentEnemy].posY);
                break;
            }
            default:
                break;
        }
    }

    /**
     * True when at least one of status slots 1 to 4 is still free on that unit: side 0 checks an
     * enemy slot, side 1 a hero entry.
     */
    private boolean hasStatusAvailable(int side, int index) {
        switch (side) {
            case 0:
                for (int i = 1; i < 5; i++) {
                    if (this.enemyFlags[index][i] != -1) {
                        return true;
                    }
                }
                break;
            case 1:
                for (int i = 1; i < 5; i++) {
                    if (this.heroFlags[index][i] != -1) {
                        return true;
                    }
                }
                break;
            default:
                break;
        }
        return false;
    }

    // tries to inflict the current skill's status effect
    private void tryInflictStatus(int side) {
        if (this.statusToInflict == 0) {
            return;
        }
        switch (side) {
            case 0:
                if (this.statusEnabled[this.statusToInflict - 1] == 0) {
                    return;
                }
                switch (this.attackMode) {
                    case 0:
                        // Single-target skill: only a living enemy with a free status slot can be
                        // affected, and its icon starts animating.
                        if (this.enemyFlags[this.currentEnemy][0] != -1 && hasStatusAvailable(0, this.currentEnemy) && ImageLoader.randomRange(0, 99) < this.statusChance[this.statusToInflict - 1]) {
                            this.enemyFlags[this.currentEnemy][this.statusToInflict] = -1;
                            this.enemyStatusIcons[this.currentEnemy].setAnimation(this.statusToInflict - 1);
                            this.enemyStatusIcons[this.currentEnemy].setActive(true);
                            return;
                        }
                        return;
                    case 1:
                        // Skill on all enemies rolls separately for each living enemy.
                        for (int i = 0; i < this.enemySprites.length; i++) {
                            if (this.enemyFlags[i][0] != -1 && hasStatusAvailable(0, i) && ImageLoader.randomRange(0, 99) < this.statusChance[this.statusToInflict - 1]) {
                                this.enemyFlags[i][this.statusToInflict] = -1;
                                this.enemyStatusIcons[i].setAnimation(this.statusToInflict - 1);
                                this.enemyStatusIcons[i].setActive(true);
                            }
                        }
                        return;
                    default:
                        return;
                }
            case 1:
                if (this.heroFlags[Army.squadIds[this.currentHero]][0] != -1 && hasStatusAvailable(1, Army.squadIds[this.currentHero]) && ImageLoader.randomRange(0, 99) < 10) {
                    this.heroFlags[Army.squadIds[this.currentHero]][this.statusToInflict] = -1;
                    this.heroStatusIcons[Army.squadIds[this.currentHero]].setAnimation(this.statusToInflict - 1);
                    this.heroStatusIcons[Army.squadIds[this.currentHero]].setActive(true);
                }
                return;
            default:
                return;
        }
    }

    /**
     * Clears every status flag except the down flag in slot 0 and hides the unit's status icon.
     */
    private void clearFlags(int flagType, int i) {
        switch (flagType) {
            case 0:
                for (int j = 1; j < this.heroFlags[Army.squadIds[i]].length; j++) {
                    this.heroFlags[Army.squadIds[i]][j] = 0;
                }
                this.heroStatusIcons[Army.squadIds[i]].setActive(false);
                return;
            case 1:
                for (int j2 = 1; j2 < this.enemyFlags[i].length; j2++) {
                    this.enemyFlags[i][j2] = 0;
                }
                this.enemyStatusIcons[i].setActive(false);
                return;
            default:
                return;
        }
    }

    // healing skill animation
    private void playHealSkill(Graphics g) {
        switch (this.skillStep) {
            case 0:
                this.heroSprites[this.currentHero].frameDelay = 1;
                this.heroSprites[this.currentHero].setAnimation(Assets.skillCosts[this.skillIndex][1]);
                this.skillStep = 1;
                return;
            case 1:
                if (this.heroSprites[this.currentHero].frame == 2) {
                    this.attackSprites = new Sprite[this.heroSprites.length];
                    for (int i = 0; i < this.attackSprites.length; i++) {
                        if (this.heroFlags[Army.squadIds[i]][0] != -1) {
                            this.attackSprites[i] = Sprite.copyOf(this.effectSprites[2]);
                            this.attackSprites[i].frameDelay = 2;
                            this.attackSprites[i].setActive(true);
                            this.attackSprites[i].setAnimation(0);
                            this.attackTarget = i;
                        }
                    }
                    this.skillStep = 2;
                    this.attackStep = 1;
                    return;
                }
                return;
            case 2:
                this.heroSprites[this.currentHero].animate();
                for (int i = 0; i < this.attackSprites.length; i++) {
                    if (this.heroFlags[Army.squadIds[i]][0] != -1) {
                        this.attackSprites[i].setPosition(this.heroPositions[i][0], this.heroPositions[i][1]);
                        this.attackSprites[i].draw(g);
                        this.attackSprites[i].update();
                        if (this.attackSprites[i].isDone()) {
                            this.attackSprites[i].setActive(false);
                            this.frameIndex = 0;
                            this.numberCount = 0;
                            this.skillStep = 3;
                        }
                    }
                }
                // Hit frames come from skillHitFrames of the skill, matched against the watched
                // effect copy.
                if (this.attackStep <= this.skillHitFrames[this.skillIndex][0] && this.attackSprites[this.attackTarget].frame == this.skillHitFrames[this.skillIndex][this.attackStep]) {
                    this.frameIndex = 0;
                    this.numberCount = 0;
                    int[] heals = new int[3];
                    for (int i = 0; i < this.heroSprites.length; i++) {
                        if (this.heroFlags[Army.squadIds[i]][0] != -1) {
                            byte id = Army.squadIds[i];
                            if (id == 0) {
                                // Heal is 20 percent of maximum hp, capped at the maximum: max 200
                                // heals 40, and a hero at 180 ends at 200.
                                heals[i] = Army.calcStat(0, id, 1) * 20 / 100;
                                addNumber(3, heals[i], this.heroPositions[i][0], this.heroPositions[i][1]);
                                Army.hp[id] += heals[i];
                                if (Army.hp[id] >= Army.calcStat(0, id, 1)) {
                                    Army.hp[id] = Army.calcStat(0, id, 1);
                                }
                            } else {
                                heals[i] = Army.calcBonus(id - 1, 1) * 20 / 100;
                                addNumber(3, heals[i], this.heroPositions[i][0], this.heroPositions[i][1]);
                                Army.hp[id] += heals[i];
                                if (Army.hp[id] >= Army.calcBonus(id - 1, 1)) {
                                    Army.hp[id] = Army.calcBonus(id - 1, 1);
                                }
                            }
                        }
                        this.attackStep++;
                    }
                }
                // Heal numbers rise once the first heal has landed.
                if (this.attackStep > 1) {
                    drawNumbers(g, 0, this.moveOffsets[this.frameIndex]);
                    this.frameIndex++;
                    this.frameIndex = this.frameIndex > ((byte) (this.moveOffsets.length - 1)) ? (byte) (this.moveOffsets.length - 1) : this.frameIndex;
                    return;
                }
                return;
            case 3:
                // Waits for the hero's animation to end before handing the turn on and restoring
                // the idle pose.
                if (this.heroSprites[this.currentHero].isDone()) {
                    this.battlePhase = 3;
                    this.skillStep = 0;
                    this.heroSprites[this.currentHero].setAnimation(0);
                }
                return;
            default:
                return;
        }
    }

    /**
     * Special strike from menu item 5: while uses remain, every living enemy is given 99999 damage
     * shown with the kind 4 number and the strike animation starts; with no uses left the shop
     * opens.
     */
    private void handleStrike() {
        switch (GameView.resultCode) {
            case 0:
                if (remainingRevives > 0) {
                    this.damageList = new int[this.enemySprites.length];
                    // Skill id 11 with attackMode 1 makes playSkill play the strike on all
                    // enemies.
                    this.skillIndex = 11;
                    this.attackMode = 1;
                    for (int i = 0; i < this.enemySprites.length; i++) {
                        if (this.enemyFlags[i][0] != -1) {
                            this.damageList[i] = 99999;
                            addNumber(4, this.damageList[i], this.enemySprites[i].posX, this.enemySprites[i].posY);
                        }
                    }
                    remainingRevives--;
                    this.subState = 6;
                    return;
                }
                ShopCanvas.getInstance().startSession(ShopCanvas.getInstance().shopItem, 2);
                GameScene.getInstance().setSceneState(7);
                return;
            case 1:
                // After the refusal message, the confirm key returns to the battle menu.
                if (MainCanvas.consumeKey(144)) {
                    GameView.resultCode = 0;
                    GameScene.messageVisible = false;
                    this.subState = 1;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Records one item reward of amount units in the queue as a kind 4 entry; with dropKind 1 it
     * is also added to the player's table.
     */
    private void queueItemReward(int slotIndex, int amount) {
        switch (this.dropKind) {
            case 1:
                Army.getInstance().addEntry(Army.bagItems, slotIndex, amount, 0);
                break;
            default:
                break;
        }
        this.rewardEntries[this.rewardCount][0] = 4;
        this.rewardEntries[this.rewardCount][1] = (byte) slotIndex;
        this.rewardEntries[this.rewardCount][2] = (byte) amount;
        this.rewardCount = (byte) (this.rewardCount + 1);
    }

    /**
     * Revives the whole party: clears down and status flags, resets stats by squad id and makes
     * the sprite of squad id 2 visible again, since refreshHeroStatus hides it at 0 hp.
     */
    public final void resetHeroes() {
        this.menuMode = 0;
        for (byte i = 0; i < Army.squadIds.length; i++) {
            byte id = Army.squadIds[i];
            this.heroFlags[id][0] = 0;
            clearFlags(0, i);
            this.heroSprites[i].setAnimation(0);
            if (id == 0) {
                Army.resetStats(id);
            } else if (id == 1) {
                Army.resetUnitStats(id - 1);
            } else if (id == 2) {
                Army.resetUnitStats(id - 1);
                this.heroSprites[i].setActive(true);
            }
        }
    }

    // sets each hero's pose from its remaining hp
    private void refreshHeroStatus() {
        if (this.heroSprites != null) {
            for (int i = 0; i < this.heroSprites.length; i++) {
                byte id = Army.squadIds[i];
                if (Army.hp[id] <= 0) {
                    if (id == 2) {
                        this.heroSprites[i].setActive(false);
                    } else {
                        this.heroSprites[i].setAnimation(3);
                    }
                } else {
                    int threshold;
                    if (id == 0) {
                        threshold = Army.calcStat(0, id, 1) * 20 / 100;
                    } else {
                        threshold = Army.calcBonus(id - 1, 1) * 20 / 100;
                    }
                    if (Army.hp[id] < threshold) {
                        this.heroSprites[i].setAnimation(2);
                    } else {
                        this.heroSprites[i].setAnimation(0);
                    }
                }
            }
        }
    }

    /**
     * Same wounded or idle choice as refreshHeroStatus for one hero, without the zero-hp case.
     */
    private void resetHeroPose(int heroIndex, int flags) {
        int threshold;
        if (Army.squadIds[heroIndex] == 0) {
            threshold = Army.calcStat(0, Army.squadIds[heroIndex], 1) * 20 / 100;
        } else {
            threshold = Army.calcBonus(Army.squadIds[heroIndex] - 1, 1) * 20 / 100;
        }
        if (Army.hp[Army.squadIds[heroIndex]] < threshold) {
            this.heroSprites[heroIndex].setAnimation(2);
            return;
        }
        this.heroSprites[heroIndex].setAnimation(0);
    }

    /**
     * Draws the field each frame: background, optional flash, recoil offsets, sprites sorted by
     * height, message, then status icons on top.
     */
    private void renderField(Graphics g) {
        Renderer.drawImageTransformed(g, this.background, 0, 0, this.backgroundY, 0);
        if (fadeActive) {
            drawTransition(g);
        }

        // enemies recoiling from a hit
        if (enemiesShaking) {
            switch (this.shakeMode) {
                case 0:
                    // Mode 0 puts the current enemy amplitude pixels left of its home, away from
                    // the heroes.
                    this.enemySprites[this.currentEnemy].posX = this.enemySprites[this.currentEnemy].originX - this.shakeAmplitude;
                    break;
                case 2:
                    this.shakeTick++;
                    // Bounce mode adds the current bounceOffsets step to the enemy's current x and
                    // moves to the next step every second frame, wrapping, so with {2, -2, 1, -1}
                    // it shakes without drifting.
                    this.enemySprites[this.currentEnemy].posX = this.enemySprites[this.currentEnemy].posX + this.bounceOffsets[this.shakeAmplitude];
                    if (this.shakeTick % 2 == 0) {
                        this.shakeAmplitude++;
                        this.shakeAmplitude = this.shakeAmplitude > this.bounceOffsets.length - 1 ? (byte) 0 : this.shakeAmplitude;
                    }
                    break;
                case 7:
                    for (int i = 0; i < this.enemySprites.length; i++) {
                        this.enemySprites[i].posX = this.enemySprites[i].originX - this.shakeAmplitude;
                    }
                    break;
                case 9:
                    this.shakeTick++;
                    for (int i = 0; i < this.enemySprites.length; i++) {
                        this.enemySprites[i].posX = this.enemySprites[i].originX + this.bounceOffsets[this.shakeAmplitude];
                    }
                    if (this.shakeTick % 2 == 0) {
                        this.shakeAmplitude++;
                        this.shakeAmplitude = this.shakeAmplitude > this.bounceOffsets.length - 1 ? (byte) 0 : this.shakeAmplitude;
                    }
                    break;
                default:
                    break;
            }
        }
        // heroes recoiling from a hit
        if (heroesShaking) {
            switch (this.shakeMode) {
                case 0:
                    // Hero recoil mode 0 puts the current hero amplitude pixels right of its home,
                    // away from the enemies.
                    this.heroSprites[this.currentHero].posX = this.heroSprites[this.currentHero].originX + this.shakeAmplitude;
                    break;
                case 4:
                    this.shakeTick++;
                    this.heroSprites[this.currentHero].posX = this.heroSprites[this.currentHero].posX + this.bounceOffsets[this.shakeAmplitude];
                    if (this.shakeTick % 2 == 0) {
                        this.shakeAmplitude++;
                        this.shakeAmplitude = this.shakeAmplitude > this.bounceOffsets.length - 1 ? (byte) 0 : this.shakeAmplitude;
                    }
                    break;
                case 5:
                    for (int i2 = 0; i2 < this.heroSprites.length; i2++) {
                        if (this.heroFlags[Army.squadIds[i2]][0] != -1) {
                            this.heroSprites[i2].posX = this.heroSprites[i2].originX + this.shakeAmplitude;
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        sortSprites();
        for (int i5 = 0; i5 < this.drawOrder.length; i5++) {
            switch (this.drawOrder[i5].type) {
                // Hero sprites (type 65) are animated here frame by frame, and the animation loops
                // back to frame 0 instead of stopping.
                case 65: {
                    // advance the hero animation by hand
                    Sprite sprite = this.drawOrder[i5];
                    sprite.frameCounter++;
                    // A frame index already past the end forces the counter so the block below
                    // wraps it to 0 on this same frame.
                    if (sprite.frame >= sprite.frameTable[sprite.animIndex].length) {
                        sprite.frameCounter = sprite.frameDelay;
                    }
                    if (sprite.frameCounter >= sprite.frameDelay) {
                        sprite.frameCounter = 0;
                        sprite.frame++;
                        sprite.frame = sprite.frame >= sprite.frameTable[sprite.animIndex].length ? 0 : sprite.frame;
                    }
                    this.drawOrder[i5].draw(g);
                    break;
                }
                case 66:
                    // Enemy sprites (type 66) use the sprite's own update before drawing.
                    this.drawOrder[i5].update();
                    this.drawOrder[i5].draw(g);
                    break;
                default:
                    break;
            }
        }

        Renderer.drawText(g, this.message, 160, 5 + FontSize.lineHeight, Graphics.BOTTOM | Graphics.HCENTER, 16777215);
        // status icons above heroes and enemies
        for (int i6 = 0; i6 < this.heroSprites.length; i6++) {
            byte heroIndex = Army.squadIds[i6];
            for (int j = 1; j < this.heroFlags[heroIndex].length; j++) {
                if (this.heroFlags[heroIndex][j] == -1) {
                    this.heroStatusIcons[heroIndex].setPosition(this.heroSprites[i6].posX + 30, this.heroSprites[i6].posY - 70);
                    this.heroStatusIcons[heroIndex].draw(g);
                    this.heroStatusIcons[heroIndex].update();
                }
            }
        }
        for (int i7 = 0; i7 < this.enemySprites.length; i7++) {
            for (int i = 1; i < this.enemyFlags[i7].length; i++) {
                if (this.enemyFlags[i7][i] == -1) {
                    this.enemyStatusIcons[i7].setPosition(this.enemySprites[i7].posX - 20, this.enemySprites[i7].posY - 70);
                    this.enemyStatusIcons[i7].draw(g);
                    this.enemyStatusIcons[i7].update();
                }
            }
        }
    }

    /**
     * Info panel: menuMode 0 shows name, hp and mp of the current hero, or of the item target
     * during item use; menuMode 1 shows name and hp of the selected enemy.
     */
    private void drawPortraitPanel(Graphics g) {
        switch (this.menuMode) {
            case 0: { // hero info
                byte id;
                if (this.subState == 5) {
                    id = Army.squadIds[this.targetIndex];
                } else {
                    id = Army.squadIds[this.currentHero];
                }
                Renderer.drawIconRow(g, Army.unitTable[id], 11458768, 160, 20, Graphics.BOTTOM | Graphics.HCENTER, 0, 0, 0, 0, false);
                Renderer.drawIconRow(g, Assets.iconFrames[17], 11458768, 190, 220, Graphics.BOTTOM | Graphics.HCENTER, 0, 0, 0, 0, false);
                Renderer.drawIconRow(g, Assets.iconFrames[18], 11458768, 190, 235, Graphics.BOTTOM | Graphics.HCENTER, 0, 0, 0, 0, false);
                if (id == 0) {
                    GameView.drawValue(g, 2, Army.hp[id], Army.calcStat(0, id, 1), 225, 212, true, 24);
                    // Bars are 90 px at full: 75 hp of 150 gives 45 px.
                    int hpBar = Army.hp[id] * 90 / Army.calcStat(0, id, 1);
                    GameView.getInstance().drawProgressBar(g, 180, 220, 0, hpBar);
                    GameView.drawValue(g, 2, Army.mp[id], Army.calcStat(0, id, 2), 225, 226, true, 24);
                    int mpBar = Army.mp[id] * 90 / Army.calcStat(0, id, 2);
                    GameView.getInstance().drawProgressBar(g, 180, 235, 1, mpBar);
                    return;
                }
                GameView.drawValue(g, 2, Army.hp[id], Army.calcBonus(id - 1, 1), 225, 212, true, 24);
                int hpBar = Army.hp[id] * 90 / Army.calcBonus(id - 1, 1);
                GameView.getInstance().drawProgressBar(g, 180, 220, 0, hpBar);
                GameView.drawValue(g, 2, Army.mp[id], Army.calcBonus(id - 1, 2), 225, 226, true, 24);
                int mpBar = Army.mp[id] * 90 / Army.calcBonus(id - 1, 2);
                GameView.getInstance().drawProgressBar(g, 180, 235, 1, mpBar);
                return;
            }
            case 1: { // enemy info
                // Re-reads the enemy's name and hp every frame so the panel shows hp lost during
                // the attack.
                selectEnemy(this.currentEnemy);
                Renderer.drawIconRow(g, this.enemyFrameBuffer, 11458768, 160, 20, Graphics.BOTTOM | Graphics.HCENTER, 0, 0, 0, 0, false);
                Renderer.drawIconRow(g, Assets.iconFrames[17], 11458768, 190, 220, Graphics.BOTTOM | Graphics.HCENTER, 0, 0, 0, 0, false);
                GameView.drawValue(g, 2, this.selectedEnemyHp, this.enemyMaxHp[this.currentEnemy], 225, 215, true, 24);
                int hpBar = this.selectedEnemyHp * 90 / this.enemyMaxHp[this.currentEnemy];
                GameView.getInstance().drawProgressBar(g, 180, 222, 0, hpBar);
                return;
            }
            default:
                return;
        }
    }

    /**
     * Stops all recoil and resets the shake counters, called at the start of every new turn.
     */
    private void resetShake() {
        shakeMode = 0;
        enemiesShaking = false;
        heroesShaking = false;
        shakeTick = 0;
        shakeAmplitude = 0;
    }

    /**
     * Returns every enemy to its home position after recoil.
     */
    private void restoreSpritePositions() {
        for (int i = 0; i < this.enemySprites.length; i++) {
            this.enemySprites[i].posX = this.enemySprites[i].originX;
            this.enemySprites[i].posY = this.enemySprites[i].originY;
        }
    }

    /**
     * Returns living heroes home with the pose for their hp and delay 2 after an attack moved
     * them.
     */
    private void syncSprites() {
        for (int i = 0; i < this.heroSprites.length; i++) {
            if (this.heroFlags[Army.squadIds[i]][0] != -1) {
                resetHeroPose(i, 0);
                this.heroSprites[i].setPosition(this.heroSprites[i].originX, this.heroSprites[i].originY);
                this.heroSprites[i].frameDelay = 2;
            }
        }
    }

    /**
     * Per-tick logic: state 0 runs one loading step per call, state 1 hero choice, state 2 menu
     * input by sub-state, state 3 the enemy decision steps.
     */
    public final void update() {
        switch (this.state) {
            case 0:
                // loading steps, one per frame
                switch (this.subState) {
                    case 0:
                        // Loading pauses the world and switches the canvas to fast mode until step
                        // 10.
                        GameScene.paused = true;
                        MainCanvas.getInstance().setFastMode(true);
                        MainCanvas.getInstance().animating = false;
                        GameScene.messageVisible = false;
                        break;
                    case 1:
                        ComboMeter.pauseForBattle();
                        break;
                    case 4:
                        // Puts aside a running transition so endBattle can restore it.
                        if (GameScene.getInstance().transitionActive) {
                            GameScene.getInstance().transitionPaused = true;
                            GameScene.getInstance().transitionActive = false;
                        }
                        break;
                    case 5: {
                        this.currentEnemy = 0;
                        this.currentHero = 0;
                        missionDone = false;
                        int length = Army.squadIds.length;
                        this.heroSprites = new Sprite[length];
                        this.heroPositions = new short[length][2];
                        // Status arrays have three rows because they are indexed by squad id, not
                        // by party position.
                        this.heroTimers = new byte[3][4];
                        this.heroFlags = new byte[3][5];
                        for (int i2 = 0; i2 < length; i2++) {
                            byte id = Army.squadIds[i2];
                            // Formation row is chosen by party size; with two heroes position 0
                            // stands at (235, 200) and position 1 at (270, 160).
                            this.heroPositions[i2][0] = (short) (this.heroOffsets[this.heroSprites.length - 1][i2][0] + 160);
                            this.heroPositions[i2][1] = (short) (this.heroOffsets[this.heroSprites.length - 1][i2][1] + 120);
                            // Hero sprites are loaded by squad id and marked type 65 for
                            // renderField's own frame stepping.
                            this.heroSprites[i2] = FrameSprite.loadShorts("/u/hero" + id);
                            this.heroSprites[i2].setPosition(this.heroPositions[i2][0], this.heroPositions[i2][1]);
                            this.heroSprites[i2].setOrigin(this.heroPositions[i2][0], this.heroPositions[i2][1]);
                            this.heroSprites[i2].frameDelay = 2;
                            this.heroSprites[i2].type = 65;
                        }
                        this.turnCount = 0;
                        int shortMenu = 0;
                        if (shortMenu != 0) {
                            this.menuTransitions = new byte[][]{
                                    {0, 2, 3, 1, 4},
                                    {1, 2, 3, 4, 0},
                                    {2, 3, 0, 1, 4},
                                    {3, 0, 2, 1, 4},
                                    {4, 2, 3, 0, 1},
                            };
                        } else {
                            // Six-item menu table; item 5 is reached from items 2 and 3 and moves
                            // to item 3, 2 or itself.
                            this.menuTransitions = new byte[][]{
                                    {0, 2, 3, 1, 4},
                                    {1, 2, 3, 4, 0},
                                    {2, 5, 0, 1, 4},
                                    {3, 0, 5, 1, 4},
                                    {4, 2, 3, 0, 1},
                                    {5, 3, 2, 5, 5},
                            };
                        }
                        // Sets wounded or downed poses before the first frame.
                        refreshHeroStatus();
                        break;
                    }
                    case 6:
                        loadEffectImages();
                        break;
                    case 7:
                        initEnemies();
                        break;
                    case 8:
                        loadBattleImages();
                        break;
                    case 9: {
                        // Must run after enemies and heroes are loaded at steps 5 and 7.
                        this.drawOrder = new Sprite[this.enemySprites.length + this.heroSprites.length];
                        byte total = 0;
                        for (int i = 0; i < this.enemySprites.length; i++) {
                            this.drawOrder[total] = this.enemySprites[i];
                            total++;
                        }
                        for (int i = 0; i < this.heroSprites.length; i++) {
                            this.drawOrder[total] = this.heroSprites[i];
                            total++;
                        }
                        sortSprites();
                        System.gc();
                        break;
                    }
                    case 10:
                        MainCanvas.getInstance().setFastMode(false);
                        // battleTrack was set by initEnemies at step 7.
                        ComboMeter.play(battleTrack);
                        this.message = "";
                        this.menuIndex = 0;
                        setState((byte) 1);
                        GameScene.paused = false;
                        return;
                    default:
                        break;
                }
                // Steps without work (2 and 3) still advance; step 10 returns before this so the
                // counter stays put.
                this.subState = (byte) (this.subState + 1);
                return;
            case 1:
                handleHeroChoice();
                return;
            case 2:
                switch (this.subState) {
                    case 1:
                        if (GameScene.messageVisible) {
                            if (MainCanvas.consumeKey(144)) {
                                GameScene.messageVisible = false;
                            }
                            return;
                        }
                        // Direction keys 8, 4, 2 and 1 move the cursor using menuTransitions
                        // columns 1 to 4.
                        if (MainCanvas.consumeKey(8)) {
                            this.menuIndex = this.menuTransitions[this.menuIndex][1];
                            updateMenuCursor(this.menuIndex);
                            return;
                        }
                        if (MainCanvas.consumeKey(4)) {
                            this.menuIndex = this.menuTransitions[this.menuIndex][2];
                            updateMenuCursor(this.menuIndex);
                            return;
                        }
                        if (MainCanvas.consumeKey(2)) {
                            this.menuIndex = this.menuTransitions[this.menuIndex][3];
                            updateMenuCursor(this.menuIndex);
                            return;
                        }
                        if (MainCanvas.consumeKey(1)) {
                            this.menuIndex = this.menuTransitions[this.menuIndex][4];
                            updateMenuCursor(this.menuIndex);
                            return;
                        }
                        if (MainCanvas.consumeKey(144)) {
                            // Menu items: 0 attack, 1 skills, 2 slot screen, 3 escape, 4 items, 5
                            // special strike.
                            switch (this.menuIndex) {
                                case 0:
                                    this.autoSkill = false;
                                    changeSubState(2);
                                    return;
                                case 1:
                                    this.battlePhase = 0;
                                    this.autoSkill = true;
                                    GameView.getInstance().menuState = 1;
                                    GameView.getInstance().initSlots(Army.squadIds[this.currentHero], 1);
                                    changeSubState(3);
                                    return;
                                case 2:
                                    this.battlePhase = 0;
                                    GameView.getInstance().resetState();
                                    GameView.getInstance().loadSlots();
                                    changeSubState(7);
                                    return;
                                case 3:
                                    // Escape works only in random encounters: a roll below 30 (30
                                    // of 100) sets resultCode 2, which ends the battle in
                                    // handleEscape, and anything else sets 1, which gives the
                                    // turn to the enemies.
                                    if (this.mode == 0) {
                                        int roll = ImageLoader.randomRange(0, 99);
                                        if (roll < 30) {
                                            GameView.resultCode = 2;
                                        } else {
                                            GameView.resultCode = 1;
                                        }
                                        changeSubState(8);
                                        return;
                                    }
                                    Hud.getInstance().showNotice(0, 66, 0, 0, 0);
                                    return;
                                case 4:
                                    this.battlePhase = 0;
                                    GameView.getInstance().resetState();
                                    GameView.getInstance().loadBagItems();
                                    changeSubState(5);
                                    GameView.getInstance().menuState = 2;
                                    return;
                                case 5: {
                                    byte cooldown = ShopCanvas.cooldowns[0];
                                    GameView.resultCode = 0;
                                    changeSubState(9);
                                    return;
                                }
                                default:
                                    return;
                            }
                        }
                        return;
                    case 2:
                        handleEnemySelect();
                        return;
                    case 3:
                        handleSkillMenu();
                        return;
                    case 5:
                        handleItemUse();
                        return;
                    case 7:
                        switch (this.battlePhase) {
                            case 0:
                                GameView.getInstance().handleSlotSelect(1);
                                return;
                            case 1:
                                GameView.getInstance().handleBuy(1);
                                return;
                            case 2:
                                GameView.getInstance().handleResult(1);
                                return;
                            default:
                                return;
                        }
                    case 8:
                        handleEscape();
                        return;
                    case 9:
                        handleStrike();
                        return;
                    default:
                        return;
                }
            case 3:
                decideEnemyAction();
                return;
            default:
                return;
        }
    }

    // choosing which hero acts
    private void handleHeroChoice() {
        if (MainCanvas.consumeKey(8)) {
            for (byte i = 0; i < this.heroSprites.length; i++) {
                this.currentHero = (byte) (this.currentHero - 1);
                this.currentHero = this.currentHero < 0 ? (byte) (this.heroSprites.length - 1) : this.currentHero;
                if (this.heroFlags[Army.squadIds[this.currentHero]][0] != -1) {
                    break;
                }
            }
            // Mode 1 skips the down check, since the loop above already found a living hero, but
            // still skips a stunned one.
            skipStunned(0, 1);
            return;
        }
        if (MainCanvas.consumeKey(4)) {
            for (byte i2 = 0; i2 < this.heroSprites.length; i2++) {
                this.currentHero = (byte) (this.currentHero + 1);
                this.currentHero = this.currentHero > ((byte) (this.heroSprites.length - 1)) ? (byte) 0 : this.currentHero;
                if (this.heroFlags[Army.squadIds[this.currentHero]][0] != -1) {
                    break;
                }
            }
            skipStunned(0, 1);
            return;
        }
        if (MainCanvas.consumeKey(16)) {
            setState((byte) 2);
        }
    }

    /**
     * Enemy selection: for single-target actions keys 8 and 4 cycle through living enemies,
     * confirm starts the action through selectTarget, and key 768 goes back to the menu or skill
     * list.
     */
    private void handleEnemySelect() {
        if (this.attackMode == 0) {
            if (MainCanvas.consumeKey(8)) {
                for (byte i = 0; i < this.enemySprites.length; i++) {
                    this.currentEnemy = (byte) (this.currentEnemy + 1);
                    this.currentEnemy = this.currentEnemy > ((byte) (this.enemySprites.length - 1)) ? (byte) 0 : this.currentEnemy;
                    if (this.enemyFlags[this.currentEnemy][0] != -1) {
                        selectEnemy(this.currentEnemy);
                        break;
                    }
                }
            } else if (MainCanvas.consumeKey(4)) {
                for (byte i2 = 0; i2 < this.enemySprites.length; i2++) {
                    this.currentEnemy = (byte) (this.currentEnemy - 1);
                    this.currentEnemy = this.currentEnemy < 0 ? (byte) (this.enemySprites.length - 1) : this.currentEnemy;
                    if (this.enemyFlags[this.currentEnemy][0] != -1) {
                        selectEnemy(this.currentEnemy);
                        break;
                    }
                }
            }
        }
        if (MainCanvas.consumeKey(144)) {
            selectTarget(0);
            return;
        }
        if (MainCanvas.consumeKey(768)) {
            if (!this.autoSkill) {
                changeSubState(1);
            } else {
                changeSubState(3);
            }
            this.menuMode = 0;
        }
    }

    /**
     * Skill list: confirm requires a skill in the slot (column 1 not 0) and enough mp; offensive
     * skills go to enemy selection, own-side skills start on the current hero.
     */
    private void handleSkillMenu() {
        if (GameScene.messageVisible) {
            if (MainCanvas.consumeKey(144)) {
                GameScene.messageVisible = false;
            }
            return;
        }
        switch (this.battlePhase) {
            case 0:
                GameView.getInstance().moveCursor();
                if (MainCanvas.consumeKey(768)) {
                    changeSubState(1);
                    return;
                }
                if (MainCanvas.consumeKey(144) && Army.effects[Army.squadIds[this.currentHero]][GameView.slotIndex][1] != 0) {
                    this.skillIndex = (byte) GameView.currentId;
                    if (Army.mp[Army.squadIds[this.currentHero]] < Assets.skillLevels[this.skillIndex][7]) {
                        Hud.getInstance().showMessage(-6, "真气不足，无法使用!".toCharArray());
                        return;
                    }
                    byte skillType = (byte) Assets.skillLevels[this.skillIndex][2];
                    // attackMode and the status index come from Assets.skillLevels columns 5 and
                    // 6.
                    this.attackMode = (byte) Assets.skillLevels[this.skillIndex][5];
                    this.statusToInflict = (byte) Assets.skillLevels[this.skillIndex][6];
                    switch (skillType) {
                        case 0: // offensive skill
                            changeSubState(2);
                            return;
                        case 1: // skill on own side
                            this.battlePhase = 1;
                            this.targetIndex = this.currentHero;
                            return;
                        default:
                            return;
                    }
                }
                return;
            case 1:
                switch (this.attackMode) {
                    case 0:
                        // Keys 4 and 8 cycle the own-side target through living heroes; for skills
                        // on all heroes no choice is needed.
                        if (MainCanvas.consumeKey(4)) {
                            for (byte i = 0; i < Army.squadIds.length; i++) {
                                this.targetIndex = (byte) (this.targetIndex + 1);
                                this.targetIndex = this.targetIndex > ((byte) (Army.squadIds.length - 1)) ? (byte) 0 : this.targetIndex;
                                if (this.heroFlags[Army.squadIds[this.targetIndex]][0] != -1) {
                                    break;
                                }
                            }
                            break;
                        }
                        if (MainCanvas.consumeKey(8)) {
                            for (byte i2 = 0; i2 < Army.squadIds.length; i2++) {
                                this.targetIndex = (byte) (this.targetIndex - 1);
                                this.targetIndex = this.targetIndex < 0 ? (byte) (Army.squadIds.length - 1) : this.targetIndex;
                                if (this.heroFlags[Army.squadIds[this.targetIndex]][0] != -1) {
                                    break;
                                }
                            }
                        }
                        break;
                    default:
                        break;
                }
                if (MainCanvas.consumeKey(768)) {
                    this.battlePhase = 0;
                    return;
                }
                if (MainCanvas.consumeKey(144)) {
                    // Confirm starts the heal animation, drawn by paint through playHealSkill.
                    this.battlePhase = 2;
                    System.out.println("计算加血的数值");
                }
                return;
            default:
                return;
        }
    }

    // item target selection and the gradual heal
    private void handleItemUse() {
        switch (this.battlePhase) {
            case 0:
                GameView.getInstance().handleGrid(1);
                return;
            case 1:
                switch (GameView.useScope) {
                    case 0:
                        if (MainCanvas.consumeKey(4)) {
                            for (byte i = 0; i < Army.squadIds.length; i++) {
                                this.targetIndex = (byte) (this.targetIndex + 1);
                                this.targetIndex = this.targetIndex > ((byte) (Army.squadIds.length - 1)) ? (byte) 0 : this.targetIndex;
                                if (this.heroFlags[Army.squadIds[this.targetIndex]][0] != -1) {
                                    break;
                                }
                            }
                            break;
                        }
                        if (MainCanvas.consumeKey(8)) {
                            for (byte i2 = 0; i2 < Army.squadIds.length; i2++) {
                                this.targetIndex = (byte) (this.targetIndex - 1);
                                this.targetIndex = this.targetIndex < 0 ? (byte) (Army.squadIds.length - 1) : this.targetIndex;
                                if (this.heroFlags[Army.squadIds[this.targetIndex]][0] != -1) {
                                    break;
                                }
                            }
                        }
                        break;
                    default:
                        break;
                }
                if (MainCanvas.consumeKey(144)) {
                    GameView.getInstance().useItem(GameView.useScope, this.targetIndex);
                    // Items for the whole party show their amount over every living hero;
                    // resultCode 7 shows the target's full maximum hp; others show the item's
                    // amount from Assets.itemStats column 2.
                    if (GameView.useScope != 0) {
                        int[] amounts = new int[3];
                        for (int i4 = 0; i4 < this.heroSprites.length; i4++) {
                            if (this.heroFlags[Army.squadIds[i4]][0] != -1) {
                                amounts[i4] = Assets.itemStats[GameView.currentId][2];
                                addNumber(3, amounts[i4], this.heroPositions[i4][0], this.heroPositions[i4][1]);
                            }
                        }
                    } else if (GameView.resultCode != 7) {
                        addNumber(3, Assets.itemStats[GameView.currentId][2], this.heroPositions[this.targetIndex][0], this.heroPositions[this.targetIndex][1]);
                    } else if (Army.squadIds[this.targetIndex] == 0) {
                        addNumber(3, Army.calcStat(0, Army.squadIds[this.targetIndex], 1), this.heroPositions[this.targetIndex][0], this.heroPositions[this.targetIndex][1]);
                    } else {
                        addNumber(3, Army.calcBonus(Army.squadIds[this.targetIndex] - 1, 1), this.heroPositions[this.targetIndex][0], this.heroPositions[this.targetIndex][1]);
                    }
                    this.battlePhase = 2;
                    return;
                }
                if (MainCanvas.consumeKey(768)) {
                    this.battlePhase = 0;
                    return;
                }
                return;
            // Each frame adds max/10 of the heal, at least 1, until the maximum is reached,
            // stopping after 25 frames or once the rise ends; max 95 gives steps of 9, and after 90
            // the last step adds only 5.
            case 2:
                GameView.frameTimer++;
                if (this.frameIndex <= ((byte) (this.moveOffsets.length - 1)) && GameView.frameTimer <= 25) {
                    if (GameView.resultCode != 1) {
                        short maxAmount;
                        if (GameView.resultCode == 7) {
                            if (Army.squadIds[this.targetIndex] == 0) {
                                maxAmount = Army.calcStat(0, Army.squadIds[this.targetIndex], 1);
                            } else {
                                maxAmount = Army.calcBonus(Army.squadIds[this.targetIndex] - 1, 1);
                            }
                        } else {
                            maxAmount = Assets.itemStats[GameView.currentId][2];
                        }
                        // heal amount added per frame
                        int step = Math.max(maxAmount / (this.moveOffsets.length - 1), 1);
                        if (GameView.progress >= maxAmount) {
                            return;
                        }
                        if ((GameView.progress += step) <= maxAmount) {
                            GameView.getInstance().applyRecovery(this.targetIndex, step);
                            return;
                        }
                        GameView.getInstance().applyRecovery(this.targetIndex, maxAmount - (GameView.progress - step));
                    }
                    return;
                }
                // Heal done: the item is consumed with Army.removeEntry unless resultCode is 1, and
                // items with Assets.itemStats column 5 equal to 1 also end the hero's turn,
                // passing to the next hero or the enemies.
                GameView.frameTimer = 0;
                this.frameIndex = 0;
                this.numberCount = 0;
                this.battlePhase = 0;
                GameScene.messageVisible = false;
                switch (GameView.resultCode) {
                    case 1:
                        break;
                    default:
                        Army.getInstance().removeEntry(Army.bagItems, GameView.currentId, 1, 0, true);
                        syncSprites();
                        if (Assets.itemStats[GameView.currentId][5] == 1) {
                            if (this.heroFlags[Army.squadIds[this.currentHero]][4] == -1) {
                                this.heroTimers[Army.squadIds[this.currentHero]][3] = (byte) (this.heroTimers[Army.squadIds[this.currentHero]][3] + 1);
                                if (this.heroTimers[Army.squadIds[this.currentHero]][3] == 3) {
                                    this.heroFlags[Army.squadIds[this.currentHero]][4] = 0;
                                    this.heroTimers[Army.squadIds[this.currentHero]][3] = 0;
                                }
                            }
                            this.currentHero = (byte) (this.currentHero + 1);
                            this.currentHero = this.currentHero > ((byte) (this.heroSprites.length - 1)) ? (byte) 0 : this.currentHero;
                            if (this.heroFlags[Army.squadIds[this.currentHero]][0] == -1) {
                                this.turnCounter = (byte) (this.turnCounter + 1);
                            }
                            this.turnCounter = (byte) (this.turnCounter + 1);
                            if (this.turnCounter >= Army.squadIds.length) {
                                this.turnCounter = 0;
                                setState((byte) 3);
                            }
                            this.menuMode = 0;
                            changeSubState(1);
                        }
                        break;
                }
                GameView.resultCode = 0;
                GameView.progress = 0;
                changeSubState(1);
                return;
            default:
                return;
        }
    }

    /**
     * Shows the escape result for 24 ticks, then applies it: failure gives the enemies the turn,
     * success revives downed heroes with 10 hp and closes the battle.
     */
    private void handleEscape() {
        if (++GameView.frameTimer < 25) {
            int effectIndex = 0;
            switch (GameView.resultCode) {
                case 1:
                    effectIndex = 60;
                    break;
                case 2:
                    effectIndex = 59;
                    break;
                default:
                    break;
            }
            Hud.getInstance().showNotice(0, effectIndex, 0, 0, 0);
            return;
        }
        switch (GameView.resultCode) {
            case 1:
                setState((byte) 3);
                setMenuState(0);
                break;
            case 2:
                for (int i2 = 0; i2 < Army.squadIds.length; i2++) {
                    if (this.heroFlags[Army.squadIds[i2]][0] == -1) {
                        this.heroFlags[Army.squadIds[i2]][0] = 0;
                        Army.hp[Army.squadIds[i2]] = 10;
                    }
                }
                dispose();
                endBattle();
                break;
            default:
                break;
        }
        GameView.frameTimer = 0;
        this.turnCounter = 0;
        GameScene.messageVisible = false;
    }

    /**
     * Loads the selected enemy's name icons and current hp for the enemy panel.
     */
    private void selectEnemy(int index) {
        this.enemyFrameBuffer = this.enemyFrames[index];
        this.selectedEnemyHp = this.enemyHp[index];
    }

    /**
     * Sets a sub-state without changeSubState's enemy selection and clears the message.
     */
    private void setMenuState(int i) {
        this.message = "";
        this.subState = (byte) i;
    }

    // enemy AI turn
    private void decideEnemyAction() {
        switch (this.subState) {
            case 0:
                this.currentEnemy = (byte) ImageLoader.randomRange(0, this.enemySprites.length - 1);
                setMenuState(1);
                return;
            case 1:
                for (byte i = 0; i < this.enemySprites.length; i++) {
                    this.currentEnemy = (byte) (this.currentEnemy + 1);
                    this.currentEnemy = this.currentEnemy > ((byte) (this.enemySprites.length - 1)) ? (byte) 0 : this.currentEnemy;
                    if (this.enemyFlags[this.currentEnemy][0] != -1) {
                        break;
                    }
                }
                skipStunned(1, 0);
                setMenuState(2);
                return;
            case 2:
                selectTarget(1);
                return;
            case 3: {
                // Status the enemy can inflict comes from Assets.enemyStats column 10.
                this.statusToInflict = (byte) Assets.enemyStats[this.enemyIds[this.currentEnemy]][10];
                int attack = Assets.enemyStats[this.enemyIds[this.currentEnemy]][6];
                byte id = Army.squadIds[this.currentHero];
                short dodge;
                if (id == 0) {
                    dodge = Army.calcStat(0, id, 6);
                } else {
                    dodge = Army.calcBonus(id - 1, 6);
                }
                int hitType;
                // Hero dodge is stat 6: with dodge 20 only rolls 21 to 99 hit, 79 of 100 outcomes.
                if (ImageLoader.randomRange(0, 99) > dodge) {
                    this.attackMissed = false;
                    int defense;
                    if (id == 0) {
                        defense = Army.calcStat(0, id, 4);
                    } else {
                        defense = Army.calcBonus(id - 1, 4);
                    }
                    if (this.heroFlags[id][1] == -1) {
                        defense -= calcDefenseBonus(0, defense, id);
                    }
                    // Damage is k x attack squared / (attack + defence) with k from
                    // Army.growthTable[16][0]; with k 1, attack 40 and defence 20 that is 1600 / 60
                    // = 26.
                    this.damage = Army.growthTable[16][0] * attack * attack / (attack + defense);
                    this.criticalHit = false;
                    // Rolls below 5 are critical, doubling the damage and showing the critical
                    // marker.
                    if (ImageLoader.randomRange(0, 99) < 5) {
                        // critical hit
                        this.criticalHit = true;
                        this.dodgeSprite.setAnimation(1);
                        this.dodgeSprite.setActive(true);
                        this.damage <<= 1;
                    }
                    hitType = 1;
                    // Every hit does at least 1 damage.
                    this.damage = this.damage <= 0 ? 1 : this.damage;
                } else {
                    this.attackMissed = true;
                    this.dodgeSprite.setAnimation(0);
                    this.dodgeSprite.setActive(true);
                    hitType = 2;
                }
                // The number or miss marker is queued at the targeted hero for the attack step.
                addNumber(hitType, this.damage, this.heroSprites[this.currentHero].posX, this.heroSprites[this.currentHero].posY);
                setMenuState(4);
                return;
            }
            default:
                return;
        }
    }

    /**
     * Loads the battle UI, field and effect graphics; enemy status icons are sized from
     * enemySprites, so this runs after initEnemies.
     */
    private void loadBattleImages() {
        this.uiSprite = FrameSprite.loadBytes("/u/ui_battle03");
        this.uiSprites = new Sprite[3];
        for (int i2 = 0; i2 < this.uiSprites.length; i2++) {
            this.uiSprites[i2] = Sprite.copyOf(this.uiSprite);
        }
        this.background = ImageLoader.loadImage("/u/fBack0");
        this.statusIcon = FrameSprite.loadBytes("/u/gx_06");
        this.heroStatusIcons = new FrameSprite[3];
        for (int i3 = 0; i3 < 3; i3++) {
            this.heroStatusIcons[i3] = Sprite.copyOf(this.statusIcon);
        }
        this.enemyStatusIcons = new FrameSprite[this.enemySprites.length];
        for (int i4 = 0; i4 < this.enemySprites.length; i4++) {
            this.enemyStatusIcons[i4] = Sprite.copyOf(this.statusIcon);
        }
        this.strikeNumberImage = ImageLoader.loadImage("/u/n3Back");
        this.cursorImage = ImageLoader.loadImage("/u/zhibiao");
        this.dodgeSprite = FrameSprite.loadBytes("/u/shanbibaoji");
        this.panelImages = new Image[2];
        for (int i5 = 0; i5 < this.panelImages.length; i5++) {
            this.panelImages[i5] = ImageLoader.loadImage("/u/ui" + i5);
        }
        this.impactSprite = FrameSprite.loadBytes("/u/gx_05");
    }

    /**
     * Loads the five effect templates and the special strike sprite.
     */
    private void loadEffectImages() {
        this.effectSprites = new Sprite[5];
        for (int j = 0; j < this.effectSprites.length; j++) {
            this.effectSprites[j] = FrameSprite.loadBytes("/u/gx_0" + j);
        }
        this.fxSprite = FrameSprite.loadBytes("/n/40");
    }

    /**
     * Stores the item-related options read after the battle.
     */
    public final void setLootOptions(byte lootMode, byte lootItemId, byte minAmount) {
        this.lootMode = lootMode;
        this.lootItemId = lootItemId;
        this.minAmount = minAmount;
    }

    /**
     * Stores a given enemy group; a nonzero mode makes initEnemies use these values instead of
     * rolling.
     */
    public final void setEnemyGroup(byte mode, byte leadEnemyId, byte baseEnemyId, byte enemyCount) {
        this.mode = mode;
        this.leadEnemyId = leadEnemyId;
        this.baseEnemyId = baseEnemyId;
        this.enemyCount = enemyCount;
    }

    /**
     * Builds the enemy side: count, ids, hp, positions and sprites, plus per-slot status arrays.
     */
    private void initEnemies() {
        if (this.mode == 0) {
            // random encounter: enemy count depends on party size
            byte randomValue = (byte) ImageLoader.randomRange(0, 100);
            switch (Army.squadIds.length) {
                case 1:
                    if (randomValue < 70) {
                        this.enemyCount = 1;
                        break;
                    }
                    this.enemyCount = 2;
                    break;
                case 2:
                    if (randomValue < 10) {
                        this.enemyCount = 1;
                        break;
                    }
                    if (randomValue < 60) {
                        this.enemyCount = 2;
                        break;
                    }
                    this.enemyCount = 3;
                    break;
                case 3:
                    if (randomValue < 5) {
                        this.enemyCount = 1;
                        break;
                    }
                    if (randomValue < 25) {
                        this.enemyCount = 2;
                        break;
                    }
                    this.enemyCount = 3;
                    break;
                default:
                    break;
            }
            this.baseEnemyId = this.encounterGroup;
        }
        this.enemySprites = new FrameSprite[this.enemyCount];
        this.enemyPositions = new short[this.enemyCount][2];
        this.enemyFlags = new byte[this.enemyCount][5];
        this.enemyTimers = new byte[this.enemyCount][4];
        this.enemyHp = new int[this.enemyCount];
        this.enemyIds = new byte[this.enemyCount];
        this.enemyFrames = new short[this.enemyCount][];
        this.enemyMaxHp = new int[this.enemyCount];
        for (byte i2 = 0; i2 < this.enemyCount; i2++) {
            // Formation row follows the enemy count; with three enemies slot 0 stands at (55,
            // 205).
            this.enemyPositions[i2][0] = (short) (this.enemyOffsets[this.enemyCount - 1][i2][0] + 160);
            this.enemyPositions[i2][1] = (short) (this.enemyOffsets[this.enemyCount - 1][i2][1] + 120);
            boolean reused = false;
            byte enemyId = 0;
            if (this.mode == 0) {
                // Random ids are baseEnemyId - 1 to baseEnemyId + 1, forced to 37 when baseEnemyId
                // + 1 is above 37 and raised to 0 when negative; baseEnemyId 0 can give ids 0, 0 or 1.
                byte rolledId = (byte) ImageLoader.randomRange(this.baseEnemyId - 1, this.baseEnemyId + 1);
                if (this.baseEnemyId + 1 > 37) {
                    rolledId = 37;
                }
                enemyId = rolledId < 0 ? (byte) 0 : rolledId;
                this.enemyIds[i2] = enemyId;
            } else {
                this.groupEnemyIds = new byte[this.enemyCount];
                // Given groups place the lead id in slot 0 for one or two enemies and in the
                // middle slot for three; a lone enemy stands 30 px higher.
                switch (this.enemyCount) {
                    case 1:
                        this.groupEnemyIds[0] = this.leadEnemyId;
                        this.enemyPositions[i2][1] -= 30;
                        break;
                    case 2:
                        this.groupEnemyIds[0] = this.leadEnemyId;
                        this.groupEnemyIds[1] = this.baseEnemyId;
                        break;
                    case 3:
                        this.groupEnemyIds[0] = this.baseEnemyId;
                        this.groupEnemyIds[1] = this.leadEnemyId;
                        this.groupEnemyIds[2] = this.baseEnemyId;
                        break;
                    default:
                        break;
                }
                this.enemyIds = this.groupEnemyIds;
            }
            if (this.mode != 0) {
                for (int i4 = 0; i4 < this.groupEnemyIds.length; i4++) {
                    this.enemyHp[i4] = Assets.enemyStats[this.groupEnemyIds[i4]][4];
                    this.enemyMaxHp[i4] = Assets.enemyStats[this.groupEnemyIds[i4]][4];
                }
                battleTrack = 2;
            } else {
                this.enemyHp[i2] = Assets.enemyStats[enemyId][4];
                this.enemyMaxHp[i2] = Assets.enemyStats[enemyId][4];
                battleTrack = 1;
            }
            // reuse an already loaded sprite for the same enemy
            for (byte b = 0; b < i2; b++) {
                if (this.enemyIds[i2] == this.enemyIds[b]) {
                    this.enemySprites[i2] = Sprite.copyOf(this.enemySprites[b]);
                    this.enemySprites[i2].type = 0;
                    reused = true;
                    break;
                }
            }
            if (!reused) {
                this.enemySprites[i2] = FrameSprite.loadBytes("/u/battle_" + Assets.enemyStats[this.enemyIds[i2]][11]);
                this.enemySprites[i2].type = 0;
            }
            this.enemySprites[i2].setPosition(this.enemyPositions[i2][0], this.enemyPositions[i2][1]);
            this.enemySprites[i2].setOrigin(this.enemyPositions[i2][0], this.enemyPositions[i2][1]);
            if (this.mode == 0) {
                this.enemyFrames[i2] = Assets.enemyNames[enemyId];
            } else {
                this.enemyFrames[i2] = Assets.enemyNames[this.groupEnemyIds[i2]];
            }
            this.enemySprites[i2].setAnimation(0);
            this.enemySprites[i2].frameDelay = 3;
            // Type 66 makes renderField update these with the sprite's own animation.
            this.enemySprites[i2].type = 66;
        }
        this.enemySpriteCopies = new FrameSprite[this.enemySprites.length];
        for (int i6 = 0; i6 < this.enemySpriteCopies.length; i6++) {
            this.enemySpriteCopies[i6] = Sprite.copyOf(this.enemySprites[i6]);
        }
        this.enemyDone = new byte[this.enemyCount];
    }

    /**
     * Sets the state and runs its entry work: 1 starts hero choice at the first able hero, 2 opens
     * the menu, 5 builds the result.
     */
    public final void setState(byte s) {
        this.state = s;
        switch (s) {
            case 1:
                this.subState = 0;
                this.uiSprite.setAnimation(0);
                this.currentHero = 0;
                // Skips a downed or stunned first hero before choosing begins.
                skipStunned(0, 0);
                refreshHeroStatus();
                this.menuMode = 0;
                return;
            case 2:
                changeSubState(1);
                this.menuIndex = 0;
                return;
            case 5:
                changeSubState(1);
                if (Army.hasFreeSlot()) {
                    this.resultStep = 0;
                } else {
                    this.resultStep = 2;
                }
                this.menuMode = 2;
                if (this.heroesWon) {
                    this.message = "战斗胜利";
                    this.rewardEntries = new byte[20][4];
                    if (Army.hasFreeSlot()) {
                        this.rewardCount = 0;
                        this.rewardExp = 0;
                        for (byte i = 0; i < this.enemySprites.length; i++) {
                            int baseExp = Assets.enemyStats[this.enemyIds[i]][3];
                            // Experience per enemy is base x (1 + (enemy level - first hero level)
                            // x 25 / 100) in integer math, so base 20 at level 8 against 4 gives
                            // 40, and level 2 against 4 gives 20 because -50 / 100 truncates to 0.
                            this.rewardExp += baseExp * (1 + (Assets.enemyStats[this.enemyIds[i]][1] - Army.levels[0]) * 25 / 100);
                            if (this.rewardExp <= 0) {
                                this.rewardExp = 1;
                            }
                        }
                        // A negative ShopCanvas.cooldowns[4] doubles the experience.
                        if (ShopCanvas.cooldowns[4] < 0) {
                            this.rewardExp = 2 * this.rewardExp;
                        }
                        // Only the first party member gains experience; when it is down a zero
                        // entry is queued.
                        byte leaderId = Army.squadIds[0];
                        if (this.heroFlags[leaderId][0] == -1) {
                            this.rewardEntries[this.rewardCount][0] = 0;
                            this.rewardEntries[this.rewardCount][1] = leaderId;
                            this.rewardEntries[this.rewardCount][2] = 0;
                            this.rewardEntries[this.rewardCount][3] = 0;
                            this.rewardCount = (byte) (this.rewardCount + 1);
                        } else {
                            if (Army.levels[leaderId] < 99) {
                                this.rewardEntries[this.rewardCount][0] = 0;
                                this.rewardEntries[this.rewardCount][1] = leaderId;
                                // Experience above 255 is split into a high byte and a low byte.
                                this.rewardEntries[this.rewardCount][2] = (byte) (this.rewardExp >> 8);
                                this.rewardEntries[this.rewardCount][3] = (byte) this.rewardExp;
                                this.rewardCount = (byte) (this.rewardCount + 1);
                                Army.experience[leaderId] += this.rewardExp;
                            } else {
                                Army.experience[leaderId] = 0;
                            }
                            if (this.heroFlags[leaderId][0] != -1) {
                                if (Army.levels[leaderId] < 99) {
                                    // level up as long as enough experience remains
                                    for (int i5 = 0; i5 < 99; i5++) {
                                        int need = Army.calcLevelExp(leaderId);
                                        if (Army.experience[leaderId] < need) {
                                            break;
                                        }
                                        Army.experience[leaderId] -= need;
                                        Army.levels[leaderId]++;
                                        if (Army.levels[leaderId] >= 99) {
                                            Army.levels[leaderId] = 99;
                                        }
                                        if (Army.levels[leaderId] < 99) {
                                            Army.resetStats(leaderId);
                                            Army.resetUnitStats(0);
                                            Army.resetUnitStats(1);
                                        }
                                        refreshHeroStatus();
                                        this.rewardPending = true;
                                    }
                                    // One entry shows the final level however many levels were
                                    // gained.
                                    if (this.rewardPending) {
                                        this.rewardEntries[this.rewardCount][0] = 1;
                                        this.rewardEntries[this.rewardCount][1] = leaderId;
                                        this.rewardEntries[this.rewardCount][2] = (byte) Army.levels[leaderId];
                                        this.rewardCount = (byte) (this.rewardCount + 1);
                                        this.rewardPending = false;
                                    }
                                }
                            }
                        }
                    } else {
                        this.rewardCount = 2;
                    }
                    short grain = 0;
                    for (int i2 = 0; i2 < this.enemySprites.length; i2++) {
                        grain += Assets.enemyStats[this.enemyIds[i2]][9];
                    }
                    // Grain and iron entries are added only when some enemy gave any; money always
                    // gets an entry.
                    if (grain > 0) {
                        Army.getInstance().addGrain(grain);
                        this.rewardEntries[this.rewardCount][0] = 2;
                        this.rewardEntries[this.rewardCount][1] = (byte) (grain >> 8);
                        this.rewardEntries[this.rewardCount][2] = (byte) grain;
                        this.rewardCount = (byte) (this.rewardCount + 1);
                    }
                    short iron = 0;
                    for (int i3 = 0; i3 < this.enemySprites.length; i3++) {
                        iron += Assets.enemyStats[this.enemyIds[i3]][8];
                    }
                    if (iron > 0) {
                        Army.getInstance().addIron(iron);
                        this.rewardEntries[this.rewardCount][0] = 3;
                        // value is stored as high and low byte
                        this.rewardEntries[this.rewardCount][1] = (byte) (iron >> 8);
                        this.rewardEntries[this.rewardCount][2] = (byte) iron;
                        this.rewardCount = (byte) (this.rewardCount + 1);
                    }
                    short money = 0;
                    for (int i4 = 0; i4 < this.enemySprites.length; i4++) {
                        money += Assets.enemyStats[this.enemyIds[i4]][2];
                    }
                    Army.getInstance().addMoney(money);
                    this.rewardEntries[this.rewardCount][0] = 5;
                    this.rewardEntries[this.rewardCount][1] = (byte) (money >> 8);
                    this.rewardEntries[this.rewardCount][2] = (byte) money;
                    this.rewardCount = (byte) (this.rewardCount + 1);
                    // Half the time a random item drop is added.
                    this.dropKind = (byte) ImageLoader.randomRange(0, 1);
                    if (this.dropKind > 0) {
                        queueRandomDrop((byte) 0);
                    }
                    // Combo awards: 11 to 99 kills give tier 0, 100 to 499 tier 1, 500 or more
                    // tier 2, each only when Army.isRecent reports it absent, and tier 2 stops the
                    // counter.
                    if (this.comboCount != -1) {
                        if (this.comboCount > 10 && this.comboCount < 100 && !Army.isRecent((byte) 0)) {
                            Army.pushRecent((byte) 0);
                            this.rewardEntries[this.rewardCount][0] = 7;
                            this.rewardEntries[this.rewardCount][1] = 0;
                            this.rewardCount++;
                        } else if (this.comboCount >= 100 && this.comboCount < 500 && !Army.isRecent((byte) 1)) {
                            Army.pushRecent((byte) 1);
                            this.rewardEntries[this.rewardCount][0] = 7;
                            this.rewardEntries[this.rewardCount][1] = 1;
                            this.rewardCount++;
                        } else if (this.comboCount >= 500 && !Army.isRecent((byte) 2)) {
                            Army.pushRecent((byte) 2);
                            this.rewardEntries[this.rewardCount][0] = 7;
                            this.rewardEntries[this.rewardCount][1] = 2;
                            this.rewardCount++;
                            this.comboCount = -1;
                        }
                    }
                    switch (this.lootMode) {
                        case 0:
                            return;
                        // lootMode 1 always adds one lootItemId item.
                        case 1:
                            this.dropKind = 1;
                            queueItemReward(this.lootItemId, 1);
                            return;
                        default:
                            return;
                    }
                }
                this.message = "战斗失败";
                return;
            default:
                return;
        }
    }

    /**
     * Sets the sub-state; entering target selection (2) also moves currentEnemy to a living enemy
     * and shows the enemy panel.
     */
    public final void changeSubState(int subState) {
        switch (subState) {
            case 2:
                this.menuMode = 1;
                for (byte i = 0; i < this.enemySprites.length; i++) {
                    if (this.currentEnemy < this.enemySprites.length) {
                        if (this.enemyFlags[this.currentEnemy][0] != -1) {
                            selectEnemy(this.currentEnemy);
                        } else {
                            this.currentEnemy = (byte) (this.currentEnemy + 1);
                            this.currentEnemy = this.currentEnemy > ((byte) (this.enemySprites.length - 1)) ? (byte) 0 : this.currentEnemy;
                            if (this.enemyFlags[this.currentEnemy][0] != -1) {
                                selectEnemy(this.currentEnemy);
                                break;
                            }
                        }
                    }
                }
                break;
            default:
                break;
        }
        this.subState = (byte) subState;
    }

    /**
     * Picks a random drop: finds the dropTable group whose column 0 holds the enemy group key (a
     * later matching group overrides an earlier one), takes one entry of column dropKind and
     * queues 1 to 5 units for given groups or 1 to 2 for random encounters.
     */
    private void queueRandomDrop(byte mode) {
        byte targetGroup;
        if (this.mode == 1) {
            targetGroup = this.leadEnemyId;
        } else {
            targetGroup = this.baseEnemyId;
        }
        int groupIndex = 0;
        for (int i = 0; i < Assets.dropTable.length; i++) {
            for (int j2 = 0; j2 < Assets.dropTable[i][0].length; j2++) {
                if (Assets.dropTable[i][0][j2] == targetGroup) {
                    groupIndex = i;
                    break;
                }
            }
        }
        int[] slots = new int[1];
        for (int i4 = 0; i4 < 1; i4++) {
            int pick = ImageLoader.randomRange(0, Assets.dropTable[groupIndex][this.dropKind].length - 1);
            slots[i4] = Assets.dropTable[groupIndex][this.dropKind][pick];
        }
        for (int i5 = 0; i5 < slots.length; i5++) {
            if (mode == 0) {
                int qty;
                if (this.mode == 1) {
                    qty = ImageLoader.randomRange(1, 5);
                } else {
                    qty = ImageLoader.randomRange(1, 2);
                }
                // With lootMode set, the guaranteed lootItemId item is not given twice.
                if (this.lootMode != 0) {
                    if (slots[i5] != this.lootItemId) {
                        queueItemReward(slots[i5], qty);
                    }
                } else {
                    queueItemReward(slots[i5], qty);
                }
            } else {
                int qty = ImageLoader.randomRange(1, 2);
                queueItemReward(slots[i5], qty);
            }
        }
    }

    // skill animations
    private void playSkill(Graphics g) {
        // Skill sequence: phase 0 plays the skill's animation, 1 marks downed enemies and tries
        // statuses, 2 pauses a frame, 3 checks poison, 4 checks missions and hands the turn on.
        switch (this.battlePhase) {
            case 0:
                // Special strike: at hero frame 3 an effect copy starts on every living enemy
                // together with flash pattern 3.
                if (this.skillIndex == 11) {
                    switch (this.skillStep) {
                        case 0:
                            this.heroSprites[this.currentHero].setAnimation(0);
                            this.skillStep = 1;
                            break;
                        case 1:
                            if (this.heroSprites[this.currentHero].frame == 3) {
                                this.attackSprites = new Sprite[this.enemySprites.length];
                                for (int i = 0; i < this.attackSprites.length; i++) {
                                    if (this.enemyFlags[i][0] != -1) {
                                        this.attackSprites[i] = Sprite.copyOf(this.fxSprite);
                                        this.attackSprites[i].frameDelay = 3;
                                        this.attackSprites[i].setActive(true);
                                        this.attackSprites[i].setAnimation(0);
                                        this.attackTarget = i;
                                    }
                                }
                                this.skillStep = 2;
                                this.attackStep = 1;
                                startTransition(3, 0);
                                this.bounceOffsets = new byte[]{2, -2, 1, -1};
                            }
                            break;
                        case 2:
                            this.heroSprites[this.currentHero].animate();
                            for (int i = 0; i < this.attackSprites.length; i++) {
                                if (this.enemyFlags[i][0] != -1) {
                                    this.attackSprites[i].setPosition(this.enemyPositions[i][0], this.enemyPositions[i][1] - 30);
                                    this.attackSprites[i].draw(g);
                                    this.attackSprites[i].update();
                                    if (this.attackSprites[i].isDone()) {
                                        this.attackSprites[i].setActive(false);
                                    }
                                }
                            }
                            // When the watched effect ends all enemies recoil and the 99999
                            // numbers start rising; after ten frames the damage is subtracted from
                            // every slot.
                            if (this.attackSprites[this.attackTarget].isDone()) {
                                this.attackStep++;
                                enemiesShaking = true;
                                this.shakeMode = 7;
                                this.shakeAmplitude = 8;
                            }
                            if (this.attackStep > 1) {
                                drawNumbers(g, 0, this.moveOffsets[this.frameIndex]);
                                this.frameIndex++;
                                this.frameIndex = this.frameIndex > (byte) (this.moveOffsets.length - 1) ? (byte) (this.moveOffsets.length - 1) : this.frameIndex;
                                if (this.frameIndex >= (byte) (this.moveOffsets.length - 1)) {
                                    for (int i = 0; i < this.enemySprites.length; i++) {
                                        this.enemyHp[i] -= this.damageList[i];
                                    }
                                    this.frameIndex = 0;
                                    this.numberCount = 0;
                                    this.skillStep = 3;
                                }
                            }
                            break;
                        case 3:
                            // Ends the strike: recoil and flash stop and the effect copies are
                            // released.
                            enemiesShaking = false;
                            fadeActive = false;
                            this.attackSprites = null;
                            this.skillStep = 0;
                            this.battlePhase = 1;
                            break;
                        default:
                            break;
                    }
                } else {
                    // Assets.skillCosts column 0 groups skills: 0 a melee hit on one enemy, 1 and
                    // 2 skills with their own sequences by id.
                    switch (Assets.skillCosts[this.skillIndex][0]) {
                        case 0: // single-target melee skill
                            switch (this.skillStep) {
                                case 0: {
                                    int x;
                                    int y;
                                    // Skill 1 and the default case move the hero next to the
                                    // target; skill 3 is played from the hero's own place.
                                    if (this.skillIndex == 1) {
                                        this.heroSprites[this.currentHero].frameDelay = 3;
                                        x = this.enemySprites[this.currentEnemy].posX + 78;
                                        y = this.enemySprites[this.currentEnemy].posY + 1;
                                    } else if (this.skillIndex == 3) {
                                        this.heroSprites[this.currentHero].frameDelay = 3;
                                        x = this.heroSprites[this.currentHero].posX;
                                        y = this.heroSprites[this.currentHero].posY;
                                    } else {
                                        this.heroSprites[this.currentHero].frameDelay = 1;
                                        x = this.enemySprites[this.currentEnemy].posX + 78;
                                        y = this.enemySprites[this.currentEnemy].posY + 1;
                                    }
                                    this.heroSprites[this.currentHero].setPosition(x, y);
                                    this.heroSprites[this.currentHero].setAnimation(Assets.skillCosts[this.skillIndex][1]);
                                    this.skillStep = 1;
                                    this.attackStep = 1;
                                    this.impactSprite.setActive(false);
                                    break;
                                }
                                case 1:
                                    // Hits land on the hero animation frames listed for the skill,
                                    // with damage from rollHeroDamage.
                                    if (this.attackStep <= this.skillHitFrames[this.skillIndex][0] && this.heroSprites[this.currentHero].frame == this.skillHitFrames[this.skillIndex][this.attackStep]) {
                                        this.frameIndex = 0;
                                        this.numberCount = 0;
                                        rollHeroDamage(this.currentHero, this.currentEnemy, 1, this.attackMode);
                                        this.attackStep++;
                                        enemiesShaking = true;
                                        this.shakeMode = 0;
                                        this.shakeAmplitude = 8;
                                        this.enemyHp[this.currentEnemy] -= this.damage;
                                        if (this.enemyHp[this.currentEnemy] <= 0) {
                                            this.enemyHp[this.currentEnemy] = 0;
                                        }
                                        this.impactSprite.frameDelay = 1;
                                        this.impactSprite.setAnimation(1);
                                        this.impactSprite.setActive(true);
                                    }
                                    this.impactSprite.setPosition(this.enemyPositions[this.currentEnemy][0], this.enemyPositions[this.currentEnemy][1]);
                                    this.impactSprite.draw(g);
                                    this.impactSprite.update();
                                    if (this.impactSprite.isDone()) {
                                        enemiesShaking = false;
                                        restoreSpritePositions();
                                        this.impactSprite.setActive(false);
                                    }
                                    if (this.attackStep > 1) {
                                        drawNumbers(g, this.frameOffsets[(this.attackStep - 2) % 3][this.frameIndex], this.moveOffsets[this.frameIndex]);
                                        this.frameIndex++;
                                        this.frameIndex = this.frameIndex > (byte) (this.moveOffsets.length - 1) ? (byte) (this.moveOffsets.length - 1) : this.frameIndex;
                                    }
                                    // The skill ends when the hero's animation ends; the hero
                                    // stays where it is until phase 1 calls syncSprites.
                                    if (this.heroSprites[this.currentHero].isDone()) {
                                        this.impactSprite.setActive(false);
                                        this.frameIndex = 0;
                                        this.numberCount = 0;
                                        this.battlePhase = 1;
                                        this.skillStep = 0;
                                        resetHeroPose(this.currentHero, 0);
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 1:
                            switch (this.skillIndex) {
                                case 0:
                                    switch (this.skillStep) {
                                        case 0:
                                            this.heroSprites[this.currentHero].setPosition(this.enemySprites[this.currentEnemy].posX + 78, this.enemySprites[this.currentEnemy].posY + 1);
                                            this.heroSprites[this.currentHero].frameDelay = 2;
                                            this.heroSprites[this.currentHero].setAnimation(Assets.skillCosts[this.skillIndex][1]);
                                            this.skillStep = 1;
                                            this.attackStep = 1;
                                            this.impactSprite.setActive(false);
                                            this.effectSprites[0].setActive(false);
                                            break;
                                        case 1:
                                            this.effectSprites[0].setPosition(this.enemyPositions[this.currentEnemy][0], this.enemyPositions[this.currentEnemy][1] - 30);
                                            this.effectSprites[0].draw(g);
                                            this.effectSprites[0].update();
                                            if (this.attackStep <= this.skillHitFrames[this.skillIndex][0] && this.heroSprites[this.currentHero].frame == this.skillHitFrames[this.skillIndex][this.attackStep]) {
                                                this.frameIndex = 0;
                                                this.numberCount = 0;
                                                rollHeroDamage(this.currentHero, this.currentEnemy, 1, this.attackMode);
                                                this.attackStep++;
                                                enemiesShaking = true;
                                                this.shakeMode = 0;
                                                this.shakeAmplitude = 8;
                                                this.enemyHp[this.currentEnemy] -= this.damage;
                                                if (this.enemyHp[this.currentEnemy] <= 0) {
                                                    this.enemyHp[this.currentEnemy] = 0;
                                                }
                                                this.impactSprite.frameDelay = 1;
                                                this.impactSprite.setAnimation(1);
                                                this.impactSprite.setActive(true);
                                            }
                                            this.impactSprite.setPosition(this.enemyPositions[this.currentEnemy][0], this.enemyPositions[this.currentEnemy][1]);
                                            this.impactSprite.draw(g);
                                            this.impactSprite.update();
                                            if (this.impactSprite.isDone()) {
                                                enemiesShaking = false;
                                                restoreSpritePositions();
                                                this.impactSprite.setActive(false);
                                            }
                                            if (this.attackStep > 1) {
                                                drawNumbers(g, this.frameOffsets[(this.attackStep - 2) % 3][this.frameIndex], this.moveOffsets[this.frameIndex]);
                                                this.frameIndex++;
                                                this.frameIndex = this.frameIndex > (byte) (this.moveOffsets.length - 1) ? (byte) (this.moveOffsets.length - 1) : this.frameIndex;
                                            }
                                            // Skill 0 adds extra bursts on frames 33 and 39, its
                                            // last two hits.
                                            if (this.heroSprites[this.currentHero].frame == 33 || this.heroSprites[this.currentHero].frame == 39) {
                                                this.effectSprites[0].frameDelay = 1;
                                                this.effectSprites[0].setActive(true);
                                                this.effectSprites[0].setAnimation(0);
                                                enemiesShaking = true;
                                                this.shakeMode = 0;
                                                this.shakeAmplitude = 8;
                                            }
                                            if (this.effectSprites[0].isDone()) {
                                                this.effectSprites[0].setActive(false);
                                            }
                                            if (this.heroSprites[this.currentHero].isDone()) {
                                                this.impactSprite.setActive(false);
                                                this.frameIndex = 0;
                                                this.numberCount = 0;
                                                this.battlePhase = 1;
                                                this.skillStep = 0;
                                                syncSprites();
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                case 2:
                                    switch (this.skillStep) {
                                        case 0:
                                            // Skill 2 places the hero at x 190, at the height of
                                            // the first hero in the three-hero formation.
                                            this.heroSprites[this.currentHero].setPosition(190, this.heroOffsets[2][0][1] + 120);
                                            this.heroSprites[this.currentHero].frameDelay = 2;
                                            this.heroSprites[this.currentHero].setAnimation(Assets.skillCosts[this.skillIndex][1]);
                                            this.skillStep = 1;
                                            this.attackStep = 1;
                                            this.effectSprites[0].setActive(false);
                                            this.extraSprites = new Sprite[this.enemySprites.length];
                                            for (int i = 0; i < this.extraSprites.length; i++) {
                                                this.extraSprites[i] = Sprite.copyOf(this.impactSprite);
                                                this.extraSprites[i].setActive(false);
                                            }
                                            break;
                                        case 1:
                                            if (this.attackSprites != null) {
                                                for (int i = 0; i < this.attackSprites.length; i++) {
                                                    if (this.enemyFlags[i][0] != -1) {
                                                        this.attackSprites[i].setPosition(this.enemyPositions[i][0], this.enemyPositions[i][1] - 30);
                                                        this.attackSprites[i].draw(g);
                                                        this.attackSprites[i].update();
                                                        if (this.attackSprites[i].isDone()) {
                                                            this.attackSprites[i].setActive(false);
                                                        }
                                                    }
                                                }
                                            }
                                            if (this.attackStep <= this.skillHitFrames[this.skillIndex][0] && this.heroSprites[this.currentHero].frame == this.skillHitFrames[this.skillIndex][this.attackStep]) {
                                                this.frameIndex = 0;
                                                this.numberCount = 0;
                                                rollHeroDamage(this.currentHero, this.currentEnemy, 1, this.attackMode);
                                                this.attackStep++;
                                                enemiesShaking = true;
                                                this.shakeMode = 7;
                                                this.shakeAmplitude = 8;
                                                // Every hit of skill 2 damages all living enemies by
                                                // their damageList values.
                                                for (int i = 0; i < this.enemySprites.length; i++) {
                                                    if (this.enemyFlags[i][0] != -1) {
                                                        this.enemyHp[i] -= this.damageList[i];
                                                        if (this.enemyHp[i] <= 0) {
                                                            this.enemyHp[i] = 0;
                                                        }
                                                    }
                                                }
                                                for (int i = 0; i < this.extraSprites.length; i++) {
                                                    if (this.enemyFlags[i][0] != -1) {
                                                        this.extraSprites[i].frameDelay = 1;
                                                        this.extraSprites[i].setAnimation(1);
                                                        this.extraSprites[i].setActive(true);
                                                    }
                                                }
                                            }
                                            for (int i = 0; i < this.extraSprites.length; i++) {
                                                if (this.enemyFlags[i][0] != -1) {
                                                    this.extraSprites[i].setPosition(this.enemyPositions[this.currentEnemy][0], this.enemyPositions[this.currentEnemy][1]);
                                                    this.extraSprites[i].draw(g);
                                                    this.extraSprites[i].update();
                                                    if (this.extraSprites[i].isDone()) {
                                                        enemiesShaking = false;
                                                        restoreSpritePositions();
                                                        this.extraSprites[i].setActive(false);
                                                    }
                                                }
                                            }
                                            if (this.attackStep > 1) {
                                                drawNumbers(g, this.frameOffsets[(this.attackStep - 2) % 3][this.frameIndex], this.moveOffsets[this.frameIndex]);
                                                this.frameIndex++;
                                                this.frameIndex = this.frameIndex > (byte) (this.moveOffsets.length - 1) ? (byte) (this.moveOffsets.length - 1) : this.frameIndex;
                                            }
                                            // At hero frame 18 a burst copy appears on every
                                            // living enemy.
                                            if (this.heroSprites[this.currentHero].frame == 18) {
                                                this.attackSprites = new Sprite[this.enemySprites.length];
                                                for (int i = 0; i < this.attackSprites.length; i++) {
                                                    if (this.enemyFlags[i][0] != -1) {
                                                        this.attackSprites[i] = Sprite.copyOf(this.effectSprites[0]);
                                                        this.attackSprites[i].frameDelay = 1;
                                                        this.attackSprites[i].setActive(true);
                                                        this.attackSprites[i].setAnimation(0);
                                                    }
                                                }
                                                enemiesShaking = true;
                                                this.shakeMode = 0;
                                                this.shakeAmplitude = 8;
                                            }
                                            if (this.heroSprites[this.currentHero].isDone()) {
                                                for (int i = 0; i < this.extraSprites.length; i++) {
                                                    if (this.enemyFlags[i][0] != -1) {
                                                        this.extraSprites[i].setActive(false);
                                                    }
                                                }
                                                this.extraSprites = null;
                                                this.attackSprites = null;
                                                this.frameIndex = 0;
                                                this.numberCount = 0;
                                                this.battlePhase = 1;
                                                this.skillStep = 0;
                                                syncSprites();
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                case 4:
                                    switch (this.skillStep) {
                                        case 0:
                                            this.heroSprites[this.currentHero].frameDelay = 1;
                                            this.heroSprites[this.currentHero].setAnimation(Assets.skillCosts[this.skillIndex][1]);
                                            this.skillStep = 1;
                                            break;
                                        case 1:
                                            // Skill 4 launches its effect at hero frame 7, and
                                            // hits follow that effect's frames.
                                            if (this.heroSprites[this.currentHero].frame == 7) {
                                                this.effectSprites[1].frameDelay = 2;
                                                this.effectSprites[1].setActive(true);
                                                this.effectSprites[1].setAnimation(0);
                                                this.skillStep = 2;
                                                this.attackStep = 1;
                                                this.impactSprite.setActive(false);
                                            }
                                            break;
                                        case 2:
                                            this.heroSprites[this.currentHero].animate();
                                            this.effectSprites[1].setPosition(this.enemyPositions[this.currentEnemy][0] + 50, this.enemyPositions[this.currentEnemy][1] - 30);
                                            this.effectSprites[1].draw(g);
                                            this.effectSprites[1].update();
                                            if (this.attackStep <= this.skillHitFrames[this.skillIndex][0] && this.effectSprites[1].frame == this.skillHitFrames[this.skillIndex][this.attackStep]) {
                                                this.frameIndex = 0;
                                                this.numberCount = 0;
                                                rollHeroDamage(this.currentHero, this.currentEnemy, 1, this.attackMode);
                                                this.attackStep++;
                                                enemiesShaking = true;
                                                this.shakeMode = 0;
                                                this.shakeAmplitude = 8;
                                                this.enemyHp[this.currentEnemy] -= this.damage;
                                                if (this.enemyHp[this.currentEnemy] <= 0) {
                                                    this.enemyHp[this.currentEnemy] = 0;
                                                }
                                                this.impactSprite.frameDelay = 1;
                                                this.impactSprite.setAnimation(1);
                                                this.impactSprite.setActive(true);
                                            }
                                            this.impactSprite.setPosition(this.enemyPositions[this.currentEnemy][0], this.enemyPositions[this.currentEnemy][1]);
                                            this.impactSprite.draw(g);
                                            this.impactSprite.update();
                                            if (this.impactSprite.isDone()) {
                                                enemiesShaking = false;
                                                restoreSpritePositions();
                                                this.impactSprite.setActive(false);
                                            }
                                            if (this.attackStep > 1) {
                                                drawNumbers(g, this.frameOffsets[(this.attackStep - 2) % 3][this.frameIndex], this.moveOffsets[this.frameIndex]);
                                                this.frameIndex++;
                                                this.frameIndex = this.frameIndex > (byte) (this.moveOffsets.length - 1) ? (byte) (this.moveOffsets.length - 1) : this.frameIndex;
                                            }
                                            if (this.effectSprites[1].isDone()) {
                                                this.effectSprites[1].setActive(false);
                                                this.impactSprite.setActive(false);
                                                this.frameIndex = 0;
                                                this.numberCount = 0;
                                                this.skillStep = 3;
                                            }
                                            break;
                                        case 3:
                                            if (this.heroSprites[this.currentHero].isDone()) {
                                                this.battlePhase = 1;
                                                this.skillStep = 0;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                case 5:
                                    // Skill 5 reuses the heal sequence.
                                    playHealSkill(g);
                                    break;
                                case 7:
                                    switch (this.skillStep) {
                                        case 0:
                                            this.heroSprites[this.currentHero].frameDelay = 1;
                                            this.heroSprites[this.currentHero].setAnimation(Assets.skillCosts[this.skillIndex][1]);
                                            this.skillStep = 1;
                                            this.extraSprites = new Sprite[this.enemySprites.length];
                                            for (int i = 0; i < this.extraSprites.length; i++) {
                                                this.extraSprites[i] = Sprite.copyOf(this.impactSprite);
                                                this.extraSprites[i].setActive(false);
                                            }
                                            break;
                                        case 1:
                                            // Skill 7 starts effect copies on every living enemy
                                            // at hero frame 3; hits follow the watched copy's
                                            // frames and damage all living enemies.
                                            if (this.heroSprites[this.currentHero].frame == 3) {
                                                this.attackSprites = new Sprite[this.enemySprites.length];
                                                for (int i = 0; i < this.attackSprites.length; i++) {
                                                    if (this.enemyFlags[i][0] != -1) {
                                                        this.attackSprites[i] = Sprite.copyOf(this.effectSprites[3]);
                                                        this.attackSprites[i].frameDelay = 2;
                                                        this.attackSprites[i].setActive(true);
                                                        this.attackSprites[i].setAnimation(0);
                                                        this.attackTarget = i;
                                                    }
                                                }
                                                this.skillStep = 2;
                                                this.attackStep = 1;
                                            }
                                            break;
                                        case 2:
                                            this.heroSprites[this.currentHero].animate();
                                            for (int i = 0; i < this.attackSprites.length; i++) {
                                                if (this.enemyFlags[i][0] != -1) {
                                                    this.attackSprites[i].setPosition(this.enemyPositions[i][0], this.enemyPositions[i][1] - 30);
                                                    this.attackSprites[i].draw(g);
                                                    this.attackSprites[i].update();
                                                    if (this.attackSprites[i].isDone()) {
                                                        this.attackSprites[i].setActive(false);
                                                        this.frameIndex = 0;
                                                        this.numberCount = 0;
                                                        this.skillStep = 3;
                                                    }
                                                }
                                            }
                                            if (this.attackStep <= this.skillHitFrames[this.skillIndex][0] && this.attackSprites[this.attackTarget].frame == this.skillHitFrames[this.skillIndex][this.attackStep]) {
                                                this.frameIndex = 0;
                                                this.numberCount = 0;
                                                rollHeroDamage(this.currentHero, this.currentEnemy, 1, this.attackMode);
                                                this.attackStep++;
                                                enemiesShaking = true;
                                                this.shakeMode = 7;
                                                this.shakeAmplitude = 8;
                                                for (int i = 0; i < this.enemySprites.length; i++) {
                                                    if (this.enemyFlags[i][0] != -1) {
                                                        this.enemyHp[i] -= this.damageList[i];
                                                        if (this.enemyHp[i] <= 0) {
                                                            this.enemyHp[i] = 0;
                                                        }
                                                    }
                                                }
                                                for (int i = 0; i < this.extraSprites.length; i++) {
                                                    if (this.enemyFlags[i][0] != -1) {
                                                        this.extraSprites[i].frameDelay = 1;
                                                        this.extraSprites[i].setAnimation(1);
                                                        this.extraSprites[i].setActive(true);
                                                    }
                                                }
                                            }
                                            for (int i = 0; i < this.extraSprites.length; i++) {
                                                if (this.enemyFlags[i][0] != -1) {
                                                    this.extraSprites[i].setPosition(this.enemyPositions[this.currentEnemy][0], this.enemyPositions[this.currentEnemy][1]);
                                                    this.extraSprites[i].draw(g);
                                                    this.extraSprites[i].update();
                                                    if (this.extraSprites[i].isDone()) {
                                                        enemiesShaking = false;
                                                        restoreSpritePositions();
                                                        this.extraSprites[i].setActive(false);
                                                    }
                                                }
                                            }
                                            if (this.attackStep > 1) {
                                                drawNumbers(g, this.frameOffsets[(this.attackStep - 2) % 3][this.frameIndex], this.moveOffsets[this.frameIndex]);
                                                this.frameIndex++;
                                                this.frameIndex = this.frameIndex > (byte) (this.moveOffsets.length - 1) ? (byte) (this.moveOffsets.length - 1) : this.frameIndex;
                                            }
                                            break;
                                        case 3:
                                            if (this.heroSprites[this.currentHero].isDone()) {
                                                for (int i = 0; i < this.extraSprites.length; i++) {
                                                    if (this.enemyFlags[i][0] != -1) {
                                                        this.extraSprites[i].setActive(false);
                                                    }
                                                }
                                                this.extraSprites = null;
                                                this.attackSprites = null;
                                                this.battlePhase = 1;
                                                this.skillStep = 0;
                                                this.heroSprites[this.currentHero].setAnimation(0);
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 2:
                            switch (this.skillIndex) {
                                case 8:
                                    switch (this.skillStep) {
                                        case 0:
                                            this.heroSprites[this.currentHero].frameDelay = 1;
                                            // Skill 8 uses animation 5 and starts its effect
                                            // copies right away on the next frame.
                                            this.heroSprites[this.currentHero].setAnimation(5);
                                            this.skillStep = 1;
                                            this.attackStep = 1;
                                            this.extraSprites = new Sprite[this.enemySprites.length];
                                            for (int i = 0; i < this.extraSprites.length; i++) {
                                                this.extraSprites[i] = Sprite.copyOf(this.impactSprite);
                                                this.extraSprites[i].setActive(false);
                                            }
                                            break;
                                        case 1:
                                            this.attackSprites = new Sprite[this.enemySprites.length];
                                            for (int i = 0; i < this.attackSprites.length; i++) {
                                                if (this.enemyFlags[i][0] != -1) {
                                                    this.attackSprites[i] = Sprite.copyOf(this.effectSprites[4]);
                                                    this.attackSprites[i].frameDelay = 3;
                                                    this.attackSprites[i].setActive(true);
                                                    this.attackSprites[i].setAnimation(0);
                                                    this.attackTarget = i;
                                                }
                                            }
                                            this.skillStep = 2;
                                            break;
                                        case 2:
                                            this.heroSprites[this.currentHero].animate();
                                            for (int i = 0; i < this.attackSprites.length; i++) {
                                                if (this.enemyFlags[i][0] != -1) {
                                                    this.attackSprites[i].setPosition(this.enemyPositions[i][0], this.enemyPositions[i][1] - 30);
                                                    this.attackSprites[i].draw(g);
                                                    this.attackSprites[i].update();
                                                    if (this.attackSprites[i].isDone()) {
                                                        this.attackSprites[i].setActive(false);
                                                        this.skillStep = 3;
                                                        this.frameIndex = 0;
                                                        this.numberCount = 0;
                                                    }
                                                }
                                            }
                                            if (this.attackStep <= this.skillHitFrames[this.skillIndex][0] && this.attackSprites[this.attackTarget].frame == this.skillHitFrames[this.skillIndex][this.attackStep]) {
                                                this.frameIndex = 0;
                                                this.numberCount = 0;
                                                rollHeroDamage(this.currentHero, this.currentEnemy, 1, this.attackMode);
                                                this.attackStep++;
                                                enemiesShaking = true;
                                                this.shakeMode = 7;
                                                this.shakeAmplitude = 8;
                                                // Damage applies to every slot; downed enemies have
                                                // damageList 0 and hp already clamped at 0.
                                                for (int i = 0; i < this.enemySprites.length; i++) {
                                                    this.enemyHp[i] -= this.damageList[i];
                                                    if (this.enemyHp[i] <= 0) {
                                                        this.enemyHp[i] = 0;
                                                    }
                                                }
                                                for (int i = 0; i < this.extraSprites.length; i++) {
                                                    if (this.enemyFlags[i][0] != -1) {
                                                        this.extraSprites[i].frameDelay = 1;
                                                        this.extraSprites[i].setAnimation(1);
                                                        this.extraSprites[i].setActive(true);
                                                    }
                                                }
                                            }
                                            for (int i = 0; i < this.extraSprites.length; i++) {
                                                if (this.enemyFlags[i][0] != -1) {
                                                    this.extraSprites[i].setPosition(this.enemyPositions[this.currentEnemy][0], this.enemyPositions[this.currentEnemy][1]);
                                                    this.extraSprites[i].draw(g);
                                                    this.extraSprites[i].update();
                                                    if (this.extraSprites[i].isDone()) {
                                                        enemiesShaking = false;
                                                        restoreSpritePositions();
                                                        this.extraSprites[i].setActive(false);
                                                    }
                                                }
                                            }
                                            if (this.attackStep > 1) {
                                                drawNumbers(g, this.frameOffsets[(this.attackStep - 2) % 3][this.frameIndex], this.moveOffsets[this.frameIndex]);
                                                this.frameIndex++;
                                                this.frameIndex = this.frameIndex > (byte) (this.moveOffsets.length - 1) ? (byte) (this.moveOffsets.length - 1) : this.frameIndex;
                                            }
                                            break;
                                        case 3:
                                            if (this.heroSprites[this.currentHero].isDone()) {
                                                for (int i = 0; i < this.extraSprites.length; i++) {
                                                    if (this.enemyFlags[i][0] != -1) {
                                                        this.extraSprites[i].setActive(false);
                                                    }
                                                }
                                                this.extraSprites = null;
                                                this.attackSprites = null;
                                                this.battlePhase = 1;
                                                this.skillStep = 0;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                case 9:
                                    switch (this.skillStep) {
                                        case 0:
                                            this.heroSprites[this.currentHero].frameDelay = 1;
                                            // Skill 9 uses animation 6 with its effect drawn over
                                            // the target.
                                            this.heroSprites[this.currentHero].setAnimation(6);
                                            this.skillStep = 1;
                                            this.attackStep = 1;
                                            this.impactSprite.setActive(false);
                                            break;
                                        case 1:
                                            this.effectSprites[4].frameDelay = 3;
                                            this.effectSprites[4].setActive(true);
                                            this.effectSprites[4].setAnimation(1);
                                            this.skillStep = 2;
                                            break;
                                        case 2:
                                            this.heroSprites[this.currentHero].animate();
                                            this.effectSprites[4].setPosition(this.enemyPositions[this.currentEnemy][0], this.enemyPositions[this.currentEnemy][1] - 30);
                                            this.effectSprites[4].draw(g);
                                            this.effectSprites[4].update();
                                            if (this.attackStep <= this.skillHitFrames[this.skillIndex][0] && this.effectSprites[4].frame == this.skillHitFrames[this.skillIndex][this.attackStep]) {
                                                this.frameIndex = 0;
                                                this.numberCount = 0;
                                                rollHeroDamage(this.currentHero, this.currentEnemy, 1, this.attackMode);
                                                this.attackStep++;
                                                enemiesShaking = true;
                                                this.shakeMode = 0;
                                                this.shakeAmplitude = 8;
                                                this.enemyHp[this.currentEnemy] -= this.damage;
                                                if (this.enemyHp[this.currentEnemy] <= 0) {
                                                    this.enemyHp[this.currentEnemy] = 0;
                                                }
                                                this.impactSprite.frameDelay = 1;
                                                this.impactSprite.setAnimation(1);
                                                this.impactSprite.setActive(true);
                                            }
                                            this.impactSprite.setPosition(this.enemyPositions[this.currentEnemy][0], this.enemyPositions[this.currentEnemy][1]);
                                            this.impactSprite.draw(g);
                                            this.impactSprite.update();
                                            if (this.impactSprite.isDone()) {
                                                enemiesShaking = false;
                                                restoreSpritePositions();
                                                this.impactSprite.setActive(false);
                                            }
                                            if (this.attackStep > 1) {
                                                drawNumbers(g, this.frameOffsets[(this.attackStep - 2) % 3][this.frameIndex], this.moveOffsets[this.frameIndex]);
                                                this.frameIndex++;
                                                this.frameIndex = this.frameIndex > (byte) (this.moveOffsets.length - 1) ? (byte) (this.moveOffsets.length - 1) : this.frameIndex;
                                            }
                                            if (this.effectSprites[4].isDone()) {
                                                this.effectSprites[4].setActive(false);
                                                this.skillStep = 3;
                                                this.frameIndex = 0;
                                                this.numberCount = 0;
                                            }
                                            break;
                                        case 3:
                                            if (this.heroSprites[this.currentHero].isDone()) {
                                                this.battlePhase = 1;
                                                this.skillStep = 0;
                                                this.heroSprites[this.currentHero].setAnimation(0);
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        default:
                            break;
                    }
                }
                return;
            case 1:
                // Settles the finished skill: enemies reset, heroes home, downed enemies marked,
                // then one status roll.
                enemiesShaking = false;
                restoreSpritePositions();
                syncSprites();
                switch (this.attackMode) {
                    case 0:
                        applyHit(0, this.currentEnemy, this.damage);
                        break;
                    case 1:
                        for (int i = 0; i < this.enemySprites.length; i++) {
                            applyHit(0, i, this.damageList[i]);
                        }
                        break;
                    default:
                        break;
                }
                tryInflictStatus(0);
                this.battlePhase = 2;
                return;
            case 2:
                this.battlePhase = 3;
                return;
            case 3:
                updatePoison(g, 0);
                return;
            case 4:
                // Missions tied to step 2 may start their script after a skill.
                if (missions != null) {
                    missionStep = 2;
                    checkMissions();
                }
                resetTurn();
                return;
            default:
                return;
        }
    }

    // poison damage at the end of a unit's action
    private void updatePoison(Graphics g, int side) {
        switch (side) {
            case 0:
                switch (this.subPhase) {
                    case 0: {
                        byte id = Army.squadIds[this.currentHero];
                        if (this.heroFlags[id][3] == -1) {
                            if (id == 0) {
                                this.damage = Army.calcStat(0, id, 1) * 5 / 100;
                            } else {
                                this.damage = Army.calcBonus(id - 1, 1) * 5 / 100;
                            }
                            addNumber(1, this.damage, this.heroSprites[this.currentHero].posX, this.heroSprites[this.currentHero].posY);
                            this.heroTimers[id][2]++;
                            if (this.heroTimers[id][2] == 3) {
                                this.heroFlags[id][3] = 0;
                                this.heroTimers[id][2] = 0;
                            }
                            this.subPhase = 1;
                            return;
                        }
                        // Without poison the hero's turn ends through phase 4.
                        this.subPhase = 3;
                        return;
                    }
                    case 1:
                        drawNumbers(g, 0, this.moveOffsets[this.frameIndex]);
                        this.frameIndex++;
                        if (this.frameIndex > this.moveOffsets.length - 1) {
                            this.frameIndex = 0;
                            this.numberCount = 0;
                            applyHit(1, this.currentHero, this.damage);
                            this.subPhase = 2;
                        }
                        return;
                    case 2:
                        if (!isAllDone(1)) {
                            this.subPhase = 3;
                            return;
                        }
                        // Poison downed the last hero: defeat.
                        this.heroesWon = false;
                        setState((byte) 5);
                        this.battlePhase = 0;
                        this.subPhase = 0;
                        return;
                    case 3:
                        this.battlePhase = 4;
                        this.subPhase = 0;
                        return;
                    default:
                        return;
                }
            case 1:
                switch (this.subPhase) {
                    case 0:
                        if (this.enemyFlags[this.currentEnemy][3] == -1) {
                            this.damage = this.enemyMaxHp[this.currentEnemy] * 5 / 100;
                            addNumber(1, this.damage, this.enemySprites[this.currentEnemy].posX, this.enemySprites[this.currentEnemy].posY);
                            this.enemyTimers[this.currentEnemy][2]++;
                            if (this.enemyTimers[this.currentEnemy][2] == 3) {
                                this.enemyFlags[this.currentEnemy][3] = 0;
                                this.enemyTimers[this.currentEnemy][2] = 0;
                            }
                            this.subPhase = 1;
                            return;
                        }
                        this.subPhase = 3;
                        return;
                    case 1:
                        drawNumbers(g, 0, this.moveOffsets[this.frameIndex]);
                        this.frameIndex++;
                        if (this.frameIndex > this.moveOffsets.length - 1) {
                            this.frameIndex = 0;
                            this.numberCount = 0;
                            applyHit(0, this.currentEnemy, this.damage);
                            this.subPhase = 2;
                        }
                        return;
                    case 2:
                        if (!isAllDone(0)) {
                            this.subPhase = 3;
                            return;
                        }
                        // Poison downed the last enemy: victory.
                        this.heroesWon = true;
                        setState((byte) 5);
                        this.battlePhase = 0;
                        this.subPhase = 0;
                        return;
                    case 3:
                        // Enemy side continues with enemyTurn through phase 3.
                        this.battlePhase = 3;
                        this.subPhase = 0;
                        return;
                    default:
                        return;
                }
            default:
                return;
        }
    }

    // skips units that are stunned
    private void skipStunned(int side, int mode) {
        switch (side) {
            case 0:
                switch (mode) {
                    // Mode 0 first moves off a downed hero.
                    case 0:
                        if (this.heroFlags[Army.squadIds[this.currentHero]][0] == -1) {
                            for (byte i = 0; i < this.heroSprites.length; i++) {
                                this.currentHero++;
                                this.currentHero = this.currentHero > (byte) (this.heroSprites.length - 1) ? (byte) 0 : this.currentHero;
                                if (this.heroFlags[Army.squadIds[this.currentHero]][0] != -1) {
                                    break;
                                }
                            }
                        }
                        break;
                    default:
                        break;
                }
                if (this.heroFlags[Army.squadIds[this.currentHero]][4] == -1) {
                    this.turnCounter++;
                    for (byte i = 0; i < this.heroSprites.length; i++) {
                        this.currentHero++;
                        this.currentHero = this.currentHero > (byte) (this.heroSprites.length - 1) ? (byte) 0 : this.currentHero;
                        if (this.heroFlags[Army.squadIds[this.currentHero]][0] != -1) {
                            if (this.heroFlags[Army.squadIds[this.currentHero]][4] != -1) {
                                break;
                            }
                            this.turnCounter++;
                            if (this.turnCounter >= this.heroSprites.length) {
                                this.turnCounter = 0;
                                setMenuState(0);
                                setState((byte) 3);
                            }
                        }
                    }
                }
                return;
            case 1:
                if (this.enemyFlags[this.currentEnemy][4] == -1) {
                    this.turnCounter++;
                    for (byte i = 0; i < this.enemySprites.length; i++) {
                        this.currentEnemy++;
                        this.currentEnemy = this.currentEnemy > (byte) (this.enemySprites.length - 1) ? (byte) 0 : this.currentEnemy;
                        if (this.enemyFlags[this.currentEnemy][0] != -1) {
                            if (this.enemyFlags[this.currentEnemy][4] != -1) {
                                break;
                            }
                            this.turnCounter++;
                            if (this.turnCounter >= this.enemySprites.length) {
                                this.turnCounter = 0;
                                setState((byte) 1);
                            }
                        }
                    }
                }
                return;
            default:
                return;
        }
    }

    // 0: checks whether an enemy died, 1: deals damage to a hero
    private void applyHit(int side, int index, int amount) {
        switch (side) {
            case 0:
                if (this.enemyFlags[index][0] != -1 && this.enemyHp[index] <= 0) {
                    this.enemyHp[index] = 0;
                    this.enemyFlags[index][0] = -1;
                    this.enemySprites[index].setActive(false);
                    this.enemyDone[index] = 1;
                    clearFlags(1, index);
                    if (this.comboCount != -1) {
                        this.comboCount++;
                        return;
                    }
                }
                return;
            case 1: {
                byte id = Army.squadIds[index];
                if (this.heroFlags[id][0] != -1) {
                    Army.hp[id] -= amount;
                    refreshHeroStatus();
                    if (Army.hp[id] <= 0) {
                        Army.hp[id] = 0;
                        this.heroFlags[id][0] = -1;
                        clearFlags(0, index);
                    }
                }
                return;
            }
            default:
                return;
        }
    }

    /**
     * For the first undone mission with the current trigger step, jumps the script to the command
     * 102 matching step and missionId, marks it done and hands control to the script; without
     * missions the script simply advances.
     */
    private static void checkMissions() {
        if (missions != null) {
            for (int i = 0; i < missions.length; i++) {
                if (missions[i][0] == missionStep && missions[i][1] == 0) {
                    for (int j = 0; j < ScriptRunner.getInstance().script.length; j++) {
                        if (ScriptRunner.getInstance().script[j][0] == 102 && ScriptRunner.getInstance().script[j][1] == missionStep && ScriptRunner.getInstance().script[j][2] == missionId) {
                            ScriptRunner.getInstance().scriptPos = j;
                            missions[i][1] = 1;
                            GameScene.getInstance().playMode = 1;
                            missionDone = true;
                            ScriptRunner.getInstance().advance();
                            return;
                        }
                    }
                }
            }
            return;
        }
        ScriptRunner.getInstance().advance();
    }

    /**
     * Item 5 uses the cursor's second animation, the others the first.
     */
    private void updateMenuCursor(int index) {
        switch (index) {
            case 5:
                this.uiSprite.setAnimation(1);
                return;
            default:
                this.uiSprite.setAnimation(0);
                return;
        }
    }

    // damage of a hero's normal attack (kind 0) or skill (kind 1)
    private void rollHeroDamage(int heroIndex, int enemyIndex, int kind, int area) {
        byte id = Army.squadIds[heroIndex];
        short attack;
        if (id == 0) {
            attack = Army.calcStat(0, id, 3);
        } else {
            attack = Army.calcBonus(id - 1, 3);
        }
        switch (kind) {
            case 0: {
                this.attackMissed = false;
                int evade = Assets.enemyStats[this.enemyIds[enemyIndex]][5];
                int hitType;
                // Hit when a 0 to 99 roll is above the enemy's evade from Assets.enemyStats column
                // 5.
                if (ImageLoader.randomRange(0, 99) > evade) {
                    int defense = Assets.enemyStats[this.enemyIds[enemyIndex]][7];
                    if (this.enemyFlags[enemyIndex][1] == -1) {
                        defense -= calcDefenseBonus(1, defense, enemyIndex);
                    }
                    // Base damage k x attack squared / (attack + defence), split over the hero's
                    // hits with a -5 to 5 spread: k 1, attack 60 and defence 30 give 40, so about
                    // 20 per hit for a two-hit hero.
                    this.damage = Army.growthTable[16][0] * attack * attack / (attack + defense);
                    this.damage = this.damage / this.hitFrames[id][0] + ImageLoader.randomRange(-5, 5);
                    int roll = ImageLoader.randomRange(0, 99);
                    short critRate;
                    if (id == 0) {
                        critRate = Army.calcStat(0, id, 5);
                    } else {
                        critRate = Army.calcBonus(id - 1, 5);
                    }
                    // Critical chance is hero stat 5; a critical doubles the damage and shows the
                    // marker.
                    if (roll < critRate) {
                        this.criticalHit = true;
                        this.dodgeSprite.setAnimation(1);
                        this.dodgeSprite.setActive(true);
                        this.damage <<= 1;
                    }
                    this.damage = this.damage <= 0 ? 1 : this.damage;
                    hitType = 1;
                } else {
                    this.attackMissed = true;
                    this.dodgeSprite.setAnimation(0);
                    this.dodgeSprite.setActive(true);
                    hitType = 2;
                }
                addNumber(hitType, this.damage, this.enemySprites[this.currentEnemy].posX, this.enemySprites[this.currentEnemy].posY);
                return;
            }
            case 1:
                switch (area) {
                    case 0: {
                        int defense = Assets.enemyStats[this.enemyIds[enemyIndex]][7];
                        short power = Assets.skillLevels[this.skillIndex][8];
                        if (this.enemyFlags[enemyIndex][1] == -1) {
                            defense -= calcDefenseBonus(1, defense, enemyIndex);
                        }
                        // Skills scale by the skill's power percent from Assets.skillLevels column
                        // 8 before dividing by the hit count: base 40 at power 150 is 60, or about
                        // 20 per hit over three hits.
                        this.damage = Army.growthTable[16][0] * attack * attack / (attack + defense) * power / 100;
                        this.damage = this.damage / this.skillHitFrames[this.skillIndex][0] + ImageLoader.randomRange(-5, 5);
                        this.damage = this.damage <= 0 ? 1 : this.damage;
                        addNumber(1, this.damage, this.enemySprites[this.currentEnemy].posX, this.enemySprites[this.currentEnemy].posY);
                        return;
                    }
                    case 1: {
                        this.damageList = new int[this.enemySprites.length];
                        short power = Assets.skillLevels[this.skillIndex][8];
                        for (int i = 0; i < this.enemySprites.length; i++) {
                            if (this.enemyFlags[i][0] != -1) {
                                int defense = Assets.enemyStats[this.enemyIds[i]][7];
                                if (this.enemyFlags[i][1] == -1) {
                                    defense -= calcDefenseBonus(1, defense, i);
                                }
                                // Each living enemy gets its own damage, using its own defence and
                                // status, and its own number.
                                this.damageList[i] = Army.growthTable[16][0] * attack * attack / (attack + defense) * power / 100;
                                this.damageList[i] = this.damageList[i] / this.skillHitFrames[this.skillIndex][0] + ImageLoader.randomRange(-5, 5);
                                this.damageList[i] = this.damageList[i] <= 0 ? 1 : this.damageList[i];
                                addNumber(1, this.damageList[i], this.enemySprites[i].posX, this.enemySprites[i].posY);
                            }
                        }
                        return;
                    }
                    default:
                        return;
                }
            default:
                return;
        }
    }
}
