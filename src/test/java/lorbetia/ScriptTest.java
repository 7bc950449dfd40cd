package lorbetia;

import lorbetia.system.Main;
import lorbetia.system.Persons;
import lorbetia.visual.FramedLayer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer.OrderAnnotation;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import java.awt.event.KeyEvent;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import static lorbetia.GameDriver.key;
import static lorbetia.GameDriver.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The game's script library through the macro keys, in a copy of the game (target/script.game/)
 * where macro1 has a typo and macro2 also speaks in the dialog, then in the panel.
 */
@TestMethodOrder(OrderAnnotation.class)
class ScriptTest {

	static final String GOLD = "The party finds 10 gold in a heap of old bones, rusty nails, broken pots and torn sacks that the rats dragged into this corner.";

	@BeforeAll
	static void start() throws Exception {
		Path params = GameDriver.copyGame("target/script.game").resolve("game.params");
		String s = new String(Files.readAllBytes(params), StandardCharsets.ISO_8859_1)
				.replace("message('Macro 1: '", "messge('Macro 1: '")
				.replace("message('Macro 2: the party finds 10 gold.');",
						"dialog:say('" + GOLD + "'); dialog:setIcon('', 'Gold'); panel:say('STR '.party:[2]:get('STR'));");
		Files.write(params, s.getBytes(StandardCharsets.ISO_8859_1));
		GameDriver.startWithParty("DEBUG", "/GAME=target/script");
	}

	@Test
	@Order(1)
	void aLibraryFunctionRunsAfterAnErrorInAnother() {
		int gold = Persons.gold;
		key(KeyEvent.VK_2);
		waitFor(() -> "Error in code".equals(((FramedLayer) MyImage.layers.top()).caption), "the error box");
		key(KeyEvent.VK_ENTER);
		key(KeyEvent.VK_3);
		waitFor(() -> Main.dialog.visible, "macro2's words");
		assertEquals(gold + 10, Persons.gold);
		String text = ""; // the new icon wraps the words again
		for (int ci = Main.dialog.linesCount - 1; ci >= 0; ci--)
			text += Main.dialog.lines[ci].text.replace("\u0001", "") + " ";
		assertEquals(GOLD, text.replaceAll(" +", " ").trim());
	}

	@Test
	@Order(2)
	void aPartyMemberRunsOnTheNumberedHero() {
		waitFor(() -> Main.panel.visible, "the panel");
		String text = "";
		for (int ci = 0; ci < Main.panel.linesCount; ci++)
			text += Main.panel.lines[ci].text;
		assertEquals("STR " + Main.persons.person[1].getParamInt("STR"), text.trim());
	}

	@Test
	@Order(3)
	void theBoxOnTopClosesFirstAndTheGameGoesOn() {
		assertTrue(Main.dialog.visible);
		key(KeyEvent.VK_ENTER); // the panel's Close
		assertFalse(Main.panel.visible);
		key(KeyEvent.VK_ENTER); // the dialog's Close
		assertFalse(Main.dialog.visible);
		key(KeyEvent.VK_UP);
		assertEquals("1,1", Main.view.posX + "," + Main.view.posY);
	}
}
