package lorbetia;

import lorbetia.grLibs.GrList;
import lorbetia.grLibs.ImgCollector;
import lorbetia.gui.Dance;
import lorbetia.io.Params;
import lorbetia.lang.Lang;
import lorbetia.lang.LangRun;
import lorbetia.system.Beeing;
import lorbetia.system.Item;
import lorbetia.system.MonstersList;
import lorbetia.system.NPCList;
import lorbetia.system.Spell;
import lorbetia.system.Spells;
import lorbetia.visual.ButtonGr;
import lorbetia.visual.Credits;
import lorbetia.visual.ImageGr;
import lorbetia.visual.Layer;
import lorbetia.visual.Layers;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.GraphicsDevice;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.image.PixelGrabber;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Random;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.LineEvent;

/**
 * Static hub of the game: the live objects, paths, screen geometry, colours and fonts, the game
 * flags, and the helpers every part shares. The static initialiser holds only literals and plain
 * objects; data is loaded by initNames (before the frame) and initMain (after the layers).
 */
public class MyImage {

	public static String vers = "1.0";

	// live objects
	public static View view;
	public static Navigator navi;
	public static Layers layers;
	public static ImgCollector dImage;
	public static LangRun run = new LangRun();
	public static Random rnd = new Random();
	public static Dance dance;
	public static Spells spells;
	public static Meeting meeting;
	public static Locks locks;
	public static Credits credits;
	public static Item selectedItem;
	public static Spell selectedSpell;
	public static Frame fa;

	// data
	public static Params names = new Params();
	public static Params gameParams = new Params();
	public static MonstersList monstersDef;
	public static NPCList npcsList;
	public static GrList grWalls, grFloors, grCeilings, grObjects;
	public static Image[] personsModes = new Image[10];
	public static Image buttonBg, layerBg;

	// paths and the game
	public static String dataDir = "data/";
	public static String savesDir = "saves/";
	public static String tempSaveDir = "saves/temp/";
	public static String quickSave = "quick.sav";
	public static String defaultGameName = "lorbetia";
	public static String gameName = defaultGameName;
	public static String gamePath = "";

	// screen geometry
	public static final int sizex = 600, sizey = 300, fsizex = 640, fsizey = 480, sizeNavY = 70;
	public static final int personsX = 28, personsY = 385, maxDepth = 11;
	public static final double decr = 0.7;

	// colours and fonts
	public static Color frmHi = new Color(150, 135, 100), frmLo = new Color(40, 32, 20),
			frmCl = new Color(230, 210, 150);
	public static Color txtHi = new Color(255, 230, 120), txtLo = new Color(150, 140, 110),
			txtCl = new Color(210, 200, 170);
	public static Color btnHi = ButtonGr.btnHi, btnLo = ButtonGr.btnLo,
			btnSl = new Color(230, 210, 150), btnCl = new Color(30, 25, 15);
	public static Color clDark = new Color(90, 80, 60), clMaroon = new Color(128, 0, 0);
	public static Color dayColor = new Color(120, 160, 230), darkColorItSelf = Color.black;
	public static Font font = new Font("SansSerif", Font.PLAIN, 11),
			infoFont = new Font("SansSerif", Font.PLAIN, 10),
			bigFont = new Font("SansSerif", Font.BOLD, 12),
			panelFont = new Font("Serif", Font.PLAIN, 13),
			wrotenFont = new Font("Serif", Font.ITALIC, 12);
	public static int dark = 50, darkColor = 0;

	// message kinds shown to the player
	public static final int mcIncrease = 100, mcError = 101, mcFailure = 102, mcDFight = 103;

	// flags and state
	public static boolean debuger, log, nosound, freewalk, nofight, debugFight, paintDrat,
			isFullScreen = false, inGame = false, gameOver = true;
	public static int testing = 0, terminate = 0, doTrace = 0, personTickTack = 0;
	public static int clickX, clickY, clickW, clickDir = -1;

	// game time (minutes) and delays (tenths of a second, or ticks for messSpeed)
	public static final int minInHour = 50, hourInDay = 20, minInDay = 1000, daysInYear = 100,
			timeToMove = 2;
	public static int fightSpeed = 5, fightTurnDelay = 6, messSpeed = 8;

	private static Layer about;

	//
	// messages and texts
	//

	public static void message(String s) {
		message(s, 0);
	}

	public static void message(String s, int kind) {
		if (kind == mcDFight && !debugFight) return;
		System.out.println(s);
		if (log) {
			new File(savesDir).mkdirs();
			try (FileWriter w = new FileWriter(savesDir + "game.log", true)) {
				w.write(s + "\n");
			} catch (Exception e) {
				log = false;
			}
		}
		if (navi == null || s == null) return;
		if (kind == mcIncrease) navi.addEcho(s, Color.green);
		else if (kind == mcError) navi.addEcho(s, Color.red);
		else if (kind == mcFailure) navi.addEcho(s, Color.orange);
		else if (kind == mcDFight) navi.addEcho(s, Color.gray);
	}

	public static void traceMsg(String s, int level) {
		message("TRACE " + s, level);
	}

