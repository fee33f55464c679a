/*
 * Checks GameCanvas's key and paint handling through Play: how each key code maps to an action and
 * to a press or a release, how a pause swallows paints and the first key, and how image groups
 * load, including one whose load fails.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class CanvasTest {

	@Test
	public void eachKeyCodeSendsItsActionPressedAsOneAndReleasedAsTwo() {
		Play play = new Play(0, 0);
		// A press dismisses a message, a release does not, and an unlisted code does nothing.
		for (int i = 0; i < GameCanvas.keyCodes.length; i++) {
			// The message is queued anew on each pass, so each listed code is tested against a
			// fresh message.
			GameCanvas2.showMessage("m");
			play.canvas.keyReleased(GameCanvas.keyCodes[i]);
			play.canvas.keyPressed('#');
			assertTrue(GameCanvas2.messageShown);
			play.canvas.keyPressed(GameCanvas.keyCodes[i]);
			assertFalse(GameCanvas2.messageShown);
		}
		// In the command menu, 1 moves up, 2 down, 6 and 18 confirm, 7 cancels, the rest nothing.
		int[] up = { -1, '2' }, down = { -2, '8' }, confirm = { -5, -6, '5' };
		for (int i = 0; i < 2; i++) {
			play.press(up[i]);
			// From row 0 an up key wraps to the last command, 4, and a down key wraps back to 0.
			assertEquals(4, play.game.menuIndex);
			play.press(down[i]);
			assertEquals(0, play.game.menuIndex);
		}
		for (int i = 0; i < GameCanvas.keyCodes.length; i++) {
			int action = GameCanvas.keyActions[i];
			if (action != 1 && action != 2 && action != 6 && action != 18 && action != 7) {
				play.press(GameCanvas.keyCodes[i]);
				assertEquals(0, play.game.menuIndex);
				assertEquals(1, play.battle().phase);
			}
		}
		for (int i = 0; i < 3; i++) {
			play.press(confirm[i]);
			// Row 0 is attack, so confirming goes to the enemy choice, phase 2, and -7 returns to
			// command entry.
			assertEquals(2, play.battle().phase);
			play.press(-7);
			assertEquals(1, play.battle().phase);
		}
	}

	@Test
	public void whilePausedAKeyOnlyResumes() {
		Play play = new Play(0, 0);
		play.paint();
		int frames = GameCanvas.paintCount;
		play.canvas.hideNotify();
		play.paint();
		// A paint while paused counts no frame and leaves the frame black at (64, 64).
		assertEquals(frames, GameCanvas.paintCount);
		assertEquals(0, play.pixel(64, 64));
		play.canvas.keyPressed(Play.DOWN);
		assertFalse(GameCanvas.paused);
		// The press only resumes the game, so the menu cursor does not move.
		assertEquals(0, play.game.menuIndex);
		// Its release reaches the game, where a release changes nothing.
		play.canvas.keyReleased(Play.DOWN);
		assertEquals(0, play.game.menuIndex);
		play.paint();
		assertEquals(frames + 1, GameCanvas.paintCount);
		play.press(Play.DOWN);
		assertEquals(1, play.game.menuIndex);
	}

	@Test
	public void imageGroupsLoadInTheirOrderAndAFailedLoadLeavesTheRestNull() throws Exception {
		new Play(0, 0);
		for (int type = 0; type < GameCanvas.imageGroups.length; type++) {
			GameCanvas.loadImages(type);
			byte[] group = GameCanvas.imageGroups[type];
			assertEquals(group.length, GameCanvas.images.length);
			for (int i = 0; i < group.length; i++) {
				Image file = Image.createImage(GameCanvas.imagePaths[group[i]]);
				assertEquals(file.getWidth(), GameCanvas.images[i].getWidth());
				assertEquals(file.getHeight(), GameCanvas.images[i].getHeight());
			}
		}

		String path = GameCanvas.imagePaths[0];
		GameCanvas.imagePaths[0] = "/res/missing.png";
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		PrintStream err = System.err;
		System.setErr(new PrintStream(printed));
		try {
			GameCanvas.loadImages(2); // all.png is its fourth entry
		} finally {
			System.setErr(err);
			GameCanvas.imagePaths[0] = path;
		}
		// The failed load is reported on System.err rather than thrown.
		assertTrue(printed.size() > 0);
		assertEquals(12, GameCanvas.images.length);
		for (int i = 0; i < 12; i++) {
			// Group 2 stops at its fourth entry: the three images loaded before it stay and the
			// rest are null.
			assertEquals(i < 3, GameCanvas.images[i] != null);
		}

		try {
			// One past the last group indexes imageGroups out of range.
			GameCanvas.loadImages(3);
			fail();
		} catch (ArrayIndexOutOfBoundsException e) {
		}
	}
}
