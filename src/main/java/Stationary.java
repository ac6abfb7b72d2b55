import javax.microedition.lcdui.Image;

/**
 * Sprite that never moves by itself; its step is empty.
 */
public final class Stationary extends Sprite {
    public Stationary(Image image, byte abyte0[][], byte abyte1[][][], byte abyte2[][])
    {
        super(image, abyte0, abyte1, abyte2);
        shape = 8;
    }

    /**
     * Only byte 2 of the record is read; the 100-pixel bounds on each side are fixed.
     */
    public final void init(byte aByte[])
    {
        groupId = aByte[2];
        boundsMaxY = 100;
        boundsMinY = -100;
        boundsMaxX = 100;
        boundsMinX = -100;
        shape = 8;
        layer = 2;
    }

    public final void step()
    {
    }

    public final void update()
    {
        super.move();
    }
}
