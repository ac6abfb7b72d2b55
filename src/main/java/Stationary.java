import javax.microedition.lcdui.Image;

/**
 * Sprite that never moves by itself; its step is empty.
 */
public final class Stationary extends Sprite {
    public Stationary(Image image, byte abyte0[][], byte abyte1[][][], byte abyte2[][])
    {
        super(image, abyte0, abyte1, abyte2);
        kind = 8;
    }

    /**
     * Only byte 2 of the record is read; the 100-pixel bounds on each side are fixed.
     */
    public final void loadData(byte aByte[])
    {
        id = aByte[2];
        boundBottom = 100;
        boundTop = -100;
        boundRight = 100;
        boundLeft = -100;
        kind = 8;
        frameDelay = 2;
    }

    public final void step()
    {
    }

    public final void update()
    {
        super.animate();
    }
}
