import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class PlayTest {

	private Phone phone;

	@After
	public void quit() throws Exception {
		phone.quit();
	}

	/** Level n, stepped by the test, once the intro walker has passed. */
	static Phone at(int level) throws Exception {
		Phone phone = Phone.fresh();
		phone.takeOver();
		phone.level(level);
		while (phone.b("introActive"))
			phone.tick(1);
		return phone;
	}

	/** Level 2, the player right beside its first enemy, which takes a close blow. */
	static Phone afterACloseBlow() throws Exception {
		Phone phone = at(2);
		moveTo(phone, 124, 176);
		phone.set("facingLeft", false);
		phone.call("setPlayerX", phone.i("objX", 2) - 10);
		phone.key(Phone.FIRE, 1);
		return phone;
	}

	static void moveTo(Phone phone, int x, int y) throws Exception {
		phone.call("setPlayerX", x);
		phone.call("setPlayerY", y);
		phone.set("playerState", 0);
		phone.set("cameraX", x - 104);
		phone.tick(1);
	}

	/** Job 3: new game starts level 0 at once, or offers the unlocked groups; a wait screen comes first. */
	@Test
	public void newGameStartsLevelZeroOrOffersTheUnlockedGroups() throws Exception {
		phone = Phone.fresh();
		phone.press(Phone.FIRE);
		phone.await("pendingJob", 1003, 3000);
		phone.await("screenState", 112, 5000);
		assertEquals(0, phone.i("level"));
		phone.quit();
		phone = Phone.fresh();
		for (int unlocked = 1; unlocked <= 2; unlocked++) {
			((byte[]) phone.get("options"))[1] = (byte) unlocked;
			phone.press(Phone.FIRE);
			phone.await("screenState", 118 + unlocked, 3000);
			assertEquals(unlocked + 1, phone.i("listCount"));
			phone.press(Phone.SOFT2);
			phone.await("screenState", 113, 3000);
		}
		phone.press(Phone.FIRE, Phone.UP, Phone.FIRE);
		phone.await("pendingJob", 1003, 3000);
		byte[] text = (byte[]) phone.get("tableData");
		assertEquals(1, text[phone.i("tableIndex", 55) - 1]);
		phone.await("screenState", 112, 5000);
		assertEquals(10, phone.i("level"));
	}

	/** Job 4: walking right through level 0 takes its four coins on slopes and a drop, and its exit leads on. */
	@Test
	public void walkingTheFirstLevelTakesTheCoinsAndTheExitLeadsOn() throws Exception {
		phone = Phone.fresh();
		phone.newGame();
		Phone.awaitPixel(6, 6, 0x635d5a);
		Phone.awaitPixel(168, 6, 0x737173);
		phone.down(Phone.RIGHT);
		long end = System.currentTimeMillis() + 30000;
		while (phone.i("level") == 0)
			assertTrue("never reached the exit", System.currentTimeMillis() < end);
		phone.up(Phone.RIGHT);
		assertEquals(4 << 1, phone.i("score"));
		phone.await("coinsLeft", 4, 5000);
	}

	/** Jumps rise and land; digits 1 and 3 jump to the side; the exit stays shut while coins are left. */
	@Test
	public void jumpsLandAgainAndTheExitWaitsForTheCoins() throws Exception {
		phone = at(0);
		int lowest = 176;
		phone.key(Phone.UP, 8);
		for (int t = 0; t < 40; t++) {
			phone.tick(1);
			lowest = Math.min(lowest, phone.i("playerY"));
		}
		assertTrue(lowest < 176 - 40);
		assertEquals(176, phone.i("playerY"));
		assertEquals(0, phone.i("playerState"));
		phone.key('3', 30);
		assertTrue(phone.i("playerX") > 40 + 30);
		assertFalse(phone.b("facingLeft"));
		int x = phone.i("playerX");
		phone.key('1', 30);
		assertTrue(phone.i("playerX") < x - 30);
		assertTrue(phone.b("facingLeft"));
		moveTo(phone, 472, 176);
		assertTrue(phone.b("exitLocked"));
		assertEquals(0, phone.i("level"));
	}

	/** Standing, the low ceiling stops the player; crouched it passes; pickups 7 and 2 arm it. */
	@Test
	public void crouchingPassesTheLowCeilingAndLooksDown() throws Exception {
		phone = at(3);
		phone.key(Phone.RIGHT, 60);
		assertTrue(phone.i("playerX") < 176);
		assertTrue((Boolean) phone.a("weaponOwned", 2));
		assertEquals(2, phone.i("currentWeapon"));
		assertEquals(5, phone.i("ammo", 2));
		phone.key(Phone.DOWN, 2);
		assertEquals(1, phone.i("playerState"));
		phone.key(Phone.RIGHT, 30);
		assertTrue(phone.i("playerX") > 200);
		assertEquals(10, phone.i("ammo", 2));
		phone.key(Phone.UP, 2);
		assertEquals("no headroom under the ceiling", 1, phone.i("playerState"));
		phone.key(Phone.RIGHT, 40);
		phone.key(Phone.UP, 2);
		assertEquals(0, phone.i("playerState"));
	}

	/** Crouched, DOWN again looks down; walking off the high start falls long; spikes drain health. */
	@Test
	public void lookingDownFallingLongAndSpikes() throws Exception {
		phone = at(4);
		phone.key(Phone.DOWN, 2);
		phone.key(Phone.DOWN, 20);
		assertEquals(64, phone.i("viewOffsetY"));
		phone.key(Phone.UP, 2);
		boolean longFall = false;
		for (int t = 0; t < 60 && (phone.i("playerY") < 224 || !longFall); t++) {
			phone.key(Phone.RIGHT, 1);
			longFall |= phone.i("playerState") == 4;
		}
		assertTrue(longFall);
		assertEquals(224, phone.i("playerY"));
		phone.level(6);
		phone.key(Phone.RIGHT, 45);
		assertEquals(192, phone.i("playerY"));
		int health = phone.i("health");
		phone.tick(64);
		assertEquals(health - 8, phone.i("health"));
	}

	/** Job 5: FIRE shoots, pickups arm the player, the left soft key or 7 switches among loaded weapons. */
	@Test
	public void weaponsFireAndSwitchAmongOwnedLoadedOnes() throws Exception {
		phone = at(1);
		phone.key(Phone.FIRE, 3);
		assertEquals(1, phone.i("projType", 0));
		int x = phone.i("projX", 0);
		phone.tick(2);
		assertTrue(phone.i("projX", 0) > x);
		assertEquals(1, phone.i("ammo", 0));
		phone.key(Phone.RIGHT, 16);
		assertEquals(1, phone.i("currentWeapon"));
		assertEquals(30, phone.i("ammo", 1));
		phone.key(Phone.FIRE, 4);
		assertEquals(29, phone.i("ammo", 1));
		phone.key(Phone.SOFT1, 1);
		assertEquals(0, phone.i("currentWeapon"));
		phone.key('7', 1);
		assertEquals(1, phone.i("currentWeapon"));
		phone.type("027670");
		phone.tick(40);
		((short[]) phone.get("ammo"))[2] = 0;
		phone.set("currentWeapon", 1);
		phone.key(Phone.SOFT1, 1);
		assertEquals("weapon 2 is empty", 3, phone.i("currentWeapon"));
		phone.key(Phone.SOFT1, 1);
		assertEquals(4, phone.i("currentWeapon"));
		phone.key(Phone.FIRE, 6);
		assertTrue(phone.i("flameStage") >= 3);
		assertEquals(400 - 6, phone.i("ammo", 4));
		phone.tick(6);
		assertEquals(0, phone.i("flameStage"));
	}

	/** Pickups are left lying when they would add nothing: full ammo of an owned weapon, or full health. */
	@Test
	public void pickupsThatWouldAddNothingStayLying() throws Exception {
		phone = at(3);
		((boolean[]) phone.get("weaponOwned"))[2] = true;
		((short[]) phone.get("ammo"))[2] = 30;
		moveTo(phone, 120, 164);
		assertEquals(7, phone.i("objType", 2));
		phone.level(0);
		moveTo(phone, 280, 176);
		assertEquals(5, phone.i("objType", 5));
		phone.set("health", 60);
		phone.tick(1);
		assertEquals(85, phone.i("health"));
		assertEquals(0, phone.i("objType", 5));
	}

	/** Shots end at their range; a grenade thrown left turns into its mirror type and arcs to a blast; heavy shots cancel. */
	@Test
	public void shotsEndAtTheirRangeArcAndCancel() throws Exception {
		phone = at(0);
		phone.key(Phone.FIRE, 3);
		int from = phone.i("playerX");
		int farthest = from;
		while (phone.i("projType", 0) == 1) {
			farthest = phone.i("projX", 0);
			phone.tick(1);
		}
		assertTrue(farthest > from + 110 && farthest <= from + 110 + 8);
		moveTo(phone, 300, 176);
		phone.set("facingLeft", true);
		((boolean[]) phone.get("weaponOwned"))[3] = true;
		((short[]) phone.get("ammo"))[3] = 15;
		phone.set("currentWeapon", 3);
		phone.tick(10);
		phone.key(Phone.FIRE, 4);
		assertEquals(4, phone.i("projType", 0));
		assertFalse((Boolean) phone.a("projFlag", 0));
		int y = phone.i("projY", 0);
		int highest = y;
		int x = phone.i("projX", 0);
		while (phone.i("projType", 0) == 4) {
			highest = Math.min(highest, phone.i("projY", 0));
			phone.tick(1);
		}
		assertTrue(highest < y);
		assertTrue(phone.i("projX", 0) < x);
		assertEquals(1, phone.projectiles(-1));
		phone.tick(10);
		phone.call("spawnProj", 2, 200, 150, 0, false);
		phone.call("spawnProj", 10, 240, 150, 0, true);
		phone.tick(4);
		assertEquals(0, phone.projectiles(2) + phone.projectiles(10));
		assertEquals(2, phone.projectiles(-1));
	}
}
