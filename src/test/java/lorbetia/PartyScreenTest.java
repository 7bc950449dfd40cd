package lorbetia;

import lorbetia.system.CreatePerson;
import lorbetia.system.Item;
import lorbetia.system.Main;
import lorbetia.system.Person;
import lorbetia.visual.Visual;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer.OrderAnnotation;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import java.awt.event.KeyEvent;

import static lorbetia.GameDriver.click;
import static lorbetia.GameDriver.key;
import static lorbetia.GameDriver.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Start new game opens the party screen with the ready party of four in the slots. */
@TestMethodOrder(OrderAnnotation.class)
class PartyScreenTest {

	@BeforeAll
	static void openPartyScreen() {
		GameDriver.startWithParty();
		waitFor(() -> Main.mainMenu.visible, "the title menu");
		key(KeyEvent.VK_ENTER);
		waitFor(() -> CreateParty.cp != null && CreateParty.cp.visible, "the party screen");
	}

	@Test
	@Order(1)
	void theWizardCreatesAPixieMage() {
		key(KeyEvent.VK_INSERT);
		waitFor(() -> CreatePerson.cp != null && CreatePerson.cp.visible, "the hero wizard");
		Person p = CreatePerson.cp.person;
		key(KeyEvent.VK_ENTER);
		assertEquals(-1, p.race, "Next is refused while the name is empty");
		click(300, 390); // the name field
		key(KeyEvent.VK_A);
		key(KeyEvent.VK_N);
		key(KeyEvent.VK_N);
		key(KeyEvent.VK_ENTER);
		click(470, 190); // the sixth race, Pixie: female only, and Mage is always the first profession open
		key(KeyEvent.VK_ENTER);
		key(KeyEvent.VK_ENTER);
		key(KeyEvent.VK_ENTER);
		assertEquals(1, p.prof);
		spend(p, "ATTRIBUTES", 382, 101); // INT +
		spend(p, "RESISTS", 582, 41); // Physical +
		key(KeyEvent.VK_ENTER);
		spend(p, "Weapons", 283, 41); // each area's first skill +
		spend(p, "Physical", 574, 41);
		spend(p, "Magical", 283, 218);
		spend(p, "Education", 574, 218);
		key(KeyEvent.VK_ENTER);
		assertTrue(CreatePerson.cp != null && CreatePerson.cp.visible, "the Spells page follows the skills");
		click(343, 195); // the second book, Spark
		key(KeyEvent.VK_ENTER);
		waitFor(() -> CreatePerson.cp == null, "the wizard to close");
		assertEquals(1, CreateParty.cp.mainList.size());
		assertEquals("ann", p.name);
		assertEquals("F", p.getParam("SEX"));
		String items = "";
		for (Item i : p.inventory.items)
			if (i != null) items += i.getParam("name", i.itemDef.name) + ";"; // the robes are not identified yet
		assertTrue(items.contains("Robe (U);Robe (L);"), items);
		assertTrue(items.contains("Book of Spark;") && !items.contains("Book of Mend;"), items);
	}

	/** Clicks the "+" at x, y until the hero's ADD:what points are spent. */
	static void spend(Person p, String what, int x, int y) {
		for (int ci = 0; ci < 9 && p.getParamInt("ADD:" + what) > 0; ci++)
			click(x, y);
		assertEquals(0, p.getParamInt("ADD:" + what), what);
	}

	@Test
	@Order(2)
	void editDropAndTheSlots() {
		Person ann = (Person) CreateParty.cp.mainList.get(0);
		String face = ann.getParam("ICON");
		key(KeyEvent.VK_E);
		waitFor(() -> CreateParty.fc != null && CreateParty.fc.visible, "the face chooser");
		assertEquals(face, CreateParty.fc.getFace()); // already open: no choice yet, the old face
		click(420, 243); // the fourth face
		click(100, 472); // the name field
		key(KeyEvent.VK_E);
		key(KeyEvent.VK_ENTER);
		assertEquals("anne", ann.name);
		assertNotEquals(face, ann.getParam("ICON"));

		assertEquals(4, Main.persons.count);
		key(KeyEvent.VK_2); // slot 1: Remove
		key(KeyEvent.VK_3); // slot 2: Remove
		assertEquals(2, Main.persons.count);
		assertEquals(3, CreateParty.cp.mainList.size());
		assertFalse(CreateParty.cp.controls.get(Visual.cmdOk).enabled, "Start game needs three heroes");
		key(KeyEvent.VK_3); // slot 2: Add the selected hero back
		assertEquals(3, Main.persons.count);
		assertTrue(CreateParty.cp.controls.get(Visual.cmdOk).enabled);

		click(300, 48); // the first hero of the list
		key(KeyEvent.VK_DELETE);
		assertFalse(CreateParty.cp.mainList.contains(ann));
		assertEquals(1, CreateParty.cp.mainList.size());
	}

	@Test
	@Order(3)
	void cancelWithAnEmptyPartyLeavesStartNewGameWorking() {
		key(KeyEvent.VK_3); // slots 2 to 4: Remove
		key(KeyEvent.VK_4);
		key(KeyEvent.VK_5);
		assertEquals(0, Main.persons.count);
		key(KeyEvent.VK_ESCAPE); // Cancel saves the empty party
		waitFor(() -> Main.mainMenu.visible, "the title menu");
		key(KeyEvent.VK_ENTER);
		waitFor(() -> CreateParty.cp != null && CreateParty.cp.visible, "the party screen again");
		assertEquals(4, CreateParty.cp.mainList.size());
		key(KeyEvent.VK_2);
		key(KeyEvent.VK_3);
		key(KeyEvent.VK_4);
		key(KeyEvent.VK_ENTER);
		waitFor(() -> MyImage.inGame, "the game");
	}
}
