/*
 * Boots GameMIDlet in MicroEmulator's headless mode from a temporary JAD naming Battle-Stage 15.
 * It waits for the first paint, then checks three things: the canvas is current, GameCanvas2 is in
 * screen mode 6, and each enemy of the stage 15 battle is labelled from that stage's unit table.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;

import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

public class StartTest {

	@Test
	public void theMidletShowsTheCanvasWithABattleAtTheJadsStage() throws Exception {
		File jad = File.createTempFile("stage", ".jad");
		jad.deleteOnExit();
		FileWriter writer = new FileWriter(jad);
		writer.write("MIDlet-Name: Battle\nMIDlet-Vendor: Example\nMIDlet-Version: 1.0\n"
				+ "MIDlet-1: Battle, , GameMIDlet\nBattle-Stage: 15\n");
		writer.close();
		Headless.main(new String[] { "--appclassloader", "system", "GameMIDlet", "--propertiesjad",
				jad.getPath() });
		// Polls at most 100 times, 100 ms apart (about ten seconds), because painting happens on
		// the MIDlet's own thread.
		for (int wait = 0; wait < 100 && GameCanvas.paintCount == 0; wait++) {
			Thread.sleep(100);
		}
		// The MIDlet's thread paints frames of the canvas it made current.
		assertTrue(GameCanvas.paintCount > 0);
		assertTrue(Display.getDisplay(MIDletBridge.getCurrentMIDlet())
				.getCurrent() instanceof GameCanvas);
		assertEquals(6, GameCanvas2.screenMode);
		BattleScreen battle = GameCanvas2.instance.battle;
		assertEquals(15, battle.stage);
		for (int i = 0; i < battle.enemyUnits.length; i++) {
			assertEquals(GameCanvas.unitNames[GameCanvas.stageUnitIds[15][i]],
					battle.enemyUnits[i].label);
		}
	}
}
