/*
 * Plays one new game, started by GameDriver.newGame, through key presses and clicks that
 * GameDriver posts to Main.onEvent before it waits for the game thread to be idle. All tests share
 * that game and the View read once at start, so the @Order values matter: each test begins where
 * the previous one left the party, at the square and facing its last assertAt checked. Results are
 * read from the view's fields, its automap data and its drawn buffer.
 */
package lorbetia;

import lorbetia.system.Main;
import lorbetia.visual.ScrollGr;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer.OrderAnnotation;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import static lorbetia.GameDriver.key;
import static lorbetia.GameDriver.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** A new game from the title menu, played on the first map and the stairs. */
@TestMethodOrder(OrderAnnotation.class)
class DungeonTest {

	/**
	 * Main.view as it stood once the first map was loaded; every test reads the position, the map
	 * and the buffer through it.
	 */
	static View view;

	@BeforeAll
	static void startNewGame() {
		GameDriver.newGame();
		view = Main.view;
	}

	/**
	 * Joins x, y and direction into one string, so a failure shows all three at once, e.g.
	 * expected 1,1,0 but was 1,2,0.
	 */
	static void assertAt(int x, int y, int dir) {
		assertEquals(x + "," + y + "," + dir, view.posX + "," + view.posY + "," + view.dir);
	}

	@Test
	@Order(1)
	void startsOnTheStartSquare() {
		assertTrue(view.map.name.endsWith("lorbetia.game/maps/level0.map"), view.map.name);
		// The start square is 1,0 with direction 0; every later move in this class counts from
		// here.
		assertAt(1, 0, 0);
		assertEquals(4, Main.persons.count);
		assertTrue(Main.persons.personsIcons.visible && view.visible);
		// The welcome text is polled over all message lines joined with |, since it need not be
		// there as soon as the map is.
		waitFor(() -> String.join("|", Main.navigator.mess).contains("Welcome to Lorbetia!"), "the onStart message");
		// left wall, ceiling and floor of the corridor, then the end of the view
		for (int[] p : new int[][] { { 20, 150 }, { 300, 10 }, { 300, 290 } })
			assertNotEquals(0, view.buffer.getRGB(p[0], p[1]) & 0xffffff, p[0] + "," + p[1]);
	}

	@Test
	@Order(2)
	void arrowsStepTurnStrafeAndRun() {
		// Up from 1,0 facing 0 gives 1,1, so moving forward in direction 0 raises y by one.
		key(KeyEvent.VK_UP);
		assertAt(1, 1, 0);
		// Shift turns Left into a sideways step rather than a turn, so the facing stays 0 even
		// where the wall blocks the step.
		key(KeyEvent.VK_LEFT, InputEvent.SHIFT_DOWN_MASK);
		assertAt(1, 1, 0); // a solid wall
		key(KeyEvent.VK_UP, InputEvent.SHIFT_DOWN_MASK);
		assertAt(1, 2, 0);
		// Down steps back to 1,1, and Right turns on the spot to direction 1, as the next check
		// shows.
		key(KeyEvent.VK_DOWN);
		key(KeyEvent.VK_RIGHT);
		assertAt(1, 1, 1);
		key(KeyEvent.VK_UP);
		assertAt(1, 1, 1); // a solid wall
		// Facing 1, a sideways step to the right lowers y from 1 to 0.
		key(KeyEvent.VK_RIGHT, InputEvent.SHIFT_DOWN_MASK);
		assertAt(1, 0, 1);
		// Turning back to direction 0 on the start square leaves the position the later tests
		// start from.
		key(KeyEvent.VK_LEFT);
		assertAt(1, 0, 0);
	}

	@Test
	@Order(3)
	void numberKeysSelectAHero() {
		// Key 3 selects the third hero, index 2 of the person array.
		key(KeyEvent.VK_3);
		assertSame(Main.persons.person[2], Main.persons.sel);
		key(KeyEvent.VK_6); // nobody in the sixth place
		assertEquals(2, Main.persons.selected);
		key(KeyEvent.VK_1);
		assertEquals(0, Main.persons.selected);
	}

	@Test
	@Order(4)
	void theAutomapShowsWhereThePartyWas() {
		key(KeyEvent.VK_M);
		assertSame(Main.mapViewer, MyImage.layers.top());
		// Both entries must be nonzero only because the movement test walked over these squares
		// first.
		assertTrue(view.mapping.data[1][2][4] != 0 && view.mapping.data[1][0][4] != 0, "explored squares");
		assertEquals("The Old Mine: upper halls", view.mapping.title);
		// on a map wider than a page, a click right of the thumb scrolls a page to the right
		ScrollGr scr = Main.mapViewer.horScr;
		// With the thumb at 0, the click 20 pixels inside the bar's right end lands right of the
		// thumb, and the expected position 28 equals the last value set here.
		scr.setVals(0, 100, 28);
		// getGlobalPos gives layer coordinates, the same ones GameDriver.click takes before it
		// adds Layers.screenMove.
		Rectangle r = scr.getGlobalPos();
		GameDriver.click(r.x + r.width - 20, r.y + 5);
		assertEquals(28, scr.getPosScr());
		// Escape must hand the screen back to the 3D view, which the stairs test drives next.
		key(KeyEvent.VK_ESCAPE);
		assertTrue(!Main.mapViewer.visible && view.visible);
	}

	@Test
	@Order(5)
	void aFloorTileMirroredAfterTheFloorIsBuiltKeepsTheFloorSize() {
		// The input is 40x30, yet the result must be sizex wide and half of sizey high, so the
		// tile's own size must not carry into the output.
		Image floor = MyImage.dImage.fastTransformImage(new BufferedImage(40, 30, BufferedImage.TYPE_INT_ARGB), "LM", false);
		assertEquals(MyImage.sizex + "x" + MyImage.sizey / 2, floor.getWidth(null) + "x" + floor.getHeight(null));
	}

	@Test
	@Order(6)
	void theStairsLeadDownAndBack() {
		// From 1,0 facing 0, a right turn and two steps reach the stairs; the map name is polled,
		// since the level change is checked only by its result.
		key(KeyEvent.VK_RIGHT);
		key(KeyEvent.VK_UP);
		key(KeyEvent.VK_UP);
		waitFor(() -> view.map.name.endsWith("level1.map"), "the second map");
		assertAt(3, 1, 1);
		// Turning right from 1 and one step take the stairs up again, coming out at 2,0 facing 3.
		key(KeyEvent.VK_RIGHT);
		key(KeyEvent.VK_UP);
		waitFor(() -> view.map.name.endsWith("level0.map"), "the first map again");
		assertAt(2, 0, 3);
	}

	@Test
	@Order(7)
	void anAutomapSavedForAnotherSizeFitsTheLevel() throws IOException {
		// The first level's automap file is copied over the second's, so the next descent loads an
		// automap saved for a level of another size.
		Path temp = Paths.get(MyImage.tempSaveDir); // the upper halls' 6x7 automap as the vaults' one
		Files.copy(temp.resolve("level0.am"), temp.resolve("level1.am"), StandardCopyOption.REPLACE_EXISTING);
		// Two right turns from facing 3 give facing 1, and one step takes the stairs; arriving at
		// 3,1 as before shows the wrong-sized automap did not stop the level from loading.
		key(KeyEvent.VK_RIGHT);
		key(KeyEvent.VK_RIGHT);
		key(KeyEvent.VK_UP);
		waitFor(() -> view.map.name.endsWith("level1.map"), "the second map");
		assertAt(3, 1, 1);
	}
}
