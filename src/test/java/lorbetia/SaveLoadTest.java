/*
 * Checks quick save (F2) and quick load (F3) in a DEBUG game through five ordered tests on the
 * same game. A load with no save file only posts a message. A save on level1 brings back place,
 * gold, time, the taken item and the open door after a walk away. A non-ASCII name and the chosen
 * spell come back, and a load with dead heroes selects a living one. A small inventory is written
 * and read through a multi-saver stream. Deleting the old quick save first lets the first test
 * find no file.
 */
package lorbetia;

import lorbetia.io.FileInputEx;
import lorbetia.io.FileOutputEx;
import lorbetia.io.Params;
import lorbetia.io.Saver;
import lorbetia.system.Inventory;
import lorbetia.system.Item;
import lorbetia.system.Main;
import lorbetia.system.Person;
import lorbetia.system.Persons;
import lorbetia.system.Spells;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer.OrderAnnotation;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;

import static lorbetia.GameDriver.click;
import static lorbetia.GameDriver.key;
import static lorbetia.GameDriver.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Quick save (F2) and quick load (F3) in a DEBUG game, where the key 3 (Macro2) earns 10 gold.
 * The save written here is the one src/test/resources/quick.sav holds for LoadArgumentTest.
 */
@TestMethodOrder(OrderAnnotation.class)
class SaveLoadTest {

	static View view;

	@BeforeAll
	static void start() {
		new File(MyImage.savesDir + MyImage.quickSave).delete();
		GameDriver.startWithParty("DEBUG");
		waitFor(() -> MyImage.inGame, "the game");
		view = Main.view;
	}

	static void keys(int... codes) {
		for (int c : codes)
			key(c);
	}

	static void assertAt(String map, int x, int y, int dir) {
		assertTrue(view.map.name.endsWith(map + ".map"), view.map.name);
		assertEquals(x + "," + y + "," + dir, view.posX + "," + view.posY + "," + view.dir);
	}

	static String carried() {
		String items = "";
		for (Item i : Main.persons.person[0].inventory.items)
			if (i != null) items += i.getName() + ";";
		return items;
	}

	@Test
	@Order(1)
	void quickLoadWithNoSaveTellsAndThePlayGoesOn() {
		key(KeyEvent.VK_F3);
		assertTrue(String.join("|", Main.navigator.mess).contains("Save game quick.sav doesn't exists."));
		key(KeyEvent.VK_UP);
		assertAt("level0", 1, 1, 0);
	}

	@Test
	@Order(2)
	void quickSaveAndLoadRestoreTheGame() {
		String taken = view.map.mapItems.actual[0].getName();
		click(13, 445); // the lowest item on the floor list, then onto the leader's face
		click(60, 410);
		assertTrue(carried().contains(taken), carried());
		keys(KeyEvent.VK_UP, KeyEvent.VK_UP);
		click(300, 150); // the wooden door to the north opens
		keys(KeyEvent.VK_DOWN, KeyEvent.VK_DOWN, KeyEvent.VK_DOWN, KeyEvent.VK_RIGHT, KeyEvent.VK_UP, KeyEvent.VK_UP);
		waitFor(() -> view.map.name.endsWith("level1.map"), "the second map");
		// Gold reads 10 after a single press, so the party starts this game with none.
		key(KeyEvent.VK_3);
		assertEquals(10, Persons.gold);
		// Days times minInDay plus the minutes gives one count of minutes, so a day change between
		// save and load still compares right.
		int minutes = Main.persons.timerDay * MyImage.minInDay + Main.persons.timerMin;
		key(KeyEvent.VK_F2);
		assertTrue(new File(MyImage.savesDir + MyImage.quickSave).isFile());

		// After the save a second press brings gold to 20 and the party walks back to level0, so
		// the load has something to undo.
		keys(KeyEvent.VK_3, KeyEvent.VK_RIGHT, KeyEvent.VK_UP);
		waitFor(() -> view.map.name.endsWith("level0.map"), "the first map");
		// The time of day now lies beyond the saved minute plus one step, showing time moved on
		// before the load.
		assertTrue(Main.persons.timerMin > minutes % MyImage.minInDay + MyImage.timeToMove);
		key(KeyEvent.VK_F3);
		assertAt("level1", 3, 1, 1);
		// 10, not 20, shows the second macro's gold was undone.
		assertEquals(10, Persons.gold);
		// the load puts the party on its square as a step does
		assertEquals(minutes, Main.persons.timerDay * MyImage.minInDay + Main.persons.timerMin, MyImage.timeToMove);
		assertTrue(carried().contains(taken), carried());

		keys(KeyEvent.VK_RIGHT, KeyEvent.VK_UP);
		waitFor(() -> view.map.name.endsWith("level0.map"), "the first map");
		assertTrue(view.mapping.data[1][3][4] != 0, "the automap keeps the door square");
		keys(KeyEvent.VK_UP, KeyEvent.VK_RIGHT, KeyEvent.VK_UP);
		// Two items remain on that floor, the one taken before the save not coming back.
		assertEquals(2, view.map.mapItems.actualCount, "the taken item stays taken");
		keys(KeyEvent.VK_UP, KeyEvent.VK_UP, KeyEvent.VK_UP);
		assertAt("level0", 1, 4, 0); // through the open door
	}

