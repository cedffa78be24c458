import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GloftWI08 extends MIDlet {
    public static GloftWI08 instance;
    public static f canvas;
    
    public GloftWI08() {
	instance = this;
	canvas = new f();
    }

    public void startApp() {
	Display.getDisplay( this ).setCurrent( canvas );
    }
    
    public void pauseApp() { notifyPaused(); }

    public void destroyApp( boolean unconditional ) {
	f.running = false;
	Display.getDisplay( this ).setCurrent( null );
	notifyDestroyed();
	instance = null;
	canvas = null;
    }
    
    public static void exit() {
	f.running = false;
	// Needs the constructor to have run; after destroyApp clears instance, a second call throws
	// NullPointerException.
	instance.destroyApp( true );
    }
}
