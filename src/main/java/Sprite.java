import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Base of every map, battle and effect sprite: a sheet image with its region, frame and animation
 * tables, a position, and the boxes used for culling, collision and triggers.
 */
public abstract class Sprite {

    public Image image;
    // The byte tables as loaded, kept for copyOf and the entity loader; null for the short form.
    public byte[][] regionBytes;
    public byte[][][] cellBytes;
    public byte[][] animBytes;
    // Regions {srcX, srcY, w, h}; frames as cell lists {region, dx, dy, transform}; animations as a
    // frame index per step.
    private short[][] regions;
    private short[][][] cells;
    public short[][] frameTable;

    public int posX;
    public int posY;
    public int originX;
    public int originY;
    public int width;
    public int height;
    // Offsets from the position: culling box, collision box, trigger zone.
    public int boundLeft;
    public int boundTop;
    public int boundRight;
    public int boundBottom;
    public int bboxLeft;
    public int bboxTop;
    public int bboxRight;
    public int bboxBottom;
    public int triggerLeft;
    public int triggerTop;
    public int triggerRight;
    public int triggerBottom;
    public byte kind;
    public byte id;
    public byte type;
    public int depthOffset;
    // direction 0 up, 1 down, 2 left, 3 right; action 4 stand, 5 walk.
    public byte direction;
    public byte action;
    public byte speed;
    public byte stepV;
    public byte stepH;
    public int animIndex;
    public int frame;
    public int frameCounter;
    public int frameDelay = 1;
    // 0 and 1 loop the animation; 2 holds its last frame.
    public byte loopMode;
    public boolean active = true;
    public boolean hidden;
    public boolean alwaysVisible;
    public boolean collected;
    // The row last chosen by (action, direction); a choice is applied only when it changes.
    private int actionRow;

    // Byte tables: regions, region indices and animation values are unsigned, cell offsets signed.
    public Sprite(Image image, byte[][] regions, byte[][][] cells, byte[][] anims) {
        this(image, widen(regions, 0), widen(cells), widen(anims, 0));
        this.regionBytes = regions;
        this.cellBytes = cells;
        this.animBytes = anims;
    }

    public Sprite(Image image, short[][] regions, short[][][] cells, short[][] anims) {
        this.image = image;
        this.regions = regions;
        this.cells = cells;
        this.frameTable = anims;
    }

    // Bit j of signedCols keeps column j signed; the other columns are read as 0..255.
    private static short[][] widen(byte[][] rows, int signedCols) {
        short[][] out = new short[rows.length][];
        for (int i = 0; i < rows.length; i++) {
            out[i] = new short[rows[i].length];
            for (int j = 0; j < rows[i].length; j++) {
                out[i][j] = (short) ((signedCols >> j & 1) != 0 ? rows[i][j] : rows[i][j] & 0xFF);
            }
        }
        return out;
    }

    private static short[][][] widen(byte[][][] frames) {
        short[][][] out = new short[frames.length][][];
        for (int i = 0; i < frames.length; i++) {
            out[i] = widen(frames[i], 6);
        }
        return out;
    }

    public abstract void loadData(byte[] data);

    public abstract void step();

    public abstract void update();

    // A FrameSprite on the same image and tables, with fresh animation and position state.
    public static FrameSprite copyOf(Sprite s) {
        FrameSprite copy = new FrameSprite(s.image, s.regionBytes, s.cellBytes, s.animBytes);
        copy.frameDelay = s.frameDelay;
        copy.loopMode = s.loopMode;
        copy.type = s.type;
        return copy;
    }

    // True when a's collision box at (x, y) overlaps b's at b's position; touching edges do not.
    public static boolean collides(Sprite a, int x, int y, Sprite b) {
        return a.bboxLeft + x < b.bboxRight + b.posX && a.bboxRight + x > b.bboxLeft + b.posX
                && a.bboxTop + y < b.bboxBottom + b.posY && a.bboxBottom + y > b.bboxTop + b.posY;
    }

    // Applies a changed action or direction, then advances one tick of the animation.
    public final void animate() {
        this.updateAnim();
        if (this.active && ++this.frameCounter >= this.frameDelay) {
            this.frameCounter = 0;
            if (++this.frame >= this.frameTable[this.animIndex].length) {
                this.frame = this.loopMode != 2 ? 0 : this.frameTable[this.animIndex].length - 1;
            }
        }
    }

    public final boolean isDone() {
        return this.frame >= this.frameTable[this.animIndex].length - 1;
    }

    // Plays a raw row from its start and drops any action or direction chosen before.
    public final void setAnimation(int row) {
        this.animIndex = row;
        this.frame = 0;
        this.frameCounter = 0;
        this.actionRow = this.rowOfAction();
    }

    public final void setAction(int action) {
        this.action = (byte) action;
    }

    public final void setAction(int action, int direction) {
        this.action = (byte) action;
        this.direction = (byte) direction;
    }

    public final void setDirection(int direction) {
        this.direction = (byte) direction;
    }

    // Rows 0-3 stand facing up, down, left, right; rows 4-7 walk the same way.
    private int rowOfAction() {
        return this.action < 4 ? this.action : (this.action - 4) * 4 + this.direction;
    }

    public final void updateAnim() {
        if (this.rowOfAction() != this.actionRow) {
            this.setAnimation(this.rowOfAction());
        }
    }

    // World draw: the position less the camera, plus the offset that centres a small map.
    public void paint(Graphics g) {
        if (this.active && !(this.hidden && !this.alwaysVisible)) {
            this.drawAt(g, this.posX - GameScene.cameraX + GameScene.viewOffsetX, this.posY - GameScene.cameraY + GameScene.viewOffsetY);
        }
    }

    // Screen draw at the position itself.
    public final void draw(Graphics g) {
        if (this.active) {
            this.drawAt(g, this.posX, this.posY);
        }
    }

    private void drawAt(Graphics g, int x, int y) {
        if (this.image == null) {
            return;
        }
        short[] seq = this.frameTable[this.animIndex];
        short[][] f = this.cells[seq[this.frame < seq.length ? this.frame : seq.length - 1]];
        for (int i = 0; i < f.length; i++) {
            short[] r = this.regions[f[i][0]];
            Renderer.drawImageRegion(g, this.image, r[0], r[1], r[2], r[3], f[i][3], x + f[i][1], y + f[i][2]);
        }
    }

    public final void setPosition(int x, int y) {
        this.posX = x;
        this.posY = y;
    }

    public final void moveBy(int dx, int dy) {
        this.posX += dx;
        this.posY += dy;
    }

    public final void setOrigin(int x, int y) {
        this.originX = x;
        this.originY = y;
    }

    public final void setActive(boolean active) {
        this.active = active;
    }

    public final void setVisible(boolean visible) {
        this.hidden = !visible;
    }

    public final boolean isChest() {
        return this.kind == 32;
    }

    public final boolean isScript() {
        return this.kind == 8;
    }

    public final boolean isNpc() {
        return this.kind == 4;
    }
}
