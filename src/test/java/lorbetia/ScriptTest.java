package lorbetia;

import lorbetia.lang.LangRun;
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
import java.time.Duration;

import static lorbetia.GameDriver.key;
import static lorbetia.GameDriver.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The game's script library through the macro keys, in a copy of the game (target/script.game/)
 * where macro1 has a typo in an if's condition and macro2 also speaks in the dialog, then in the
 * panel; then scripts of the language and its library.
 */
@TestMethodOrder(OrderAnnotation.class)
class ScriptTest {

	static final String GOLD = "The party finds 10 gold in a heap of old bones, rusty nails, broken pots and torn sacks that the rats dragged into this corner.";

	@BeforeAll
	static void start() throws Exception {
		Path params = GameDriver.copyGame("target/script.game").resolve("game.params");
		String s = new String(Files.readAllBytes(params), StandardCharsets.ISO_8859_1)
				.replace("message('Macro 1: '", "if (messge()) {} message('Macro 1: '")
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

	/** Runs code as a script, with a time limit as an error box waits for a click, and gives its $t. */
	static String script(String code) {
		assertTimeoutPreemptively(Duration.ofSeconds(20), () -> MyImage.exec(code + " party:setParam('t', $t);"));
		return Main.persons.params.getValue("t");
	}

	@Test
	@Order(4)
	void loopsAndReturnsEndWhereWritten() {
		LangRun.ComLayer layer = MyImage.run.newLayer();
		layer.exec();
		layer.exec(); // refused: it has run
		assertEquals(0, MyImage.run.execLevel);
		assertEquals("30w", script("$i = 0; do ($i < 3) { $i++; } function w() { while (1) { return 'w'; } } "
				+ "function none() { return $none; $i = 9; } $t = $i.exists(none()).w();"));
	}

	@Test
	@Order(5)
	void libraryMembersTakeTheirArguments() {
		assertEquals("00121", script("$h = new hash(); $h:put('a', 'b'); $h:clear(); $l = new list(); $l:put('a'); $l:clear(); "
				+ "$t = $h:count().$l:count().party:[1]:tryNativeEffect(0, 5, 1).map:[map:toPos(2, 1)]:x().map:[map:toPos(2, 1)]:y(); "
				+ "party:[1]:visualEffect(1, 'Ouch');"));
		assertEquals("Ouch", Main.persons.person[0].veText);
	}
}
