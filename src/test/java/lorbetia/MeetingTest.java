package lorbetia;

import lorbetia.gui.Dance;
import lorbetia.gui.Trade;
import lorbetia.system.Beeing;
import lorbetia.system.Inventory;
import lorbetia.system.Item;
import lorbetia.system.Main;
import lorbetia.system.Persons;
import lorbetia.visual.ButtonGr;
import lorbetia.visual.Pager;
import lorbetia.visual.Visual;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer.OrderAnnotation;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.util.Arrays;

import static lorbetia.GameDriver.click;
import static lorbetia.GameDriver.key;
import static lorbetia.GameDriver.waitFor;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The merchant Oswin at level0 5,2 (no monsters on the way): talk, give, trade, leave. */
@TestMethodOrder(OrderAnnotation.class)
class MeetingTest {

	static Meeting meeting;

	@BeforeAll
	static void startNewGame() {
		GameDriver.startWithParty("NOFIGHT");
		waitFor(() -> Main.mainMenu.visible, "the title menu");
		key(KeyEvent.VK_ENTER);
		waitFor(() -> CreateParty.cp != null && CreateParty.cp.visible, "the party screen");
		key(KeyEvent.VK_ENTER);
		waitFor(() -> MyImage.inGame && Main.view.map.name != null, "the first map");
		keys(KeyEvent.VK_UP, KeyEvent.VK_UP, KeyEvent.VK_RIGHT, KeyEvent.VK_UP, KeyEvent.VK_UP, KeyEvent.VK_UP);
		meet();
	}

	static void keys(int... codes) {
		for (int c : codes)
			key(c);
	}

	/** Steps onto 5,2 from the west and closes the greeting. */
	static void meet() {
		key(KeyEvent.VK_UP);
		waitFor(() -> (meeting = MyImage.meeting) != null
				&& dialog().contains("Oswin#Welcome, travellers! I am Oswin. I trade in all kinds of goods. Ask me about the halls or the rats."), "the greeting");
		key(KeyEvent.VK_ENTER);
		assertEquals(Navigator.mdNPC, Main.navigator.actMode);
	}

	/** The lines of the answer panel, oldest first. */
	static String dialog() {
		String s = "";
		for (int i = meeting.answer.linesCount - 1; i >= 0; i--)
			s += meeting.answer.lines[i].text.replace("\u0001", "") + " ";
		return s;
	}

	/** Types a word, says it and returns the answer panel; Ok closes it. */
	static String say(String word) {
		for (char c : word.toCharArray())
			key(Character.toUpperCase(c));
		key(KeyEvent.VK_ENTER);
		waitFor(() -> dialog().contains("Oswin#"), "the answer");
		String s = dialog();
		key(KeyEvent.VK_ENTER);
		return s;
	}

	static String listed() {
		String s = "";
		for (Object w : meeting.tlk.words)
			s += ((lorbetia.system.KnownWords.Word) w).getPlainWord() + " ";
		return s;
	}

	static int count(Beeing who, String item) {
		int n = 0;
		for (Item i : who.inventory.items)
			if (i != null && i.itemDef.name.equals(item)) n++;
		return n;
	}

	@Test
	@Order(1)
	void talksLearnsWordsAndKeepsThemWhenSaved() {
		key(KeyEvent.VK_ENTER);
		assertNotNull(meeting.tlk);
		assertEquals("rats halls trade ", listed());
		assertTrue(say("trade").contains("Aldo#trade Oswin#Press Trade and see what I have. I buy things too."));
		String halls = say("halls");
		assertTrue(halls.contains("Oswin#These halls were a mine once. The stairs down are at the end of the south corridor."), halls);
		assertTrue(say("mine").contains(halls.substring(halls.indexOf("Oswin#"))));
		assertTrue(say("rats").contains("Oswin#The rats in the east corridor bite."));
		assertTrue(say("dragon").contains("Oswin#I know nothing about that."));
		say("name"); // a word of his own, not learnt from an answer
		assertEquals("name stairs mine rats halls trade ", listed());
		// Cancel, Leave, quick save, and back
		keys(KeyEvent.VK_ESCAPE, KeyEvent.VK_ESCAPE);
		waitFor(() -> MyImage.meeting == null, "the leave");
		keys(KeyEvent.VK_F2, KeyEvent.VK_DOWN);
		meet();
		key(KeyEvent.VK_ENTER);
		assertFalse(say("stairs").contains("golem"));
		assertEquals("golem name stairs mine rats halls trade ", listed());
		Rectangle r = meeting.tlk.listBox.getGlobalPos();
		click(r.x + 10, r.y + 5);
		assertEquals("golem", meeting.tlk.input.text);
		// the quick load brings back the words saved with the party
		keys(KeyEvent.VK_ESCAPE, KeyEvent.VK_ESCAPE);
		waitFor(() -> MyImage.meeting == null, "the leave");
		key(KeyEvent.VK_F3);
		waitFor(() -> Main.persons.knownWords.get("golem") == null, "the saved words");
		key(KeyEvent.VK_DOWN);
		meet();
		key(KeyEvent.VK_ENTER);
		assertEquals("name stairs mine rats halls trade ", listed());
	}

