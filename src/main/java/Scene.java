import javax.microedition.lcdui.Graphics;

/**
 * A screen of the game: entered when it becomes the current scene, then updated and painted each
 * frame, and disposed by its owner when another scene replaces it.
 */
public interface Scene {
    public abstract void paint(Graphics g);
    public abstract void update();
    public abstract void enter();
    public abstract void dispose();
}
