/*
 * MIDlet entry point that builds the game canvas in its constructor, shows it on start, and on
 * destroy clears the shared running flag before releasing both static references.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GloftWI08 extends MIDlet {
    public static GloftWI08 instance;
    public static GameCanvas canvas;
    
    public GloftWI08() {
	instance = this;
	canvas = new GameCanvas(this);
    }

    public void startApp() {
	Display.getDisplay( this ).setCurrent( canvas );
    }
    
    public void pauseApp() { notifyPaused(); }

    public void destroyApp( boolean unconditional ) {
	GameCanvas.running = false;
	Display.getDisplay( this ).setCurrent( null );
	notifyDestroyed();
	instance = null;
	canvas = null;
    }
    
    public static void exit() {
	GameCanvas.running = false;
	// Relies on instance set by the constructor; destroyApp then nulls it, so a second exit call
	// would fail.
	instance.destroyApp( true );
    }
}
