/*
 * Models a creature in fights and on the map: its stats, skills, spells, timed effects and the
 * action it takes each fight turn, and writes all of it to and from a stream. Most numbers go
 * through getParamInt, which layers stored params, values computed on the fly, held-item values
 * and the actMod totals that initMods rebuilds from items and effects. A turn runs initFightVals,
 * then doFightJob, which dispatches on the action code; attacks run through getAttackHurt and
 * hurt, spells through a script layer calling prepareCast, doCast and finishCast. onTimeMin ages
 * effects and regenerates points through fractional counters.
 */
package lorbetia.system;

import lorbetia.Fight;
import lorbetia.MyImage;
import lorbetia.grLibs.PosImage;
import lorbetia.io.FileInputEx;
import lorbetia.io.FileOutputEx;
import lorbetia.io.Params;
import lorbetia.io.Saver;
import lorbetia.lang.LangRun;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Every beeing shares the static tables below. The instance fields hold the current fight state
 * (action, target, hand, speed) next to the persistent params, skills, spell book, inventory and
 * effects.
 */
public class Beeing extends Saver {

	public int target;

	public ArrayList targetBeeingList = null;

	/**
	 * The beeing this one attacks or casts on. It is set through setTargetBeeing so that the
	 * target's currentSelected flag follows it.
	 */
	public Beeing targetBeeing = null;

	/**
	 * Screen position of the last drawing. An x of -1 means not drawn yet, and getVisEffectPoint
	 * then uses a position computed from lineY instead.
	 */
	public Point drawPos = new Point(-1, -1);

	/**
	 * One of the ac* codes below; doFightJob dispatches on it.
	 */
	public int action = 0;
	public int subAction = 0;

	/**
	 * Index into parts and inventory.items of the hand that strikes next: 0 is right, 1 is left.
	 * actionAttack flips it after each attack when both hands can act.
	 */
	public int actionHand = 0;
	/**
	 * Filled by initFightVals at the start of a round; speed is clamped to zero or more.
	 */
	public int actualSpeed = 0;
	public int actualAttacks = 0;

	/**
	 * number of line in front of group (1 in middle of line)
	 */
	public int line = 0;

	/**
	 * number of lineY in group (0 allways in middle of lineY)
	 */
	public int lineY = 0;

	/**
	 * Item used by acUse, or the item target of an 'I' spell in doCast.
	 */
	public Item actionItem = null;
	public Spell actionSpell = null;

	/**
	 * Power of actionSpell; checkCast accepts only 1..8.
	 */
	public int actionSpellPower = 0;

	/**
	 * True while some beeing targets this one; getImageState then shows the action image.
	 */
	public boolean currentSelected = false;

	/**
	 * While true, skill change messages and effect echoes are suppressed, so restoring a saved
	 * beeing stays silent.
	 */
	public boolean loadingState = false;

	/**
	 * Set by a successful actionRunAway. isAway honours it only while the beeing is alive, and
	 * endFight clears it.
	 */
	public boolean runnedAway = false;

	/**
	 * In sleep each minute given to onTimeMin is multiplied by this. Outside sleep it is also the
	 * tick divisor that gates regeneration.
	 */
	public static int timeSpeed = 20;
	/**
	 * Size of the fractional "H" counters: every healTime points in HPH, SPH or an "MP:<area>H"
	 * counter become one whole point.
	 */
	public static int healTime = 20;

	/**
	 * Action codes; acFirst and acLast bound the range, and each code also indexes unHide.
	 */
	public static byte acFirst = 1;
	public static byte acNone = 0;
	public static byte acAttack = 1;
	public static byte acCast = 2;
	public static byte acInv = 3;
	public static byte acUse = 4;
	public static byte acMove = 5;
	public static byte acRun = 6;
	public static byte acHide = 7;
	public static byte acWait = 8;
	public static byte acRest = 9;

	/**
	 * wspolrzedne skalibrowane tak aby uwzglednic wsplczynnik trudnosci
	 * odkrycia...
	 */
	public static int unHide[] = { 0, 200, 200, 70, 100, 100, 200, 100, 50, 50 };

	public static byte acLast = 9;

	/**
	 * Set when HP, SP, MP or effects change; onTimeMin repaints once and clears it.
	 */
	public boolean repaintActiveEffects = false;

	/**
	 * Last result of getImageState, kept so that repaints which may not change the image show the
	 * same one; -1 until first set.
	 */
	private int prevImage = -1;
	public static String[] vars = new String[] { "NAME", "" };

	/**
	 * Indices into nativeEffects, used by tryDefaultEffect.
	 */
	public static int dePoison = 0;
	public static int deStone = 1;
	public static int deDisease = 2;
	public static int deBlind = 3;
	public static int deConfusion = 4;
	public static int deSleep = 5;
	public static int deParalise = 6;
	public static int deSilence = 7;
	public static int deShadow = 8;

	/**
	 * Each pair is an effect name and the resist area that opposes it in tryEffect and
	 * decreaseByResist.
	 */
	public static String[][] nativeEffects = { { "Poison", "WIND" },
			{ "Stone", "STONE" }, { "Disease", "BEING" },
			{ "Blind", "FLAME" }, { "Confusion", "VOID" },
			{ "Sleep", "BEING" }, { "Paralise", "WATER" },
			{ "Silence", "WIND" }, { "Shadow", "" } };

	/**
	 * Race codes stored in the RACE param; initParams turns the code into an index into this array
	 * and raceName.
	 */
	public static String[] races = new String[] { "Hu", "El", "Dw", "Ho",
			"Gi", "Pi" };

	public static String[] raceName = new String[] { "Human", "Elf", "Dwarf",
			"Hobbit", "Giant", "Pixie" };

	public static String[] sexs = new String[] { "M", "F" };

	public static String[] sexName = new String[] { "Male", "Female" };

	/**
	 * kolejnosc jest wazna. prawa reka musi byc 0 i lewa 1 reszta jest
	 * zmieniana...
	 */
	public static String[] parts = new String[] { "RIGHTHAND", "LEFTHAND",
			"HEAD", "CHEST", "ARMS", "LEGS", "FOOTS", "NECK", "CLOAK" };

	/** mx= max, m=maximal, h=healing * */
	public static String[] basic = new String[] { "GRP", "KND", "HP", "HPM",
			"HPH", "MP", "MPM", "MPH", "SP", "SPM", "SPH" };

	/**
	 * parametry podstawowe
	 */
	public static String[] basicP = new String[] { "RACE", "PROF", "LEVEL",
			"EXP" };

	/**
	 * parametry
	 */
	public static String[] param = new String[] { "STR", "DEX", "SPD", "VIT",
			"INT", "SPI", "WIS", "PER" };

	/** display names, parallel to param */
	public static String[] paramNames = new String[] { "STR", "DEX", "SPD",
			"VIT", "INT", "SPI", "WIS", "PER" };

	/**
	 * cechy czesci ciala
	 */
	public static String[] partParams = new String[] { "AC", "TOHIT", "DMG",
			"STATE" };

	/** Cechy przedmiotow * */
	public static String[] itemParams = new String[] { "AC", "LAC", "ATF",
			"ATT", "DMG" };

	/**
	 * parametry Umiejetnosci
	 */
	public static String[] skillParams = new String[] { "POINT", "TRAIN",
			"POINTH", "TRAINH" };

	/**
	 * rodzaje obrazen
	 */
	public static String[] resist = new String[] { "PHYSICAL", "STONE",
			"WATER", "WIND", "FLAME", "BEING", "VOID" };

	/** display names, parallel to resist */
	public static String[] resistNames = new String[] { "Physical", "Stone",
			"Water", "Wind", "Flame", "Being", "Void" };

	/**
	 * wszystkie profesje do jakich moze nalezec cos (np umiejetnosc)
	 */
	public static String profAll = "FiMaPrRo";

	/**
	 * jak sa pogrupowane umiejetnosci.
	 */
	public static String[] skillAreas = new String[] { "Weapons", "Physical",
			"Magical", "Education", "Others" };

	/**
	 * pierwsze litery grup umiejetnosci
	 */
	public static String skillGrp = "WPMAO";

	/**
	 * range of the POINTH/TRAINH counters before they carry over into
	 * POINT/TRAIN
	 */
	public static int skillH = 20;

	/**
	 * skill0 = en name, skill1 = group letter (see skillGrp), skill2 =
	 * professions
	 */
	public static String[][] skillsDef = {
			// dwa bojowe
			{ "Hands", "W", "all", "", "" }, { "Dagger", "W", "all", "", "" },

			// miecze, topory
			{ "Sword", "W", "FiRo", "", "" }, { "Axe", "W", "FiRo", "", "" },

			// drzewcowe
			{ "Pole", "W", "all", "", "" },

			// obuchowe
			{ "Crush", "W", "FiPr", "", "" }, { "Whip", "W", "FiPrRo", "", "" },

			// rzuty
			{ "Throwing", "W", "all", "", "" },
			{ "Sling", "W", "FiPrRo", "", "" }, { "Bow", "W", "FiPrRo", "", "" },
			{ "Crossbow", "W", "FiRo", "", "" },

			// tarcze
			{ "Shield", "W", "FiRo", "", "" },

			// pola sily

			{ "Stone", "M", "Ma", "", "" }, { "Water", "M", "Ma", "", "" },
			{ "Wind", "M", "Ma", "", "" }, { "Flame", "M", "Ma", "", "" },
			{ "Being", "M", "Pr", "", "" }, { "Void", "M", "Pr", "", "" },

			// podst...
			{ "Swimming", "P", "all", "", "" },
			{ "Climbing", "P", "all", "", "" },
			{ "Hidding", "P", "Ro", "", "" }, { "Joga", "P", "all", "", "" },
			{ "Body", "P", "all", "", "" }, { "Mana", "P", "MaPr", "", "" },

			// dodatkowe
			{ "Artifacts", "A", "all", "", "" },
			{ "Monsters", "A", "all", "", "" },
			{ "Mapping", "A", "all", "", "" }, { "MAG", "A", "Ma", "", "" },
			{ "PRI", "A", "Pr", "", "" },
			{ "Disarm traps", "A", "Ro", "All", "" },
			{ "Pick locks", "A", "Ro", "All", "" },
			{ "Diplomacy", "A", "Pr", "", "" },

	};

	/**
	 * One list per skill group letter, filled by initSkillsName with indices into skillsDef.
	 */
	public static ArrayList[] skillsList = new ArrayList[] { new ArrayList(),
			new ArrayList(), new ArrayList(), new ArrayList() };

	/**
	 * params
	 */
	public Params params = new Params(true);
	/**
	 * events
	 */
	public Params events = new Params(false);

	/**
	 * name
	 */
	public String name;

	/**
	 * race of character (not class)
	 */
	public int race;

	/***************************************************************************
	 * parameters
	 **************************************************************************/

	/**
	 * image
	 */
	public PosImage image;
	/**
	 * Image shown in the idle move state, which getImageState picks at random.
	 */
	public PosImage imageMove;

	/**
	 * image when doing action
	 */
	public PosImage imageAction;

	/**
	 * image when dead. Default when not specified is dead body
	 */
	public PosImage imageDeath;

	/**
	 * imageMove randomCounter when > 0 then it is choosen based on random
	 */
	public int imageMoveRnd;

	/**
	 * Current modifier totals keyed by upper-case name, rebuilt by initMods. getMod reads it and
	 * getParamInt adds it to stored values.
	 */
	public Hashtable actMod = new Hashtable();

	/**
	 * actual inventory
	 */
	public Inventory inventory = new Inventory(this);

	/**
	 * skill table
	 */
	public Skills skills = new Skills();

	/**
	 * spell book
	 */
	public Params spellBook = new Params(true);

	/**
	 * active effects
	 */
	public ArrayList activeEffects = new ArrayList();

	/**
	 * Random offset for drawing this beeing: -20..19 horizontally and -2..2 vertically. It is also
	 * used for fallback effect points.
	 */
	public int paintX = MyImage.rnd.nextInt(40) - 20;
	public int paintY = MyImage.rnd.nextInt(5) - 2;

	/**
	 * sounds
	 */
	public static int sndHit = 0;
	/**
	 * Like sndHit, these index sndEffects. playSound(int) reads the first column as a param key
	 * and plays the second column when the param is absent.
	 */
	public static int sndDie = 1;
	public static int sndHurt = 2;
	public static int sndMiss = 3;
	public static int sndCast = 4;
	public static int sndFeeze = 5;
	public static int sndExp = 6;
	public static int sndLevel = 7;
	public static int sndAmbush = 8;
	public static int sndShoot = 9;

