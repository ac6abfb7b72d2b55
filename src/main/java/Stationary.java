/*
 * A sprite that never moves and only animates, with bounds reaching 100 on every side of its
 * position.
 */
import javax.microedition.lcdui.Image;

public final class Stationary extends Sprite {
    public Stationary(Image image, byte regions[][], byte cells[][][], byte anims[][])
    {
        super(image, regions, cells, anims);
        kind = 8;
    }

    public final void loadData(byte data[])
    {
        id = data[2];
        boundBottom = 100;
        boundTop = -100;
        boundRight = 100;
        boundLeft = -100;
        // kind is set again here to the same value the constructor gives it.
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
