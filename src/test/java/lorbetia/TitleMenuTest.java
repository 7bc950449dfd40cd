/*
 * Starts the game and checks the title menu. It must be the top layer, and the window title must
 * end with the version string. The button labels must read in order, and Shift+Tab must move focus
 * to the last control in the list.
 */
package lorbetia;

import lorbetia.system.Main;
import lorbetia.visual.ButtonGr;
import lorbetia.visual.Buttons;
import org.junit.jupiter.api.Test;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TitleMenuTest {

	@Test
	void startsToTheTitleMenu() {
		GameDriver.start();
		GameDriver.waitFor(() -> Main.mainMenu.visible, "the title menu");
		assertSame(Main.mainMenu, MyImage.layers.top());
		assertTrue(MyImage.fa.getTitle().endsWith(MyImage.vers));
		Buttons set = Main.mainMenu.controls;
		String entries = "";
		// Only ButtonGr labels are joined, each followed by a semicolon, so any other controls in
		// the list do not change the expected string.
		for (Object c : set.list)
			if (c instanceof ButtonGr) entries += ((ButtonGr) c).text + ";";
		assertEquals("Start new game;Load game;Game credits;Quit game;", entries);
		// Shift+Tab with nothing focused yet wraps to the last item
		GameDriver.key(KeyEvent.VK_TAB, InputEvent.SHIFT_DOWN_MASK);
		assertEquals(set.list.size() - 1, set.focused);
	}
}
