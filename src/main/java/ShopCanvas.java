import javax.microedition.lcdui.Graphics;

/**
 * The SMS shop, a sub-screen of GameScene state 7. State 0 is the list of mode 0 (the shop of the
 * right soft key), drawn over the world; state 1 is the full-screen offer of one action, where
 * mode 2 sessions start. Buying asks the payment SDK, which answers through MainCanvas.pay.
 */
public final class ShopCanvas {
    private static ShopCanvas instance;
    /** Per action id; below 0 means bought. Every entry starts as not bought. */
    public static byte[] cooldowns;
    /** The actions of the mode 0 list. */
    public static byte[] itemOrder;
    /** The actions of the open session and the selected one, read by MainCanvas.pay. */
    public static byte[] actionList;
    public static int selectedIndex;
    public static String channelId;
    public int state;
    /** 0 the list, 2 a single offer. */
    public int mode;
    /** Where a money offer was opened: 1 the world gold shop, 2 the battle shop. */
    public int pendingOption;
    public byte[] startItem = new byte[] { 2 };
    public byte[] shopItem = new byte[] { 6 };
    public byte[] extraItem = new byte[] { 8 };
    public byte[] defaultItem = new byte[] { 0 };
    /** Money granted by action 2 and special strike uses granted by action 6. */
    private static final int MONEY_AMOUNT = 10000;
    private static final int STRIKE_USES = 3;
    /** Names and texts by action id; ids 1, 3 and 5 are not sold. */
    private static final String[] names = new String[] { "开启完整版", "", "金钱", "", "双倍经验", "", "必杀", "阴兵借道", "原地复活" };
    private static final String[] texts = new String[] { "开启完整版游戏，继续后面的剧情。", "", "获得一笔金钱。", "", "战斗胜利后获得的经验加倍。", "", "获得必杀的使用次数，必杀可击倒所有敌人。", "按9键(数字9)使用，遇敌可弹开敌人。", "全体复活，继续战斗。" };

    private ShopCanvas() {
    }

    public static ShopCanvas getInstance() {
        if (instance == null) {
            instance = new ShopCanvas();
        }
        return instance;
    }

    public static void initItemOrder() {
        itemOrder = new byte[] { 2, 4, 7 };
    }

    /**
     * Answers whether the game must quit at start; this build never does.
     */
    public static boolean canSendSms() {
        return false;
    }

    /**
     * Sets the channel passed to the payment SDK; nothing starts as bought.
     */
    public static void loadConfig() {
        channelId = "0000";
        cooldowns = new byte[9];
    }

    public final void changeState(int s) {
        this.state = s;
    }

    public final void setPendingOption(int option) {
        this.pendingOption = option;
    }

    /**
     * Opens a session on the given actions: mode 0 shows the list, mode 2 the offer of the first
     * action.
     */
    public final void startSession(byte[] list, int mode) {
        actionList = list;
        selectedIndex = 0;
        this.mode = mode;
        this.state = mode == 0 ? 0 : 1;
    }

    /**
     * Called by MainCanvas.pay on status 1: grants the selected action, then resumes play where
     * the offer was opened.
     */
    public final void confirmAction() {
        byte action = actionList[selectedIndex];
        switch (action) {
            case 0:
                cooldowns[0] = -1;
                break;
            case 2:
                Army.addMoney(MONEY_AMOUNT);
                break;
            case 4:
                cooldowns[4] = -1;
                break;
            case 6:
                FlowController.remainingRevives += STRIKE_USES;
                break;
            case 7:
                cooldowns[7] = -1;
                break;
            case 8:
                FlowController.getInstance().resetHeroes();
                break;
        }
        if (this.mode != 0 && (action == 0 || action == 8)) {
            GameScene.paused = false;
            ComboMeter.play(ComboMeter.track);
            if (action == 0) {
                // As opcode 91 does when the game is already unlocked.
                GameScene.getInstance().setSceneState(6);
                ScriptRunner.getInstance().advance();
            } else {
                // The revived party fights on from the battle menu.
                FlowController.getInstance().setState((byte) 2);
                GameScene.getInstance().setSceneState(3);
            }
        } else {
            // Play resumes where the offer was opened, the way the unpaid answer resumes it.
            MainCanvas.getInstance().pay(0);
        }
    }

    public final void paint(Graphics g) {
        switch (this.state) {
            case 0:
                GameView.getInstance().drawBox(g, 0, 90, 60, 140, 30 + actionList.length * (FontSize.lineHeight + 8), 240, true);
                Renderer.drawText(g, "商城", 160, 66, Graphics.HCENTER | Graphics.TOP, 0xffff00);
                for (int i = 0; i < actionList.length; ++i) {
                    int y = 70 + FontSize.lineHeight + i * (FontSize.lineHeight + 8);
                    GameView.getInstance().drawBox(g, 1, 100, y, 120, FontSize.lineHeight + 4, 180, true);
                    if (i == selectedIndex) {
                        GameView.getInstance().drawBox(g, 2, 100, y, 120, FontSize.lineHeight + 4, 40, true);
                    }
                    Renderer.drawText(g, names[actionList[i]], 160, y + 2, Graphics.HCENTER | Graphics.TOP, i == selectedIndex ? 11458768 : 9802889);
                }
                break;
            case 1:
                Renderer.fillColorRect(g, 0, 0, 0, 320, 240);
                Renderer.drawText(g, names[actionList[selectedIndex]], 160, 40, Graphics.HCENTER | Graphics.TOP, 0xffff00);
                Renderer.drawWrappedChars(g, 40, 80, texts[actionList[selectedIndex]].toCharArray(), 0, 6, 240, 0xffffff, Graphics.TOP | Graphics.LEFT);
                break;
        }
        Renderer.drawReplyButtons(g, 0, 0, 0);
    }

    public final void handleInput() {
        switch (this.state) {
            case 0:
                if (MainCanvas.consumeKey(8)) {
                    selectedIndex = --selectedIndex < 0 ? actionList.length - 1 : selectedIndex;
                } else if (MainCanvas.consumeKey(4)) {
                    selectedIndex = ++selectedIndex > actionList.length - 1 ? 0 : selectedIndex;
                } else if (MainCanvas.consumeKey(144)) {
                    changeState(1);
                } else if (MainCanvas.consumeKey(768)) {
                    GameScene.getInstance().setSceneState(1);
                }
                return;
            case 1:
                if (MainCanvas.consumeKey(144)) {
                    MainCanvas.getInstance().payCanvas.order(actionList[selectedIndex]);
                } else if (MainCanvas.consumeKey(768)) {
                    if (this.mode == 0) {
                        changeState(0);
                    } else {
                        // Leaving an offer is the unpaid answer.
                        MainCanvas.getInstance().pay(0);
                    }
                }
                return;
        }
    }
}
