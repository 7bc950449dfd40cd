/*
 * Represents a party member: it extends Beeing with profession and race indexes resolved from the
 * PROF and RACE params, a face picture, and level progression. calcNextLevelExp sets the
 * experience thresholds. addExp flags a GAINLEVEL effect once a threshold is reached, and addLevel
 * later applies the gains. draw paints the portrait tile with its bars and icons. Position changes
 * swap slots in the shared MyImage.view.persons array, and on death the member is moved behind the
 * living ones. The static tables indexed by prof must stay in the same order as works.
 */
package lorbetia.system;

import lorbetia.Fight;
import lorbetia.MyImage;
import lorbetia.io.FileInputEx;
import lorbetia.visual.Buttons;
import lorbetia.visual.FramedLayer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.IOException;

public class Person extends Beeing {
public int prof;
	public int race;
	public Image pict;
	public boolean selected;

	static byte modeInv = 0;
	static byte modeInfo = 1;
	static byte modeSpells = 2;
	static byte modeSkills = 3;
	static byte modeMove = 4;
	static byte modeAssay = 0;

	/**
	 * Tests whether wh occurs in a list string. A null list matches everything, a leading "!"
	 * inverts the result, and ALL or NONE (any case) match everything or nothing. Matching is by
	 * substring, so list "!Ma" gives false for "Ma" and true for "Fi".
	 */
	public static boolean listContains(String list, String wh)
	{
		if (list == null)
			return true;
		boolean res = false; // if should be inversed
		if (list.startsWith("!"))
		{
			res = true;
			list = list.substring(1);
		}
		if (list.toUpperCase().compareTo("ALL") == 0)
			return !res;
		if (list.toUpperCase().compareTo("NONE") == 0)
			return res;
		if (list.indexOf(wh) != -1)
			return !res;
		return res;
	}

	/**
	 * Returns the spell-book skill for the profession, which is an empty string for indexes 0 and
	 * 3.
	 */
	public String getCastSkillName()
	{
		return profBooks[prof];
	}

	/**
	 * Tables indexed by prof, in the order of works: base experience per level, the PROF codes,
	 * spell-book skills, first casting level and display names. With magLevel 1000, getCastLevel
	 * stays 0 for any level below 1000.
	 */
	public static int worksLev[] = { 100, 120, 110, 90 };
	public static String works[] = { "Fi", "Ma", "Pr", "Ro" };
	public static String profBooks[] = { "", "MAG", "PRI", "" };
	public static int magLevel[] = { 1000, 1, 1, 1000 };
	public static String workName[] = { "Fighter", "Mage", "Priest", "Rogue" };

	public static Image deathPict = MyImage.dImage.getImage("images/basic/death.gif");
	public static int height = 85;
	public static int width = 70;
	public static int iSizeX = MyImage.sizex;
	public static int iSizeY = MyImage.sizey + MyImage.sizeNavY;
	public static int spellCat = 0;
	public static int skillCat = 0;
	public static int skillAdd = 0;

	public static Point spellPos = new Point(40, 70);

	Buttons skillButtons = null;

	public Person(String aname)
	{
		loadFromFile(aname);
	}

	public Person(String aname, boolean coded)
	{
		loadFromFile(aname, coded);
	}

	public Person(FileInputEx file) throws IOException
	{
		super();
		loadFromStream(file);
	}

	/**
	 * Builds a new Hu/Fi member with the given face icon, and initParams turns these params into
	 * indexes, size and starting skills.
	 */
	public Person(String aname, String icon)
	{
		name = aname;
		inventory = new Inventory(this);
		this.createParam("RACE", "Hu");
		this.createParam("PROF", "Fi");
		this.createParam("ICON", icon);
		initParams();
	}

