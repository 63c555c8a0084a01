/*
 * Runs the MIDlet lifecycle: the first start creates a single GameCanvas and starts its thread,
 * every start resumes painting, a pause stops painting, and destroy asks the canvas to stop.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftSOUN extends MIDlet
{
    static GameCanvas engine = null;
   
    public static GloftSOUN instance;
    
    public GloftSOUN()
    {
        instance = this;
    }
    
	public final void startApp()
	{
		if (engine == null)
		{
			engine = new GameCanvas (this, Display.getDisplay(this));
			engine.startThread();
		}
		engine.resumePainting();
	}

	public final void pauseApp()
	{
		GameCanvas.pausePainting();
	}

	public final void destroyApp (boolean unconditional)
	{
		if (engine != null)
			GameCanvas.requestStop();
	}

}
