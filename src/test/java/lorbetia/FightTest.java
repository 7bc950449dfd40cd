/*
 * Plays one game with three heroes: the party screen removes the fourth before the start, and the
 * fights run in @Order sequence on the same map. Each test starts where the last one left the
 * party. Scripts passed to MyImage.exec set monster and hero values, so rounds end in a known way.
 * Fight state is read from the shared Fight's visible and started flags, and from pixels drawn in
 * the layer buffer.
 */
package lorbetia;

import lorbetia.system.Beeing;
import lorbetia.system.Main;
import lorbetia.system.MapMonster;
import lorbetia.system.Person;
import lorbetia.system.Persons;
import lorbetia.visual.FramedLayer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer.OrderAnnotation;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.util.stream.IntStream;

import static lorbetia.GameDriver.click;
import static lorbetia.GameDriver.key;
import static lorbetia.GameDriver.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** A party of three fights the rats (win), the bats (run) and the stone golem (death). */
@TestMethodOrder(OrderAnnotation.class)
class FightTest {

	/**
	 * Shared by every test; set once the first map is loaded.
	 */
	static View view;
	static Fight fight;

	@BeforeAll
	static void startWithThreeHeroes() {
		GameDriver.startWithParty();
		waitFor(() -> Main.mainMenu.visible, "the title menu");
		key(KeyEvent.VK_ENTER);
		waitFor(() -> CreateParty.cp != null && CreateParty.cp.visible, "the party screen");
		// Tess is removed, leaving Aldo, Mira and Dorn as persons 0 to 2.
		click(350, 449); // Remove under Tess
		key(KeyEvent.VK_ENTER);
		waitFor(() -> MyImage.inGame && Main.view.map.name != null, "the first map");
		view = Main.view;
		fight = view.fight;
	}

	static void keys(int... codes) {
		for (int c : codes) key(c);
	}

	static void fightStarts() {
		waitFor(() -> fight.visible && fight.started, "the fight");
	}

	/** Round, then Start; waits until the next round may be chosen or the fight is over. */
	static void round() {
		keys(KeyEvent.VK_ENTER, KeyEvent.VK_ENTER);
		// Checking only started would wait for the whole timeout after the last round, when the
		// fight closes instead.
		waitFor(() -> !fight.visible || fight.started, "the end of the round");
	}

	/** The fight lines drawn in the middle of the bottom panel. */
	static boolean linesShown() {
		// Scans a 100x50 block of the layer buffer for any pixel that is not black; the mask drops
		// alpha, so only colour counts.
		for (int x = 300; x < 400; x++)
			for (int y = 310; y < 360; y++)
				if ((Main.layers.buffer.getRGB(x, y) & 0xffffff) != 0) return true;
		return false;
	}

	@Test
	@Order(0)
	void aScriptPutsAMonsterAreaWhereItSays() {
		// The event key names the start square 1,0 and direction 0, where the party still stands,
		// so S runs this script: it makes an area at 5,6 with one Rat.
		view.map.events.put("onSearch[1,0,0]", "$a = map:monsters:new(5,6); $a:setParam('1level',1); $a:addMonster('Rat',1);");
		key(KeyEvent.VK_S);
		assertEquals("Rat", view.map.monsters.get(5, 6, 0).getValue("1monsterDef", ""));
	}

	@Test
	@Order(1)
	void theRatsAreBeatenWithSwordAndSpark() {
		// Walks from the start square to the rats.
		keys(KeyEvent.VK_UP, KeyEvent.VK_UP, KeyEvent.VK_RIGHT, KeyEvent.VK_UP, KeyEvent.VK_UP);
		fightStarts();
		// The first monster of the first group.
		Beeing rat = (Beeing) fight.my.monsters[0].get(0);
		Person aldo = Main.persons.person[0];
		int str = aldo.params.getValueInt("STR");
		// The rat gets HP 100, DEX 0 and physical resistance 50; Aldo gets STR 1 and a right-hand
		// ATF and ATT of 20.
		MyImage.exec("$g = monsters:get(0); $g:get(0):set('HP',100); $g:get(0):set('DEX',0); $g:get(0):set('RESIST:PHYSICAL',50);"
				+ "party:get(0):set('STR',1); party:get(0):set('RIGHTHAND:ATF',20); party:get(0):set('RIGHTHAND:ATT',20);");
		rat.hurt(aldo.getAttackHurt(0, rat, 0), aldo, "PHYSICAL"); // a sure hit for 20, as actionAttack joins them
		// 100 - 90 = 10 means the 20 points were halved once by the 50 resistance; halving twice
		// would leave 95.
		assertEquals(90, rat.getParamInt("HP"), "the resistance counts once");
		// STR is restored, so the real rounds use Aldo's own strength.
		aldo.params.setValueInt("STR", str);
		int gold = Persons.gold;
		// HP and DEX of 1 for both rats keep the fight within the few rounds the loop below
		// allows.
		MyImage.exec("$g = monsters:get(0); $g:get(0):set('HP',1); $g:get(1):set('HP',1); $g:get(0):set('DEX',1); $g:get(1):set('DEX',1);");
		keys(KeyEvent.VK_S, KeyEvent.VK_E, KeyEvent.VK_C); // Aldo: Special, Equip; Mira: Cast
		click(86, 79); // Spark
		key(KeyEvent.VK_A); // Dorn attacks
		// Clicking Spark has set Mira's action to casting.
		assertEquals(Fight.acCast, Main.persons.person[1].action);
		// With Aldo on Equip, these Enters lead to his inventory, as the wait shows.
		keys(KeyEvent.VK_ENTER, KeyEvent.VK_ENTER);
		waitFor(() -> Main.persons.personsInventory.visible, "Aldo's inventory");
		click(348, 185); // the short sword in the backpack
		click(56, 162); // into the right hand
		key(KeyEvent.VK_ESCAPE);
		// Escape closes the inventory and the second round can be chosen.
		waitFor(() -> fight.started, "the second round");
		keys(KeyEvent.VK_A, KeyEvent.VK_C);
		click(86, 79);
		keys(KeyEvent.VK_W, KeyEvent.VK_ENTER);
		GameDriver.post(KeyEvent.VK_ENTER, 0); // Start: the round runs while the key is handled
		// post does not settle, so the lines are caught while the round runs: the fight is visible
		// but not yet started again.
		waitFor(() -> fight.visible && !fight.started && linesShown(), "the fight lines in the panel");
		waitFor(() -> !fight.visible || fight.started, "the end of the round");
		// At most four more rounds; the loop stops as soon as the fight closes.
		for (int r = 0; r < 4 && fight.visible; r++) {
			keys(KeyEvent.VK_A, KeyEvent.VK_W, KeyEvent.VK_W);
			round();
		}
		assertTrue(!fight.visible && Main.navigator.actMode == Navigator.mdGame);
		// The win must add exactly 8 gold.
		assertEquals(gold + 8, Persons.gold);
		for (int i = 0; i < 3; i++) {
			Person p = Main.persons.person[i];
			// 30 experience is split among the living by integer division: 10 each with three
			// alive, 15 with two.
			if (p.isAlive()) assertEquals(30 / Main.persons.countAlive(), p.getParamInt("EXP"), p.name);
		}
		assertTrue(String.join("|", Main.navigator.mess).contains("Your party has survived"));
		assertNull(view.map.monsters.get("rats"));
	}