	/**
	 * A name beyond ASCII and the chosen spell come back from a quick save, and the spell leaves the
	 * params; the coded file ends at its end; a text file keeps such a name too.
	 */
	@Test
	@Order(3)
	void filesKeepTextBeyondAsciiAndEndAtTheirEnd() throws IOException {
		Person mira = Main.persons.person[1];
		mira.name = "Zoë";
		mira.actionSpell = Spells.get("Spark");
		keys(KeyEvent.VK_F2, KeyEvent.VK_F3);
		// The load replaces the Person objects, so the hero is fetched again before reading.
		mira = Main.persons.person[1];
		assertEquals("Zoë", mira.name);
		assertEquals(Spells.get("Spark"), mira.actionSpell);
		assertFalse(mira.params.hasValue("actionSpell"));

		String save = MyImage.savesDir + MyImage.quickSave;
		FileInputEx in = Saver.openMultiSaver(save);
		// After the header the stream should hold exactly the file's length less the header and
		// four bytes; reading that much and then getting -1 shows nothing follows.
		in.read(new byte[(int) new File(save).length() - Saver.header.length() - 4]);
		assertEquals(-1, in.read());
		in.close();

		Params p = new Params();
		p.setValue("name", "Zoë");
		p.save(MyImage.savesDir + "zoe.params");
		assertEquals("Zoë", Params.load(MyImage.savesDir + "zoe.params").getValue("name"));
	}

	@Test
	@Order(4)
	void aLoadWithTheSelectedAndTheFirstHeroDeadSelectsALivingOne() {
		Main.persons.sel.params.setValueInt("HP", 0);
		Main.persons.person[0].params.setValueInt("HP", 0);
		keys(KeyEvent.VK_F2, KeyEvent.VK_F3);
		// With the selected hero and the first one at 0 HP, the load selects the second.
		assertSame(Main.persons.person[1], Main.persons.sel);
	}

	@Test
	@Order(5)
	void anInventoryOfFewerSlotsComesBackAsSaved() throws IOException {
		Inventory small = new Inventory(Main.persons.person[0], Inventory.height + 11);
		small.createItem("Shirt");
		FileOutputEx out = Saver.createMultiSaver("target/small.inv");
		small.saveToStream(out);
		out.close();
		Inventory back = new Inventory(Main.persons.person[0]);
		back.loadFromStream(Saver.openMultiSaver("target/small.inv"), 1);
		// The slot count comes from the stream, not from the size the inventory was constructed
		// with, and the shirt returns to slot Inventory.height.
		assertEquals(Inventory.height + 11, back.count);
		assertEquals("Shirt", back.items[Inventory.height].itemDef.name);
	}
}
