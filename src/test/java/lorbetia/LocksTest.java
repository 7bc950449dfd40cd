/*
 * Walks a new game to the iron door at 3,5, facing direction 1, and checks its lock layer in four
 * tests that run in order on the same game. Escaping leaves the door shut. The Iron Key from 0,6
 * clears the L and T marks but springs the trap. The opened door stays open over a quick save and
 * load. A Lock Pick opens it from the east side. Each test starts where the previous one left the
 * party, so changing one walk moves the start of the next.
 */
package lorbetia;

import lorbetia.system.Main;
import lorbetia.system.Person;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer.OrderAnnotation;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import static lorbetia.GameDriver.click;
import static lorbetia.GameDriver.key;
import static lorbetia.GameDriver.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The iron door east of level0 3,5: leave it, open it with the key, keep it open, pick it. */
@TestMethodOrder(OrderAnnotation.class)
class LocksTest {

	/**
	 * Set once before all tests and read by every test; index 3 is the hero whose items and HP the
	 * tests read.
	 */
	static View view;
	static Locks locks;
	static Person tess;

	@BeforeAll
	static void walkToTheIronDoor() {
		GameDriver.newGame();
		view = Main.view;
		locks = MyImage.locks;
		tess = Main.persons.person[3];
		keys(KeyEvent.VK_UP, KeyEvent.VK_UP, KeyEvent.VK_UP);
		click(300, 150); // the wooden door
		keys(KeyEvent.VK_UP, KeyEvent.VK_RIGHT, KeyEvent.VK_UP, KeyEvent.VK_LEFT, KeyEvent.VK_UP, KeyEvent.VK_RIGHT, KeyEvent.VK_UP, KeyEvent.VK_4);
		assertAt(3, 5, 1);
	}

	static void keys(int... codes) {
		for (int c : codes) key(c);
	}

	static void assertAt(int x, int y, int dir) {
		// Joining the three values shows all of them in one failure message, as "4,5,1" against
		// "3,5,1".
		assertEquals(x + "," + y + "," + dir, view.posX + "," + view.posY + "," + view.dir);
	}

	static void clickTheDoor() {
		click(300, 150);
		// The layer opens after the click, so keyName and the map are read only once it shows.
		waitFor(() -> locks.visible, "the lock");
	}

	/** Forces the stuck door until the lock layer closes and the door opens. */
	static void force() {
		// At most 50 presses; the loop stops as soon as the layer closes, and the assert fails if
		// it never did.
		for (int ci = 0; ci < 50 && locks.visible; ci++) key(KeyEvent.VK_F);
		assertFalse(locks.visible);
	}

	@Test
	@Order(1)
	void leavingKeepsTheDoorShut() {
		clickTheDoor();
		assertEquals("Iron door", locks.keyName);
		assertTrue(locks.mapHas('L') && locks.mapHas('T') && locks.mapHas('S'));
		key(KeyEvent.VK_ESCAPE);
		assertFalse(locks.visible);
		key(KeyEvent.VK_UP);
		assertAt(3, 5, 1);
	}

	@Test
	@Order(2)
	void theKeyOpensTheLock() {
		keys(KeyEvent.VK_RIGHT, KeyEvent.VK_RIGHT, KeyEvent.VK_UP, KeyEvent.VK_UP, KeyEvent.VK_UP, KeyEvent.VK_RIGHT, KeyEvent.VK_UP);
		assertAt(0, 6, 0);
		click(300, 280, MouseEvent.BUTTON3); // the Iron Key on the floor, into the pack
		keys(KeyEvent.VK_RIGHT, KeyEvent.VK_RIGHT, KeyEvent.VK_UP, KeyEvent.VK_LEFT, KeyEvent.VK_UP, KeyEvent.VK_UP, KeyEvent.VK_UP);
		assertAt(3, 5, 1);
		clickTheDoor();
		int hp = tess.getParamInt("HP");
		use("Iron Key");
		assertFalse(locks.mapHas('L'));
		assertFalse(locks.mapHas('T'));
		// HP read before the use drops when the trap goes off; the door still has to be forced
		// after the lock opens.
		assertTrue(tess.getParamInt("HP") < hp, "the trap went off");
		force();
		key(KeyEvent.VK_UP);
		assertAt(4, 5, 1);
	}

	/** Use (U), choosing the named item of Tess's. */
	static void use(String name) {
		key(KeyEvent.VK_U);
		int ci = 0, at = 0;
		// at counts the occupied slots before the first item of that name, so a pick in slot 5
		// after items in slots 0 and 2 gives two Right presses; with no such item the index runs
		// off the end of the array.
		for (; tess.inventory.items[ci] == null || !tess.inventory.items[ci].itemDef.name.equals(name); ci++)
			if (tess.inventory.items[ci] != null) at++;
		for (ci = 0; ci < at; ci++) key(KeyEvent.VK_RIGHT);
		key(KeyEvent.VK_ENTER);
	}

	@Test
	@Order(3)
	void anOpenedLockStaysOpenAlsoAfterLoading() {
		keys(KeyEvent.VK_RIGHT, KeyEvent.VK_RIGHT, KeyEvent.VK_UP, KeyEvent.VK_RIGHT, KeyEvent.VK_RIGHT);
		assertAt(3, 5, 1);
		click(300, 150); // closes it
		click(300, 150); // opens it again, no lock asked
		assertFalse(locks.visible);
		key(KeyEvent.VK_F2);
		key(KeyEvent.VK_F3);
		waitFor(() -> MyImage.inGame && view.posX == 3, "the loaded game");
		click(300, 150);
		click(300, 150);
		assertFalse(locks.visible);
		key(KeyEvent.VK_UP);
		assertAt(4, 5, 1);
	}

	@Test
	@Order(4)
	void pickingOpensTheLockFromTheOtherSide() {
		keys(KeyEvent.VK_RIGHT, KeyEvent.VK_RIGHT);
		click(300, 150); // closes the door
		clickTheDoor();
		key(KeyEvent.VK_P);
		assertTrue(locks.mapHas('T'), "nothing tried without a pick");
		use("Lock Pick");
		waitFor(() -> locks.picks.picker != null, "the lock pick");
		for (int ci = 0; ci < 30 && locks.mapHas('L'); ci++) {
			int tries = locks.progress + locks.getJam();
			key(KeyEvent.VK_P);
			assertEquals(tries + 1, locks.progress + locks.getJam(), "each try moves a pin or jams the lock");
		}
		assertEquals(3, locks.progress);
		force();
		key(KeyEvent.VK_UP);
		assertAt(3, 5, 3);
	}
}