	@Test
	@Order(2)
	void thePartyRunsFromTheBats() {
		keys(KeyEvent.VK_UP, KeyEvent.VK_LEFT); // 4,2, facing north
		// Up to 40 steps between 4,2 and 4,3 are tried until a fight starts.
		for (int i = 0; i < 40 && MyImage.dance == null; i++)
			key(i % 2 == 0 ? KeyEvent.VK_UP : KeyEvent.VK_DOWN); // into 4,3 and back
		fightStarts();
		Main.navigator.clearMessage(); // the fifth fight line shows in the last row
		// Four empty lines and then Bats; the rendered image must hold a pixel that is not black,
		// so the fifth line is painted.
		for (String s : new String[] {"", "", "", "", "Bats"}) Main.navigator.sayFight(s);
		// TYPE_INT_RGB reads back black as 0xff000000, the value the check below compares against.
		BufferedImage img = new BufferedImage(MyImage.fsizex, MyImage.fsizey, BufferedImage.TYPE_INT_RGB);
		Main.navigator.paintMess(img.createGraphics());
		assertTrue(IntStream.range(0, img.getHeight()).anyMatch(y -> IntStream.range(0, img.getWidth()).anyMatch(x -> img.getRGB(x, y) != 0xff000000)));
		// DEX 20 for all three before each chooses Run.
		MyImage.exec("party:get(0):set('DEX',20); party:get(1):set('DEX',20); party:get(2):set('DEX',20);");
		for (int i = 0; i < 3; i++) keys(KeyEvent.VK_S, KeyEvent.VK_U); // Special, Run
		for (int i = 0; i < 3; i++) assertEquals(Fight.acRun, Main.persons.person[i].action);
		round();
		assertTrue(!fight.visible);
		// Running leaves the party on the square it fought from.
		assertEquals("4,2", view.posX + "," + view.posY);
		MapMonster bats = view.map.monsters.get("bats");
		// Running keeps the area's spawnCount at 5.
		assertEquals(5, bats.params.getValueInt("spawnCount", 0));
	}

	@Test
	@Order(3)
	void theGolemKillsThePartyAndMenuLeadsToTheTitle() {
		// Walks from 4,2 to the stairs down to the vaults.
		keys(KeyEvent.VK_LEFT, KeyEvent.VK_UP, KeyEvent.VK_UP, KeyEvent.VK_UP, KeyEvent.VK_LEFT, KeyEvent.VK_UP, KeyEvent.VK_UP,
				KeyEvent.VK_LEFT, KeyEvent.VK_UP, KeyEvent.VK_UP);
		waitFor(() -> view.map.name.endsWith("level1.map"), "the vaults");
		keys(KeyEvent.VK_LEFT, KeyEvent.VK_UP, KeyEvent.VK_UP);
		fightStarts();
		Person leader = Main.persons.sel;
		int hp = leader.getParamInt("HP");
		// The script's leader is the selected hero, as the HP check on sel shows: 3 less than
		// before.
		MyImage.exec("leader:remove('HP',3);");
		assertEquals(hp - 3, leader.getParamInt("HP"));
		// Up to eight rounds; the loop ends early once gameOver is set.
		for (int r = 0; r < 8 && !MyImage.gameOver; r++)
			round();
		// The class is compared exactly, so only a plain FramedLayer on top counts as the death
		// screen.
		waitFor(() -> MyImage.layers.top() != null && MyImage.layers.top().getClass() == FramedLayer.class, "TOTAL DEATH");
		assertEquals(0, Main.persons.countAlive());
		// The Menu button on the death screen leads back to the title menu in mode 0.
		click(245, 226); // Menu
		waitFor(() -> Main.mainMenu.visible && Main.mainMenu.mode == 0, "the title menu");
	}
}