	/**
	 * An empty default path makes playSound skip the sound unless the beeing's params name one.
	 */
	public static String[][] sndEffects = {
			{ "effectOnHit", "sounds/basic/hit.wav" },
			{ "effectOnDie", "sounds/basic/die.wav" },
			{ "effectOnHurt", "sounds/basic/hurt.wav" },
			{ "effectOnMiss", "sounds/basic/miss.wav" },
			{ "effectOnCast", "sounds/basic/cast-burn.wav" },
			{ "effectOnFreeze", "sounds/basic/cast-shoot.wav" },
			{ "effectOnExp", "" }, { "effectOnLevel", "" },
			{ "effectOnAmbush", "sounds/basic/ambush.wav" },
			{ "effectOnShoot", "sounds/basic/shoot.wav" } };

	/*
	 * visual effects icons
	 */
	public static int veNone = 0;
	/**
	 * Visual effect codes for visualEffect; vePoison is also used for disease damage in onTimeMin.
	 */
	public static int veHit = 1;

	public static int vePoison = 2;
	public static int veDisease = 3;
	public static int veMagic = 4;

	/**
	 * Both constructors pass a kind name on to Saver.
	 */
	public Beeing() {
		super("beeing");

	}

	public Beeing(final String kndName) {
		super(kndName);
	}

	/**
	 * Images load lazily on the first call, from the image, imageMove, imageAction and imageDead
	 * params under images/monsters/. A dead beeing always shows imageDeath; otherwise the state
	 * index picks the action (2), move (1) or normal (0) image. With canChangeImage false, the
	 * state from the previous call is reused.
	 */
	public PosImage getImage(final boolean canChangeImage) {

		if (image == null) {
			image = new PosImage("images/monsters/"
					+ params.getValue("image"));
			imageMove = new PosImage("images/monsters/"
					+ params.getValue("imageMove"));
			imageAction = new PosImage("images/monsters/"
					+ params.getValue("imageAction"));

			imageDeath = new PosImage("images/monsters/"
					+ params.getValue("imageDead", "bones.gif"));

			imageMoveRnd = params.getValueInt("imageMoveRnd", 25);

			// Without its own action image, the normal one stands in.
			if (!imageAction.hasImage()) {
				imageAction = image;
			}

			// Without a move image, the move state can never be chosen.
			if (!imageMove.hasImage()) {
				imageMoveRnd = 0;
			}

		}

		if (isDeath()) {
			return imageDeath;
		} else {

			if (canChangeImage || prevImage == -1) {
				prevImage = getImageState();
			}

			final int state = prevImage;

			if (state == 2) {
				return imageAction;
			} else {
				if (state == 1) {
					return imageMove;
				} else {
					return image;
				}
			}
		}
	}

	/**
	 * The action state wins while this beeing is targeted and canClickFight is false. Otherwise
	 * the move state is picked with imageMoveRnd percent chance: the default 25 picks it when the
	 * roll 0..99 is below 25.
	 */
	public int getImageState() {
		if (currentSelected && !MyImage.canClickFight()) {
			return 2;
		} else {
			if (imageMove != null && imageMoveRnd > MyImage.rnd.nextInt(100)) {
				return 1;
			} else {
				return 0;
			}
		}
	}

	public void playSound(final String name) {
		if (name != null && name.length() > 0) {
			MyImage.playWav(name);
		}
	}

	/**
	 * Looks up a sound file in params under the kind's key, falling back to the default path.
	 */
	public void playSound(final int kind) {
		playSound(params.getValue(sndEffects[kind][0], sndEffects[kind][1]));
	}

	public void say(final String s, final Color c) {
		MyImage.navi.say(s, c);
	}

	public void say(final String s) {
		MyImage.navi.say(s, Color.white);
	}

	public void sayFight(final String s) {
		MyImage.navi.sayFight(s);
	}

	/**
	 * narysuj ikone na mapie zeby mozna byla wyroznic zabitych, wspolbraci itd.
	 * 
	 * @param g
	 * @param left
	 * @param top
	 */
	public void drawMapIcon(final Graphics2D g, int left, int top) {

		// SIZE shifts the mark left and up and widens it: SIZE 3 gives an offset of 2 and a 7
		// pixel square, SIZE 5 an offset of 1 and 9 pixels.
		final int s = getParamInt("SIZE", 3);
		left += 3 - s / 2;
		top += 3 - s / 2;
		final int w = 4 + s;

		// Away beeings draw nothing. Hidden ones get a circle, able ones a filled square, helpless
		// living ones an outline and dead ones a fixed 6 pixel cross.
		if (!isAway()) {

			if (isHidden()) {
				g.drawRoundRect(left, top, w, w, w, w);
			} else {
				if (canAct()) {
					g.fillRoundRect(left, top, w, w, 3, 3);
				} else {
					if (isAlive()) {
						g.drawRoundRect(left, top, w, w, 2, 2);
					} else {
						g.drawLine(left + 1, top + 1, left + 6, top + 6);
						g.drawLine(left + 1, top + 6, left + 6, top + 1);
					}
				}
			}
		}
	}

	public void noAction() {
		setTargetBeeing(null);
		action = acWait;
	}

	/**
	 * Moves the selected mark from the old target to the new one.
	 */
	public void setTargetBeeing(final Beeing w) {
		if (targetBeeing != null) {
			targetBeeing.currentSelected = false;
		}
		targetBeeing = w;
		if (targetBeeing != null) {
			targetBeeing.currentSelected = true;
		}
	}

	// ///////////////////////////////////////////////////////////////////////////////////
	// fight functions
	// ///////////////////////////////////////////////////////////////////////////////////

	private int getFightSpeed() {
		// Speed starts at SPD or, for an attack, at SPD plus the attacking item's AtSPD, clamped
		// to 1..30.
		int spd = getParamInt("SPD");
		if (action == acAttack) {
			spd = getParamIntModifiedByItem("SPD", getAttackingHand());
		}

		int penalty = 0;

		final int sp = Math.max(params.getValueInt("SP", 1), 1);
		final int spm = Math.max(params.getValueInt("SPM", 1), 1);

		// Stamina penalty, from -7 at SP 1 up toward 0 at full SP: SP 10 of 10 gives 63/10-7 = -1,
		// and SP 1 gives -7.
		penalty += (sp - 1) * 7 / spm - 7;

		final int hp = Math.max(params.getValueInt("HP", 1), 1);
		// Wounds count only below half of HPM: with HPM 20, hpm is 10, and HP 5 adds 16/10-4 = -3.
		final int hpm = Math.max(params.getValueInt("HPM", 1) / 2, 1);

		if (hpm > hp) {
			penalty += (hp - 1) * 4 / hpm - 4;
		}

		// Random part, from -3 to +2.
		penalty += (MyImage.rnd.nextInt(6) - 3);

		return spd + penalty;
	}

	/**
	 * Returns the right hand (0) when it is empty but the right-hand part can strike, or when it
	 * holds a right-hand, one-hand, two-hand or shooting item. Otherwise it returns the left hand
	 * (1) if that can strike, else 0. getParamInt reads a held item's ATT in place of the part's
	 * own.
	 */
	public int getAttackingHand() {
		final Item item0 = inventory.items[0];
		if (item0 == null
				&& getParamInt(parts[0] + ":ATT") > 0) {
			return 0;
		} else {
			if (item0 != null
					&& (item0.itemDef.kind == ItemDef.ikRightHand
							|| item0.itemDef.kind == ItemDef.ikOneHand
							|| item0.itemDef.kind == ItemDef.ikTwoHands || item0.itemDef.kind == ItemDef.ikShoot)) {
				return 0;
			}
			if (getParamInt(parts[1] + ":ATT") > 0) {
				return 1;
			} else {
				return 0;
			}
		}
	}

	/**
	 * Shooting always counts as one action; there are two only when both hands have ATT above
	 * zero.
	 */
	private int countActingHands() {
		final Item item0 = inventory.items[0];
		if (item0 != null && item0.itemDef.kind == ItemDef.ikShoot) {
			return 1;
		}

		if (getParamInt(parts[0] + ":ATT") <= 0
				|| getParamInt(parts[1] + ":ATT") <= 0) {
			return 1;
		}
		return 2;
	}

	private int getFightActionCount() {
		if (action == acAttack) {
			return countActingHands();
		}

		return 1;
	}

	/**
	 * Runs before doFightJob each round. It fixes speed, the number of actions and the hand that
	 * strikes first.
	 */
	public void initFightVals() {
		actualSpeed = Math.max(getFightSpeed(), 0);
		actualAttacks = getFightActionCount();
		actionHand = getAttackingHand();
	}

	/**
	 * Clears target and flags, ends hiding, and lets a beeing that fled take part again.
	 */
	public void endFight() {
		noAction();
		currentSelected = false;
		showBeeing();
		runnedAway = false;
	}

