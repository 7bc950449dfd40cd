/*
 * Plays one new game through the hero inventory. The tests share the party and run in @Order, each
 * relying on items, selection and page left by the one before. The helpers turn backpack indexes,
 * equipment slots and portraits into layer coordinates for GameDriver.click, which waits after
 * each click until the game is idle. Floor items on the first map, equipping, stacks, potions,
 * combining, assaying, spell books, levelling, renaming and full backpacks are checked in turn
 * through the selected hero's Inventory and the layer on top.
 */
package lorbetia;

import lorbetia.system.Inventory;
import lorbetia.system.Item;
import lorbetia.system.Main;
import lorbetia.system.MapItems;
import lorbetia.system.Person;
import lorbetia.system.Persons;
import lorbetia.system.Spells;
import lorbetia.visual.FramedLayer;
import lorbetia.visual.Visual;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer.OrderAnnotation;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import static lorbetia.GameDriver.click;
import static lorbetia.GameDriver.key;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The items of the first map and the hero screens, played through the inventory of a new game. */
@TestMethodOrder(OrderAnnotation.class)
class InventoryTest {

	static final int RIGHT = MouseEvent.BUTTON3;
	static Persons party;
	/**
	 * The inventory screen of the party; its page, spell and assay state are read directly.
	 */
	static Persons.PersonsInventory inv;

	@BeforeAll
	static void startNewGame() {
		GameDriver.newGame();
		party = Main.persons;
		inv = party.personsInventory;
	}

	/**
	 * Always the selected hero's inventory, so it changes when a face click changes the selection.
	 */
	static Inventory items() {
		return party.sel.inventory;
	}

	/**
	 * Portraits are 70 pixels apart from x 58 at y 420: face 2 is at 198, 420.
	 */
	static void face(int i, int button) {
		click(58 + 70 * i, 420, button);
	}

	/**
	 * partPos gives a slot's column and row: columns 190 pixels apart from 57, rows 40 apart from
	 * 42.
	 */
	static void slot(int part) {
		click(57 + 190 * Inventory.partPos[part][0], 42 + 40 * Inventory.partPos[part][1]);
	}

	/** Clicks the backpack cell of the item at index w (the equipment slots come first). */
	static void cell(int w, int button) {
		// The first height indexes are equipment, so the backpack's column 0 starts at index
		// height; w = 2*height + 1 lands in column 1, row 1, at 448, 127.
		click(353 + 95 * (w / Inventory.height - 1), 98 + 29 * (w % Inventory.height), button);
	}

	/**
	 * Finds the index by identity with findItem's result; -1 if no item has the name.
	 */
	static int indexOf(String name) {
		Item it = items().findItem(name);
		for (int w = 0; w < items().count; w++)
			if (items().items[w] == it) return w;
		return -1;
	}

	static void take(String name) {
		// Fails at once if the click left the hand empty.
		cell(indexOf(name), MouseEvent.BUTTON1);
		assertNotNull(items().inHand, name);
	}

	@Test
	@Order(1)
	void picksUpTheFloorItems() {
		MapItems floor = Main.view.map.mapItems;
		key(KeyEvent.VK_UP);
		key(KeyEvent.VK_UP);
		key(KeyEvent.VK_LEFT); // 1,2: the runes hide an amulet
		// Nothing lies on 1,2 until S searches it.
		assertEquals(0, floor.actualCount);
		key(KeyEvent.VK_S);
		GameDriver.waitFor(() -> floor.actualCount == 1, "the amulet");
		key(KeyEvent.VK_RIGHT);
		key(KeyEvent.VK_DOWN); // 1,1: a potion, arrows and a flask
		// Back on 1,1, three items lie in front of the party.
		assertEquals(3, floor.actualCount);
		click(300, 274, RIGHT); // the middle one, from the view to the backpack
		assertNotNull(items().findItem("Arrow"));
		// A left click on the floor item takes it into the hand, not the backpack.
		click(200, 274); // the left one to the hand
		assertEquals("Healing Potion", items().inHand.itemDef.name);
		click(300, 296); // the floor in front: dropped again
		assertNull(items().inHand);
		assertEquals(2, floor.actualCount);
		click(15, 445); // the strip's bottom row
		assertEquals("Healing Potion", items().inHand.itemDef.name);
		// A right click on the first face opens the inventory on page 0.
		face(0, RIGHT);
		assertSame(inv, MyImage.layers.top());
		assertEquals(0, inv.p.actPage);
		// The potion goes into backpack index 18, then a click on the floor list takes the flask,
		// which goes into 19, leaving the floor empty.
		cell(18, MouseEvent.BUTTON1);
		click(57, 301); // the inventory's floor list
		assertEquals("Empty flask", items().inHand.itemDef.name);
		cell(19, MouseEvent.BUTTON1);
		assertEquals(0, floor.actualCount);
		assertNull(items().inHand);
	}

