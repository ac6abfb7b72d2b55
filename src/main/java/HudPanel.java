import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The title menu: new game, continue (the three save slots), help (a scrolling text page) and
 * exit. The text page is also shown by GameView's system menu, which draws it with drawPage
 * and scrolls it with scrollPage().
 */
public final class HudPanel implements Scene {
    private static HudPanel instance;
    private static final String[] items = new String[] { "新游戏", "继续游戏", "帮助", "退出" };
    /** Text page 3, the help. */
    private static final String helpText = "方向键或2、4、6、8键：行走，选择\n5键或确定键：对话，调查，确定\n左软键：菜单\n右软键：商城\n0键：任务\n9键(数字9)：阴兵借道，遇敌可弹开敌人";
    /** Counts frames while the title is up; the cursor blinks with it. */
    public int frameCounter;
    /** Text width and box height of the text page. */
    public int panelWidth = 200;
    public int panelHeight;
    /** Lines shown at once, lines in all, first line shown. */
    public int linesShown = 6;
    public int lineCount;
    public int topLine;
    /** 0 the items, 1 the save slots, 2 the help page. */
    private int view;
    private int cursor;
    private int slot;
    private String[] lines = new String[0];

    private HudPanel() {
        this.panelHeight = (this.linesShown + 2) * FontSize.lineHeight;
    }

    public static HudPanel getInstance() {
        if (instance == null) {
            instance = new HudPanel();
        }
        return instance;
    }

    /**
     * Loads the title backdrop for StageScreen.paintBackground and starts the falling particles
     * that the quit path also sets.
     */
    public static void init() {
        StageScreen.imageBank = new Image[] { ImageLoader.loadImage("/l/t") };
        GameScene.getInstance().setParticleType((byte) 3);
    }

    /**
     * Opens text page `page` from its first line, wrapped to panelWidth.
     */
    public final void openPage(int page) {
        String text = page == 3 ? helpText : "";
        Vector v = new Vector();
        int start = 0;
        for (int i = 0; i < text.length(); ++i) {
            if (text.charAt(i) == '\n') {
                v.addElement(text.substring(start, i));
                start = i + 1;
            } else if (FontSize.font.substringWidth(text, start, i - start + 1) > this.panelWidth) {
                v.addElement(text.substring(start, i));
                start = i;
            }
        }
        if (start < text.length()) {
            v.addElement(text.substring(start));
        }
        this.lines = new String[v.size()];
        v.copyInto(this.lines);
        this.lineCount = this.lines.length;
        this.topLine = 0;
    }

    /**
     * Key handling of the open text page: up and down scroll it. The caller handles the back key.
     */
    public final void scrollPage() {
        if (MainCanvas.consumeKey(8)) {
            if (this.topLine > 0) {
                --this.topLine;
            }
        } else if (MainCanvas.consumeKey(4)) {
            if (this.topLine < this.lineCount - this.linesShown) {
                ++this.topLine;
            }
        }
    }

    public final void reset() {
        this.cursor = 0;
        this.frameCounter = 0;
    }

    /** Draws the visible lines of the text page from y, one lineHeight apart. */
    public final void drawPage(Graphics g, int color, int x, int y, int anchor) {
        for (int i = this.topLine; i < this.lineCount && i < this.topLine + this.linesShown; ++i) {
            Renderer.drawText(g, this.lines[i], x, y + (i - this.topLine) * FontSize.lineHeight, anchor, color);
        }
    }

    /** Soft-key labels: confirm on the left, back on the right, each when its flag is set. */
    public static void drawSoftKeys(Graphics g, boolean left, boolean right) {
        if (left) {
            Renderer.drawText(g, "确定", 2, 240 - FontSize.lineHeight, Graphics.TOP | Graphics.LEFT, 0xff00);
        }
        if (right) {
            Renderer.drawText(g, "返回", 318, 240 - FontSize.lineHeight, Graphics.TOP | Graphics.RIGHT, 0xff00);
        }
    }

    public final void paint(Graphics g) {
        StageScreen.paintBackground(g);
        switch (this.view) {
            case 0:
                for (int i = 0; i < items.length; ++i) {
                    int y = 110 + i * (FontSize.lineHeight + 8);
                    GameView.getInstance().drawBox(g, 1, 110, y, 100, FontSize.lineHeight + 4, 180, true);
                    if (i == this.cursor && (this.frameCounter >> 3) % 2 == 0) {
                        GameView.getInstance().drawBox(g, 2, 110, y, 100, FontSize.lineHeight + 4, 40, true);
                    }
                    Renderer.drawText(g, items[i], 160, y + 2, Graphics.HCENTER | Graphics.TOP, i == this.cursor ? 11458768 : 9802889);
                }
                drawSoftKeys(g, true, false);
                break;
            case 1:
                GameView.getInstance().drawSaveSlots(g, this.slot);
                drawSoftKeys(g, true, true);
                break;
            case 2:
                GameView.getInstance().drawBox(g, 0, 160 - (this.panelWidth + 40) / 2, 120 - this.panelHeight / 2, this.panelWidth + 40, this.panelHeight, 240, true);
                drawPage(g, 11458768, 160, 120 - this.panelHeight / 2 + FontSize.lineHeight, Graphics.HCENTER | Graphics.TOP);
                Renderer.drawProgressBar(g, 160 + this.panelWidth / 2 + 5, 120 - this.panelHeight / 2 + FontSize.lineHeight, this.linesShown * FontSize.lineHeight, this.lineCount - this.linesShown, this.topLine, 1);
                drawSoftKeys(g, false, true);
                break;
        }
    }

    public final void update() {
        ++this.frameCounter;
        switch (this.view) {
            case 0:
                if (MainCanvas.consumeKey(8)) {
                    this.cursor = --this.cursor < 0 ? items.length - 1 : this.cursor;
                } else if (MainCanvas.consumeKey(4)) {
                    this.cursor = ++this.cursor > items.length - 1 ? 0 : this.cursor;
                } else if (MainCanvas.consumeKey(144)) {
                    switch (this.cursor) {
                        case 0:
                            Army.getInstance().loadData();
                            Assets.getInstance().loadAll();
                            GameScene.getInstance().setParticleType((byte) -1);
                            MainCanvas.getInstance().setScreen(GameScene.getInstance());
                            break;
                        case 1:
                            this.slot = 0;
                            this.view = 1;
                            break;
                        case 2:
                            this.openPage(3);
                            this.view = 2;
                            break;
                        case 3:
                            MainCanvas.getInstance().exit();
                            break;
                    }
                }
                return;
            case 1:
                if (MainCanvas.consumeKey(8)) {
                    this.slot = --this.slot < 0 ? 2 : this.slot;
                } else if (MainCanvas.consumeKey(4)) {
                    this.slot = ++this.slot > 2 ? 0 : this.slot;
                } else if (MainCanvas.consumeKey(144)) {
                    // An empty slot cannot be picked.
                    if (Assets.saveSlots[this.slot][2] != 0 && Assets.getInstance().loadGame("tianzi_l" + (this.slot + 1))) {
                        GameScene.getInstance().setParticleType((byte) -1);
                        MainCanvas.getInstance().setScreen(GameScene.getInstance());
                    }
                } else if (MainCanvas.consumeKey(768)) {
                    this.view = 0;
                }
                return;
            case 2:
                if (MainCanvas.consumeKey(768)) {
                    this.view = 0;
                    return;
                }
                this.scrollPage();
                return;
        }
    }

    /** Runs when the title becomes the current scene: it opens on the item list. */
    public final void enter() {
        this.view = 0;
    }

    public final void dispose() {
    }
}
