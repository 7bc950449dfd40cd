/*
 * These tests check the ways to the credits and the way from the vaults back to the title. They
 * run in a fixed order on one game, which is started once, and each test relies on where the
 * previous one left off. The first test runs while the game is on, the second walks to the exit
 * and ends on the title, and the last two start from that title.
 */
package lorbetia.visual;

import lorbetia.GameDriver;
import lorbetia.MyImage;
import lorbetia.system.Main;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer.OrderAnnotation;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import java.awt.event.KeyEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import static lorbetia.GameDriver.click;
import static lorbetia.GameDriver.key;
import static lorbetia.GameDriver.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Both Game credits buttons, the way out of the vaults back to the title, and Load game there. */
@TestMethodOrder(OrderAnnotation.class)
class GameEndTest {

	/**
	 * The in-game credits must begin with GAME and the title credits with GENERAL, and GAME must
	 * not appear at all on the title.
	 */
	static final String GAME = "#yLorbetia - The Old Mine", GENERAL = "#yLorbetia";

	@BeforeAll
	static void start() {
		// Removing the quick save first means the Load game test on the title runs without that
		// file.
		new File(MyImage.savesDir + MyImage.quickSave).delete();
		GameDriver.newGame();
	}

	/** Waits for the rolling credits, checks their first line, and closes them with Ok. */
	static void creditsRollFrom(String first) {
		waitFor(() -> MyImage.credits.visible, "the credits");
		assertEquals(first, MyImage.credits.lines.get(0));
		assertTrue(MyImage.credits.lines.contains("#bThank you for playing."));
		// This is the screen point where the Ok button is expected.
		click(610, 465);
		waitFor(() -> !MyImage.credits.visible, "the credits to close");
	}

	@Test
	@Order(1)
	void gameCreditsInTheGameShowTheGameFirst() {
		// Escape opens the menu over the running game and C picks Game credits. Afterwards the
		// menu stays up with the game still running, and a second Escape closes it.
		key(KeyEvent.VK_ESCAPE);
		key(KeyEvent.VK_C);
		creditsRollFrom(GAME);
		assertTrue(Main.mainMenu.visible && MyImage.inGame);
		key(KeyEvent.VK_ESCAPE);
		assertTrue(Main.view.visible && !Main.mainMenu.visible);
	}

	@Test
	@Order(2)
	void theWayOutEndsTheGameWithCreditsAndTheTitle() {
		// Standard error is captured so that any exception printed during the walk fails the test
		// at the end.
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		PrintStream stderr = System.err;
		System.setErr(new PrintStream(err, true));
		// Backdating by a second allows for coarse file timestamps, so a save written during the
		// walk still compares as newer.
		long before = System.currentTimeMillis() - 1000;
		// These thirteen moves lead from the start to the exit.
		int[] way = { KeyEvent.VK_RIGHT, KeyEvent.VK_UP, KeyEvent.VK_UP, KeyEvent.VK_LEFT, KeyEvent.VK_LEFT, KeyEvent.VK_UP,
				KeyEvent.VK_UP, KeyEvent.VK_RIGHT, KeyEvent.VK_UP, KeyEvent.VK_UP, KeyEvent.VK_UP, KeyEvent.VK_RIGHT, KeyEvent.VK_UP };
		for (int k : way)
			key(k);
		waitFor(() -> Main.dialog.visible, "the onEnd words");
		assertNull(Main.dialog.icon, "a dialog opened with no icon has none");
		assertTrue(MyImage.gameOver && !MyImage.inGame);
		assertTrue(Main.persons.finishedGames.contains("lorbetia"));
		assertFalse(Main.persons.params.hasValue("MAP"));
		assertTrue(new File(MyImage.savesDir + "primary.party").lastModified() >= before);
		// Enter closes the end words, which rolls the game credits and then shows the title.
		key(KeyEvent.VK_ENTER);
		creditsRollFrom(GAME);
		waitFor(() -> Main.mainMenu.visible, "the title menu");
		assertSame(Main.mainMenu, MyImage.layers.top());
		assertFalse(Main.view.visible);
		System.setErr(stderr);
		// The captured text doubles as the failure message, so any trace shows in the report.
		assertFalse(err.toString().contains("Exception"), err.toString());
	}

	@Test
	@Order(3)
	void gameCreditsOnTheTitleShowTheGeneralOnes() {
		key(KeyEvent.VK_C);
		creditsRollFrom(GENERAL);
		assertFalse(MyImage.credits.lines.contains(GAME));
		assertSame(Main.mainMenu, MyImage.layers.top());
	}

	@Test
	@Order(4)
	void loadGameWithNoSaveOnTheTitleTellsAndComesBack() {
		key(KeyEvent.VK_L);
		// The top layer is cast to FramedLayer so the test can wait until its caption reads Load
		// game.
		waitFor(() -> "Load game".equals(((FramedLayer) MyImage.layers.top()).caption), "the message box");
		key(KeyEvent.VK_ENTER);
		waitFor(() -> Main.mainMenu.visible, "the title menu");
		assertSame(Main.mainMenu, MyImage.layers.top());
	}
}