	@Test
	@Order(2)
	void equipsAndRefuses() {
		take("Short sword");
		assertTrue(items().checkItemPos(items().inHand, Inventory.paRight)); // a yellow label
		assertFalse(items().checkItemPos(items().inHand, Inventory.paHead));
		slot(Inventory.paHead); // refused
		assertNull(items().items[Inventory.paHead]);
		// The sword is accepted into the right hand, where checkItemPos allowed it.
		slot(Inventory.paRight);
		assertEquals("Short sword", items().items[Inventory.paRight].itemDef.name);
		take("Shirt");
		slot(Inventory.paChest);
		assertEquals("Shirt", items().items[Inventory.paChest].itemDef.name);
		// With the shirt on, the hero's COVER equals the chest slot's default cover.
		assertEquals(Inventory.defCover[Inventory.paChest], party.sel.getParamInt("COVER"));
		slot(Inventory.paRight); // the sword again, and on to Mira, who has no sword skill
		// With the sword in hand, a click on Mira's face selects her and the sword stays in the
		// hand.
		face(1, MouseEvent.BUTTON1);
		assertSame(party.person[1], party.sel);
		Item sword = items().inHand;
		assertEquals("Short sword", sword.itemDef.name);
		// Mira's right hand refuses the sword, which stays in the hand.
		slot(Inventory.paRight);
		assertNull(items().items[Inventory.paRight]);
		assertSame(sword, items().inHand);
		face(0, MouseEvent.BUTTON1);
		slot(Inventory.paRight);
		assertSame(sword, items().items[Inventory.paRight]);
		// The cloak is made by a script and then taken from the backpack.
		MyImage.exec("$c = createItem('Wool cloak'); $c:placeToInventory();");
		take("Wool cloak");
		slot(Inventory.paRobe);
		assertEquals("Wool cloak", items().items[Inventory.paRobe].itemDef.name);
	}

	@Test
	@Order(3)
	void splitsAndMergesAStack() {
		int w = indexOf("Arrow");
		Item arrows = items().items[w];
		// Each right click moves one arrow into the hand: after two, 2 are in hand and 10 in the
		// stack, so it held 12.
		cell(w, RIGHT);
		cell(w, RIGHT);
		assertEquals(2, items().inHand.getParamInt("count"));
		assertEquals(10, arrows.getParamInt("count"));
		// A left click on the same stack merges the hand back into it.
		cell(w, MouseEvent.BUTTON1);
		assertNull(items().inHand);
		assertEquals(12, arrows.getParamInt("count"));
	}

	@Test
	@Order(4)
	void drinksThePotion() {
		// HP 2 leaves room for the potion to raise it.
		party.sel.params.setValueInt("HP", 2);
		take("Healing Potion");
		click(450, 36); // Use
		assertTrue(party.sel.getParamInt("HP") > 2);
		assertNull(items().inHand);
		assertNull(items().findItem("Healing Potion"));
		MyImage.exec("$b = createItem('Bread'); $b:placeToInventory();");
		take("Bread");
		click(450, 36); // one of the ten is eaten
		assertEquals(9, items().inHand.getParamInt("count"));
		// The rest of the bread goes into the first free cell, so the hand is empty for the next
		// test.
		cell(items().getFreePos(), MouseEvent.BUTTON1);
	}

	@Test
	@Order(5)
	void combinesTheFlaskWithTheHerbs() {
		take("Empty flask");
		// Index 3 * height is the first cell of the backpack's third column by cell's formula.
		cell(3 * Inventory.height, MouseEvent.BUTTON1); // the backpack's third column
		// Escape closes the inventory; the steps then go from 1,1 to 2,0.
		key(KeyEvent.VK_ESCAPE);
		key(KeyEvent.VK_DOWN);
		key(KeyEvent.VK_RIGHT);
		key(KeyEvent.VK_UP); // 2,0: the herbs
		click(300, 274);
		assertEquals("Herbs", items().inHand.itemDef.name);
		face(0, RIGHT);
		click(545, 36); // Combine
		// Herbs in hand on the flask's cell brew a potion there and use both up.
		cell(3 * Inventory.height, MouseEvent.BUTTON1);
		assertNull(items().inHand);
		assertNull(items().items[3 * Inventory.height]); // the flask is gone
		assertNotNull(items().findItem("Healing Potion"));
		MyImage.exec("$f = createItem('Empty flask'); $f:placeToInventory();");
		take("Empty flask"); // the other order: the flask in hand, a click on the herbs
		MyImage.exec("$h = createItem('Herbs'); $h:placeToInventory();");
		assertEquals("Empty flask", items().inHand.itemDef.name, "a script's item goes to the pack, not the hand");
		click(545, 36);
		cell(indexOf("Herbs"), MouseEvent.BUTTON1);
		assertNull(items().inHand);
		assertNull(items().findItem("Herbs"));
		// Counts potions by their count, 1 for an item without it: the one brewed earlier and this
		// one give 2.
		int potions = 0;
		for (Item i : items().items)
			if (i != null && i.itemDef.name.equals("Healing Potion")) potions += i.getParamInt("count", 1);
		assertEquals(2, potions);
	}

