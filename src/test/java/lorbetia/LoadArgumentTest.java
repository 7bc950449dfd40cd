package lorbetia;

import lorbetia.system.Main;
import lorbetia.system.Persons;
import org.junit.jupiter.api.Test;

import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import static lorbetia.GameDriver.key;
import static lorbetia.GameDriver.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LoadArgumentTest {

	/**
	 * A fresh start with LOAD goes past the title menu into the quick save that SaveLoadTest
	 * writes (kept as src/test/resources/quick.sav): the vaults, 10 gold, the potion carried, the
	 * door of the upper halls open.
	 */
	@Test
	void loadStartsInTheSavedGame() throws Exception {
		new File(MyImage.savesDir).mkdirs();
		Files.copy(LoadArgumentTest.class.getResourceAsStream("/quick.sav"), Paths.get(MyImage.savesDir + MyImage.quickSave),
				StandardCopyOption.REPLACE_EXISTING);
		GameDriver.start("LOAD");
		View view = Main.view;
		waitFor(() -> MyImage.inGame, "the loaded game");
		assertFalse(Main.mainMenu.visible);
		assertTrue(view.map.name.endsWith("level1.map"), view.map.name);
		assertEquals("3,1,1", view.posX + "," + view.posY + "," + view.dir);
		assertEquals(10, Persons.gold);
		assertTrue(SaveLoadTest.carried().contains("Healing Potion"), SaveLoadTest.carried());
		key(KeyEvent.VK_RIGHT);
		key(KeyEvent.VK_UP);
		waitFor(() -> view.map.name.endsWith("level0.map"), "the first map");
		assertTrue(view.map.canGoThrough(1, 3, 2), "the wooden door is open");
	}
}
