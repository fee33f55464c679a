/*
 * Builds the game and its canvas once, starts the first battle before the canvas is shown, and
 * then repaints from its own thread until that thread is interrupted.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Starts the game: the canvas, the first battle at the JAD's Battle-Stage (0 when it is absent),
 * and the thread that paints a frame about every 100 ms. The battle plays one frame per paint.
 */
public final class GameMIDlet extends MIDlet implements Runnable {

	private GameCanvas canvas;

	protected void startApp() {
		// startApp runs again when the MIDlet comes back from pauseApp.
		if (this.canvas != null) {
			return;
		}
		GameCanvas2 game = new GameCanvas2();
		this.canvas = new GameCanvas(game);
		String stage = getAppProperty("Battle-Stage");
		// A Battle-Stage that is not a whole number makes parseInt throw out of startApp.
		game.startBattle(stage == null ? 0 : Integer.parseInt(stage.trim()));
		Display.getDisplay(this).setCurrent(this.canvas);
		new Thread(this).start();
	}

	public void run() {
		while (true) {
			this.canvas.repaintNow();
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}
}