	@Test
	@Order(6)
	void assaysAnItem() {
		Item potion = items().findItem("Healing Potion");
		assertEquals("?Item", potion.getName()); // brewed, not identified yet
		take("Healing Potion");
		click(355, 36); // Assay
		// assayed holds the item under study until a click elsewhere clears it.
		assertSame(potion, inv.invP.assayed);
		assertTrue(potion.recognized());
		assertEquals("Healing Potion", potion.getName());
		click(300, 200);
		assertNull(inv.invP.assayed);
	}

	@Test
	@Order(7)
	void readsTheSpellBook() {
		// The potion in hand goes into a free cell before Dorn, face 2, is selected.
		cell(items().getFreePos(), MouseEvent.BUTTON1);
		face(2, MouseEvent.BUTTON1);
		Person dorn = party.sel;
		assertFalse(dorn.hasSpell("Smite"));
		take("Book of Smite");
		click(450, 36); // Use
		assertTrue(dorn.hasSpell("Smite"));
		assertNull(items().inHand);
		// S shows page 3, where the new spell can be selected.
		key(KeyEvent.VK_S);
		assertEquals(3, inv.p.actPage);
		assertTrue(inv.sp.selectSpell(Spells.get("Smite")));
	}

	@Test
	@Order(8)
	void levelsUpAndSpendsThePoints() {
		key(KeyEvent.VK_ESCAPE);
		key(KeyEvent.VK_1);
		Person aldo = party.sel;
		// 100 experience is enough for the Gain control to appear.
		MyImage.exec("leader:addExp(100);");
		face(0, RIGHT);
		assertTrue(inv.controls.get(Visual.cmdGain).visible);
		key(KeyEvent.VK_G);
		assertEquals(2, aldo.getParamInt("LEVEL"));
		assertEquals("New level", ((FramedLayer) MyImage.layers.top()).caption);
		// Enter closes the New level dialog and returns to the inventory on page 1.
		key(KeyEvent.VK_ENTER);
		assertSame(inv, MyImage.layers.top());
		assertEquals(1, inv.p.actPage);
		int str = aldo.getParamInt("STR");
		int points = aldo.getParamInt("ADD:ATTRIBUTES");
		int physical = aldo.getParamInt("RESIST:PHYSICAL");
		// Each click spends one attribute point, as the STR and ADD:ATTRIBUTES checks show.
		click(382, 43); // STR
		assertEquals(str + 1, aldo.getParamInt("STR"));
		assertEquals(points - 1, aldo.getParamInt("ADD:ATTRIBUTES"));
		click(582, 43); // a resist
		assertEquals(1, aldo.getParamInt("RESIST:PHYSICAL") - physical);
		// K shows the skills, where the first weapon skill button is clicked.
		key(KeyEvent.VK_K);
		int hands = aldo.skills.getParam("Hands");
		click(284, 42); // the first weapon skill
		assertEquals(hands + 1, aldo.skills.getParam("Hands"));
		assertEquals(2, aldo.getParamInt("ADD:Weapons"));
	}

	@Test
	@Order(9)
	void changesTheFaceAndTheName() {
		click(50, 10);
		assertSame(inv.fc, MyImage.layers.top());
		click(100, 358); // the name
		// Four backspaces clear Aldo, then b, r, a, n are typed; post sends letter codes as
		// lowercase chars, hence bran.
		for (int k : new int[] { KeyEvent.VK_BACK_SPACE, KeyEvent.VK_BACK_SPACE, KeyEvent.VK_BACK_SPACE, KeyEvent.VK_BACK_SPACE,
				KeyEvent.VK_B, KeyEvent.VK_R, KeyEvent.VK_A, KeyEvent.VK_N })
			key(k);
		click(530, 358); // Ok
		assertEquals("bran", party.sel.name);
		assertEquals("bran", inv.nameLb.lines.get(0));
	}

	@Test
	@Order(10)
	void aDeadHeroTakesNothingFromTheHand() {
		Person mira = party.person[1];
		key(KeyEvent.VK_I);
		take("Arrow");
		// HP 0 makes Mira dead for this click; her HP is restored afterwards.
		mira.params.setValueInt("HP", 0);
		face(1, MouseEvent.BUTTON1);
		assertNotNull(items().inHand);
		assertNull(mira.inventory.inHand);
		mira.params.setValueInt("HP", 10);
	}

	@Test
	@Order(11)
	void aNewItemForATakenSlotGoesToThePackAndAFullPackKeepsTheArms() {
		Inventory aldo = items();
		Item sword = aldo.items[Inventory.paRight];
		// The right hand is taken by the sword, yet createItem still returns the dagger, placed
		// elsewhere in the inventory.
		Item dagger = aldo.createItem("Dagger", Inventory.paRight);
		assertSame(dagger, aldo.findItem("Dagger"));
		// Fills every free cell with shirts until getFreePos reports -1.
		while (aldo.getFreePos() != -1)
			aldo.createItem("Shirt");
		// With no free cell and the hand taken, createItem returns null.
		assertNull(aldo.createItem("Dagger", Inventory.paRight));
		// With the backpack full, disarm leaves the sword in the right hand.
		aldo.disarm();
		assertSame(sword, aldo.items[Inventory.paRight]);
	}
}
