import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class FlowTest {

	private Phone phone;

	@After
	public void quit() throws Exception {
		phone.quit();
	}

	private void die() throws Exception {
		phone.call("drainEnergy", 100);
		for (int t = 0; t < 40 && phone.i("screenState") == 112; t++)
			phone.tick(1);
		phone.tick(2);
	}

	private boolean saved() throws Exception {
		return (Boolean) phone.call("hasRecord", "ss_save");
	}

	/** Job 8: on level 14 a death offers a continue while continues last; the right soft key ends the game. */
	@Test
	public void deathOffersContinuesOnTheLastLevelThenGameOver() throws Exception {
		phone = PlayTest.at(14);
		die();
		assertEquals(122, phone.i("screenState"));
		assertEquals(2, phone.i("continues"));
		phone.key(Phone.FIRE, 3);
		assertEquals(112, phone.i("screenState"));
		assertEquals(14, phone.i("level"));
		assertEquals(100, phone.i("health"));
		assertTrue(saved());
		die();
		phone.key(Phone.SOFT2, 3);
		assertEquals("score 0 beats no row", 116, phone.i("screenState"));
		assertFalse(saved());
		phone.level(3);
		phone.set("score", 40);
		die();
		assertEquals(117, phone.i("screenState"));
	}

	/** Job 9: level 14's exit completes the game; the right soft key goes on to game over. */
	@Test
	public void theLastExitCompletesTheGame() throws Exception {
		phone = PlayTest.at(14);
		phone.set("coinsLeft", 0);
		PlayTest.moveTo(phone, 488, 208);
		phone.tick(3);
		assertEquals(121, phone.i("screenState"));
		assertFalse(phone.b("gameInProgress"));
		phone.key(Phone.SOFT2, 3);
		assertEquals(116, phone.i("screenState"));
	}

	/** Jobs 10 and 11: digits type phone-style, the grid and its last cell edit, 30 characters at most, the score is filed and kept. */
	@Test
	public void nameEntryFilesTheScoreInTheTableThatOutlivesARestart() throws Exception {
		phone = PlayTest.at(0);
		phone.set("score", 50);
		die();
		assertEquals(117, phone.i("screenState"));
		phone.type("2224");
		Thread.sleep(1100);
		phone.key('4', 1);
		assertArrayEquals(codes("CGG"), name());
		phone.key(Phone.RIGHT, 1);
		phone.key(Phone.FIRE, 1);
		phone.key(Phone.SOFT1, 1);
		phone.key(Phone.DOWN, 1);
		phone.key(Phone.FIRE, 1);
		assertArrayEquals(codes("CGGJ"), name());
		for (int k = 0; k < 5; k++)
			phone.key(Phone.DOWN, 1);
		phone.key(Phone.FIRE, 1);
		assertArrayEquals("the last cell deletes", codes("CGG"), name());
		phone.key(Phone.UP, 1);
		for (int k = 0; k < 40; k++)
			phone.key(Phone.FIRE, 1);
		int width = (Integer) phone.call("measureBytes", 0, phone.get("nameBuffer"), 0, phone.i("nameLength"));
		assertTrue(width <= 104 && width > 104 - 8);
		for (int k = 0; k < 20; k++)
			phone.key(Phone.SOFT1, 1);
		assertEquals(0, phone.i("nameLength"));
		for (int k = 0; k < 6; k++)
			phone.key(Phone.RIGHT, 1);
		for (int k = 0; k < 40; k++)
			phone.key(Phone.FIRE, 1);
		assertEquals("narrow glyphs stop at 30", 30, phone.i("nameLength"));
		phone.key(Phone.SOFT2, 3);
		assertEquals(116, phone.i("screenState"));
		phone.quit();
		phone = Phone.boot();
		assertEquals(50, phone.i("scores", 0));
		assertEquals(30, phone.i("scoreNameLengths", 0));
		assertEquals(36, ((byte[][]) phone.get("scoreNames"))[0][29]);
		assertEquals(0, phone.i("scores", 1));
	}

	private byte[] name() throws Exception {
		return Arrays.copyOf((byte[]) phone.get("nameBuffer"), phone.i("nameLength"));
	}

	private static byte[] codes(String letters) {
		byte[] codes = new byte[letters.length()];
		for (int i = 0; i < codes.length; i++)
			codes[i] = (byte) (letters.charAt(i) - 'A' + 10);
		return codes;
	}

	/** Job 15: hiding and showing the canvas pauses play under the paused bar; only the left soft key resumes. */
	@Test
	public void hidingTheCanvasPausesPlayUntilTheLeftSoftKey() throws Exception {
		phone = Phone.fresh();
		phone.newGame();
		Displayable game = phone.current();
		Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
		display.setCurrent(new Canvas() {
			protected void paint(Graphics g) {
			}
		});
		Thread.sleep(300);
		display.setCurrent(game);
		Thread.sleep(300);
		assertTrue(phone.b("paused"));
		int tick = phone.i("tick");
		phone.press(Phone.FIRE, Phone.SOFT2, Phone.RIGHT);
		assertEquals(tick, phone.i("tick"));
		Phone.awaitPixel(100, 170, 0);
		phone.press(Phone.SOFT1);
		Thread.sleep(300);
		assertFalse(phone.b("paused"));
		assertTrue(phone.i("tick") > tick);
	}

	/** Jobs 16 and 17: play is left and resumed at item 0; exit stores it, and item 0 loads it after a restart. */
	@Test
	public void leftPlayResumesAndAnExitedGameLoadsAfterARestart() throws Exception {
		phone = Phone.fresh();
		phone.newGame();
		phone.hold(Phone.RIGHT, 1500);
		Thread.sleep(300);
		int x = phone.i("playerX");
		int score = phone.i("score");
		assertTrue(score > 0);
		phone.press(Phone.SOFT2);
		phone.await("screenState", 113, 3000);
		assertEquals(0, phone.i("selection"));
		phone.press(Phone.FIRE);
		phone.await("screenState", 112, 3000);
		assertEquals(x, phone.i("playerX"));
		phone.press(Phone.SOFT2);
		phone.await("screenState", 113, 3000);
		phone.press(Phone.LEFT, Phone.FIRE);
		long end = System.currentTimeMillis() + 5000;
		while (MIDletBridge.getCurrentMIDlet().getClass().getName().equals("App"))
			assertTrue(System.currentTimeMillis() < end);
		phone = Phone.boot();
		assertEquals(0, phone.i("selection"));
		phone.press(Phone.FIRE);
		phone.await("screenState", 112, 5000);
		assertEquals(x, phone.i("playerX"));
		assertEquals(score, phone.i("score"));
		assertEquals(3, phone.i("coinsLeft"));
	}

	/** A new entry goes below older entries of the same score. */
	@Test
	public void aTiedScoreIsFiledBelowTheOlderEntries() throws Exception {
		phone = PlayTest.at(0);
		int[] scores = (int[]) phone.get("scores");
		System.arraycopy(new int[] {90, 50, 50, 10}, 0, scores, 0, 4);
		phone.set("score", 50);
		phone.set("nameLength", (byte) 1);
		phone.set("pendingJob", 1004);
		phone.call("runJob");
		assertEquals(3, phone.i("highlightRow"));
		assertArrayEquals(new int[] {90, 50, 50, 50, 10, 0, 0, 0, 0, 0}, scores);
	}

	/** The short save a level start stores loads that level from its start after a restart. */
	@Test
	public void aLevelStartSaveLoadsTheLevelFromItsStart() throws Exception {
		phone = Phone.fresh();
		phone.press(Phone.FIRE);
		phone.await("screenState", 112, 5000);
		phone.quit();
		phone = Phone.boot();
		assertEquals(0, phone.i("selection"));
		phone.press(Phone.FIRE);
		phone.await("screenState", 112, 5000);
		assertEquals(0, phone.i("level"));
		assertEquals(4, phone.i("coinsLeft"));
		assertEquals(100, phone.i("health"));
	}

	/** A game stored in the middle of a close blow loads back with no shot pending. */
	@Test
	public void aGameStoredMidBlowLoadsBackWithNoShotPending() throws Exception {
		phone = PlayTest.afterACloseBlow();
		int frame = phone.i("actionFrame");
		assertTrue(frame >= 0);
		phone.call("saveGame", false);
		phone.set("pendingJob", 1007);
		phone.call("loadGameSave");
		phone.set("pendingJob", 0);
		assertEquals(frame, phone.i("actionFrame"));
		assertEquals(-1, phone.i("actionWeapon"));
	}

	/** Job 19: a group reached is unlocked for its difficulty and easier ones; masks, points and hard hits follow the difficulty. */
	@Test
	public void difficultyUnlocksMasksPointsAndSofterHits() throws Exception {
		phone = PlayTest.at(0);
		phone.set("difficultySetting", 2);
		phone.level(7);
		assertArrayEquals(new byte[] {1, 1, 1}, (byte[]) phone.get("options"));
		DataInputStream stored = (DataInputStream) phone.call("openRecord", "ss_opt");
		stored.skip(3);
		byte[] unlocked = new byte[3];
		stored.read(unlocked);
		assertArrayEquals(new byte[] {1, 1, 1}, unlocked);
		assertEquals(52, phone.i("objType", 2));
		assertEquals(0, phone.i("objType", 3));
		phone.call("addScore", 1);
		assertEquals(4, phone.i("score"));
		phone.set("difficultySetting", 0);
		phone.level(7);
		assertEquals(0, phone.i("objType", 2));
		assertEquals(51, phone.i("objType", 3));
		phone.call("drainEnergy", 30);
		phone.call("drainEnergy", 10);
		assertEquals(100 - 20 - 10, phone.i("health"));
	}

	/** Job 20: the four codes typed in play; a cheated game files no high score. */
	@Test
	public void cheatCodesAndNoHighScoreAfterThem() throws Exception {
		phone = PlayTest.at(0);
		phone.type("04630");
		assertTrue(phone.b("godMode"));
		phone.call("drainEnergy", 50);
		assertEquals(100, phone.i("health"));
		phone.type("04630");
		assertFalse(phone.b("godMode"));
		phone.call("drainEnergy", 50);
		phone.type("043250");
		assertEquals(100, phone.i("health"));
		phone.type("027670");
		for (int w = 0; w < 5; w++)
			assertTrue((Boolean) phone.a("weaponOwned", w));
		assertEquals(400, phone.i("ammo", 4));
		phone.type("0538350");
		phone.tick(3);
		assertEquals(1, phone.i("level"));
		assertTrue(phone.b("cheated"));
		phone.set("score", 90);
		die();
		assertEquals(116, phone.i("screenState"));
	}
}