	/**
	 * Resolves the PROF and RACE codes by exact match. An unmatched code leaves the previous
	 * index, which is 0 on a new object. Each skill whose third definition column contains the
	 * profession code and which is still absent (reported as -1) gets a random start value from
	 * rnd2(5).
	 */
	public void initParams()
	{
		super.initParams();
		String a = this.getParam("PROF");
		for (int ci = 0; ci < works.length; ci++)
		{
			if (a.compareTo(works[ci]) == 0)
				prof = ci;
		}
		a = this.getParam("RACE");
		for (int ci = 0; ci < races.length; ci++)
		{
			if (a.compareTo(races[ci]) == 0)
				race = ci;
		}
		params.setValueInt("SIZE", CreatePerson.raceSize[race]);
		pict = MyImage.loadImage("data/images/faces/" + getParam("ICON"));
		for (int ci = 0; ci < Beeing.skillsDef.length; ci++)
		{
			if (Beeing.skillsDef[ci][2].indexOf(works[prof]) >= 0)
				if (skills.getParam(Beeing.skillsDef[ci][0], -1) == -1)
				{
					skills.setParam(Beeing.skillsDef[ci][0], Beeing.rnd2(5));
					MyImage.message("Adding skill " + Beeing.skillsDef[ci][0] + " to " + name);
				}
		}
	}

	public int getDefSkillValue()
	{
		return 0;
	}

	/**
	 * Gives the experience total needed to pass the given level. It starts at worksLev[prof] and,
	 * for each level above 1, adds the base plus half the running total. For the base of 100:
	 * level 1 gives 100, level 2 gives 100+100+50=250, and level 3 gives 250+100+125=475.
	 */
	int calcNextLevelExp(int prof, int level)
	{
		int res = worksLev[prof];
		for (int ci = 0; ci < level - 1; ci++)
		{
			res += worksLev[prof] + res / 2;
		}
		return res;
	}

	/**
	 * Computes some params instead of storing them. NEXT is the experience still missing, PREVEXP
	 * is 0 below level 2, and GOLD is the party-wide value in Persons.gold. All other names fall
	 * through to Beeing.
	 */
	public String getOrigParam(String name, String def)
	{
		if (name.equalsIgnoreCase("NEXT"))
		{
			return "" + (calcNextLevelExp(prof, this.getParamInt("LEVEL")) - this.getParamInt("EXP", 0));
		}
		if (name.equalsIgnoreCase("NEXTEXP"))
		{
			return "" + calcNextLevelExp(prof, this.getParamInt("LEVEL"));
		}
		if (name.equalsIgnoreCase("PREVEXP"))
		{
			int l = this.getParamInt("LEVEL");
			if (l < 2)
				return "0";
			return "" + calcNextLevelExp(prof, l - 1);
		}
		if (name.equalsIgnoreCase("TIME"))
		{
			return "" + MyImage.view.persons.getTimeStr();
		}
		if (name.equalsIgnoreCase("GOLD"))
		{
			return MyImage.intToStr(Persons.gold);
		}
		return super.getOrigParam(name, def);
	}

	/**
	 * Experience stops accruing at level 38. Reaching a threshold only adds the GAINLEVEL marker,
	 * and the level itself is raised later by addLevel.
	 */
	public void addExp(int how, boolean tellIt)
	{
		if (getParamInt("LEVEL") >= 38)
			return;
		super.addExp(how, tellIt);
		if (canAddLevel())
		{
			addEffect("GAINLEVEL", "", -1, null, true, true);
		}
	}

	public boolean canAddLevel()
	{
		if (getParamInt("EXP", 1) >= this.calcNextLevelExp(this.prof, params.getValueInt("LEVEL", 1)))
			if (canAct())
				return true;
		return false;
	}