	/**
	 * Runs one action for the turn: re-aims at a living target, checks validAction, dispatches on
	 * the action code, waits, and then tests whether a hidden beeing stays hidden.
	 */
	public void doFightJob() {

		MyImage.navi.clearFightLines();

		// For attacks and for spells aimed at enemies, a target that died earlier is replaced by
		// the nearest living beeing of its line.
		if ((action == acAttack || (action == acCast && Spell.targetsEn
				.indexOf(actionSpell.target) >= 0))
				&& targetBeeing != null) {
			targetBeeing = nextAliveBeeing(targetBeeing);
		}

		if (!validAction()) {
			sayFight("");
			sayFight(name + " can't do his action!");
			return;
		}

		if (action == acAttack) {
			actionAttack();
		} else {
			if (action == acCast) {
				actionCast();
			} else {
				if (action == acInv) {
					actionInventory();
				} else {
					if (action == acUse) {
						actionUse(actionItem);
					} else {
						if (action == acMove) {
							actionMove();
						} else {
							if (action == acRun) {
								actionRunAway();
							} else {
								if (action == acHide) {
									actionHide();
								} else {
									if (action == acWait) {
										actionWait();
									} else {
										if (action == acNone) {
											actionWait();
										} else {
											if (action == acRest) {
												actionRest();
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}

		// Waiting and resting take a fifth of the normal turn delay.
		if (action == acWait || action == acRest) {
			Main.ticker.waitSec(MyImage.fightTurnDelay / 5);
		} else {
			Main.ticker.waitSec(MyImage.fightTurnDelay);
		}

		// Any action except hiding gives tryShadow the unHide entry for the action code as its
		// roll range, and a failed roll removes SHADOW. Waiting uses 50, so a hiding score of 50
		// or more keeps the beeing hidden on every roll from 0 to 49.
		if (action != acHide && isHidden() && !tryShadow(unHide[action])) {
			showBeeing();
		}
	}

	public boolean shooting() {
		if (inventory.items[0] != null
				&& inventory.items[0].itemDef.kind == ItemDef.ikShoot) {
			return true;
		} else {
			return false;
		}
	}

	public boolean throwing() {
		final int at = getAttackingHand();
		if (inventory.items[at] != null
				&& inventory.items[at].getParam("skill").equalsIgnoreCase(
						"throwing")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * restores some SP when the beeing is exhausted
	 */
	public void actionWait() {

		final int sp = getParamInt("SP", 0);
		final int spm = getParamInt("SPM", 1);

		// The integer ratio is zero only below a tenth of SPM: with SPM 50, SP 4 gives 40/50 = 0
		// and SP 5 gives 1. Restored points go into the SPH counter first.
		if (sp * 10 / spm == 0) {
			addRestorePoints("SP", rnd2(healTime + skills.getParam("Joga") / 2));
		}
	}

	/**
	 * Succeeds when a roll of 0..val-1 does not exceed the Hidding skill, plus 20 for each size
	 * step below 3, plus the darkness (100 minus the light level). Example: Hidding 30, SIZE 3 and
	 * light 80 give 50, so with val 200 the rolls 0..50 succeed, 51 in 200.
	 */
	public boolean tryShadow(final int val) {
		final int roll = rnd(val);
		final int s = skills.getParam("Hidding")
				+ (3 - getParamInt("SIZE", 3)) * 20
				+ (100 - MyImage.view.lightLevel);
		if (roll <= s) {
			return true;
		} else {
			return false;
		}
	}

	public void actionHide() {
		sayFight("");
		sayFight(getColoredName() + " is hidding");

		// Success hides the beeing with a constant SHADOW effect and clears the action so that it
		// does not hide again.
		if (tryShadow(unHide[acHide])) {
			sayFight("/2sucessfully");
			improveSkill("Hidding");
			hideBeeing();
			action = 0;
		} else {
			sayFight("without success");
		}
	}

	public boolean isHidden() {
		if (getEffect("SHADOW") != -1) {
			return true;
		} else {
			return false;
		}
	}

	public void hideBeeing() {
		addEffect("SHADOW", "", -1, "shadow", true);
	}

	public void showBeeing() {
		removeEffect("SHADOW");
	}

	/**
	 * Escape succeeds when a roll of 0..20 is at most DEX, so DEX 10 escapes 11 times in 21.
	 */
	public void actionRunAway() {
		if (rnd(21) <= getParamInt("DEX")) {
			runnedAway = true;
			sayFight("");
			sayFight(getColoredName() + "  escaped");
			repaintActualEffect();
			action = 0;
		}
	}

	public void actionRest() {
		sayFight("");
		sayFight(getColoredName() + " rests");

		final int sp = getParamInt("SP", 0);
		final int spm = getParamInt("SPM", 1);

		if (sp * 10 / spm == 0) {
			addRestorePoints("SP", rnd2(healTime + skills.getParam("Joga") / 2));
		}
	}

	/**
	 * A rec value of 0 hides the real name and shows "?" plus the kind instead.
	 */
	public String getKnownName() {
		final int recLevel = getParamInt("rec");
		if (recLevel == 0) {
			return "?" + getParam("kind");
		} else {
			return name;
		}
	}

	public String getColoredName() {
		return "/2" + getKnownName() + "/0";
	}

	/**
	 * throw item; chance is the default chance (in %) to save it.
	 */
	public Item throwItem(Item i, final int chance) {
		if (i != null) {
			// Beeings other than Person use the effectImg-toward image and a Person uses
			// effectImg-forward; both fall back to effectImg and then to the item's own image.
			final String add = (this.getClass() != Person.class) ? "toward"
					: "forward";
			final String name = i.getParam("effectImg-" + add, i
					.getParam("effectImg"));
			if (name == null || name.length() == 0) {
				paintAttackEffect(i.getImage(), null);
			} else {
				paintAttackEffect(name, null);
			}
			i = MyImage.view.tryDropItem(i, 1);
			// The item's chanceToSave overrides the given percent. A roll below it puts the item
			// among the fight's dropped items.
			if (rnd(100) < i.getParamInt("chanceToSave", chance)) {
				MyImage.view.fight.addDropedItem(i);
			}
		}
		return i;
	}

	/**
	 * execute attack
	 */
	public void actionAttack() {

		// enemy keeps the target chosen before the attack, even if later steps change
		// targetBeeing.
		final Beeing enemy = targetBeeing;

		Item throwingItem = null;

		if (!validAction()) {
			if (shooting()) {
				sayFight(getColoredName() + " can't shoot !");
			} else {
				say(getColoredName() + " can't attack !");
			}
		} else {

			// The hurt roll happens before any missile or thrown item is handled. Its result is -2
			// for a miss, -1 or 0 for a hit without damage, or positive damage before resistance.
			final int what = getAttackHurt(enemy);

			final boolean shoot = shooting() || throwing();

			String s = "attacks with";

			if (shooting()) {
				s = "shoots";
				playSound(sndShoot);
				// A shooter spends the missile held in the left hand and keeps it afterwards with
				// 35 percent chance; thrown weapons are kept with 70.
				throwItem(inventory.items[1], 35);
			} else {
				if (throwing()) {
					s = "throws";
					throwingItem = throwItem(inventory.items[getAttackingHand()],
							70);
				}
			}

			s = getColoredName() + " " + s + " " + getAttackingPartName(actionHand);
			sayFight(s);
			sayFight("on " + enemy.getColoredName());

			Main.ticker.waitSec(MyImage.fightSpeed);

			if (what == -2) {
				playSound(sndMiss);
				sayFight(" and miss");
			} else {
				if (what < 1) {
					if (!shoot) {
						playSound(sndHit);
					}
					// A hit without damage only runs the thrown item's onThrowHit script; with no
					// script it prints the no-damage line.
					final LangRun.ComLayer layer = MyImage.run.newLayer();
					if (throwingItem != null) {
						throwingItem.addEvent("onThrowHit", layer);
					}
					if (layer.size() > 0) {
						layer.exec();
					} else {
						sayFight("and hit, but " + enemy.getColoredName()
								+ " no damage");
					}
					// Half of such hits wake a sleeping target.
					if (rnd(2) == 1) {
						enemy.restAction(false);
					}
				} else {
					if (what > 0) {
						if (!shoot) {
							playSound(sndHit);
						}
						// hurt returns the damage left after PHYSICAL resistance. Only when some
						// got through do the weapon's onHurt, the attacker's onHurt and the
						// enemy's onHurted scripts run, in that order, in one layer.
						if (enemy.hurt(what, this, resist[0]) > 0) {
							final LangRun.ComLayer layer = MyImage.run.newLayer();
							if (inventory.items[actionHand] != null) {
								inventory.items[actionHand]
										.addEvent("onHurt", layer);
							}
							addEvent("onHurt", layer, enemy);
							enemy.addEvent("onHurted", layer);
							layer.exec();
						}
						improveSkill(
								getSkillForItem(inventory.items[actionHand]));
					}
				}
			}
		}
		// With two acting hands, the next attack uses the other hand.
		if (countActingHands() == 2) {
			actionHand = 1 - actionHand;
		}
	}

	public void improveSkill(final String name) {
		improveSkill(name, 1);
	}

	/**
	 * Adds between 1 and 3 times the multiplier to the skill's POINTH counter (index 2), more for
	 * a weak skill: p 0 gives 3, p 50 gives 2, p 75 rounds 1.5 up to 2, and p 100 gives 1.
	 * setParam carries the counter into POINT once it passes skillH.
	 */
	public void improveSkill(final String name, final int multiplier) {
		final float p = skills.getParam(name);
		final int x = 1;
		final int add = Math.round(multiplier
				* (x + 2 * x * (100 - p) / 100));
		skills.addParam(name, 2, add);
	}

	/**
	 * Without an item, it falls back to the body part's NAME param, or to the part code itself.
	 */
	public String getAttackingPartName(final int w) {
		if (inventory.items[w] != null) {
			return inventory.items[w].getName();
		} else {
			return MyImage.getName(params.getValue(parts[w] + ":NAME", parts[w]));
		}
	}

	public int getAttackHurt(final Beeing who) {
		return getAttackHurt(actionHand, who, 0);
	}

	/**
	 * Returns 0..a-1, or 0 when a is zero or negative.
	 */
	public static int rnd(final int a) {
		if (a <= 0) {
			return 0;
		}
		return MyImage.rnd.nextInt(a);
	}

	/**
	 * Returns a..b inclusive. It returns a itself when b is not above a, and 0 when a is not
	 * positive.
	 */
	public static int rnd(final int a, final int b) {
		if (a <= 0) {
			return 0;
		}
		final int x = b - a;
		if (x <= 0) {
			return a;
		} else {
			return a + MyImage.rnd.nextInt(x + 1);
		}
	}

	/**
	 * Returns a value in the upper half below a: a 10 gives 5..9, a 7 gives 4..6 and a 2 gives 1.
	 * An a of 1 gives 1, and a non-positive a gives 0.
	 */
	public static int rnd2(final int a) {
		if (a <= 0) {
			return 0;
		} else {
			if (a == 1) {
				return 1;
			} else {
				return MyImage.rnd.nextInt(a / 2) + (a - a / 2);
			}
		}
	}

	/**
	 * Fallback skill for weapons the beeing has no skill entry for: 10 per level above the first,
	 * capped at 100, so level 4 gives 30.
	 */
	public int getDefSkillValue() {
		return Math.min(100, (params.getValueInt("LEVEL", 1) - 1) * 10);
	}

	public int getParamLimitAdd(final int w) {
		return getParamLimit(w - 5);
	}

	public int getParamLimit(final int w) {
		return 30;
	}

	public int getParamLimit(final String s) {
		for (int idx = 0; idx < param.length; idx++) {
			if (s.equalsIgnoreCase(param[idx])) {
				return getParamLimit(idx);
			}
		}
		return 0;
	}

	/**
	 * No item means bare hands; an item without a skill param counts as a sword.
	 */
	public String getSkillForItem(final Item i) {
		if (i == null) {
			return "Hands";
		} else {
			return i.getParam("skill", "Sword");
		}
	}

	public int getSkillValueForItem(final Item i) {
		// getOrigParam with default -1 tells a missing skill apart from a skill at 0.
		final int v = skills.getOrigParam(getSkillForItem(i), 0, -1) == -1 ? -1 : skills.getParam(getSkillForItem(i));
		if (v == -1) {
			return getDefSkillValue();
		} else {
			return v;
		}
	}

	public int getResist(final String name) {
		return getParamInt("RESIST:" + name, -1);
	}

	/**
	 * Adds the item's "At" param of the same name, so DEX reads AtDEX; the result stays within
	 * 1..30.
	 */
	public int getParamIntModifiedByItem(final String name, final int part) {
		int res = getParamInt(name);
		if (inventory.items[part] != null) {
			res += inventory.items[part].getParamInt("At" + name);
		}
		return Math.max(1, Math.min(30, res)); // params limits
	}

	/**
	 * Return hurt done by attack (-2 = miss, -1 = no damage)
	 * 
	 * @param part -
	 *            part to attack with
	 */
	public int getAttackHurt(final int part, final Beeing enemy, final int tpart) {
		final Item weapon = inventory.items[part];

		MyImage.message(" Fight : " + name + " - " + enemy.name,
				MyImage.mcDFight);

		// Each attack tires the defender by rnd2 of the weapon's WEIGHT, or of 5 when it is unset.
		enemy.removeRestorePoints("SP",
				rnd2(MyImage.strToInt(inventory.getParam(part, "WEIGHT", "5"))));

		final int aSKILL = getSkillValueForItem(inventory.items[part]);
		int aDEX = getParamIntModifiedByItem("DEX", part);
		int dDEX = enemy.getParamInt("DEX");
		if (isHidden()) {
			aDEX *= 2;
		}
		// Missiles scale dexterity by skill: skill 50 keeps it unchanged and skill 0 halves it.
		if (shooting() || throwing()) {
			aDEX = aDEX * (50 + aSKILL) / 100;
		}

		// darkness lowers the dexterity of both sides
		if (MyImage.view.lightLevel < 50) {
			// Below light 50, each side loses half its dexterity times 50 over the light level.
			// DEX 10 keeps 5 at light 49 and drops to 0 at light 25.
			aDEX -= (aDEX / 2 * 50 / Math.max(1, MyImage.view.lightLevel));
			dDEX -= (dDEX / 2 * 50 / Math.max(1, MyImage.view.lightLevel));
		}

		final int aSIZE = getParamInt("SIZE", 3) + 1;
		final int dSIZE = enemy.getParamInt("SIZE", 3) + 1;

		// Hit roll: the attacker's doubled dexterity against the defender's dexterity scaled by
		// the size ratio. DEX 10 against DEX 12 at equal size gives 10..19 minus 6..11; a negative
		// result is a miss.
		final int inDEX = rnd2(aDEX * 2) - rnd2(dDEX * aSIZE / dSIZE);

		if (inDEX < 0) {
			return -2;
		} else {
			int dAC = enemy.getParamInt("AC");

			// A shield in the defender's left hand adds its AC when the shield roll (Shield skill
			// plus shield size) matches or beats the attacker's skill roll plus hit margin.
			if (enemy.inventory.items[1] != null
					&& enemy.inventory.items[1].itemDef.kind == ItemDef.ikProtect) {
				final int dShield = enemy.skills.getParam("Shield");
				final int dShieldSize = enemy.inventory.items[1].getParamInt("size");
				final int dShieldAC = enemy.inventory.items[1].getParamInt("AC");
				final int de = rnd2(dShield) + dShieldSize;
				final int at = rnd2(aSKILL) + inDEX;

				if (at <= de) {
					dAC += dShieldAC;
				}
			}
			if (shooting() || throwing()) {
				dDEX += getParamInt("missileShield");
			}
			final int dCOVER = enemy.getParamInt("COVER");

			int at = Math.min(rnd2(aSKILL) + inDEX, 100);

			// a hit above the cover lands on an armoured part
			if (at > dCOVER) {
				// The roll walks the defender's slots in order, subtracting each item's COVER (or
				// the slot's default). The slot where it drops below zero adds its item's LAC to
				// the armour.
				int where = rnd(dCOVER);
				for (int idx = 0; idx < Inventory.height; idx++) {
					if (enemy.inventory.items[idx] != null) {

						where -= enemy.inventory.items[idx].getParamInt(
								"COVER", Inventory.defCover[idx]);
						if (where < 0) {
							dAC += enemy.inventory.items[idx]
									.getParamInt("LAC");
							break;
						}
					}
				}
			}
			// Damage needs a strength roll above the armour; otherwise the result is -1.
			final int aPOWER = rnd2(getParamIntModifiedByItem("STR", part));

			if (aPOWER <= dAC) {
				return -1;

			} else {
				// The multiplier grows with strength and skill against armour: power 20, skill 60
				// and AC 5 give 1 + 1200/1000 = 2.
				final int mlt = 1 + aPOWER * aSKILL / ((dAC + 5) * (100));

				// The damage range comes from the body part's ATF..ATT, or from the weapon
				// instead, plus the missile's values for shooters.
				int atf = getParamInt(parts[part] + ":ATF");
				int att = getParamInt(parts[part] + ":ATT");

				if (weapon != null) {
					atf = weapon.getParamInt("ATF");
					att = weapon.getParamInt("ATT");
					if (shooting()) {
						atf += inventory.items[1].getParamInt("ATF");
						att += inventory.items[1].getParamInt("ATT");
					}
				}

				// Rolls atf..att inclusive; atf 2 and att 6 with multiplier 2 give 4..12.
				int damage = rnd(att - atf + 1) + atf;
				damage *= mlt;

				return damage;
			}
		}
	}

	public void actionInventory() {
		sayFight("");
		sayFight(getColoredName() + " changes inventory");
		MyImage.view.persons.showMode(0);
	}

	/**
	 * returns true if character can do the action (acXXX variables).
	 */

	public boolean validAction() {
		return validAction(action);
	}

	/**
	 * With possibility true, only whether the action could be taken at all is checked, not the
	 * chosen spell's energy or a chosen item. validAction() and validAction(int) pass true.
	 */
	public boolean validAction(final boolean possibility) {
		return validAction(action, possibility);
	}

	public boolean validAction(final int wh) {
		return validAction(wh, true);
	}

	public int getDistance(final Beeing tb) {
		if (tb == null) {
			return 0;
		}
		final int dy = Math.abs(tb.lineY - lineY);
		int dx = Math.abs(tb.line + line) * 2;
		if (getClass() == Person.class && line == 1) {
			dx++;
		}

		return (int) Math.round(Math.sqrt((dy * dy) + (dx * dx)));
	}

	/**
	 * A range of 1 reaches distance 2.
	 */
	public boolean inRange(final Beeing tb) {
		if (getDistance(tb) <= attackRange() * 2) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Beeings that cannot act can do nothing. Attacks need a loaded shooting weapon and a target
	 * that can be attacked and is in range. Casting needs MP and, unless possibility is set,
	 * energy for actionSpell. Running needs a way back, hiding needs some Hidding skill, and every
	 * other code passes.
	 */
	public boolean validAction(final int wh, final boolean possibility) {

		if (!canAct()) {
			return false;
		}

		if (wh == acAttack) {
			// shooting weapon without missile
			if (inventory.items[0] != null
					&& inventory.items[0].itemDef.kind == ItemDef.ikShoot
					&& inventory.items[1] == null) {
				return false;
			}
			// now check if attackable or standing in range
			if (targetBeeing == null) {
				return false;
			} else {
				if (targetBeeing == null
						|| (!targetBeeing.canBeAttacked() || !inRange(targetBeeing))) {
					return false;
				} else {
					return true;
				}
			}

		} else {
			if (wh == acCast) {
				if (!canCast()
						|| !(possibility || (actionSpell != null && actionSpell
								.checkEnergy(this, actionSpellPower)))) {
					return false;
				} else {
					return true;
				}
			} else {
				if (wh == acUse) {
					if (possibility || actionItem != null) {
						return true;
					} else {
						return false;
					}
				} else {
					if (wh == acRun) {
						return MyImage.view.canGoBack();
					} else {
						if (wh == acHide) {
							if (skills.getParam("Hidding") > 0) {
								return true;
							} else {
								return false;
							}
						} else {
							if (wh == acMove) {
								return true;
							} else {
								if (wh == acInv) {
									return true;
								} else {
									return true;
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Reach of the bare body: 1 unless the attackRange param says otherwise.
	 */
	protected int getDefaultAttackRange() {
		return getParamInt("attackRange", 1);
	}

	public void actionMove() {
		sayFight(getColoredName() + " move");
	}

	/**
	 * An item without an onUse script prints a nothing-happened message through the same layer.
	 */
	public void actionUse(final Item i) {
		if (i != null) {
			final LangRun.ComLayer layer = MyImage.run.newLayer();
			sayFight(getColoredName() + " use");
			sayFight(i.getName());

			actionItem = i;
			say(name + " use " + i.getName());
			if (!i.addEvent("onUse", layer)) {
				layer.add(null, "message('Nothing happend!');");
			}
			layer.exec();
		}
	}

	/**
	 * Queues the whole cast as one script layer: onBeforeCast, then prepareCast (a failed one
	 * calls finishCast and cancels the rest), doCast, onAfterCast and finishCast.
	 */
	public void actionCast() {

		final LangRun.ComLayer layer = MyImage.run.newLayer();

		sayFight(getColoredName() + " casts /m"
				+ MyImage.getName(actionSpell.name) + "/0");

		layer.addEvent(null, "onBeforeCast", actionSpell.params, actionSpell);

		layer
				.add(
						null,
						" if (!fight:attacker:prepareCast()) { fight.attacker.finishCast(); cancelAction; } ");

		layer.add(null, " fight:attacker:doCast(); ");

		layer.addEvent(null, "onAfterCast", actionSpell.params, actionSpell);

		layer.add(null, " fight.attacker.finishCast(); ");

		layer.exec();
	}

	/**
	 * Any active effect with canAct false blocks every action.
	 */
	public boolean canActByActions() {
		for (int idx = 0; idx < activeEffects.size(); idx++) {
			if (!((ActiveEffect) activeEffects.get(idx)).canAct) {
				return false;
			}
		}
		return true;
	}

	/**
	 * An overloaded beeing cannot act unless hasStock is set.
	 */
	public boolean canAct() {
		if (isAlive()
				&& !isAway()
				&& getParamInt("SP") > 0
				&& (getParamInt("CARRY") <= getParamInt("CARRYM") || params
						.getValueBool("hasStock", false))
				&& canActByActions()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Hidden beeings cannot be targeted.
	 */
	public boolean canBeAttacked() {
		if (isAlive() && !isAway() && !isHidden()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Dead means HP at or below 0, which also holds when HP is unset.
	 */
	public boolean isDeath() {
		if (params.getValueInt("HP", 0) <= 0) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isAlive() {
		return !isDeath();
	}

	public boolean isAway() {
		if (runnedAway && isAlive()) {
			return true;
		} else {
			return false;
		}
	}

	public boolean canCast() {

		if (canAct() && getParamInt("MP", 0) > 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Hidden attackers get extended range. Otherwise the acting hand's item decides, or the body's
	 * default range when the hand is empty.
	 */
	public int attackRange() {
		if (isHidden()) {
			return Item.arExtended;
		}

		if (inventory.items[actionHand] == null) {
			return getDefaultAttackRange();
		} else {
			return inventory.items[actionHand].getRange();
		}
	}

	/**
	 * Returns null when the cast may go ahead, otherwise the end of a "can't cast" message. Checks
	 * run in order: ability to act, name, spell list, power 1..8, energy, and then the success
	 * chance, which natural casters skip.
	 */
	public String checkCast(String name, final int pwr) {

		if (!canAct()) {
			return "any spell!";
		}

		if (name == null) {
			return "null spell!";
		}
		name = name.toUpperCase();

		final Spell sp = Spells.get(name);

		if (sp == null) {
			return name + " it's not in spell list!";
		}

		if (pwr < 1 || pwr > 8) {
			return " 'case spell power is bad!";
		}

		if (!sp.checkEnergy(this, pwr)) {
			return name + ". He hasn't enought energy!";
		}

		if (params.getValueBool("Natural caster", false)) {
			return null;
		}

		if (sp.getSuccess(this, pwr) == 0) {
			return "so powerfull spell!";
		}
		return null;
	}

	/**
	 * Prints the reason and answers whether checkCast allowed the cast.
	 */
	public boolean checkCastMess(final String name, final int pwr) {
		final String s = checkCast(name, pwr);
		if (s != null) {
			MyImage.message(this.name + " can't cast " + s);
		}
		if (s == null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Checks both the upper-case name and the name as given, since addSpell stores names in upper
	 * case.
	 */
	public boolean hasSpell(final String name) {
		if (spellBook.hasValue(name.toUpperCase())
				|| spellBook.hasValue(name)) {
			return true;
		}
		return false;
	}

	public boolean addSpell(final String name) {
		if (hasSpell(name)) {
			return false;
		}

		spellBook.setValue(name.toUpperCase(), "");
		MyImage.view.persons.personsInventory.sp.refreshSpells();
		MyImage.message(this.name + " has learned spell " + name,
				MyImage.mcIncrease);
		return true;
	}

	public String getCastSkillName() {
		return getParam("castSkill", "MAG");
	}

	/**
	 * Without the cast skill, 4 per level stands in.
	 */
	public int getCastSkill() {
		return skills.getParam(getCastSkillName(), getParamInt("LEVEL") * 4);
	}

	public int getCastLevel() {
		return getParamInt("LEVEL");
	}

	/**
	 * Spell capacity: level 4, WIS 10 and cast skill 20 give 4*(30+20)/20 = 10.
	 */
	public int getCapacityM() {
		return getCastLevel()
				* (getParamInt("WIS") * 3 + getCastSkill()) / 20;
	}

	/**
	 * Capacity taken by all the spells already known.
	 */
	public int getCapacity() {
		int blocked = 0;
		for (int idx = 0; idx < Spells.count(); idx++) {
			final Spell spl = Spells.get(idx);
			if (hasSpell(spl.name)) {
				blocked += spl.getCapacity();
			}
		}
		return blocked;
	}

	/**
	 * Learning needs a spell that is not yet known, exists in the spell list, is accepted by
	 * isValid, and fits the free capacity. For example, capacity 10 with 7 used refuses a spell of
	 * capacity 4 and asks for 1 more point.
	 */
	public boolean learnSpell(String name) {
		name = name.toUpperCase();
		if (hasSpell(name)) {
			MyImage.message(this.name + " already knows spell " + name + ".",
					MyImage.mcError);
			return false;
		}

		final Spell sp = Spells.get(name);
		if (sp == null) {
			MyImage.message("Spell " + name
					+ " doesn't exists in LostHero spells !", MyImage.mcError);
			return false;
		}

		if (!sp.isValid(this, 2)) {
			MyImage.message(this.name + " doesn't understand meaning of spell "
					+ name + "!", MyImage.mcFailure);
			return false;
		} else {
			final int capacity = getCapacityM();
			final int blocked = getCapacity();
			final int sc = sp.getCapacity();
			if (blocked + sc > capacity) {
				MyImage.message(this.name + " hasn't capacity to learn spell "
						+ name + ". Needs next " + (blocked + sc - capacity)
						+ " points of spell capacity.", MyImage.mcFailure);
				return false;
			}
			sp.addSpellPoints(this);
		}

		addSpell(name);
		return true;
	}

	/**
	 * tries to cast spell. removes mp from player every time. when the spell
	 * can not be cast it prints a message. increases skills; a reversed spell
	 * targets the caster.
	 */
	public boolean prepareCast(final String name, final int pwr) {
		if (!checkCastMess(name, pwr)) {
			return false;
		}
		final Spell sp = Spells.get(name);
		// MP is paid before the success roll, so fizzled and reversed casts cost the same.
		sp.removeMP(this, pwr);

		// Spells with target 'T' or 'R' always go on the caster.
		if (sp.target == 'T') {
			targetBeeing = this;
		}

		if (sp.target == 'R') {
			targetBeeing = this;
		}

		if (params.getValueBool("Natural caster", false)) {
			return true;
		}
		final int suc = sp.getSuccess(this, pwr);

		// Failure roll: rnd 0..99 minus success. Above 200/(2+pwr) the spell reverses onto the
		// caster but still runs; above 0 it fizzles and prepareCast returns false. Power 3 with
		// success 50 gives a threshold of 40, so 41..49 reverse (9 in 100), 1..40 fizzle and the
		// rest succeed.
		final int molt = 2 + pwr;

		int res = MyImage.rnd.nextInt(100) - suc;

		if (res > 200 / molt) {
			targetBeeing = this;
			playSound(sp.params.getValue(sndEffects[sndFeeze][0],
					sndEffects[sndFeeze][1]));
			if (MyImage.fightMode()) {
				sayFight("but speel reverse");
			} else {
				say(MyImage.getName("Spell reverse"));
			}
			Main.ticker.waitSec(MyImage.fightSpeed);
			// Skills grow on failure as well; the last argument marks the cast as failed.
			sp.increaseSkills(this, pwr, true);
			return true;
		} else {
			if (res > 0) {
				if (MyImage.fightMode()) {
					sayFight("but spell fizzle");
				} else {
					say(MyImage.getName("Spell fizzle"));
				}
				Main.ticker.waitSec(MyImage.fightSpeed);
				sp.increaseSkills(this, pwr, true);
				return false;
			} else {
				sp.increaseSkills(this, pwr, false);
				return true;
			}
		}
	}

	public void finishCast() {
	}

	public void paintAttackEffect(final String image,
			final Spell sp) {
		paintAttackEffect(MyImage.dImage.getImage("images/basic/visualEffects/" + image),
				sp);
	}

	/**
	 * Paint visible effect depending on target or sp.target and cooridinates
	 * calculated by getVisEffectPoint:
	 * 
	 * @param image
	 * @param sp
	 */
	public void paintAttackEffect(final Image image, final Spell sp) {
		// Without a target, the effect flies to the centre of the view. The last argument tells
		// whether the caster is not a Person.
		Point p = new Point(MyImage.sizex / 2, MyImage.sizey / 2);
		int effect = 0;
		if (sp != null) {
			effect = sp.effect;
		}
		if (targetBeeing != null) {
			p = targetBeeing.getVisEffectPoint(sp);
		}

		MyImage.view.paintEffect(effect, image, getVisEffectPoint(null), p,
				getClass() != Person.class);
	}

	/**
	 * doCast - realizacja efektu rzucenia zaklecia.
	 */
	public boolean doCast( String name, final int pwr ) {

		if (name == null) {
			return false;
		}

		final Spell sp = Spells.get(name);
		if (sp == null) {
			return false;
		}

		playSound(sp.params.getValue(sndEffects[sndCast][0],
				sndEffects[sndCast][1]));
		if (!MyImage.fightMode()) {
			String s = this.name + " " + MyImage.getName("cast") + " "
					+ MyImage.getName(sp.name);
			if (targetBeeing != null) {
				s += " on " + targetBeeing.name;
			} else {
				if (actionItem != null) {
					s += " on " + actionItem.getName();
				}
			}
			MyImage.navi.say(s);
		}

		// The flying effect is skipped when the caster targets itself.
		if (sp.params.getValue("effect").length() != 0
				&& targetBeeing != this) {
			paintAttackEffect(sp.params.getValue("effectImg"), sp);
		}
		// 'S' and 'R' spells land on the caster.
		if (sp.target == 'S' || sp.target == 'R') {
			targetBeeing = this;
		}

		final int might = sp.getSkill(this);

		// 'I' spells act on actionItem, 'P' and 'S' on one beeing, and 'M' on the target with a
		// fight message. 'R' and 'G' act on the target's line, and 'E' on the target's line and
		// further lines.
		if (sp.target == 'I' && actionItem != null) {

			MyImage.spells.castOnItem(sp, pwr, might, this, actionItem);
			return true;

		} else {

			if (targetBeeing != null) {
				if (sp.target == 'P' || sp.target == 'S') {
					MyImage.spells.castOnBeeing(sp, pwr, might, this,
							targetBeeing);

				} else {
					if (sp.target == 'M') {
						doCastAgainst(sp, targetBeeing, pwr, might);
					} else {
						if (sp.target == 'R' || sp.target == 'G') {
							doCastAgainstGrp(sp, targetBeeing, pwr, might,
									false);
						} else {
							if (sp.target == 'E') {
								doCastAgainstGrp(sp, targetBeeing, pwr, might,
										true);

							}

						}
					}
				}
			}

			// Self as target is cleared after a spell aimed at enemies, and outside fights after
			// any self-targeted spell.
			if ((Spell.targetsEn.indexOf(sp.target) >= 0 || !MyImage
					.fightMode())
					&& targetBeeing == this) {
				targetBeeing = null;
			}

		}

		return true;
	}

	/**
	 * Number of beeings a group spell may hit: pwr times limitPwrMlt plus limited, e.g. 3*2+1 = 7.
	 * Without limitPwrMlt the limit is 300.
	 */
	public int getCastLimit(final Spell sp, final int pwr) {
		int limit = sp.params.getValueInt("limitPwrMlt", -1);
		if (limit != -1) {
			limit = pwr * limit + sp.params.getValueInt("limited", 0);
		} else {
			limit = 300;
		}
		return limit;
	}

	/**
	 * casts the spell on the target, its neighbours and (when doAll) on the
	 * next lines, up to the cast limit.
	 */
	public void doCastAgainstGrp(final Spell sp, Beeing target,
			final int pwr, final int might, final boolean doAll) {

		final int limit = getCastLimit(sp, pwr);
		final ArrayList list = new ArrayList();
		Beeing secondTarget = target;
		boolean next = true;

		do {

			// The first beeing of each line is listed even when dead; its neighbours, up to 29
			// places each way, are listed only when alive.
			list.add(target);

			final Object gr = target.getGroup();
			if (gr != null) {
				for (int idx = 1; idx < 30; idx++) {
					Beeing b = target.getNeighbour(idx);
					if (b != null && b.isAlive()) {
						list.add(b);
					}
					b = target.getNeighbour(-idx);
					if (b != null && b.isAlive()) {
						list.add(b);
					}
				}
			}

			// When the other direction still has a line, the walk swaps its current beeing with
			// the one held back and flips direction, so lines on both sides are taken in turn. It
			// then steps one line on from there.
			if (secondTarget != null) {
				if (secondTarget.getNextGroup(!next) != null) {
					final Beeing tmp = target;
					target = secondTarget;
					secondTarget = tmp;
					next = !next;
				}
			}

			target = target.getNextInLine(next);

		} while (target != null && doAll);
		// Only the first limit entries are cast on, in listing order.
		for (int idx = 0; idx < limit && idx < list.size(); idx++) {
			if (list.get(idx) != null) {
				doCastAgainst(sp, (Beeing) list.get(idx), pwr, might);
			}
		}
	}

	public void doCastAgainst(final Spell sp, Beeing target,
			final int pwr, final int might) {

		boolean cast = true;

		if (target != null && MyImage.fightMode()) {
			sayFight(" on " + target.getColoredName());
		}

		if (cast) {
			MyImage.spells.castOnBeeing(sp, pwr, might, this, target);
		}
	}

	/**
	 * Without a drawn position, the point comes from lineY and the random paint offset: lineY 1
	 * and paintX 5 give x 305 and y 150 plus paintY. Otherwise the point is the drawn image's
	 * centre, or its top edge for dead beeings. 'E' spells always use the computed point, and
	 * falling effects are raised by half the image width.
	 */
	public Point getVisEffectPoint(final Spell sp) {
		final Point a = new Point();

		final int mx = lineY * 150 + 150 + paintX;

		final int my = 150 + paintY;

		if (drawPos.x != -1) {
			a.x = drawPos.x;
			a.y = drawPos.y;

			if (image.hasImage()) {
				a.x += image.getWidth() / 2;
				if (isAlive()) {
					a.y += image.getHeight() / 2;
				}
			}

			if (sp != null) {
				if (sp.target == 'E') {
					a.x = mx;
					a.y = my;
				} else {
					if (sp.effect == Spell.efFall && isAlive()) {
						a.y -= image.getWidth() / 2;
					}
				}

			}
			return a;

		} else {
			a.x = mx;
			a.y = my;
			return a;
		}

	}

	// ///////////////////////////////////////////////////////////////////////////////////
	// MAP FUNCTIONS
	// ///////////////////////////////////////////////////////////////////////////////////
	/**
	 * pos in group
	 */

	public int getPos() {
		// Index of this beeing within the fight's monster line that holds it.
		return MyImage.view.fight.my.getMonsterLine(this).indexOf(this);
	}

	public Object getGroup() {
		return MyImage.view.fight.my.getMonsterLine(this);
	}

	/**
	 * Searches up to 19 places, first behind and then ahead at each distance, and returns null
	 * when none of them lives.
	 */
	public Beeing nextAliveBeeing() {
		if (isAlive()) {
			return this;
		} else {
			Beeing res = this;
			for (int idx = 1; idx < 20; idx++) {
				res = getNeighbour(-idx);
				if (res != null && res.isAlive()) {
					return res;
				}
				res = getNeighbour(idx);
				if (res != null && res.isAlive()) {
					return res;
				}
			}
			return null;
		}

	}

	public Beeing nextAliveBeeing(Beeing res) {
		if (res == null) {
			return null;
		} else {
			return res.nextAliveBeeing();
		}
	}

	/**
	 * The beeing p places along this beeing's line, or null past either end.
	 */
	public Beeing getNeighbour(final int p) {
		final Fight.FightMonsterList f = MyImage.view.fight.my
				.getMonsterLine(this);
		final int i = f.indexOf(this) + p;
		if (i >= 0 && i < f.size()) {
			return (Beeing) f.get(i);
		}
		return null;
	}

	/**
	 * Maps the position proportionally into the next or previous line: index 2 of 4 maps to 2*6/4
	 * = 3 in a line of 6.
	 */
	public Beeing getNextInLine(final boolean dir) {
		final Fight.FightMonsterList f = MyImage.view.fight.my
				.getMonsterLine(this);

		final int i = f.indexOf(this);

		final Fight.FightMonsterList f2 = getNextGroup(dir);
		if (f2 == null) {
			return null;
		}

		int pos = i * f2.size() / f.size();
		pos = Math.max(0, Math.min(pos, f2.size() - 1));

		if (pos < f2.size() && pos >= 0) {
			return (Beeing) f2.get(pos);
		} else {
			return null;
		}
	}

	/**
	 * dir true steps to the next line index and false to the previous; the result is null beyond
	 * either end.
	 */
	public Fight.FightMonsterList getNextGroup(final boolean dir) {
		final int a = dir ? 1 : -1;
		final Fight.FightMonsters f = MyImage.view.fight.my;
		final int i = f.getMonsterLineInt(this) + a;
		if (i == -1 || f.getMonsterLinesCount() <= i) {
			return null;
		}
		return f.monsters[i];
	}

	public void addExp(final int how, final boolean tellIt) {
		// A zero gain neither changes EXP nor plays a sound; the sound plays even when tellIt is
		// false.
		if (how == 0) {
			return;
		}
		params.setValueInt("EXP", params.getValueInt("EXP", 0) + how);
		if (tellIt) {
			say(name + " has gained " + how + " points of expirience",
					Color.yellow);
		}
		playSound(sndExp);
	}

	public void hurt(final int hp) {
		hurt(hp, null);
	}

	/**
	 * Resistance in percent, clamped to 0..100, cuts the damage with rounding: 17 points against
	 * 30 resist give 11.9, so 12. The reduced amount is returned.
	 */
	public int hurt(final int hp, final Beeing who, final String area) {
		float agResist = 100 - Math.max(0, Math.min(100, getParamInt("RESIST:"
				+ area, 0)));
		final int ahp = Math.round(hp * agResist / 100.0F);
		hurt(ahp, who);
		return ahp;
	}

	public void hurt(final int hp, final Beeing who) {
		hurt(hp, who, veHit);
	}

	/**
	 * @param hp
	 * @param who
	 * @param effect
	 */
	public void hurt(final int hp, final Beeing who, final int effect) {
		// Damage to the dead, or damage of zero, only prints a message in fight.
		if (isDeath() || hp == 0) {
			if (MyImage.fightMode()) {
				sayFight("but no damage!");
			}
			return;
		}

		final int ahp = params.getValueInt("HP", 0);
		// Damage is capped at the remaining HP, and taking all of it counts as the kill.
		final int fHP = Math.min(ahp, hp);

		if (MyImage.fightMode()) {
			// Any damage in fight wakes a sleeper.
			removeEffect("SLEEP");
		}
		visualEffect(effect, fHP + "");
		params.setValueInt("HP", Math.max(0, ahp - fHP));
		if (fHP == ahp) {
			if (MyImage.fightMode()) {
				sayFight("and hit for /r" + fHP + "/0 points. /yKilled!");
			} else {
				say(name + " was wound for " + fHP + " points and die.",
						Color.red);
			}
			// The killer's KILLS count grows after the death handling.
			onDeath();
			if (who != null) {
				who.params.setValue("KILLS", (who.getParamInt("KILLS", 0) + 1)
						+ "");
			}
		} else {
			playSound(sndHurt);
			if (MyImage.fightMode()) {
				sayFight("and hit for /r" + fHP + "/0 points");
			} else {
				say(name + " was wound for " + fHP + " points");
			}
		}
	}

	/**
	 * Drops the inventory on the current map square, clears effects, empties SP and every magic
	 * pool, runs the onDeath script and clears the action.
	 */
	public void onDeath() {
		playSound(sndDie);
		dropInventory();
		activeEffects.clear();
		params.setValueInt("SP", 0);
		for (int idx = 0; idx < Spells.areas.length; idx++) {
			params.setValueInt("MP:" + Spells.areas[idx], 0);
		}
		final LangRun.ComLayer layer = MyImage.run.newLayer();
		addEvent("onDeath", layer);
		layer.exec();
		action = acNone;
	}

	private void dropInventory() {
		inventory.dropOnMap(MyImage.view.posX, MyImage.view.posY,
				MyImage.view.map.mapItems);
	}

	// ///////////////////////////////////////////////////////////////////////////////////
	// VISUAL EFFECTS
	// ///////////////////////////////////////////////////////////////////////////////////

	public int veActual = veNone;
	public int veTime = 0;
	public int veDuration = 3;
	public String veText = null;
	public Image veImage = null;

	/**
	 * visual effect: 0 = no effect, 1 = hit
	 */
	public boolean visualEffect(final int wh, final String text) {
		// veTime records the ticker count so that checkEffectDuration can end the effect
		// veDuration ticks later. The method returns whether an image exists for the code.
		veTime = Main.ticker.counter;
		veActual = wh;
		veText = text;
		if (wh == veHit) {
			veImage = MyImage.dImage.getImage("images/basic/hit.gif");
		} else {
			if (wh == vePoison) {
				veImage = MyImage.dImage.getImage("images/basic/poison.gif");
			} else {
				if (wh == veDisease) {
					veImage = MyImage.dImage.getImage("images/basic/hit.gif");
				} else {
					if (wh == veMagic) {
						veImage = MyImage.dImage.getImage("images/basic/magic.gif");
					} else {
						veImage = null;
					}
				}
			}
		}
		repaintVisualEffect();
		if (veImage != null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Ending the effect goes through visualEffect(veNone), so the end is repainted too.
	 */
	public void checkEffectDuration() {
		if (veActual == veNone) {
			return;
		}

		if (Main.ticker.getRelativeCnt(veTime) >= veDuration) {
			visualEffect(veNone, null);
		}
	}

	public void repaintVisualEffect() {
		if (MyImage.fightMode() && MyImage.dance.visible) {
			MyImage.dance.paintOnEffect();
		} else {
			MyImage.view.repaint();
		}
	}

	public void repaintActualEffect() {
	}

	// ///////////////////////////////////////////////////////////////////////////////////
	// SKILLS
	// ///////////////////////////////////////////////////////////////////////////////////

	public static void initSkillsName() {
		// Each skill index goes into the list of its group letter in skillGrp.
		for (int idx = 0; idx < skillsDef.length; idx++) {
			skillsList[skillGrp.indexOf(skillsDef[idx][1])].add(new Integer(idx));
		}
	}

	/**
	 * Skill values are keyed by upper-case name. Each Skill keeps one byte per skillParams entry:
	 * POINT and TRAIN, and the POINTH and TRAINH counters that carry into them.
	 */
	public class Skills {

		Hashtable skills = new Hashtable();

		public class Skill {

			byte[] data = new byte[Beeing.skillParams.length];

			byte kind;

			public Skill(final String name) {
				for (int idx = 0; idx < Beeing.skillParams.length; idx++) {
					data[idx] = 0;
				}
				setKind(name);
			}

			public void setKind(String name) {
				name = name.toUpperCase();
				// Names not found in skillsDef fall into group 3, the 'A' letter of skillGrp.
				kind = 3;
				for (int idx = 0; idx < Beeing.skillsDef.length; idx++) {
					if (Beeing.skillsDef[idx][0].equalsIgnoreCase(name)) {
						kind = (byte) Beeing.skillGrp
								.indexOf(Beeing.skillsDef[idx][1]);
						break;
					}
				}
			}
		}

		/**
		 * w is a group index into skillGrp.
		 */
		public boolean hasAnySkillOf(final int w) {
			final Enumeration e = skills.keys();
			do {
				if (!e.hasMoreElements()) {
					return false;
				}
				final String name = (String) e.nextElement();
				final Skill my = (Skill) skills.get(name);
				if (my.kind == w) {
					return true;
				}
			} while (true);
		}

		/**
		 * Stored as a count, then each name followed by its raw bytes; loadFromStream reads the
		 * same layout.
		 */
		public void saveToStream(final FileOutputEx file) throws IOException {

			file.writeInt(skills.size());

			final Enumeration e = skills.keys();
			while (e.hasMoreElements()) {
				final String name = (String) e.nextElement();
				final Skill my = (Skill) skills.get(name);
				file.writeString(name);
				if (my.data.length != Beeing.skillParams.length) {
					MyImage.message(" skill " + name + "corrupted!");
				}
				file.write(my.data);
			}
		}

		public void loadFromStream(final FileInputEx file) throws IOException {
			// Replaces all skills; names are stored in upper case.
			skills = new Hashtable();
			final int cnt = file.readInt();
			for (int idx = 0; idx < cnt; idx++) {
				final String name = file.readString();
				final Skill my = new Skill(name);
				file.read(my.data);
				if (my.data.length != Beeing.skillParams.length) {
					MyImage.message(" skill " + name + "corrupted!");
				}
				skills.put(name.toUpperCase(), my);
			}
			// The spell kept in params by Beeing.saveToStream is restored, and its param is
			// removed so that it does not stay among the plain params.
			if (params.hasValue("actionSpell")) {
				actionSpell = Spells.get(params.getValue("actionSpell"));
				params.removeValue("actionSpell");
			}
		}

		public int findParam(String name) {
			name = name.toUpperCase();
			for (int idx = 0; idx < Beeing.skillParams.length; idx++) {
				if (name.equalsIgnoreCase(Beeing.skillParams[idx])) {
					return idx;
				}
			}

			return -1;
		}

		public int findSkill(String name) {
			name = name.toUpperCase();
			for (int idx = 0; idx < Beeing.skillsDef.length; idx++) {
				if (name.equalsIgnoreCase(Beeing.skillsDef[idx][0])) {
					return idx;
				}
			}
			return -1;
		}

		public boolean hasSkill(final String skill) {
			if (skills.get(skill.toUpperCase()) != null) {
				return true;
			}
			return false;
		}

		/**
		 * return param of skill...
		 */
		public int getParam(final String skill, final String name, final int def) {
			final int par = findParam(name);
			if (par == -1) {
				return def;
			} else {
				return getParam(skill, par, def);
			}
		}

		/**
		 * return param of skill...
		 */
		public int getParam(final String skill, final int par, int def) {

			final int a = getOrigParam(skill, par, def);

			// Only POINT (index 0) gets the "SKILL:<name>" modifier and the 0..100 clamp; the
			// other values are returned raw.
			if (par != 0) {
				return a;
			}

			return Math.max(0, Math.min(100, a
					+ getMod("SKILL:" + skill.toUpperCase())));

		}

		/**
		 * return param of skill...
		 */
		public int getOrigParam(final String skill, final int par, final int def) {
			final Skill my = (Skill) skills.get(skill.toUpperCase());
			if (my == null) {
				return def;
			}
			return my.data[par];
		}

		public int getParam(final String skill) {
			return getParam(skill, 0, 0);
		}

		public int getParam(final String skill, final int def) {
			return getParam(skill, 0, def);
		}

		public void setParam(final String skill, final int value) {
			setParam(skill, 0, value);
		}

		public void addParam(final String skill, final int value) {
			setParam(skill, 0, value + getParam(skill, 0));
		}

		public void addParam(final String skill, final int area, final int value) {
			setParam(skill, area, value + getParam(skill, area, 0));
		}

		public void setParam(final String skill, final String kind,
				final int value) {
			final int par = findParam(kind);
			if (par == -1) {
				return;
			}
			setParam(skill, par, value);
		}

		/**
		 * Creates the skill on first use. Setting POINT of a skill named like a spell area moves
		 * that area's MP pool and its maximum by the same difference, when the maximum is above
		 * zero. POINT and TRAIN are clamped to 1..100, while the counters carry over.
		 */
		public void setParam(final String skill, final int kind, int value) {
			Skill my = (Skill) skills.get(skill.toUpperCase());
			final String a = skill.trim().toUpperCase();
			if (a.length() == 0) {
				return;
			} else {
				if (my == null) {
					my = new Skill(a);
					skills.put(a, my);
				}
				if (kind == 0) {
					for (int idx = 0; idx < Spells.areas.length; idx++) {
						if (Spells.areas[idx].equalsIgnoreCase(skill)
								&& getParamInt("MP:" + a + "M") > 0) {
							addParamInt("MP:" + a + "M", value - getParam(skill));
							addParamInt("MP:" + a, value - getParam(skill));
						}
					}
				}

				if (kind == 0 || kind == 1) {
					value = Math.max(1, Math.min(100, value));
				}
				if (kind == 2 || kind == 3) {
					// Counters above skillH or below 0 carry whole units into POINT or TRAIN: 23
					// leaves 3 and adds 1, and -5 leaves 15 and subtracts 1.
					if (value > Beeing.skillH || value < 0) {
						int adder = value / Beeing.skillH;
						value %= Beeing.skillH;
						if (value < 0) {
							adder--;
							value = Beeing.skillH + value;
						}
						addParam(skill, kind - 2, adder);
					}
				}
				// Change messages appear only outside loading.
				if (kind == 0 && !loadingState) {
					final int old = my.data[kind];
					if (old < value) {
						incMess(name + " has increased " + MyImage.getName(skill)
								+ " skill to " + value + " (+" + (value - old)
								+ ")");
					}
					if (old > value) {
						incMess(name + " has decreased " + MyImage.getName(skill)
								+ " skill to " + value + " (-" + (old - value)
								+ ")");
					}
				}
				my.data[kind] = (byte) value;

			}
		}

	};

	/**
	 * Sums every slot's LAC and COVER and adds each slot's own mods. LAC is divided by five
	 * rounding up, so 12 gives 3.
	 */
	void addItemsMods() {

		int lac = 0;
		int cover = 0;

		for (int idx = 0; idx < parts.length; idx++) {
			lac += inventory.getParamInt(idx, "LAC");
			if (inventory.items[idx] != null) {
				cover += inventory.items[idx].getParamInt("COVER",
						Inventory.defCover[idx]);
			}

			addMods(inventory.getMods(idx));
		}

		addMod("LAC", (lac + 4) / 5);
		addMod("COVER", cover);
	}

	/**
	 * Writes a param with checks. Primary params are clamped to 0..limit and report changes
	 * through incMess; rises of MP maxima and LEVEL are reported; RESIST values are clamped to
	 * 0..100. The key is stored in upper case.
	 */
	public void createParam(final String name, String value) {
		for (int idx = 0; idx < param.length; idx++) {
			if (name.toUpperCase().equals(param[idx])) {
				final int old = params.getValueInt(name);
				final int val = Math.max(0, Math.min(getParamLimit(idx), MyImage
						.strToInt(value)));
				value = val + "";
				if (old < val) {
					incMess(this.name + " has increased " + MyImage.getName(name)
							+ " to " + value + " (+" + (val - old) + ")");
				}
				if (old > val) {
					incMess(this.name + " has decreased " + MyImage.getName(name)
							+ " to " + value + " (-" + (old - val) + ")");
				}
			}
		}
		if (name.startsWith("MP:") && name.endsWith("M")) {
			final String areaName = name.substring(3, name.length() - 1);
			final int old = params.getValueInt(name);
			final int val = MyImage.strToInt(value);
			if (val > old) {
				incMess(this.name + " has increased his " + MyImage.getName(areaName)
						+ " spell points to " + val + " (+" + (val - old) + ")");
			}
		}

		if (name.equals("LEVEL")) {
			final int old = params.getValueInt(name);
			final int val = MyImage.strToInt(value);
			if (val > old) {
				incMess(this.name + " has increased his level");
			}
		}

		if (name.startsWith("RESIST:")) {
			final String areaName = name.substring(7);
			final int old = params.getValueInt(name);
			final int val = Math.max(0, Math.min(100, MyImage.strToInt(value)));
			value = val + "";
			if (val > old) {
				incMess(this.name + " has increased his " + MyImage.getName(areaName)
						+ " protection to " + val + " (+" + (val - old) + ")");
			}
			if (val < old) {
				incMess(this.name + " has decreased his " + MyImage.getName(areaName)
						+ " protection to " + val + " (-" + (old - val) + ")");
			}
		}
		params.put(name.toUpperCase(), value);
	}

	public void incMess(final String s) {
	}

	/**
	 * Only params that already exist can be set; unknown names return false.
	 */
	public boolean setParam(final String name, final String value) {
		if (existsParam(name)) {
			createParam(name, value);
			return true;
		} else {
			return false;
		}
	}

	public boolean setParamFromLang(final String name, final String value) {
		return setParam(name, value);
	}

	public boolean existsParam(final String name) {
		if (params.get(name.toUpperCase()) != null) {
			return true;
		} else {
			return false;
		}
	}

	private int getCarry() {
		return inventory.getWeight();
	}

	private int getMP() {
		int a = 0;

		for (int idx = 0; idx < Spells.areas.length; idx++) {
			a += params.getValueInt("MP:" + Spells.areas[idx], 0);
		}
		return a;
	}

	private int getMPM() {
		int a = 0;

		for (int idx = 0; idx < Spells.areas.length; idx++) {
			a += params.getValueInt("MP:" + Spells.areas[idx] + "M", 0)
					+ getMod("MP:" + Spells.areas[idx] + "M");
		}
		return a;
	}

	/**
	 * Carry limit: STR plus mods, kept within 1..30, times 140, so STR 12 gives 1680.
	 */
	private int getCarryM() {
		return Math.min(getParamLimit(0),
				Math.max(1, params.getValueInt("STR", 0) + getMod("STR"))) * 140;
	}

	/**
	 * Resolves a name in order: the stored value under the full name is looked up first, then
	 * virtual values computed from inventory, spells and magic pools, then item params for names
	 * shaped "PARAM:PART:..." whose middle segment is a body part. Virtual names match the part
	 * after the first colon, so "MP" alone sums the pools while "MP:FLAME" reads the stored pool.
	 */
	public String getOrigParam(String name, final String def) {
		final String val = params.getValue(name.toUpperCase());
		String sub = null;
		int pos;
		if ((pos = name.indexOf(":")) > 0) {
			sub = name.substring(0, pos);
			name = name.substring(pos + 1);
		}

		if (name.equalsIgnoreCase("NAME")) {
			return this.name;
		}
		if (name.equalsIgnoreCase("CARRY")) {
			return getCarry() + "";
		}
		if (name.equalsIgnoreCase("CARRYM")) {
			return getCarryM() + "";
		}
		if (name.equalsIgnoreCase("CAPACITY")) {
			return getCapacity() + "";
		}
		if (name.equalsIgnoreCase("CAPACITYM")) {
			return getCapacityM() + "";
		}
		if (name.equalsIgnoreCase("CAPACITYF")) {
			return (getCapacityM() - getCapacity()) + "";
		}
		if (name.equalsIgnoreCase("CAPACITYFM")) {
			return getCapacityM() + "";
		}
		if (name.equalsIgnoreCase("MP")) {
			return getMP() + "";
		}
		if (name.equalsIgnoreCase("MPM")) {
			return getMPM() + "";
		}
		if (sub != null) {
			for (int idx = 0; idx < parts.length; idx++) {
				if (name.toUpperCase().startsWith(parts[idx] + ":")) {
					return inventory.getParam(idx, sub, val);
				}
			}
		}

		// An empty stored value is returned only when params.get finds the key; otherwise def is
		// returned.
		if (val != null && (val.length() != 0 || params.get(name) != null)) {
			return val;
		}
		return def;
	}

	public void setParam(final String name, final int value) {
		setParam(name, new Integer(value).toString());
	}

	public void addParamInt(final String name, final int value) {
		setParam(name, new Integer(value + getParamInt(name)).toString());
	}

	public int getOrigParamInt(final String name) {
		return getOrigParamInt(name, 0);
	}

	public int getOrigParamInt(final String name, final int def) {
		if (name == null) {
			return def;
		} else {
			return MyImage.strToInt(getOrigParam(name, new Integer(def)
					.toString()));
		}
	}

	public String getParam(final String name, final String def) {
		return getOrigParam(name, def);
	}

	public String getParam(final String name) {
		return getOrigParam(name, "");
	}

	public int getParamInt(final String name) {
		return getParamInt(name, 0);
	}

	/**
	 * Adds the current modifiers to the stored or computed value. For part ATT and ATF names, the
	 * held item's value replaces it, without modifiers. Primary params lose speed or dexterity
	 * under load and are clamped to 1..limit.
	 */
	public int getParamInt(final String name, final int def) {
		int carryl = -1;
		int res = getOrigParamInt(name, def) + getMod(name);
		if (name.endsWith(":ATT") || name.endsWith(":ATF")) {
			final String s = name.substring(0, name.length() - 4);
			for (int idx = 0; idx < parts.length; idx++) {
				if (parts[idx].equalsIgnoreCase(s) && inventory.items[idx] != null) {
					res = MyImage.strToInt(inventory.items[idx]
							.getParam(name.substring(name.length() - 3)));
				}
			}
		}
		for (int idx = 0; idx < param.length; idx++) {
			if (name.compareTo(param[idx]) == 0) {

				// carried weight lowers speed and dexterity
				if (carryl == -1) {
					// Load is measured in tenths: 950 of 1000 gives 9, which costs SPD 2 and DEX
					// 3.
					final int carry = getParamInt("CARRY");
					final int carrym = getParamInt("CARRYM");
					carryl = carry * 10 / carrym;
				}

				if (name.equalsIgnoreCase("SPD")) {
					if (carryl >= 7) {
						res--;
					}
					if (carryl >= 9) {
						res--;
					}
					if (carryl >= 10) {
						res -= 2;
					}
				} else {
					if (name.equalsIgnoreCase("DEX")) {
						if (carryl >= 7) {
							res--;
						}
						if (carryl >= 9) {
							res -= 2;
						}
						if (carryl >= 10) {
							res -= 2;
						}
					} else {
						if (name.equalsIgnoreCase("ACU")) {
							if (carryl >= 9) {
								res -= 2;
							}
							if (carryl >= 10) {
								res -= 2;
							}
						}
					}
				}

				res = Math.min(getParamLimit(name), Math.max(1, res));
			}
		}
		return res;
	}

	/**
	 * Runs after any change to items or effects, because getParamInt reads only actMod, not the
	 * items and effects themselves.
	 */
	void initMods() {
		clearMods();
		addItemsMods();
		addEffectsMods();

		MyImage.view.mapChanged();
	}

	void clearMods() {
		actMod = new Hashtable();
	}

	/**
	 * Zero amounts are not stored.
	 */
	void addMod(final String mod, final int value) {
		if (value == 0) {
			return;
		}
		Integer val = (Integer) actMod.get(mod);
		if (val == null) {
			val = new Integer(value);
		} else {
			val = new Integer(val.intValue() + value);
		}
		actMod.put(mod, val);
	}

	public void addEffectsMods() {
		for (int idx = 0; idx < activeEffects.size(); idx++) {
			final ActiveEffect my = (ActiveEffect) activeEffects.get(idx);
			if (my.modificator != null && my.modificator.length() > 0) {
				addMods(my.modificator);
			}
		}
	}

	/**
	 * Parses one "KEY=n", "KEY+n" or "KEY-n" entry. For + and - the sign stays with the number, so
	 * "STR-2" adds -2 to STR.
	 */
	void addMod(final String mod) {

		final String m = Params.trimCRLF(mod.toUpperCase());
		int pos;

		if ((pos = m.indexOf("=")) != -1) {
			addMod(m.substring(0, pos), MyImage.strToInt(m.substring(pos + 1)));
		} else {
			if ((pos = m.indexOf("+")) != -1) {
				addMod(m.substring(0, pos), MyImage.strToInt(m.substring(pos)));
			} else {
				if ((pos = m.indexOf("-")) != -1) {
					addMod(m.substring(0, pos), MyImage.strToInt(m.substring(pos)));
				}
			}
		}
	}

	/**
	 * Entries are separated by semicolons, as in "VIT+7;STR-2".
	 */
	void addMods(final String mods) {
		if (mods == null || mods.length() == 0) {
			return;
		}
		int pos;
		String m = mods;
		while ((pos = m.indexOf(";")) > 0) {
			addMod(m.substring(0, pos));
			m = m.substring(pos + 1);
		}
		addMod(m);
	}

	/**
	 * Keys are compared in upper case, and missing ones count as 0.
	 */
	int getMod(final String name) {
		if (name == null) {
			return 0;
		}
		final Integer mod = (Integer) actMod
				.get(name.toUpperCase());
		if (mod == null) {
			return 0;
		}
		return mod.intValue();
	}

	// ///////////////////////////////////////////////////////////////////////////////////
	// EFFECTS
	// ///////////////////////////////////////////////////////////////////////////////////
	public class ActiveEffect {
		public String name;
		public String iconName;
		public Image icon = null;

		/**
		 * mods applied while the effect lasts
		 */
		public String modificator;

		/**
		 * can the beeing act while the effect lasts
		 */
		public boolean canAct = true;
		/**
		 * Hidden effects on a Person are not echoed when added or removed.
		 */
		public boolean hidden = false;

		/**
		 * duration. When == -1 then constant
		 */
		public int duration;

		/**
		 * Images whose width is not known yet (below 1) are skipped and false is returned.
		 */
		public boolean drawIcon(final Graphics2D g, final int x, final int y) {
			if (icon != null && icon.getWidth(null) >= 1) {
				g.drawImage(icon, x, y, null);
				return true;
			} else {
				return false;
			}
		}

		/**
		 * Echoes the end of the effect, except while loading or for a hidden effect on a Person.
		 */
		public void removed() {
			if (!loadingState) {
				if (hidden && Beeing.this.getClass() == Person.class) {
					return;
				}
				MyImage.navi.addEcho(getName() + " " + MyImage.getName("isn't")
						+ " " + MyImage.getName(name).toLowerCase(),
						Color.magenta);
			}
		}
	};

	/**
	 * Resistance is capped at 99 percent; 10 points against 99 resist leave 10*1/100 = 0 after
	 * integer division.
	 */
	int decreaseByResist(final int how, final String resist) {
		return how
				* (100 - Math.min(99, params
						.getValueInt("RESIST:" + resist)))
				/ 100;
	}

	/**
	 * In sleep each minute counts as timeSpeed minutes. Nothing happens to the dead.
	 */
	public void onTimeMin(final boolean round, final boolean inSleep,
			int min) {

		if (inSleep) {
			min = timeSpeed * min;
		}

		if (isDeath()) {
			return;
		}

		for (int idx = 0; idx < activeEffects.size(); idx++) {
			final ActiveEffect my = ((ActiveEffect) activeEffects.get(idx));
			if (my.duration > 0) {

				int w = -1;
				if (my.name.equalsIgnoreCase(nativeEffects[0][0])) {
					w = 0;
				}
				if (my.name.equalsIgnoreCase(nativeEffects[2][0])) {
					w = 2;
				}
				// poison and disease hurt every 10 minutes
				if (w > -1 && my.duration / 10 != (my.duration - min) / 10) {
					// A step from 25 to 18 crosses 20 and hurts. The damage is rnd2 of the minutes
					// times max(3, 6 - VIT/2 + min(15, duration/8)), using a quarter of the
					// minutes in sleep: VIT 10, duration 40 and 7 minutes give rnd2(42).
					int mlt = min;
					if (inSleep) {
						mlt /= 4;
					}
					final int deb = rnd2(mlt
							* Math.max(3, 6 - params.getValueInt("VIT") / 2
									+ Math.min(15, my.duration / 8)));
					hurt(decreaseByResist(deb, nativeEffects[w][1]), null,
							vePoison);
				}
			}

			if (my.duration != -1) {
				my.duration -= min;
				// Expired effects are removed, and idx steps back so that the next effect, now at
				// this index, is not skipped. Modifiers are rebuilt at once.
				if (my.duration <= 0) {
					my.removed();
					try {
						activeEffects.remove(my);
					} catch (final Exception e2) {
					}
					idx--;
					repaintActiveEffects = true;
					initMods();
				}
				if (getClass() == Person.class) {
					MyImage.view.persons.personsIcons.repaint();
				}
			}
		}

		// Outside sleep, regeneration runs only when personTickTack is a multiple of timeSpeed.
		if (!inSleep && MyImage.personTickTack % timeSpeed != 0) {
			return;
		}

		// HP uses VIT and the Body skill, SP uses VIT and Joga, and each pool uses its area's
		// param and Mana.
		restorePoints("HP", "VIT", "BODY");
		restorePoints("SP", "VIT", "JOGA");
		for (int idx = 0; idx < Spells.areas.length; idx++) {
			restorePoints("MP:" + Spells.areas[idx], Spells.areasRestParam[idx],
					"MANA");
		}

		if (repaintActiveEffects) {
			repaintActualEffect();
			repaintActiveEffects = false;
		}
	}

	/**
	 * Zero points do nothing and return false.
	 */
	public boolean changeRestorePoints(final String what, final int points) {
		if (points > 0) {
			return addRestorePoints(what, points);
		} else {
			if (points < 0) {
				return removeRestorePoints(what, -points);
			} else {
				return false;
			}
		}

	}

	public boolean removeRestorePoints(final String what, final int points) {
		return removeRestorePoints(what, points, params.getValueInt(what));
	}

	/**
	 * Subtracts from the H counter and borrows whole points when it goes negative. With healTime
	 * 20: HP 10 and HPH 5, minus 12, give a counter of -7, which borrows 1, leaving HP 9 and a
	 * counter of 13. Reaching 0 sets both to 0 and, for HP, runs onDeath. Returns whether a whole
	 * point was lost.
	 */
	public boolean removeRestorePoints(final String what, final int points,
			int val) {
		int hl = params.getValueInt(what + "H");
		boolean res = false;

		hl -= points;

		if (hl < 0) {
			// Floor division of the negative counter: -1 and -20 borrow one point, -21 borrows
			// two.
			final int i = (hl - healTime + 1) / healTime;
			val += i;

			if (val <= 0) {
				val = 0;
				hl = 0;
				if (what.equalsIgnoreCase("HP")) {
					onDeath();
				}
			} else {
				hl = (healTime * -i + hl) % healTime;
			}
			params.setValue(what, val + "");

			repaintActiveEffects = true;
			res = true;
		}

		params.setValue(what + "H", hl + "");
		return res;
	}

	public boolean addRestorePoints(final String what, final int points) {
		return addRestorePoints(what, points, params.getValueInt(what),
				params.getValueInt(what + "M"));
	}

	/**
	 * Adds to the counter and turns each full healTime into a point: a counter of 15 plus 12 gives
	 * one more point and a counter of 7. At the maximum the counter stops at healTime-1. The dead
	 * gain nothing.
	 */
	public boolean addRestorePoints(final String what, final int points,
			int val, final int max) {
		if (!isAlive()) {
			return false;
		}
		int hl = params.getValueInt(what + "H");
		hl += points;

		if (hl >= healTime) {
			val += hl / healTime;
			if (max <= val) {
				val = max;
				hl = healTime - 1;
			} else {
				hl %= healTime;
			}
			params.setValue(what, val + "");

			repaintActiveEffects = true;
		}

		params.setValue(what + "H", hl + "");
		return true;
	}

	/**
	 * Points per call are 1 + param + 3 per level, raised by skill/33 of that and rolled with
	 * rnd2. VIT 10 and LEVEL 2 give 17, skill 33 makes it 34, so 17..33 go into the counter,
	 * roughly one HP per 20. Nothing is added at or above the maximum.
	 */
	public void restorePoints(final String what, final String par,
			final String skillName) {
		final int val = params.getValueInt(what);
		final int max = params.getValueInt(what + "M");
		final int skill = skills.getParam(skillName);

		int div = 1;
		int points;

		if (what.startsWith("MP:")) {
			div = 1;
		}

		points = 1 + (params.getValueInt(par) + params.getValueInt("LEVEL") * 3)
				/ div;

		if (val < max) {
			addRestorePoints(what, rnd2(points + points * skill / 33), val, max);
		}
	}

	/**
	 * A round counts as one minute.
	 */
	public void onRound(final boolean inSleep) {
		onTimeMin(true, inSleep, 1);
	}

	public void onRound() {
		onRound(false);
	}

	public int getEffect(final String name) {
		for (int idx = 0; idx < activeEffects.size(); idx++) {
			final ActiveEffect af = (ActiveEffect) activeEffects.get(idx);
			if (af != null && af.name != null && af.name.equalsIgnoreCase(name)) {
				return idx;
			}
		}
		return -1;
	}

	public int getEffectDuration(final String name) {
		for (int idx = 0; idx < activeEffects.size(); idx++) {
			if (((ActiveEffect) activeEffects.get(idx)).name.equalsIgnoreCase(name)) {
				return ((ActiveEffect) activeEffects.get(idx)).duration;
			}
		}
		return 0;
	}

	/**
	 * Shortens a timed effect and removes it when it reaches 0. Constant effects (duration -1)
	 * stay and give false.
	 */
	public boolean removeEffect(final String name, final int points) {
		final int a = getEffect(name);
		if (a == -1) {
			return false;
		}
		final ActiveEffect ef = (ActiveEffect) activeEffects.get(a);
		if (ef.duration < 0) {
			return false;
		}
		ef.duration -= points;
		if (ef.duration <= 0) {
			removeEffect(name);
		}
		return true;
	}

	public boolean removeEffect(final String name) {
		final int a = getEffect(name);
		if (a == -1) {
			return false;
		}
		// Layers are locked while the effect list and the modifiers change.
		MyImage.layers.lock();
		final ActiveEffect ef = (ActiveEffect) activeEffects.get(a);
		ef.removed();
		activeEffects.remove(a);
		initMods();
		MyImage.layers.unlock();
		return true;
	}

	public void addEffect(final String id, final String modificator,
			final int duration, final String icon, final boolean canAct) {
		addEffect(id, modificator, duration, icon, canAct, false);
	}

	/**
	 * An existing effect of the same name, in any case, is updated rather than duplicated; timed
	 * durations add up, and -1 makes the effect constant. The icon name becomes a path, so
	 * "shadow" turns into images/basic/effects/shadow.gif, and an icon that cannot be loaded falls
	 * back to default.gif. Dead beeings get no effects, and modifiers are rebuilt at the end.
	 */
	public void addEffect(final String id, final String modificator,
			final int duration, String icon, final boolean canAct,
			final boolean hidden) {

		if (isDeath()) {
			return;
		}

		final int i = getEffect(id);

		ActiveEffect my;

		if (i == -1) {
			my = new ActiveEffect();
			activeEffects.add(my);
		} else {
			my = (ActiveEffect) activeEffects.get(i);
		}

		if (icon == null) {
			icon = id.toLowerCase();
		}
		if (icon.indexOf(".") == -1) {
			icon += ".gif";
		}
		if (icon.indexOf("/") == -1) {
			icon = "images/basic/effects/" + icon;
		}

		my.icon = MyImage.dImage.getImage(icon);

		if (my.icon == null || my.icon.getWidth(null) < 0) {
			icon = "images/basic/effects/default.gif";
			my.icon = MyImage.dImage.getImage(icon);
		}

		my.name = id;
		my.iconName = icon;
		my.modificator = modificator;
		my.canAct = canAct;
		my.hidden = hidden;
		if (duration != -1) {
			my.duration += duration;
		} else {
			my.duration = -1;
		}

		if (!loadingState) {
			// The same echo rule as in ActiveEffect.removed.
			if (!hidden || getClass() != Person.class) {
				MyImage.navi.addEcho(name + " " + MyImage.getName("is") + " "
						+ MyImage.getName(id).toLowerCase(), Color.magenta);
			}
			repaintActualEffect();
		}

		initMods();
	}

	public void showEffect(final String name, final String message) {

	}

	/**
	 * Only keys without a colon name effects; the colon keys carry the mods, duration and flags
	 * written by createEffectsList. The stored icon path already holds a slash, so addEffect keeps
	 * it as it is.
	 */
	public void restoreEffectsList(final Params effects) {
		activeEffects.clear();
		final Enumeration e = effects.keys();
		while (e.hasMoreElements()) {
			final String name = (String) e.nextElement();
			if (name.indexOf(":") < 0) {
				addEffect(name,
						effects.getValue(name + ":mods"),
						effects.getValueInt(name + ":duration", 0), effects
								.getValue(name), effects.getValueBool(name
								+ ":canAct", true), effects.getValueBool(name
								+ ":hidden", false));
			}
		}
	}

	public Params createEffectsList() {
		final Params p = new Params();

		for (int idx = 0; idx < activeEffects.size(); idx++) {
			final ActiveEffect my = (ActiveEffect) activeEffects.get(idx);
			p.setValue(my.name, my.iconName);
			p.setValue(my.name + ":mods", my.modificator);
			p.setValue(my.name + ":duration", my.duration + "");
			p.setValueBool(my.name + ":canAct", my.canAct);
			p.setValueBool(my.name + ":hidden", my.hidden);
		}

		return p;
	}

	/**
	 * race stays -1 when RACE matches no code.
	 */
	public void initParams() {
		race = -1;
		final String a = getParam("RACE");
		for (int idx = 0; idx < races.length; idx++) {
			if (a.compareTo(races[idx]) == 0) {
				race = idx;
			}
		}

		// the old PIE parameter is converted to SPI
		if (params.hasValue("PIE")) {
			createParam("SPI", getParam("PIE"));
			params.remove("PIE");
		}
	}

	/**
	 * Layout: version byte 1, name, params, effects, inventory, skills, spell book.
	 */
	public void saveToStream(final FileOutputEx file) throws IOException {
		final Params effects = createEffectsList();
		file.write(1);
		file.writeString(name);
		// The chosen spell is kept in params, which are written before the skills that read it back.
		if (actionSpell != null) {
			params.setValue("actionSpell", actionSpell.name);
		}
		params.saveToStream(file);
		effects.saveToStream(file);
		inventory.saveToStream(file);
		skills.saveToStream(file);
		spellBook.saveToStream(file);
	}

	/**
	 * The version argument is replaced by the byte read from the stream. loadingState silences
	 * change messages and effect echoes while values are restored.
	 */
	public void loadFromStream(final FileInputEx file, int ver) throws IOException {

		loadingState = true;

		final Params effects = new Params();

		ver = file.read();

		name = file.readString();
		params.loadFromStream(file);
		effects.loadFromStream(file);

		inventory.loadFromStream(file, ver);
		skills.loadFromStream(file);
		spellBook.loadFromStream(file);
		// Spell names are turned to upper case for hasSpell.
		spellBook.toUpperCase();
		// Effects are restored after the inventory, so the initMods calls inside addEffect see the
		// loaded items.
		restoreEffectsList(effects);
		initParams();

		loadingState = false;

	}

	public void loadFromStream(final FileInputEx file) throws IOException {
		loadFromStream(file, 0);
	}

	/**
	 * Stone is constant, and sleep, stone and paralysis stop actions. Silence and shadow are not
	 * handled here and return false. Names and resist areas come from nativeEffects.
	 */
	public boolean tryDefaultEffect(final int wh, final int how,
			final int duration) {
		if (wh == dePoison) {
			return tryEffect(nativeEffects[wh][0], nativeEffects[wh][1], "",
					how, duration, true);
		}
		if (wh == deStone) {
			return tryEffect(nativeEffects[wh][0], nativeEffects[wh][1], "",
					how, -1, false);
		}
		if (wh == deDisease) {
			return tryEffect(nativeEffects[wh][0], nativeEffects[wh][1],
					"STR-2", how, duration, true);
		}
		if (wh == deBlind) {
			return tryEffect(nativeEffects[wh][0], nativeEffects[wh][1],
					"ACU-21", how, duration, true);
		}
		if (wh == deConfusion) {
			return tryEffect(nativeEffects[wh][0], nativeEffects[wh][1], "",
					how, duration, true);
		}
		if (wh == deSleep) {
			return tryEffect(nativeEffects[wh][0], nativeEffects[wh][1], "",
					how, duration, false);
		}
		if (wh == deParalise) {
			return tryEffect(nativeEffects[wh][0], nativeEffects[wh][1], "",
					how, duration, false);
		}
		return false;
	}

	public boolean tryEffect(final String name, final String resist,
			final String mods, final int strenght, final int duration,
			final boolean canAct) {
		// A strength roll against a resistance roll: strength 5 gives 18..34 and resist 40 gives
		// 20..39. With no resistance rnd2 gives 0, so the effect always lands.
		if (rnd2(strenght * 7) >= rnd2(params.getValueInt("RESIST:" + resist))) {
			addEffect(name, mods, duration, null, canAct);
			return true;
		}
		return false;
	}

	/**
	 * Starting rest adds a constant SLEEP that blocks actions and grants VIT+7. Ending it repaints
	 * only if a SLEEP effect was there.
	 */
	public boolean restAction(final boolean start) {
		boolean repaint = true;
		if (start) {
			addEffect("SLEEP", "VIT+7", -1, null, false);
		} else {
			repaint = removeEffect("SLEEP");
		}
		if (repaint) {
			repaintActualEffect();
		}
		return true;
	}

	/**
	 * Also clears actionItem when it is the dropped item; the result is true when either step
	 * dropped something.
	 */
	boolean tryDropItem(final Item i) {
		boolean res = false;
		if (actionItem == i) {
			res = true;
			actionItem = null;
		}
		res |= inventory.tryDropItem(i);
		return res;
	}

	public String getName() {
		return name;
	}

	public boolean addEvent(final String s, final LangRun.ComLayer layer) {
		return addEvent(s, layer, this);
	}

	/**
	 * Queues the beeing's script for event s, with w as its context; returns false when no script
	 * exists.
	 */
	public boolean addEvent(final String s, final LangRun.ComLayer layer, final Object w) {
		if (events.hasValue(s)) {
			layer.add(name + " " + s, events.getValue(s), w);
			return true;
		}
		return false;
	}

};