	@Test
	@Order(2)
	void givesTheChosenItem() {
		int gold = Persons.gold;
		key(KeyEvent.VK_F2);
		waitFor(() -> MyImage.layers.top().getClass().getName().contains("Selector"), "the item choice");
		key(KeyEvent.VK_ENTER); // the first item, the shirt
		waitFor(() -> dialog().contains("Thank you! Take these 5 gold pieces for it. Party has gived Shirt to Oswin"), "the thanks");
		assertEquals(gold + 5, Persons.gold);
		assertEquals(0, count(Main.persons.person[0], "Shirt"));
		assertEquals(1, count(meeting.npc, "Shirt"));
		keys(KeyEvent.VK_ENTER, KeyEvent.VK_ESCAPE);
	}

	@Test
	@Order(3)
	void buysSellsAndIsRefusedForGold() {
		Beeing aldo = Main.persons.person[0], oswin = meeting.npc;
		key(KeyEvent.VK_T);
		Trade trade = (Trade) MyImage.layers.top();
		int gold = Persons.gold, his = oswin.getParamInt("gold");
		// his provision 20 is 20*100/101 = 19%; the armour he does not know goes for 20 at most
		for (Item i : oswin.inventory.items)
			if (i != null && i.itemDef.name.equals("Plate mail")) assertEquals(20, i.price);
		keys(KeyEvent.VK_END, KeyEvent.VK_ENTER); // the dearest, the short bow: 40 + 19% = 47
		assertEquals(gold - 47, Persons.gold);
		assertEquals(his + 47, oswin.getParamInt("gold"));
		assertEquals(1, count(aldo, "Short bow"));
		assertEquals(0, count(oswin, "Short bow"));
		keys(KeyEvent.VK_END, KeyEvent.VK_ENTER); // a healing potion, 23: too dear now
		assertEquals(gold - 47, Persons.gold);
		assertEquals(2, count(oswin, "Healing Potion"));
		Rectangle armors = ((Pager) trade.controls.getItem(0)).get(0).get(Trade.cmdFilter + 2).getGlobalPos();
		click(armors.x + 5, armors.y + 5);
		keys(KeyEvent.VK_HOME, KeyEvent.VK_ENTER); // the cheapest armour, the shirt given, 5 + 19% = 5
		assertEquals(gold - 47 - 5, Persons.gold);
		assertEquals(1, count(aldo, "Shirt"));
		ButtonGr doIt = (ButtonGr) trade.controls.get(Visual.cmdYes);
		key(KeyEvent.VK_S);
		assertEquals("Sell", doIt.text);
		keys(KeyEvent.VK_END, KeyEvent.VK_ENTER); // the dearest, the short bow: 40 - 19% = 32
		assertEquals(gold - 47 - 5 + 32, Persons.gold);
		assertEquals(his + 47 + 5 - 32, oswin.getParamInt("gold"));
		assertEquals(1, count(oswin, "Short bow"));
		key(KeyEvent.VK_B);
		assertEquals("Buy", doIt.text);
		key(KeyEvent.VK_ESCAPE); // Done
		assertFalse(trade.visible);
		assertEquals(Navigator.mdNPC, Main.navigator.actMode);
		key(KeyEvent.VK_ESCAPE); // Leave
		waitFor(() -> MyImage.meeting == null, "the leave");
		assertEquals(Navigator.mdGame, Main.navigator.actMode);
	}

	@Test
	@Order(4)
	void aDanceWithEveryRowTakenTakesNoMoreDancers() {
		Dance dance = new Dance(Main.view, Dance.mdSlow);
		for (int i = 0; i < Dance.maxLines; i++)
			assertTrue(dance.addOneDancer(meeting.npc));
		assertFalse(dance.addOneDancer(meeting.npc));
	}

	/** Sets Oswin's last supply day three days back, steps out and in again, and leaves. */
	static void restock(Beeing oswin) {
		oswin.params.setValueInt("supply:lastDay", Main.persons.getGlobalDay() - 3);
		key(KeyEvent.VK_DOWN);
		meet();
		key(KeyEvent.VK_ESCAPE);
		waitFor(() -> MyImage.meeting == null, "the leave");
	}

	@Test
	@Order(5)
	void theRestockKeepsTheWaresThatCannotBeDropped() {
		Beeing oswin = meeting.npc;
		Item[] wares = oswin.inventory.items;
		for (int w = Inventory.height; w < wares.length; w++)
			wares[w] = new Item("Bread|cantBeDroped=T");
		Item[] kept = wares.clone();
		restock(oswin);
		assertArrayEquals(kept, wares);
		for (int w = Inventory.height; w < wares.length - 3; w++)
			wares[w] = new Item("Bread"); // these may go, and new wares come after the last three
		restock(oswin);
		for (int w = wares.length - 3; w < wares.length; w++)
			assertTrue(Arrays.asList(wares).contains(kept[w]));
	}
}