	/**
	 * Raises LEVEL, records it per profession under LEVEL:<code>, and tracks the highest level in
	 * MAXLEVEL.
	 */
	public void addLevel()
	{
		int level = getParamInt("LEVEL") + 1;
		int maxLevel = getParamInt("MAXLEVEL");
		params.setValueInt("LEVEL", level);
		params.setValueInt("LEVEL:" + works[prof], level);
		params.setValueInt("MAXLEVEL", Math.max(maxLevel, level));
		// GAINLEVEL stays while the experience already covers the next threshold too.
		if (!canAddLevel())
			removeEffect("GAINLEVEL");
		// Gains are granted only when the new level exceeds the old MAXLEVEL, so regaining a lost
		// level adds nothing.
		if (maxLevel < level)
		{
			int newHP = rnd2((getParamInt("STR") + getParamInt("VIT")) / 2);
			params.addValueInt("HPM", newHP);
			params.addValueInt("HP", newHP);
			int newSP = rnd2(getParamInt("VIT"));
			params.addValueInt("SPM", newSP);
			params.addValueInt("SP", newSP);
			// Attribute points per level: 2 up to level 15, 1 up to level 28, and 0 after that.
			int max = 2;
			if (level > 15)
				max = 1;
			if (level > 28)
				max = 0;
			params.addValueInt("ADD:ATTRIBUTES", max);
			params.addValueInt("ADD:RESISTS", rnd2(3 + getParamInt("VIT")) / 3);
			// Each of the four skill areas in which the member has any skill gets 3 points.
			for (int ci = 0; ci < 4; ci++)
			{
				if (skills.hasAnySkillOf(ci))
					params.addValueInt("ADD:" + Beeing.skillAreas[ci], 3);
			}
		}
		MyImage.message(name + " has gained new " + workName[prof] + " level!", MyImage.mcIncrease);
		if (level > 1)
		{
			FramedLayer mess = FramedLayer.getDialog("images/gui/gainLevel.gif", "New level", (name + " has gained level ") + level, "Great", 300);
			mess.showModal();
		}
	}

	public int max(int a, int b)
	{
		if (a > b)
			return a;
		return b;
	}

	/**
	 * Draws a vertical 3x60 bar at x offset 65+4*wh, with the empty share in gray at the top. wh
	 * picks red, yellow or blue. A max of 0 draws an empty bar. For example, value 30 with max 60
	 * gives 30 gray pixels over 30 coloured ones.
	 */
	public void drawBar(int basex, int basey, int wh, int value, int max, Graphics2D ag)
	{
		Color[] kndcolor =
			{ Color.red, Color.yellow, Color.blue };
		Color[] shadcolor =
			{ Color.darkGray, Color.darkGray, Color.darkGray };
		if (max == 0)
		{
			max = 1;
			value = 0;
		}
		basex += 65 + (4 * wh);
		basey += 2;
		int size = 60 - ((value * 60) / max);
		ag.setColor(shadcolor[wh]);
		ag.fill(new Rectangle(basex, basey, 3, size));
		ag.setColor(kndcolor[wh]);
		ag.fill(new Rectangle(basex, basey + size, 3, 60 - size));
	}

	/**
	 * Draws the horizontal form, with rows 4 pixels apart by wh. Value 45 with max 60 fills 45
	 * pixels in colour and leaves 15 gray on the right.
	 */
	public void drawHorizontalBar(int basex, int basey, int wh, int value, int max, Graphics2D ag)
	{
		Color[] kndcolor =
			{ Color.red, Color.yellow, Color.blue };
		Color[] shadcolor =
			{ Color.darkGray, Color.darkGray, Color.darkGray };
		if (max == 0)
		{
			max = 1;
			value = 0;
		}
		basex += 2;
		basey += 4 * wh;
		int size = (value * 60) / max;
		ag.setColor(shadcolor[wh]);
		ag.fill(new Rectangle(basex + size, basey, 60 - size, 3));
		ag.setColor(kndcolor[wh]);
		ag.fill(new Rectangle(basex, basey, size, 3));
	}

