package lorbetia;

import lorbetia.system.Main;
import lorbetia.visual.Layers;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.fail;

/**
 * Starts the game as dd2.main does and plays it through Main.onEvent, the queue the window's
 * listener feeds. Each test class runs in its own JVM (see pom.xml), so each starts afresh.
 */
public class GameDriver {

	public static void start(String... args) {
		dd2.main(args);
		waitFor(() -> Main.run != null, "the game thread");
	}

	/**
	 * Starts with the ready party in saves/primary.party (Aldo the Fighter, Mira the Mage who knows
	 * Spark and Mend, Dorn the Priest who knows Heal, Tess the Rogue with Pick locks) and an empty
	 * hero list.
	 */
	public static void startWithParty(String... args) {
		try {
			new File(MyImage.savesDir).mkdirs();
			new File(MyImage.savesDir + "persons.chars").delete();
			Files.copy(GameDriver.class.getResourceAsStream("/primary.party"), Paths.get(MyImage.savesDir + "primary.party"),
					StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		start(args);
	}

	/** Copies the lorbetia game to the folder to, for a start with /GAME=. */
	public static Path copyGame(String to) throws IOException {
		Path from = Paths.get("lorbetia.game"), copy = Paths.get(to);
		try (Stream<Path> files = Files.walk(from)) {
			for (Path p : (Iterable<Path>) files::iterator)
				if (Files.isDirectory(p)) Files.createDirectories(copy.resolve(from.relativize(p)));
				else Files.copy(p, copy.resolve(from.relativize(p)), StandardCopyOption.REPLACE_EXISTING);
		}
		return copy;
	}

	/** Starts a new game from the title menu with the ready party: Start new game, then Start game. */
	public static void newGame() {
		startWithParty();
		waitFor(() -> Main.mainMenu.visible, "the title menu");
		key(KeyEvent.VK_ENTER);
		waitFor(() -> CreateParty.cp != null && CreateParty.cp.visible, "the party screen");
		key(KeyEvent.VK_ENTER);
		waitFor(() -> MyImage.inGame && Main.view.map.name != null, "the first map");
	}

	public static void key(int code) {
		key(code, 0);
	}

	public static void key(int code, int modifiers) {
		post(code, modifiers);
		settle();
	}

	/** Queues a key press and does not wait for it to be handled. */
	public static void post(int code, int modifiers) {
		char ch = code >= KeyEvent.VK_0 && code <= KeyEvent.VK_Z ? Character.toLowerCase((char) code) : KeyEvent.CHAR_UNDEFINED;
		Main.onEvent(new KeyEvent(MyImage.fa, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), modifiers, code, ch));
	}

	public static void click(int x, int y) {
		click(x, y, MouseEvent.BUTTON1);
	}

	/** Presses and releases a mouse button at layer coordinates x, y. */
	public static void click(int x, int y, int button) {
		int mask = button == MouseEvent.BUTTON1 ? InputEvent.BUTTON1_DOWN_MASK : InputEvent.BUTTON3_DOWN_MASK;
		int fx = x + Layers.screenMove.x, fy = y + Layers.screenMove.y;
		long t = System.currentTimeMillis();
		Main.onEvent(new MouseEvent(MyImage.fa, MouseEvent.MOUSE_PRESSED, t, mask, fx, fy, 1, false, button));
		Main.onEvent(new MouseEvent(MyImage.fa, MouseEvent.MOUSE_RELEASED, t, 0, fx, fy, 1, false, button));
		settle();
	}

	/** Waits until the queued input has been taken and handled, however slow the machine. */
	public static void settle() {
		waitFor(() -> Main.events.isEmpty() && waitsForInput(), "the input queue");
		pause(300);
	}

	/**
	 * The game thread sleeps between events, as its loop and every modal loop do, and not in a Ticker
	 * wait, which paces a move, a dance or a fight while an event is handled.
	 */
	static boolean waitsForInput() {
		Thread game = Main.run.thread;
		StackTraceElement[] stack = game == null ? new StackTraceElement[0] : game.getStackTrace();
		return stack.length > 1 && stack[0].getMethodName().equals("sleep") && !stack[1].getClassName().equals(Ticker.class.getName());
	}

	public static void pause(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	public static void waitFor(BooleanSupplier what, String name) {
		long end = System.currentTimeMillis() + 20000;
		while (!what.getAsBoolean()) {
			if (System.currentTimeMillis() > end) fail("timed out waiting for " + name);
			pause(50);
		}
	}
}
