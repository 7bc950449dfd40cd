/*
 * Starts a new game, walks up twice and turns left to face the rune wall, then runs the tests in
 * order on that shared state, so each test depends on where the previous one left the party.
 * Messages are checked through said, which counts the navigator echoes containing a text;
 * asserting a count of exactly 1 also catches a message shown twice.
 */
package lorbetia;

import lorbetia.system.Main;
import lorbetia.system.Person;
import lorbetia.system.Persons;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer.OrderAnnotation;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import java.awt.event.KeyEvent;
import java.util.Arrays;

import static lorbetia.GameDriver.click;
import static lorbetia.GameDriver.key;
import static lorbetia.GameDriver.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Click, search, use, the wooden door, rest and time on the first map of a new game. */
@TestMethodOrder(OrderAnnotation.class)
class DungeonActionsTest {

	static View view;
	static Persons party;

	@BeforeAll
	static void startAtTheRuneWall() {
		GameDriver.newGame();
		view = Main.view;
		party = Main.persons;
		key(KeyEvent.VK_UP);
		key(KeyEvent.VK_UP);
		key(KeyEvent.VK_LEFT);
	}

	static long said(String text) {
		// Empty echo slots are null and are skipped.
		return Arrays.stream(Main.navigator.mess).filter(m -> m != null && m.contains(text)).count();
	}

	@Test
	@Order(1)
	void clickingTheRuneWallRunsItsOnClick() {
		click(300, 150);
		waitFor(() -> said("Old runes are carved into the wall.") == 1, "the wall's onClick");
		// The click records the square 1,2 and wall 3 it hit.
		assertEquals("1,2,3", MyImage.clickX + "," + MyImage.clickY + "," + MyImage.clickW);
	}

	@Test
	@Order(2)
	void searchShowsItsMessageOnceAndRevealsTheAmulet() {
		assertEquals(0, view.map.mapItems.actualCount);
		// An onSearch handler for square 0,2, side 1 is put into the map's events; its message
		// must never show, because the rune wall's own search handles the search first.
		view.map.events.put("onSearch[0,2,1]", "echo('Heard behind the runes.');"); // the rune wall stops it
		key(KeyEvent.VK_S);
		waitFor(() -> said(".. done") == 1, "the search");
		assertEquals(0, said("Heard behind the runes."));
		assertEquals(1, said("Searching ...."));
		assertEquals(1, said("Behind the loose rune you find a hidden niche!"));
		assertEquals("Silver amulet", view.map.mapItems.actual[0].itemDef.name);
		key(KeyEvent.VK_S);
		// The second search gives the other message, while the niche message count stays at 1.
		waitFor(() -> said("There is nothing more behind the runes.") == 1, "the second search");
		assertEquals(1, said("Behind the loose rune"));
	}

	@Test
	@Order(3)
	void useWithTheItemInHandRunsTheWallsOnUse() {
		// This click takes the amulet into hand; the one at 300,290 puts it back on the floor.
		click(300, 275);
		assertEquals("Silver amulet", party.sel.inventory.inHand.itemDef.name);
		key(KeyEvent.VK_U);
		waitFor(() -> said("You hold Silver amulet against the runes.") == 1, "the wall's onUse");
		click(300, 290); // back on the floor
	}

	@Test
	@Order(4)
	void clickingTheDoorOpensItAndThePartyWalksThrough() {
		key(KeyEvent.VK_RIGHT);
		key(KeyEvent.VK_UP);
		click(300, 150);
		// Side 0 of square 1,3 must turn into doorOpen before the party can step through.
		waitFor(() -> view.map.getTransSide(1, 3, 0).name.equals("doorOpen"), "the open door");
		key(KeyEvent.VK_UP);
		assertEquals("1,4,0", view.posX + "," + view.posY + "," + view.dir);
	}

	@Test
	@Order(5)
	void restHealsMovesTheTimeOnAndWakeUpEndsIt() {
		Person aldo = party.person[0];
		// HP 1 makes healing visible. Time is counted in minutes as day * minInDay + min: day 0
		// minute 990 to day 1 minute 20 gives 1020 - 990 = 30.
		aldo.params.setValueInt("HP", 1);
		int start = party.timerDay * MyImage.minInDay + party.timerMin;
		key(KeyEvent.VK_R);
		// Hero 3 asleep shows the rest has begun.
		waitFor(() -> view.rest != null && party.person[3].getEffect("SLEEP") >= 0, "the rest");
		waitFor(() -> aldo.getParamInt("HP") > 1, "healing");
		key(KeyEvent.VK_ENTER);
		waitFor(() -> view.rest == null, "the wake-up");
		int slept = party.timerDay * MyImage.minInDay + party.timerMin - start;
		assertTrue(slept >= 20 && slept < 10 * MyImage.minInHour, slept + " minutes");
		assertEquals(-1, aldo.getEffect("SLEEP"));
	}

	@Test
	@Order(6)
	void poisonSparesTheResistantAndItsModsEndWithIt() {
		Person dorn = party.person[2];
		int hp = dorn.getParamInt("HP"), str = dorn.getParamInt("STR");
		// A resist of 99 is expected to keep HP from falling; STR-1 applies at once and should end
		// with the effect after the 10 minutes run by onTimeMin.
		dorn.params.setValueInt("RESIST:WIND", 99);
		MyImage.exec("party:get(2):addEffect('Poison','STR-1',10);");
		assertEquals(str - 1, dorn.getParamInt("STR"));
		party.onTimeMin(false, false, 10);
		assertTrue(dorn.getParamInt("HP") >= hp, dorn.getParamInt("HP") + " HP");
		assertEquals(str, dorn.getParamInt("STR"));
	}
}
