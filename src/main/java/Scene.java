import javax.microedition.lcdui.Graphics;

/**
 * A screen of the game, painted each frame and started, stopped and disposed by its owner.
 */
public interface Scene {
    public abstract void paint(Graphics g);
    public abstract void start();
    public abstract void stop();
    public abstract void dispose();
}
