/*
 * Boots App in the headless emulator and checks its start-up: first through the emulator's own
 * paints and waits, then with the test taking over paints and stepping frames by hand, so that
 * loading can be caught part way. The After method stops each run.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import java.lang.reflect.Array;

import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Test;

public class BootTest {

	/**
	 * Colours expected at pixel (104, 60) while the logo shows and under the menu picture.
	 */
	static final int LOGO = 0x203878, MENU = 0x285028;
	private Phone phone;

	@After
	public void quit() throws Exception {
		phone.quit();
	}

	/**
	 * The players sit in a GameCanvas array read by reflection; tune indexes it, 0 to 11 here.
	 */
	static Player player(Phone phone, int tune) throws Exception {
		return (Player) Array.get(phone.get("players"), tune);
	}

	/** Job 1: the logo, then the menu picture; the load steps read every resource; tune 0 plays. */
	@Test
	public void bootShowsTheLogoThenTheMainMenuPlayingTuneZero() throws Exception {
		phone = Phone.start();
		assertEquals("GameCanvas", phone.current().getClass().getName());
		Phone.awaitPixel(104, 60, LOGO);
		phone.await("screenState", 113, 20000);
		Phone.awaitPixel(104, 60, MENU);
		for (String loaded : new String[] {"seqStart", "tableData", "secretImage", "animFrames", "statusBar", "lineStarts"})
			assertNotNull(loaded, phone.get(loaded));
		for (int i = 0; i < 7; i++)
			assertNotNull(Array.get(phone.get("spriteSheets"), i));
		assertNotNull(Array.get(phone.get("fontImages"), 0));
		// Busy-waits up to 3 s, as the tune may start after the menu shows.
		long end = System.currentTimeMillis() + 3000;
		while (player(phone, 0).getState() != Player.STARTED)
			assertTrue("tune 0 never started", System.currentTimeMillis() < end);
		for (int i = 0; i < 12; i++)
			assertNotNull(player(phone, i));
	}

	/** Loading that outlasts the logo's 2.5 s goes on under the menu picture with a red bar. */
	@Test
	public void loadingThatOutlastsTheLogoShowsTheMenuPictureWithARedBar() throws Exception {
		phone = Phone.start();
		phone.takeOver();
		// The test means something only if loadProgress is still under 10 when paints are taken
		// over; otherwise it is skipped.
		assumeTrue(phone.i("loadProgress") < 10);
		phone.tick(2);
		// Lets 2.6 s of real time pass, past the logo's 2.5 s, before the next frames paint.
		Thread.sleep(2600);
		phone.tick(3);
		assertEquals(MENU, phone.framePixel(104, 60));
		// The bar is red at its left end but not drawn at the right edge, x 207, so loading is
		// still part way.
		assertEquals(0xdd0000, phone.framePixel(0, 190));
		assertEquals(0, phone.framePixel(207, 190));
		// Twelve more frames let loading finish and reach the menu state, 113.
		phone.tick(12);
		assertEquals(113, phone.i("screenState"));
	}
}
