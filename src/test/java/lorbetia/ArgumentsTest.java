/*
 * Starts the game once, with all four arguments, on a copied game folder; the ordered tests share
 * that single run, each beginning where the previous one left the party and the map.
 */
package lorbetia;

import lorbetia.io.Params;
import lorbetia.system.Main;
import lorbetia.system.Persons;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer.OrderAnnotation;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import static lorbetia.GameDriver.click;
import static lorbetia.GameDriver.key;
import static lorbetia.GameDriver.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** DEBUG, /GAME=, FREEWALK and NOFIGHT together, the game being a copy in target/other.game/. */
@TestMethodOrder(OrderAnnotation.class)
class ArgumentsTest {

	static View view;

	@BeforeAll
	static void start() throws Exception {
		GameDriver.copyGame("target/other.game");
		GameDriver.startWithParty("DEBUG", "/GAME=target/other", "FREEWALK", "NOFIGHT");
		view = Main.view;
	}

	/**
	 * Position as "x,y,dir", so it can be compared with one string.
	 */
	static String at() {
		return view.posX + "," + view.posY + "," + view.dir;
	}

	@Test
	@Order(1)
	void debugStartsInTheGameAtDstart() {
		assertTrue(MyImage.inGame && view.visible && !Main.mainMenu.visible);
		Params p = MyImage.gameParams;
		// With DEBUG the game starts directly on the map named by the param Dstart, at DstartX,
		// DstartY, facing DstartDir.
		assertTrue(view.map.name.endsWith(p.getValue("Dstart") + ".map"), view.map.name);
		assertEquals(p.getValue("DstartX") + "," + p.getValue("DstartY") + "," + p.getValue("DstartDir"), at());
	}

	@Test
	@Order(2)
	void gameArgumentPicksTheGameFolder() {
		// The argument's folder is expected back with ".game/" added.
		assertEquals("target/other.game/", MyImage.gamePath);
		assertTrue(view.map.name.startsWith("target/other.game/maps/"), view.map.name);
	}

	@Test
	@Order(3)
	void macroKeysCallTheGameFunctions() {
		// Key 2 should echo the first macro's text; key 3 should add 10 gold.
		key(KeyEvent.VK_2);
		assertTrue(String.join("|", Main.navigator.mess).contains("Macro 1: Aldo feels better."));
		int gold = Persons.gold;
		key(KeyEvent.VK_3);
		assertEquals(gold + 10, Persons.gold);
	}

	@Test
	@Order(4)
	void rldReloadsTheMap() {
		key(KeyEvent.VK_UP);
		// Three items lie on the square ahead; the click takes one, and F11 restores all three by
		// reloading the map.
		assertEquals(3, view.map.mapItems.actualCount);
		click(13, 445); // takes the lowest item on the floor list
		assertEquals(2, view.map.mapItems.actualCount);
		key(KeyEvent.VK_F11);
		assertEquals(3, view.map.mapItems.actualCount);
	}

	@Test
	@Order(5)
	void freewalkGoesThroughAWall() {
		// With Shift, left and right step sideways and keep the direction; the first step passes a
		// wall only because of FREEWALK.
		key(KeyEvent.VK_LEFT, InputEvent.SHIFT_DOWN_MASK);
		assertEquals("0,1,0", at());
		key(KeyEvent.VK_RIGHT, InputEvent.SHIFT_DOWN_MASK);
		assertEquals("1,1,0", at());
	}

	@Test
	@Order(6)
	void noFightSpawnsNoRats() {
		key(KeyEvent.VK_UP);
		key(KeyEvent.VK_RIGHT);
		key(KeyEvent.VK_UP);
		key(KeyEvent.VK_UP);
		assertEquals("3,2,1", at());
		// Waits a second at 3,2 facing 1 so that a fight would have time to open; NOFIGHT must
		// keep it closed.
		GameDriver.pause(1000);
		assertFalse(view.fight.visible);
	}
}
