/*
 * Starts the program: the constructor publishes the instance in midletInstance, and startApp shows
 * the MainCanvas singleton and runs it on its own thread.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Midlet extends MIDlet {
    private static MainCanvas gameScreen;
    public static Midlet midletInstance;





    //constructor
    public Midlet () {
        midletInstance = this;
        Display.getDisplay(this);

    }
    
    protected void destroyApp(boolean unconditional) {
        Display.getDisplay(this).setCurrent(null);
        this.notifyDestroyed();
    }
    
    protected void pauseApp() {
        this.notifyPaused();
    }
    
	protected void startApp() {
        // startApp is called again on each resume; the null check keeps it from starting a second
        // canvas thread.
        if (gameScreen == null) {
            gameScreen = MainCanvas.getInstance();
            Display.getDisplay(this).setCurrent(gameScreen);
            new Thread(gameScreen).start();
        }
	}

}
