import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest {

	private Phone phone;

	@After
	public void quit() throws Exception {
		phone.quit();
	}

	private void choose(int item, int screen) throws Exception {
		while (phone.i("selection") != item)
			phone.press(Phone.RIGHT);
		phone.press(Phone.FIRE);
		phone.await("screenState", screen, 3000);
	}

	/** Job 2: seven items with the arrow flash; continue is passed over without a game or save. */
	@Test
	public void arrowsCycleTheItemsPassingOverContinue() throws Exception {
		phone = Phone.fresh();
		assertEquals(1, phone.i("selection"));
		for (int item : new int[] {2, 3, 4, 5, 6, 1, 2}) {
			phone.press(Phone.RIGHT);
			assertEquals(item, phone.i("selection"));
			assertEquals(5, phone.i("flashArrow"));
		}
		phone.press(Phone.LEFT);
		assertEquals(2, phone.i("flashArrow"));
		phone.press(Phone.LEFT);
		assertEquals(6, phone.i("selection"));
		phone.press(Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.LEFT);
		phone.press(Phone.SOFT1);
		phone.await("screenState", 116, 3000);
	}

	/** Jobs 11 and 14: high scores and about, each left with the right soft key. */
	@Test
	public void highScoresAndAboutGoBackToTheMenu() throws Exception {
		phone = Phone.fresh();
		choose(2, 116);
		assertEquals(0, phone.i("scores", 0));
		Phone.awaitPixel(150, 24, 0x444444);
		phone.press(Phone.SOFT1);
		assertEquals(116, phone.i("screenState"));
		phone.press(Phone.SOFT2);
		phone.await("screenState", 113, 3000);
		choose(5, 114);
		phone.press(Phone.SOFT2);
		phone.await("screenState", 113, 3000);
	}

	/** Job 12: options change difficulty and sound, are stored on the way back and read at boot. */
	@Test
	public void optionsAreStoredAndReadBackAtBoot() throws Exception {
		phone = Phone.fresh();
		choose(3, 115);
		phone.press(Phone.SOFT2);
		phone.await("screenState", 113, 3000);
		assertFalse("nothing changed, nothing stored", (Boolean) phone.call("hasRecord", "ss_opt"));
		choose(3, 115);
		phone.press(Phone.FIRE);
		assertEquals(2, phone.i("difficultySetting"));
		phone.press(Phone.FIRE);
		assertEquals(0, phone.i("difficultySetting"));
		phone.press(Phone.DOWN, Phone.FIRE);
		assertFalse(phone.b("soundOn"));
		phone.press(Phone.SOFT2);
		phone.await("screenState", 113, 3000);
		phone.quit();
		phone = Phone.boot();
		assertEquals(0, phone.i("difficultySetting"));
		assertFalse(phone.b("soundOn"));
	}

	/** Job 13: the help text wraps into more than a screen of lines and scrolls both ways. */
	@Test
	public void helpScrollsItsLines() throws Exception {
		phone = Phone.fresh();
		choose(4, 118);
		int farthest = phone.i("listCount");
		assertTrue(farthest > 0);
		assertEquals(phone.i("lineCount") - 12, farthest);
		phone.hold(Phone.DOWN, 200 * farthest + 600);
		assertEquals(farthest, phone.i("selection"));
		phone.hold(Phone.UP, 700);
		assertTrue(phone.i("selection") < farthest);
		phone.press(Phone.SOFT2);
		phone.await("screenState", 113, 3000);
	}

	/** Job 18: the exit item ends the MIDlet. */
	@Test
	public void exitEndsTheMidlet() throws Exception {
		phone = Phone.fresh();
		Object app = MIDletBridge.getCurrentMIDlet();
		choose(6, 113);
		long end = System.currentTimeMillis() + 5000;
		while (MIDletBridge.getCurrentMIDlet() == app)
			assertTrue("still running", System.currentTimeMillis() < end);
		assertNotSame(app, MIDletBridge.getCurrentMIDlet());
		assertTrue(phone.b("stopped"));
	}

	/** Job 21: a sound in the 250 ms window is dropped unless it has priority; sound off stops the tune. */
	@Test
	public void soundsKeepTheirPriorityWindowAndSoundOffStopsTheTune() throws Exception {
		phone = Phone.fresh();
		Thread.sleep(300);
		int[][] queued = {{6, 6}, {9, 6}, {5, 5}};
		for (int[] tunes : queued) {
			phone.call("queueSound", tunes[0]);
			Thread.sleep(100);
			for (int i = 0; i < 12; i++)
				assertEquals(i == tunes[1], BootTest.player(phone, i).getState() == Player.STARTED);
		}
		choose(3, 115);
		phone.press(Phone.DOWN, Phone.FIRE);
		for (int i = 0; i < 12; i++)
			assertTrue(BootTest.player(phone, i).getState() != Player.STARTED);
		Thread.sleep(300);
		phone.call("queueSound", 7);
		Thread.sleep(100);
		assertEquals(Player.REALIZED, BootTest.player(phone, 7).getState());
	}
}
