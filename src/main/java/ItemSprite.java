/*
 * Defines a sprite whose step, paint and update are empty, so it never moves or draws itself;
 * loadData only takes an id and a four-edge trigger box from a byte record and marks the sprite
 * collected.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ItemSprite extends Sprite {
    public ItemSprite(Image image, byte[][] regions, byte[][][] cells, byte[][] anims) {
        super(image, regions, cells, anims);
        this.kind = 64;
    }

    @Override
    public final void loadData(byte[] data) {
        this.collected = true;
        // Byte 10 is read, so the record must be at least 11 bytes long.
        this.id = data[10];
        this.triggerLeft = (short)ImageLoader.combineBytes(data[2], data[3]);
        this.triggerTop = (short)ImageLoader.combineBytes(data[4], data[5]);
        this.triggerRight = (short)ImageLoader.combineBytes(data[6], data[7]);
        this.triggerBottom = (short)ImageLoader.combineBytes(data[8], data[9]);
    }

    @Override public final void step() {}

    @Override
    public final void paint(Graphics g) {}

    @Override public final void update() {}
}
