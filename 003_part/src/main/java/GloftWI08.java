import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GloftWI08 extends MIDlet {
	public static GloftWI08 instance = null;
	public static f screen;

	public GloftWI08() {
		// Kept so the static exit() can reach this MIDlet.
		instance = this;
		screen = new f();
	}

	public void startApp() {
		Display.getDisplay(this).setCurrent(screen);
	}

	public void pauseApp() {
		notifyPaused();
	}

	public void destroyApp(boolean unconditional) {
		f.running = false;
		Display.getDisplay(this).setCurrent(null);
		notifyDestroyed();
		instance = null;
		screen = null;
	}

	public static void exit() {
		f.running = false;
		instance.notifyDestroyed();
		// destroyApp clears instance, so exit() works only once per running MIDlet.
		instance.destroyApp(true);
	}
}
