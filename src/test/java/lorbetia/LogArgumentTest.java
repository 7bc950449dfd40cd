/*
 * Deletes the saves folder, starts the game with LOG, waits for the title menu and checks that
 * game.log in the new folder opens with the engine's first message.
 */
package lorbetia;

import lorbetia.system.Main;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import static lorbetia.GameDriver.waitFor;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LogArgumentTest {

	/** The first start, with no saves/ folder yet, logs from its first message on. */
	@Test
	void logWritesTheLogOnTheFirstStart() throws Exception {
		Path saves = Paths.get(MyImage.savesDir);
		if (Files.exists(saves))
			try (Stream<Path> files = Files.walk(saves)) {
				// Reverse order deletes files before their folders, as File.delete fails on a
				// directory that still holds files.
				files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
			}
		GameDriver.start("LOG");
		waitFor(() -> Main.mainMenu.visible, "the title menu");
		List<String> lines = Files.readAllLines(saves.resolve("game.log"));
		assertTrue(lines.get(0).startsWith("Initializing engine"), lines.toString());
	}
}
