import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class EnemyTest {

	private Phone phone;

	@After
	public void quit() throws Exception {
		phone.quit();
	}

	/** Ticks until the condition on the game holds, at most max ticks. */
	interface Until {
		boolean holds() throws Exception;
	}

	void tickUntil(int max, Until until) throws Exception {
		for (int t = 0; !until.holds(); t++) {
			assertTrue("did not happen in " + max + " ticks", t < max);
			phone.tick(1);
		}
	}

	boolean anyProjectile(int type) throws Exception {
		return phone.projectiles(type) > 0;
	}

	int indexOf(int type) throws Exception {
		int i = 0;
		while (phone.i("objType", i) != type)
			i++;
		return i;
	}

	/** Job 6: the rifleman spots the player, shoots and hurts it, and falls to its shots for points. */
	@Test
	public void aRiflemanShootsThePlayerAndFallsToItsShots() throws Exception {
		phone = PlayTest.at(1);
		phone.key(Phone.RIGHT, 33);
		tickUntil(300, () -> anyProjectile(10));
		int score = phone.i("score");
		phone.key(Phone.FIRE, 0);
		tickUntil(300, () -> phone.i("objState", 0) == 3);
		phone.key(Phone.FIRE, -1);
		assertTrue(phone.i("health") < 100);
		assertEquals(score + (10 << 1), phone.i("score"));
		tickUntil(60, () -> phone.i("objType", 0) == 0);
	}

	/** Melee enemies strike close in; the either kind strikes a crouched player and shoots a standing one. */
	@Test
	public void meleeAndEitherAttacks() throws Exception {
		phone = PlayTest.at(1);
		PlayTest.moveTo(phone, 416, 176);
		tickUntil(300, () -> phone.i("health") < 100);
		assertEquals(100 - 10, phone.i("health"));
		phone.level(2);
		PlayTest.moveTo(phone, 120, 176);
		tickUntil(400, () -> phone.i("objState", 2) == 1);
		phone.key(Phone.DOWN, 2);
		tickUntil(400, () -> phone.i("objState", 2) == 2);
	}

	/** The player's close blow hurts a near enemy without ammo; the flame holds some types back. */
	@Test
	public void closeBlowsAndTheFlame() throws Exception {
		phone = PlayTest.afterACloseBlow();
		assertEquals(15 - 5, phone.i("objHp", 2));
		assertEquals(5, phone.i("objState", 2));
		assertEquals(1, phone.i("ammo", 0));
		phone.set("currentWeapon", 4);
		((short[]) phone.get("ammo"))[4] = 400;
		((byte[]) phone.get("objCooldown"))[2] = 0;
		phone.set("fireCooldown", 0);
		phone.tick(8);
		phone.key(Phone.FIRE, 3);
		assertTrue(phone.i("objCooldown", 2) >= 6);
	}

	/** A killed carrier lets its passenger out ahead; the shooter walks in, lets out its own and fires. */
	@Test
	public void carriersAndShootersLetOutPassengers() throws Exception {
		phone = PlayTest.at(6);
		PlayTest.moveTo(phone, 400, 176);
		phone.set("facingLeft", false);
		phone.key(Phone.FIRE, 0);
		tickUntil(300, () -> phone.i("objType", 0) == 53);
		assertEquals(440 + 18, phone.i("objX", 0));
		assertEquals(15, phone.i("objHp", 0));
		phone.level(2);
		PlayTest.moveTo(phone, 340, 176);
		tickUntil(100, () -> phone.i("objType", 0) == 53);
		assertEquals(phone.i("objX", 1), phone.i("objX", 0));
		assertTrue(phone.i("objX", 1) < 456);
		tickUntil(100, () -> anyProjectile(5));
	}

	/** Blocker 58 rises 32 px over its rest when it sees the player; 59 comes down from the top. */
	@Test
	public void blockersRiseAndDropIn() throws Exception {
		phone = PlayTest.at(3);
		PlayTest.moveTo(phone, 296, 164);
		tickUntil(100, () -> phone.i("objY", 1) == 164 - 32);
		phone.level(5);
		assertEquals(0, phone.i("objY", 1));
		PlayTest.moveTo(phone, 168, 176);
		tickUntil(200, () -> phone.i("objY", 1) == 176 - 32);
	}

	/** Chaser, bobbing patrol, looped animation and wrap-around movers each keep their routine. */
	@Test
	public void chaserBobbingLoopedAndWrappingMovers() throws Exception {
		phone = PlayTest.at(5);
		PlayTest.moveTo(phone, 300, 176);
		int x = phone.i("objX", 2);
		phone.tick(10);
		assertEquals(x + 10, phone.i("objX", 2));
		phone.level(6);
		phone.set("godMode", true);
		boolean[] turned = new boolean[2];
		for (int t = 0; t < 400; t++) {
			phone.tick(1);
			turned[(Boolean) phone.a("objFacing", 2) ? 1 : 0] = true;
		}
		assertTrue(turned[0] && turned[1]);
		phone.level(7);
		int[] timers = new int[4];
		for (int t = 0; t < 8; t++) {
			phone.tick(1);
			timers[phone.i("objTimer", 0)]++;
		}
		assertEquals(2, timers[3]);
		phone.set("cameraX", 0);
		phone.tick(1);
		int mover = phone.i("objX", 1);
		phone.tick(1);
		assertEquals(mover - 5, phone.i("objX", 1));
		((short[]) phone.get("objX"))[1] = -1;
		phone.tick(1);
		assertEquals(32 * 16 - 5, phone.i("objX", 1));
	}

	/** Mines blow up under the player or an enemy; platforms carry the player along. */
	@Test
	public void minesAndPlatforms() throws Exception {
		phone = PlayTest.at(2);
		int mine = indexOf(22);
		PlayTest.moveTo(phone, 288, 176);
		assertEquals(0, phone.i("objType", mine));
		assertTrue(anyProjectile(-1));
		assertEquals(100 - 30, phone.i("health"));
		phone.level(8);
		((short[]) phone.get("objX"))[0] = 288;
		phone.tick(1);
		assertTrue(anyProjectile(-1));
		phone.level(1);
		PlayTest.moveTo(phone, phone.i("objX", 2), 170);
		phone.set("playerState", 3);
		tickUntil(10, () -> phone.i("targetObj") == 2);
		int offset = phone.i("playerX") - phone.i("objX", 2);
		phone.tick(20);
		assertEquals(offset, phone.i("playerX") - phone.i("objX", 2));
	}

	/** Job 7: the boss sleeps until the player is past the marker; its death completes the game. */
	@Test
	public void theBossWakesPastTheMarkerAndItsDeathCompletesTheGame() throws Exception {
		phone = PlayTest.at(14);
		phone.tick(30);
		assertEquals(424, phone.i("objX", 0));
		PlayTest.moveTo(phone, 200, 208);
		phone.tick(10);
		assertTrue(phone.i("objX", 0) != 424);
		phone.call("damageObj", 0, phone.i("objHp", 0));
		tickUntil(200, () -> phone.i("screenState") == 121);
	}

	/** Out of sight the boss fires bursts of three and walks its three paths; close in it strikes. */
	@Test
	public void theBossFiresBurstsWalksItsPathsAndStrikes() throws Exception {
		phone = PlayTest.at(14);
		PlayTest.moveTo(phone, 200, 208);
		phone.set("godMode", true);
		int shots = 0;
		boolean[] paths = new boolean[3];
		for (int t = 0; t < 3000 && !(paths[0] && paths[1] && paths[2]); t++) {
			int before = phone.i("projCount");
			phone.tick(1);
			if (phone.i("projCount") > before && anyProjectile(11))
				shots++;
			paths[phone.i("bossLevel")] = true;
		}
		assertTrue(paths[0] && paths[1] && paths[2]);
		assertTrue(shots >= 3);
		phone.set("godMode", false);
		phone.set("health", 100);
		((short[]) phone.get("objY"))[0] = 208;
		((short[]) phone.get("objX"))[0] = 300;
		((byte[]) phone.get("objState"))[0] = 0;
		PlayTest.moveTo(phone, 285, 208);
		tickUntil(100, () -> phone.i("health") < 100);
		assertEquals(100 - 20, phone.i("health"));
	}
}
