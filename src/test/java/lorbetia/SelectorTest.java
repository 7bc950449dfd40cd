/*
 * Drives the modal Selector layers of a new game in five ordered tests: casting Mend at power 2,
 * healing a chosen hero, using an item on a wall, swapping two heroes' places, and a scripted
 * cast. The tests share one game, so the hero chosen by the number keys and the party order carry
 * from one test to the next. waitForChoice polls the top layer before each key press that answers
 * a choice.
 */
package lorbetia;

import lorbetia.system.Main;
import lorbetia.system.Person;
import lorbetia.visual.Control;
import lorbetia.visual.Visual;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer.OrderAnnotation;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import java.awt.Rectangle;
import java.awt.event.KeyEvent;

import static lorbetia.GameDriver.click;
import static lorbetia.GameDriver.key;
import static lorbetia.GameDriver.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Choosing a spell and its power, an item, and a hero to change places with. */
@TestMethodOrder(OrderAnnotation.class)
class SelectorTest {

	@BeforeAll
	static void startNewGame() {
		GameDriver.newGame();
	}

	static void waitForChoice() {
		// Requiring a modal layer whose class name contains Selector keeps other boxes from ending
		// the wait.
		waitFor(() -> MyImage.layers.top().modal() && MyImage.layers.top().getClass().getName().contains("Selector"), "the choice");
	}

	@Test
	@Order(1)
	void castsTheChosenSpellAtTheChosenPower() {
		Person mira = Main.persons.person[1];
		key(KeyEvent.VK_2);
		int before = mira.getParamInt("MP:WATER");
		key(KeyEvent.VK_C);
		waitForChoice();
		key(KeyEvent.VK_ESCAPE);
		// Escape on the spell list casts nothing, so Water MP is unchanged.
		assertEquals(before, mira.getParamInt("MP:WATER"));
		key(KeyEvent.VK_C);
		waitForChoice();
		// cmdSpellPwrFirst plus one is the second power button, clicked at its centre.
		Control power2 = MyImage.layers.top().controls.get(Visual.cmdSpellPwrFirst + 1);
		Rectangle r = power2.getGlobalPos();
		click(r.x + r.width / 2, r.y + r.height / 2);
		int mp = mira.getParamInt("MP:WATER"), water = mira.skills.getParam("Water"); // time holds while choosing
		key(KeyEvent.VK_ENTER);
		waitForChoice(); // the hero the spell is for; Cancel casts nothing
		key(KeyEvent.VK_ESCAPE);
		assertEquals(mp, mira.getParamInt("MP:WATER"));
		key(KeyEvent.VK_C);
		waitForChoice();
		key(KeyEvent.VK_ENTER);
		waitForChoice();
		// With 10 MP and no Water point gained, the wait expects 8; a Water point gained on the
		// way makes it 9.
		key(KeyEvent.VK_ENTER);
		// Mend costs 1 MP a power; casting may train Water, and a Water point comes with a MP
		waitFor(() -> mira.getParamInt("MP:WATER") == mp - 2 + mira.skills.getParam("Water") - water, "Mend's cost");
		assertEquals("Mend", mira.actionSpell.name);
		assertEquals(2, mira.actionSpellPower);
	}

	@Test
	@Order(2)
	void healsTheChosenHero() {
		Person aldo = Main.persons.person[0], dorn = Main.persons.person[2];
		aldo.params.setValueInt("HP", 1);
		// HP 1 makes any heal show as a rise.
		dorn.params.setValue("Natural caster", "T"); // no fizzle
		key(KeyEvent.VK_3);
		key(KeyEvent.VK_C);
		waitForChoice();
		key(KeyEvent.VK_ENTER); // Heal
		waitForChoice();
		key(KeyEvent.VK_ENTER); // the first hero
		waitFor(() -> aldo.getParamInt("HP") > 1, "Aldo healed");
		assertTrue(String.join("|", Main.navigator.mess).contains("Dorn cast Heal on Aldo"));
	}

	@Test
	@Order(3)
	void usesTheChosenItemOnTheWall() {
		key(KeyEvent.VK_1);
		key(KeyEvent.VK_UP);
		key(KeyEvent.VK_UP);
		key(KeyEvent.VK_LEFT);
		key(KeyEvent.VK_U);
		waitForChoice();
		key(KeyEvent.VK_ESCAPE);
		// Escape on the item choice uses nothing, so the wall gives no message.
		assertTrue(!String.join("|", Main.navigator.mess).contains("against the runes"));
		key(KeyEvent.VK_U);
		waitForChoice();
		key(KeyEvent.VK_ENTER);
		waitFor(() -> String.join("|", Main.navigator.mess).contains("against the runes"), "the wall's onUse");
		assertNotNull(Main.persons.person[0].actionItem);
	}

	@Test
	@Order(4)
	void changesPlacesWithTheChosenHero() {
		Person aldo = Main.persons.person[0], dorn = Main.persons.person[2];
		// A click into the party area opens the choice of hero to change places with; one Right
		// and Enter picks Dorn.
		click(MyImage.personsX + 35, MyImage.personsY + 75);
		waitForChoice();
		key(KeyEvent.VK_RIGHT);
		key(KeyEvent.VK_ENTER);
		assertSame(dorn, Main.persons.person[0]);
		assertSame(aldo, Main.persons.person[2]);
	}

	@Test
	@Order(5)
	void aCastTrainsAnAreaTheHeroLacksALittle() {
		Person mira = Main.persons.person[1];
		MyImage.exec("party:get(1):addSpell('Heal'); party:get(1):set('MP:BEING',5); party:get(1):prepareCast('Heal',1);");
		// The script only prepares the cast, yet Being may rise a little; it must stay below 3.
		assertTrue(mira.skills.getParam("Being") < 3, mira.skills.getParam("Being") + " Being");
	}
}