	/**
	 * Tiles are placed side by side, dpos*width (70) pixels apart.
	 */
	public void draw(int basex, int basey, int dpos, Graphics2D g)
	{
		g.setColor(Color.black);
		basex += dpos * width;

		g.setColor(Color.white);
		g.setFont(MyImage.infoFont);
		g.drawString(name, basex + 3, basey + 65 + 7);
		g.setColor(Color.gray);
		String s = works[prof];
		// Right-aligns the profession code so that it ends at x+63.
		g.drawString(s, basex + 63 - (g.getFontMetrics().stringWidth(s)), basey + 65 + 7);

		drawHorizontalBar(basex, basey + 65 + 10, 0, getParamInt("HP"), getParamInt("HPM"), g);
		drawHorizontalBar(basex, basey + 65 + 10, 1, getParamInt("SP"), getParamInt("SPM"), g);
		drawHorizontalBar(basex, basey + 65 + 10, 2, getParamInt("MP"), getParamInt("MPM"), g);
		// Green frame for the selected member unless the fight layer is on top and has not
		// started. Red frame for the current target in fight mode.
		if (selected && ((MyImage.view.fight != MyImage.layers.top) || MyImage.view.fight.started))
		{
			g.setColor(Color.green);
		}
		else
			if (MyImage.fightMode() && currentSelected)
			{
				g.setColor(Color.red);

			}
			else
				g.setColor(Color.black);
		g.drawRect(basex, basey, pict.getWidth(null) + 3, pict.getHeight(null) + 3);
		g.setFont(MyImage.font);
		if (selected)
			g.setColor(Color.green);
		else
			if (isDeath())
				g.setColor(Color.gray);
			else
				g.setColor(Color.white);

		if (isDeath())
		{
			g.drawImage(deathPict, basex + 2, basey + 2, null);
		}
		else
		{
			g.setColor(Color.yellow);
			if (pict != null)
				g.drawImage(pict, basex + 2, basey + 2, null);
			if (!canAct())
			{
				// A translucent black layer (alpha 180) dims the portrait of a member who cannot
				// act.
				g.setColor(new Color(0, 0, 0, 180));
				g.fillRect(basex + 2, basey + 2, pict.getWidth(null), pict.getHeight(null));
			}
		}

		// Centres the visual effect image and text within the 60-pixel portrait.
		if (veActual != veNone)
		{
			if (veImage != null)
				g.drawImage(veImage, basex + 2 + (60 - veImage.getWidth(null)) / 2, basey + 2 + (60 - veImage.getHeight(null)) / 2, null);
			if (veText != null)
			{
				g.setColor(Color.white);
				g.drawString(veText, basex + 2 + (60 - g.getFontMetrics().stringWidth(veText)) / 2, basey + 37);
			}
		}

		// Status icons fill a three-column grid of 18-pixel cells. The away icon comes first, then
		// each effect whose drawIcon returns true.
		int px = 0;
		if (isAway())
		{
			g.drawImage(MyImage.personsModes[Beeing.acRun], basex + 3 + (px % 3) * 18, basey + 3 + px / 3 * 18, null);
			px++;
		}

		for (int ci = 0; ci < activeEffects.size(); ci++)
		{
			if (((ActiveEffect) activeEffects.get(ci)).drawIcon(g, basex + 3 + (px % 3) * 18, basey + 3 + (px / 3) * 18))
				px++;
		}
		if (MyImage.fightMode())
		{
			// Shows an icon for actions 1 to 9. An attack while shooting or throwing uses icon 0.
			if ((action > 0) && (action < 10))
			{
				int a = action;
				if ((action == Beeing.acAttack) && (shooting() || throwing()))
					a = 0;
				if (MyImage.personsModes[a] != null)
				{
					g.drawImage(MyImage.personsModes[a], basex + 45, basey + 45, null);
				}
			}
		}
	}

	public void updateLinePos(int a)
	{
		line = a / 3;
		lineY = a % 3;
	}

	public void repaintVisualEffect()
	{
		// A dead member cannot stay selected, so the selection moves to the first acting member.
		if (isDeath() && selected)
			MyImage.view.persons.select(MyImage.view.persons.getFirstActing());
		MyImage.view.persons.personsIcons.repaint();
	}

	protected int getDefaultAttackRange()
	{
		return 1;
	}

	public void repaintActualEffect()
	{
		MyImage.view.persons.personsIcons.repaint();
	}

	public Object getGroup()
	{
		return MyImage.view.persons;
	}

	/**
	 * p is an offset from this member's slot. The result is null outside 0..count-1.
	 */
	public Beeing getNeighbour(int p)
	{
		p += getPos();
		if ((p >= 0) && (p < MyImage.view.persons.count))
		{
			return (MyImage.view.persons.person[p]);
		}
		return null;
	}

	public Beeing getNextInLine(boolean dir)
	{
		return null;
	}

	public Fight.FightMonsterList getNextGroup(boolean dir)
	{
		return null;
	}

	/**
	 * Columns sit 200 pixels apart starting at x 100, and rows sit 10 pixels apart from y 280. The
	 * spell is not used.
	 */
	public Point getVisEffectPoint(Spell sp)
	{
		Point a = new Point();
		a.x = lineY * 200 + 100;
		a.y = 280 + line * 10;
		return a;
	}

	public int getPos()
	{
		return MyImage.view.persons.indexOf(this);
	}

