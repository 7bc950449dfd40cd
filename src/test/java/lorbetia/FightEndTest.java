/*
 * Starts the game with the ready party and the DEBUG argument, then gives up two fights with End:
 * first the rats, then the bats. Giving up must keep all four heroes alive and remove the rats'
 * area from the map. The bats' area stays, so it can bring a new group.
 */
package lorbetia;

import lorbetia.system.Main;
import org.junit.jupiter.api.Test;

import java.awt.event.KeyEvent;

import static lorbetia.GameDriver.key;
import static lorbetia.GameDriver.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/** Under DEBUG, End gives a fight up and spares the party; a random area given up comes again. */
class FightEndTest {

	static void batsCome() {
		// Walks up and down at most 40 times until MyImage.dance is set; the loop does not fail by
		// itself, and the wait in end does.
		for (int i = 0; i < 40 && MyImage.dance == null; i++)
			key(i % 2 == 0 ? KeyEvent.VK_UP : KeyEvent.VK_DOWN);
	}

	static void end() {
		// Enter and E are sent only once the fight is both shown and started, so they reach the
		// fight screen.
		waitFor(() -> Main.view.fight.visible && Main.view.fight.started, "the fight");
		key(KeyEvent.VK_ENTER);
		key(KeyEvent.VK_E);
		waitFor(() -> !Main.view.fight.visible, "the end of the fight");
	}

	@Test
	void endSparesThePartyAndTheBatsComeAgain() {
		GameDriver.startWithParty("DEBUG");
		waitFor(() -> MyImage.inGame && Main.view.map.name != null, "the first map");
		for (int k : new int[] { KeyEvent.VK_UP, KeyEvent.VK_UP, KeyEvent.VK_RIGHT, KeyEvent.VK_UP, KeyEvent.VK_UP })
			key(k); // the rats at 3,2
		end();
		assertEquals(4, Main.persons.countAlive());
		// The rats' area is removed from the map once its fight is given up.
		assertNull(Main.view.map.monsters.get("rats"));
		key(KeyEvent.VK_UP);
		key(KeyEvent.VK_LEFT);
		batsCome(); // 4,3 and 4,4, one step in two
		end();
		// The random area keeps a spawnCount of 4, and the next call to batsCome finds bats again.
		assertEquals(4, Main.view.map.monsters.get("bats").params.getValueInt("spawnCount", 0));
		batsCome();
		end();
	}
}