	/**
	 * Looks the trimmed key up in the names table and keeps its outer spaces; an unknown key is
	 * returned as it is.
	 */
	public static String getName(String key) {
		if (key == null) return "";
		String t = key.trim();
		if (t.length() == 0) return key;
		String v = (String) names.get(t);
		if (v == null) return key;
		int i = key.indexOf(t);
		return key.substring(0, i) + v + key.substring(i + t.length());
	}

	public static String getNiceName(String s) {
		s = getName(s).replace('_', ' ');
		if (s.length() == 0) return s;
		return s.substring(0, 1).toUpperCase() + s.substring(1);
	}

	//
	// strings and numbers
	//

	public static int strToInt(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	public static String intToStr(int i) {
		return Integer.toString(i);
	}

	public static String[] split(String s) {
		return split(s, ";");
	}

	public static String[] split(String s, String sep) {
		ArrayList res = new ArrayList();
		int i;
		while ((i = s.indexOf(sep)) >= 0) {
			res.add(s.substring(0, i).trim());
			s = s.substring(i + sep.length());
		}
		res.add(s.trim());
		return (String[]) res.toArray(new String[res.size()]);
	}

	/** A value from a to b, more often near a. */
	public static int getBadRand(int a, int b) {
		return a + Math.min(rnd.nextInt(b - a + 1), rnd.nextInt(b - a + 1));
	}

	//
	// scripts
	//

	public static void exec(String code) {
		exec("exec", code, null);
	}

	public static void exec(String name, String code, Object th) {
		LangRun.ComLayer l = run.newLayer();
		l.add(name, code, th);
		l.exec();
	}

	//
	// drawing and images
	//

	/** Loads a file given from the working directory in full; null when it does not exist. */
	public static Image loadImage(String path) {
		if (path == null || !new File(path).isFile()) return null;
		Image img = Toolkit.getDefaultToolkit().createImage(path);
		MediaTracker mt = new MediaTracker(dImage);
		mt.addImage(img, 0);
		try {
			mt.waitForID(0);
		} catch (InterruptedException e) {
			return null;
		}
		return mt.isErrorAny() ? null : img;
	}

	/** True when p falls on an opaque pixel of img drawn unscaled at r.x, r.y. */
	public static boolean isClickedPixel(Image img, Point p, Rectangle r) {
		if (img == null) return false;
		int x = p.x - r.x, y = p.y - r.y;
		if (x < 0 || y < 0 || x >= img.getWidth(null) || y >= img.getHeight(null)) return false;
		int[] pix = new int[1];
		PixelGrabber pg = new PixelGrabber(img, x, y, 1, 1, pix, 0, 1);
		try {
			pg.grabPixels();
		} catch (InterruptedException e) {
			return false;
		}
		return (pix[0] >>> 24) != 0;
	}

	public static void drawRectangle(Graphics2D g, Rectangle r, Color lc, Color dc) {
		int x2 = r.x + r.width - 1, y2 = r.y + r.height - 1;
		g.setColor(lc);
		g.drawLine(r.x, r.y, x2, r.y);
		g.drawLine(r.x, r.y, r.x, y2);
		g.setColor(dc);
		g.drawLine(x2, y2, x2, r.y);
		g.drawLine(x2, y2, r.x, y2);
	}

	/** Draws text wrapped at spaces to width, the first baseline at y. */
	public static void drawStringBox(Graphics2D g, String text, int x, int y, int width) {
		int h = g.getFontMetrics().getHeight();
		String[] pars = text.replace("\\n", "\n").split("\n");
		for (int ci = 0; ci < pars.length; ci++) {
			String line = pars[ci];
			while (line.length() > 0) {
				String part = line;
				while (g.getFontMetrics().stringWidth(part) > width && part.lastIndexOf(' ') > 0)
					part = part.substring(0, part.lastIndexOf(' '));
				g.drawString(part, x, y);
				y += h;
				line = line.substring(part.length()).trim();
			}
		}
	}

	/** Screen width of a front wall face at depth d (k 1: its height). */
	public static int getWidthFront(int depth) {
		return getWidthFront(depth, 0);
	}

	public static int getWidthFront(int depth, int k) {
		return View.space[depth][View.spaceMiddle][k == 1 ? 3 : 2];
	}

	/** Screen width of the side wall at depth d, side columns from the middle. */
	public static int getWidthRight(int depth, int side) {
		return View.space[depth + 1][View.spaceMiddle - side][0] - View.space[depth][View.spaceMiddle - side][0];
	}

	public static int getHeightRight(int depth, int side) {
		return View.space[depth][View.spaceMiddle][3];
	}

	//
	// game state
	//

	public static boolean fightMode() {
		return view != null && view.fight != null && view.fight.visible && dance != null;
	}

	public static boolean resting() {
		return view != null && view.rest != null;
	}

	/** Game time runs in a game outside fights and meetings, with no dialog on top but the rest. */
	public static boolean canOnTime() {
		return inGame && !gameOver && !fightMode() && meeting == null
				&& (resting() || layers.top == null || !layers.top.modal());
	}

	public static boolean canRemoveEffects() {
		return inGame && !gameOver;
	}

	public static boolean canTicker() {
		return true;
	}

	public static boolean canClickFight() {
		return view != null && view.fight != null && view.fight.started;
	}

	public static boolean haveGame() {
		return inGame;
	}

	/**
	 * Makes path (a folder ending in '/') the current game: its params are loaded and its script
	 * function library, the param "functions", is registered for every later script.
	 */
	public static void setGame(String path) {
		if (path == null || path.length() == 0) path = defaultGameName + ".game/";
		gamePath = path;
		String n = new File(path).getName();
		gameName = n.endsWith(".game") ? n.substring(0, n.length() - 5) : n;
		gameParams = new Params(gamePath + "game.params");
		Lang.clear();
		exec("functions", gameParams.getValue("functions"), LangRun.regFunct);
	}

	//
	// sound
	//

	public static void playWav(String path) {
		if (nosound || path == null) return;
		File f = new File(gamePath + path);
		if (!f.isFile()) f = new File(dataDir + path);
		if (!f.isFile()) f = new File(path);
		if (!f.isFile()) return;
		try {
			final Clip clip = AudioSystem.getClip();
			clip.open(AudioSystem.getAudioInputStream(f));
			clip.addLineListener(e -> {
				if (e.getType() == LineEvent.Type.STOP) clip.close();
			});
			clip.start();
		} catch (Exception e) {
			message("Can't play " + path, 2);
		}
	}

	//
	// start-up and the window
	//

	/** Loads the names table and the images and lists that the layers need when built. */
	public static void initNames() {
		dImage = new ImgCollector(50, "");
		names = new Params(dataDir + "names.txt");
		Beeing.initSkillsName();
		Spells.areasName = new String[Spells.areas.length];
		for (int ci = 0; ci < Spells.areas.length; ci++)
			Spells.areasName[ci] = getName(Spells.areas[ci]);
		layerBg = dImage.getImage("images/gui/layer.gif");
		buttonBg = dImage.getImage("images/gui/button.gif");
		for (int ci = 0; ci < personsModes.length; ci++)
			personsModes[ci] = dImage.getImage("images/gui/mode" + ci + ".gif");
	}

	/** Loads the definition lists once; the hero creator and loading need them before a game. */
	public static void initMain() {
		new File(tempSaveDir).mkdirs();
		spells = new Spells(dataDir + "spells.def");
		Item.itemsList.loadFromFile(dataDir + "items.def");
		monstersDef = new MonstersList();
		monstersDef.loadFromFile(dataDir + "monsters.def");
		npcsList = new NPCList(false);
		npcsList.loadFromFile(dataDir + "npcs.def");
		grWalls = loadGr(0, "walls.def");
		grFloors = loadGr(1, "floors.def");
		grCeilings = loadGr(2, "ceilings.def");
		grObjects = loadGr(3, "objects.def");
	}

	private static GrList loadGr(int mode, String file) {
		GrList l = new GrList(mode);
		l.loadFromFile(dataDir + file);
		return l;
	}

	public static void showAbout() {
		showAbout(true);
	}

	/** Covers the screen with the about picture; paintNow paints it at once. */
	public static void showAbout(boolean paintNow) {
		if (about == null) {
			about = new Layer(new Rectangle(0, 0, fsizex, fsizey));
			about.controls.add(new ImageGr(dImage.getImage("images/gui/about.gif"), new Rectangle(about.pos)));
		}
		about.show();
		if (paintNow) {
			layers.repaint();
			layers.paintIt();
		}
	}

	public static void hideAbout() {
		if (about != null) about.hide();
	}

	/** Puts the frame into full-screen mode; false, and the frame left as it was, when refused. */
	public static boolean setFull() {
		try {
			GraphicsDevice gd = fa.getGraphicsConfiguration().getDevice();
			if (!gd.isFullScreenSupported()) return false;
			fa.setUndecorated(true);
			gd.setFullScreenWindow(fa);
			return gd.getFullScreenWindow() == fa;
		} catch (Exception e) {
			message("Full screen refused: " + e.getMessage(), 2);
			return false;
		}
	}

	/** Shows the item in hand as the mouse cursor, or the normal cursor for null. */
	public static void setMyCursor(Item item) {
		if (fa == null) return;
		Cursor c = Cursor.getDefaultCursor();
		Image img = item == null ? null : item.getImage();
		if (img != null && img.getWidth(null) > 0) {
			try {
				c = Toolkit.getDefaultToolkit().createCustomCursor(img, new Point(0, 0), "item");
			} catch (Exception e) {
				c = Cursor.getDefaultCursor();
			}
		}
		fa.setCursor(c);
	}

	public static void printMemory() {
		Runtime r = Runtime.getRuntime();
		long used = r.totalMemory() - r.freeMemory();
		System.out.println("Memory: used " + used / 1024 + " kB, total " + r.totalMemory() / 1024
				+ " kB, max " + r.maxMemory() / 1024 + " kB");
	}
}
