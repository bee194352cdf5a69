/*
 * MIDlet that shows a TennisGameCanvas on start and exposes itself through static helpers.
 * Destroying clears the display, and while the canvas is running the first request only clears its
 * running flag; a later request releases the canvas and ends the app.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class SharapovaTennisdbi extends MIDlet {

    
    private TennisGameCanvas screen;
    
    private static SharapovaTennisdbi instance;

    public static final void quit() { instance.destroyApp(true); }

    public static final String appProperty(String key) { return instance.getAppProperty(key); }

    public SharapovaTennisdbi() {
        
        // quit and appProperty both reach the MIDlet through this static reference.
        instance = this;
        
        screen = new TennisGameCanvas();
    }

    public final void pauseApp() {}

    public final void startApp() {

        Display.getDisplay(this).setCurrent(screen);
    }

    public final void destroyApp(boolean unconditional) {
        
        Display.getDisplay(this).setCurrent(null);
        
        // A set flag on the screen cancels this destroy request once
        if (screen.running == true){
        	screen.running = false;
        }
        else {
        
	        if (null != screen)  {
	            
	            screen.releaseResources();
	            screen = null;
	        }
	        
	        notifyDestroyed();
	        
	        // Once this is cleared, quit and appProperty no longer have a MIDlet to call.
	        instance = null;
        }
    }
}
