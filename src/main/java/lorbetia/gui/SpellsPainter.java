/*
 * Shows the spells a being knows as a selectable list, with each spell's cost per magic area, its
 * level and, unless sub-info mode is on, a colour-coded success percentage, alongside the being's
 * mana per area and details of the selected spell. setBeeing writes the current selection into the
 * previous being's actionSpell, then setSpells rebuilds the list from the global Spells.spellsList
 * and restores a selection. The nested SpellList paints each row by reading the owner's who and
 * paintSubInfo. List-change commands are passed upward as cmdSpellChanged.
 */
package lorbetia.gui;

import lorbetia.MyImage;
import lorbetia.system.Beeing;
import lorbetia.system.Spell;
import lorbetia.system.Spells;
import lorbetia.visual.Event;
import lorbetia.visual.ListGr;
import lorbetia.visual.Visual;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;

public class SpellsPainter extends Painter
{
    /**
     * Width of one cost column in a row; drawAreas also uses twice this value as the row spacing.
     */
    public static int ewidth = 17;
    private static int lineHeight = 14;

    /**
     * Index 0 is for 100% success and index 5 for below 20%; index 5 also marks spell names for
     * which checkCast returns a non-null result.
     */
    public static Color[] castLevelColor = {
	new Color(  0,150,  0),
	new Color(150,200,  0),
	new Color(200,150,  0),
	new Color(200,100,  0),
	new Color(200,50 ,  0),
	new Color(150,  0,  0),
    };

    public static class SpellList extends ListGr{
	final SpellsPainter owner;
	public SpellList(SpellsPainter painter, Rectangle pos)
	{
	    // Starts empty; setSpells fills the items.
	    super (new ArrayList<>(), pos, countWidthForNItems(pos, 1), lineHeight);
	    owner = painter;
	    alignVertical = false;
	    alignHorizontal = false;
	    clSelected = new Color (0,0,150,50);
	}

	public String getText (int w)
	{
	    if (w>=0 && w<items.size())
		return ((Spell)items.get(w)).name;
	    return null;
	}

	public void paintItem (Graphics2D g, int which, Object o, Rectangle r, boolean selected)
	{
	    Spell sp = (Spell) o;
	    // Text baseline sits 3 px above the bottom of the row.
	    int y = r.y + lineHeight - 3;
	    if (!owner.paintSubInfo)
	    {
		// A non-null checkCast result paints the name in the darkest colour; otherwise the colour
		// already set on g is kept.
		if (owner.who.checkCast (sp.name, owner.who.actionSpellPower)!=null)
		    g.setColor(SpellsPainter.castLevelColor[5]);
	    }
	    g.drawString (sp.name, r.x+4, y);
	    // Costs are drawn right to left, so the last area gets the rightmost column, and each
	    // value is centred in its column. With a right edge of 300 and ewidth 17, the columns
	    // start at 283, 266, 249 and so on.
	    int x = r.x + r.width - ewidth;
	    g.setColor (Color.gray);
	    for (int ci=Spells.areas.length-1; ci>=0; ci--)
	    {
		String s;
		if (sp.cost[ci]==0) s = "-";
		else s = ""+sp.cost[ci];
		g.drawString (s, x + (ewidth-g.getFontMetrics().stringWidth(s))/2, y);
		x -= ewidth;
	    }
	    // After the loop, x is one column left of the first cost; this moves it 5 more px (17-12)
	    // for the level.
	    x -= ewidth-12;
	    g.drawString (""+sp.level, x, y);
	    // The success number is right-aligned to 50 px left of the level, matching the header
	    // offset in paint.
	    x -= 50;
	    if (!owner.paintSubInfo)
	    {
		int suc = sp.getSuccess (owner.who, owner.who.actionSpellPower);
		// Bands: 100 uses colour 0, 80–99 uses 1, 60–79 uses 2, 40–59 uses 3, 20–39 uses 4 and
		// 0–19 uses 5; a negative value keeps the current colour.
		if (suc==100) g.setColor(SpellsPainter.castLevelColor[0]);
		else
		if (suc>=80) g.setColor(SpellsPainter.castLevelColor[1]);
		else
		if (suc>=60) g.setColor(SpellsPainter.castLevelColor[2]);
		else
		if (suc>=40) g.setColor(SpellsPainter.castLevelColor[3]);
		else
		if (suc>=20) g.setColor(SpellsPainter.castLevelColor[4]);
		else
		if (suc>=0) g.setColor(SpellsPainter.castLevelColor[5]);
		// Only the number's width is subtracted, so the "%" sign extends to the right of x.
		g.drawString (suc+"%", x - g.getFontMetrics().stringWidth(""+suc), y);
	    }
	}
    }

    public static Image mainSpellImage = MyImage.dImage.getImage ("images/basic/elements.png");
    public static Image iconSpellImage = MyImage.dImage.getImage ("images/basic/elements_small.png");

    public int mode = 0;
    boolean addMode;
    private SpellList spellList;
    private boolean paintSubInfo;

    public SpellsPainter (Rectangle pos, Beeing who, boolean paintSubInfo)
    {
	super (pos, who);
	initControls();
	this.paintSubInfo = paintSubInfo;
	// The list leaves 120 px on the right for the area column that drawAreas paints.
	spellList = new SpellList(this, new Rectangle(1, 18, pos.width-120, 212));
	controls.add (spellList);
	setPos (pos);
    }

    public void setPos(Rectangle pos)
    {
	super.setPos(pos);
	// Width and height are written into the given Rectangle after super.setPos, and then resized
	// is run.
	pos.width = 470;
	pos.height = 290;
	resized();
    }