	/**
	 * Both slots are read before the array is written, because getPos searches the array. The
	 * selection index follows the member who was selected.
	 */
	public void swapWith(Person b)
	{
		int i = getPos();
		int w = b.getPos();
		int sel = MyImage.view.persons.selected;
		MyImage.view.persons.person[w] = this;
		MyImage.view.persons.person[i] = b;
		updateLinePos(w);
		b.updateLinePos(i);
		if (sel == i)
			MyImage.view.persons.selected = w;
		else
			if (sel == w)
				MyImage.view.persons.selected = i;
	}

	public void actionMove()
	{
		super.actionMove();
		Person b = Main.selector.selectPerson("Change pos with who?", this);
		if (b != null)
		{
			// The icon panel is locked during the swap and repaint and unlocked afterwards.
			MyImage.view.persons.personsIcons.lock();
			swapWith(b);
			MyImage.view.persons.personsIcons.repaint();
			MyImage.view.persons.personsIcons.unlock();
		}
	}

	public int getCastLevel()
	{
		// For example, a member at level 5 with magLevel 1 casts at level 5.
		return Math.max(0, getParamInt("LEVEL") - magLevel[prof] + 1);
	}

	public boolean setParamFromLang(String name, String value)
	{
		// LEVEL cannot be set this way; the call reports the block and returns false.
		if (name.equalsIgnoreCase("LEVEL"))
		{
			MyImage.message("Value " + name + " is blocked to set!");
			return false;
		}
		return super.setParamFromLang(name, value);
	}

	public boolean setParam(String name, String value)
	{
		// GOLD is stored in the shared Persons.gold, so it changes the whole party's gold.
		if (name.equalsIgnoreCase("GOLD"))
		{
			Persons.gold = MyImage.strToInt(value);
			return true;
		}
		return super.setParam(name, value);
	}

	/**
	 * Sums the light of the first Inventory.height item slots plus the LIGHT param.
	 */
	public int getLightLevel()
	{
		int res = 0;
		for (int ci = 0; ci < Inventory.height; ci++)
		{
			if (inventory.items[ci] != null)
				res += inventory.items[ci].getLight();
		}
		res += getParamInt("LIGHT");
		return res;
	}

	/**
	 * Only living members age their items. While awake outside a round they age by min, and while
	 * asleep by a fixed 10 whatever min is.
	 */
	public void onTimeMin(boolean round, boolean inSleep, int min)
	{
		if (isAlive())
		{
			if (!round)
			{
				if (!inSleep)
					onMinute(min);
			}
			if (inSleep)
				onMinute(10);
			super.onTimeMin(round, inSleep, min);
		}
	}

	/**
	 * Each positive skill loses (w*skillH/300)*count per call. Integer division leaves small
	 * values unchanged.
	 */
	public void onTimerDay(int count, int years)
	{
		for (int ci = 0; ci < Beeing.skillsDef.length; ci++)
		{
			if (skills.hasSkill(Beeing.skillsDef[ci][0]))
			{
				int w = skills.getParam(Beeing.skillsDef[ci][0]);
				if (w > 0)
				{
					w = w - ((w * Beeing.skillH) / 300) * count;
					skills.setParam(Beeing.skillsDef[ci][0], 2, w);
				}
			}
		}
		if (years > 0)
			addParamInt("AGE", years);
	}

	public void onMinute(int time)
	{
		for (int ci = 0; ci < Inventory.height; ci++)
		{
			if (inventory.items[ci] != null)
				inventory.items[ci].onMinute(time);
		}
	}

	/**
	 * Swaps the dead member with the next slot repeatedly, stopping at an empty or dead slot, so
	 * the living stay in front. Layers are locked while this runs.
	 */
	public void onDeath()
	{
		super.onDeath();
		int i = MyImage.view.persons.indexOf(this);
		MyImage.layers.lock();
		for (; i < MyImage.view.persons.person.length - 1; i++)
		{
			Person s = MyImage.view.persons.person[i + 1];
			if ((s == null) || s.isDeath())
				break;
			swapWith(s);
		}
		MyImage.layers.repaint();
		MyImage.layers.unlock();
	}

	public String getColoredName()
	{
		return "/1" + name + "/0";
	}

	public void incMess(String s)
	{
		MyImage.message(s, MyImage.mcIncrease);
	}
}
