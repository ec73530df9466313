import javax.microedition.midlet.MIDlet;

public final class WRAPPER {

	// tells the phone that the MIDlet has ended
	public static void exit(MIDlet midlet) {
		midlet.notifyDestroyed();
	}
}