    public void setSpells (Beeing who)
    {
	if (who==null) return;
	// The selection is read before clearing so it can be reapplied after the rebuild.
	Object sel = spellList.getSelected();
	spellList.items.clear();
	// The list keeps the order of Spells.spellsList; null entries are skipped.
	for (int ci=0; ci<Spells.spellsList.size(); ci++)
	{
	    Spell sp = (Spell) Spells.spellsList.get(ci);
	    if (sp==null) continue;
	    if (who.hasSpell(sp.name))
	    {
		spellList.items.add(sp);
	    }
	}
	spellList.recount();
	spellList.select(sel);
    }

    public void refreshSpells()
    {
	setSpells (who);
    }

    public boolean setBeeing(Beeing who)
    {
	boolean b = false;
	lock();
	{
	    // When switching to a different being, the old being's actionSpell keeps the list
	    // selection so it can be reselected later.
	    if (this.who!=null && this.who!=who) // save active spell
	    {
		if (getSelected()!=null)
		    this.who.actionSpell = getSelected();
	    }
	    // The list is rebuilt only when super.setBeeing returns true, and that value is also the
	    // result.
	    if (super.setBeeing(who))
	    {
		setSpells (who);
		spellList.select (who.actionSpell);
		repaint();
		b = true;
	    }
	}
	unlock();
	return b;
    }

    public void drawAreas (Graphics2D g, int px, int py)
    {
	g.drawImage (mainSpellImage, px, py, null);
	// Text starts to the right of the element image; each area takes two ewidth rows.
	int x = px + ewidth*2+5, y=py + ewidth-6;
	g.setFont (MyImage.font);
	String n;
	for (int ci=0; ci<Spells.areas.length; ci++)
	{
	    g.setColor (Color.white);
	    g.drawString (Spells.areasName[ci], x,y);
	    // "MP:<area>M" holds the maximum and "MP:<area>" the current value. A counter such as
	    // "3/10" is drawn right-aligned at x+50 only when the maximum is above 0.
	    int nm = who.getParamInt ("MP:"+Spells.areas[ci]+"M", 0);
	    if (nm>0)
	    {
		g.setColor (Color.gray);
		int nc = who.getParamInt ("MP:"+Spells.areas[ci], 0);
		n = nc+"/"+nm;
		g.drawString (n, x+50-g.getFontMetrics().stringWidth(n), y+ewidth-2);
	    }
	    y += ewidth*2;
	}
    }

    public void drawSpellInfo (Graphics2D g)
    {
	int x = toGlobal(spellList.pos).x + 4;
	int y = toGlobal(spellList.pos).y + 2;

	Spell sp = getSelected();
	if (sp!=null)
	    sp.drawInfo (g, new Rectangle (x,y+spellList.pos.height+10, spellList.pos.width-4, 100));
    }

    public void drawSubInfo (Graphics2D g)
    {
	int x = toGlobal(spellList.pos).x + spellList.pos.width + 4;
	int y = toGlobal(spellList.pos).y + spellList.pos.height + 15;
	g.setColor (Color.white);
	g.setFont (MyImage.font);
	g.drawString (MyImage.getName("ACAPACITYN"), x, y);
	x+=5;
	y+=13;
	drawPar (g, "ACAPACITY", "CAPACITY", x,y , who.getParamInt("CAPACITYM"), true, 8);
	y+=14;
	drawPar (g, "ACAPACITYF", "CAPACITYF", x,y, -1, 8);
    }

    public void paint (Graphics2D g)
    {
	super.paint (g);
	MyImage.drawRectangle (g, toGlobal(spellList.pos), MyImage.btnLo, MyImage.btnHi);
	Point p = toGlobal (spellList.pos.x, spellList.pos.y);

	// The small icon's right edge sits 12 px inside the list; the headers are drawn 5 px above the
	// list top.
	int iconX = p.x + spellList.pos.width - iconSpellImage.getWidth(null) - 12;
	g.setColor (Color.gray);
	g.setFont (MyImage.font);
	g.drawImage (iconSpellImage, iconX, p.y-17, null);
	g.drawString ("Name", p.x+3, p.y-5);
	String ls = MyImage.getName("Level");
	g.drawString (ls, iconX - g.getFontMetrics().stringWidth(ls) - 5, p.y-5);
	if (!paintSubInfo)
	{
	    ls = MyImage.getName("Success");
	    // The extra 50 px matches the success offset used in paintItem.
	    g.drawString (ls, iconX - 50 - g.getFontMetrics().stringWidth(ls) - 5, p.y-5);
	}

	drawAreas(g, p.x+spellList.pos.width+5, p.y);

	drawSpellInfo (g);
	if (paintSubInfo)
	    drawSubInfo (g);
    }

    public int onClickAreas (Event e)
    {
	return Visual.cmdNone;
    }

    public int onClick (Event e)
    {
	int res;
	// Area clicks are checked only when super.onClick returns 0; onClickAreas always returns
	// cmdNone.
	if ((res=super.onClick(e)) == 0)
	    res=onClickAreas (e);
	return res;
    }

    public int onCommand (int cmd, Object w)
    {
	if (cmd==Visual.cmdListChanged)
	    return Visual.cmdSpellChanged;
	return super.onCommand (cmd, w);
    }

    public boolean selectSpell (Spell sp)
    {
	spellList.select(sp);
	// Returns true whenever the list has any selection after select, not only when that selection
	// is sp.
	if (spellList.getSelected()!=null) return true;
	return false;
    }

    public Spell getSelected ()
    {
	// Returns null while the list does not yet exist.
	if (spellList==null) return null;
	return  (Spell)spellList.getSelected ();
    }

    public String getSelectedName ()
    {
	Spell sp = getSelected();
	if (sp==null)
	    return null;
	return sp.name;
    }
}
