/*
 * Starts the game as a MIDlet: the first startApp builds the single shared GameCanvas and reads
 * the version, and later calls display that canvas; destroyApp clears GameCanvas.running and drops
 * the canvas before reporting exit.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GloftHAWX extends MIDlet {

    public static long instanceCounter=2306987691549659413L;
    
    public static GameCanvas canvas;
    
    public static String appVersion=null; 
        
    public GloftHAWX() {
        instanceCounter += 1L;
    }
    
    public void pauseApp() {
        notifyPaused();
    }

    
    public void startApp() {
         if (canvas == null) {           
            canvas = new GameCanvas(this);
            
            appVersion = this.getAppProperty("MIDlet-Version");
            // The first call returns before setCurrent, so only a later startApp shows the canvas
            // from here.
            return;
        }
         
        Display.getDisplay(this).setCurrent(canvas);            
    }    
    
    public void destroyApp(boolean unconditional) {
        GameCanvas.running = false;
        Display.getDisplay(this).setCurrent(null);        
        canvas = null;
        notifyDestroyed();
    }
    
    
}
