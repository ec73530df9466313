import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMidlet extends MIDlet {

	private BruceLeeCanvas canvas;

	// startApp runs again after a pause: the game is made only once
	protected void startApp() {
		if (canvas == null) {
			canvas = new BruceLeeCanvas(this);
			new Thread(canvas).start();
		}
		Display.getDisplay(this).setCurrent(canvas);
	}

	protected void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
	}
}
