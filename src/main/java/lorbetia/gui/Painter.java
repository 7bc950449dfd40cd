/*
 * A base control that holds the Beeing being shown and gives subclasses helpers to draw its
 * parameters as label-value pairs or colored bars. Colors come from skillColor, indexed by the
 * which or kind argument, 0 to 9. onCommand follows cmdPersonChanged by switching the being, and
 * setBeeing repaints only when the control has an owner, returning whether it did.
 */
package lorbetia.gui;

import lorbetia.MyImage;
import lorbetia.system.Beeing;
import lorbetia.visual.Control;
import lorbetia.visual.Visual;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;

public class Painter extends Control {
	public Beeing who;

	public Painter(Rectangle pos, Beeing who) {
		super(pos);
		setBeeing(who);
	}

	public boolean setBeeing(Beeing who) {
		this.who = who;
		if(owner != null) {
			repaint();
			return true;
		}
		else return false;
	}

	public static void drawStatBar(int basex, int basey, int width, int height, int value, int max, int kind, Graphics2D ag){
		// Passing value as the original value draws a bar with no change segment.
		drawStatBar(basex, basey, width, height, value, value, max, kind, ag);
	}

	public static int decCl(int value) {
		return 0;
	}

	public static int incCl(int value) {
		return 255;
	}

	public static void drawStatBar(int basex, int basey, int width, int height, int value, int origValue, int max, int kind, Graphics2D ag){
		Color cl = skillColor[kind];
		// decCl and incCl return constants, so modDec keeps only cl's red channel and modInc is
		// white.
		Color modDec = new Color(cl.getRed(), decCl(cl.getGreen()), decCl(cl.getBlue()));
		Color modInc = new Color(incCl(cl.getRed()), incCl(cl.getGreen()), incCl(cl.getBlue()));
		Color bgCl = new Color(cl.getRed() / 4, cl.getGreen() / 4, cl.getBlue() / 4);
		Color slCl = new Color(cl.getRed() / 3, cl.getGreen() / 3, cl.getBlue() / 3);
		Color sdCl = new Color(0, 0, 0, 40);
		Color hiCl = new Color(cl.getRed() / 2, cl.getGreen() / 2, cl.getBlue() / 2);
		// A zero max draws an empty bar and avoids dividing by zero.
		if(max == 0) {
			max = 1;
			value = 0;
			origValue = 0;
		}
		// With width 80 and max 100, value 30 fills 24 px; if origValue is 50, its 40 px leaves a
		// 16 px modDec strip from 24 to 40 showing the loss, and the label reads "30/50".
		int size = value * width / max;
		int origSize = origValue * width / max;
		String valueS = value + "";
		if(origValue != value) valueS += "/" + origValue;
		ag.setColor(sdCl);
		ag.fill(new Rectangle(basex - 1, basey - 1, width + 2, height + 2));
		ag.setColor(slCl);
		ag.fill(new Rectangle(basex, basey, width + 1, height + 1));
		ag.setColor(bgCl);
		ag.fill(new Rectangle(basex, basey, width, height));
		ag.setColor(cl);
		ag.fill(new Rectangle(basex, basey, size, height));
		if(origSize > size) {
			ag.setColor(modDec);
			ag.fill(new Rectangle(basex + size, basey, origSize - size, height));
		} else
			if(origSize < size) {
				ag.setColor(modInc);
				ag.fill(new Rectangle(basex + origSize, basey, size - origSize, height));
			}
		ag.setColor(Color.black);
		int fW = ag.getFontMetrics().stringWidth(valueS) + 1;
		Color nextColor;
		// The label is drawn twice, first a shadow one pixel right and down. With size 24 and a 20
		// px label (fW 21), 45 < 80, so the label starts at basex + 25 just past the fill;
		// otherwise it is right-aligned inside the fill, with a hiCl shadow and bgCl text.
		if(size + fW < width) {
			fW = size + 1;
			nextColor = hiCl;
		} else {
			ag.setColor(hiCl);
			fW = size - fW + 1;
			nextColor = bgCl;
		}
		ag.drawString(valueS, basex + fW + 1, basey + height);
		ag.setColor(nextColor);
		ag.drawString(valueS, basex + fW, basey + height - 1);
	}

	public void drawBar(int basex, int basey, int wh, int value, int max, Graphics2D ag){
		Color[] kndcolor = {Color.red, Color.yellow, Color.blue};
		if(max ==0) {
			max = 1;
			value = 0;
		}
		basex = basex + 67 + wh*6;
		basey = basey + 1;
		// A vertical bar in a 60 px column, bottom-aligned and 6 px apart per wh (red, yellow or
		// blue); value 30 of max 60 gives size 30, so the lower 30 px are filled.
		int size = 60 - value * 60 / max;
		ag.setColor(kndcolor[wh]);
		ag.fill(new Rectangle(basex, basey + size, 4, 60 - size));
	}

	public void drawPar(Graphics2D g, String name, int x, int y, int max, int which) {
		// name serves as both the label and the parameter key.
		drawPar(g, name, name, x, y, max, which);
	}
	public void drawPar(Graphics2D g, String name, String val, int x, int y, int max, int which) {
		drawPar(g, name, val, x, y, max, true, which);
	}

	/**
	 * The max is printed in parentheses right-aligned at x + 188, and the font is set back to
	 * MyImage.font.
	 */
	public void drawParWithMax(Graphics2D g, String name, int x, int y, int max, int which) {
		drawPar(g, name, x, y, max, which);
		g.setFont(MyImage.infoFont);
		g.setColor(skillColor[which]);
		String s = "(" + max + ")";
		g.drawString(s, x + 188 - g.getFontMetrics().stringWidth(s), y + 1);
		g.setFont(MyImage.font);
	}

	public void drawPar(Graphics2D g, String name, String val, int x, int y, int max, boolean getIt, int which) {
		name = MyImage.getName(name);
		String valO = val;
		String valP = val;
		// With getIt, val is a parameter key: valO is the stored text, valP the original value and
		// val the current value.
		if(getIt) {
			valO = who.params.getValue(val, val);
			valP = who.getOrigParamInt(val) + "";
			val = who.getParamInt(val) + "";
		}
		g.setColor(skillColor[which]);
		g.drawString(name, x, y);
		g.setColor(Color.white);
		if(max == -1) {
			g.drawString(val, x + 160 - g.getFontMetrics().stringWidth(val), y);
			// Stored "12" and current 15 add a gray "(+3)"; nothing is added when the value is
			// unchanged or the stored value is not positive.
			if(!val.equalsIgnoreCase(valO) && MyImage.strToInt(valO) > 0) { //если не менялось то не показываем.
				g.setColor(Color.gray);
				int i = MyImage.strToInt(val) - MyImage.strToInt(valO);
				String s = i + "";
				if(i > 0) s = "+" + s;
				g.drawString("(" + s + ")", x + 95, y);
			}
		} else {
			// Otherwise an 80 px bar starts at x + 80, with valP as the original value.
			drawStatBar(x + 80, y - 8, 80, 10, MyImage.strToInt(val), MyImage.strToInt(valP), max, which, g);
		}
	}
	public void drawParB(Graphics2D g, String name, String value, int x, int y, int which) {
		name = MyImage.getName(name);
		g.setColor(skillColor[which]);
		g.drawString(name, x, y);
		g.setColor(Color.white);
		// The given value is right-aligned to end at x + 110.
		g.drawString(value, x + 110 - g.getFontMetrics().stringWidth(value), y);
	}
	public void drawParB(Graphics2D g, String name, String val, int x, int y) {
		name = MyImage.getName(name);
		String value = who.getParam(val);
		g.setColor(Color.gray);
		g.drawString(name, x, y);
		g.setColor(Color.white);
		g.drawString(value, x + 120 - g.getFontMetrics().stringWidth(value), y);
	}
	public void drawParS(Graphics2D g, String name, String val1, String val2, int x, int y) {
		name = MyImage.getName(name);
		int value1 = who.getParamInt(val1);
		int value2 = who.getParamInt(val2);
		g.setColor(Color.gray);
		g.drawString(name, x, y);
		g.setColor(Color.white);
		g.drawString(value2 + "", x + 120 - g.getFontMetrics().stringWidth(value2 + ""), y);
		// Whole tenths decide the color: 13 of 20 gives 6, yellow; below 2 tenths is red; a zero
		// max leaves it white.
		if(value2 > 0) {
			if(value1 * 10 / value2 < 7)
				g.setColor(Color.yellow);
			if(value1 * 10 / value2 < 2)
				g.setColor(Color.red);
		}
		g.drawString(value1 + "/", x + 90 - g.getFontMetrics().stringWidth(value1 + ""), y);
	}
	public void drawParSC(Graphics2D g, String name, String val1, String val2, int x, int y) {
		name = MyImage.getName(name);
		int value1 = who.getParamInt(val1) / 10;
		int value2 = who.getParamInt(val2) / 10;
		// Both values are shown in tenths, and a zero max is treated as 1 to avoid dividing by
		// zero.
		if(value2 == 0) value2 = 1;
		g.setColor(Color.gray);
		g.drawString(name, x, y);
		g.setColor(Color.white);
		g.drawString(value2 + "", x + 120 - g.getFontMetrics().stringWidth(value2 + ""), y);
		// Above 70% is yellow, above 90% magenta and over the max red, so 95 of 100 shows magenta.
		if((float)value1 / (float)value2 > .7)
			g.setColor(Color.yellow);
		if((float)value1 / (float)value2 > .9)
			g.setColor(Color.magenta);
		if(value1 > value2)
			g.setColor(Color.red);
		g.drawString(value1 + "/", x + 90 - g.getFontMetrics().stringWidth(value1 + ""), y);
	}
	/**
	 * Ten colors indexed by the which or kind arguments of the draw helpers.
	 */
	static public Color[] skillColor;

	static {
		Painter.skillColor = new Color[10];
		Painter.skillColor[0] = new Color(200, 197, 255);
		Painter.skillColor[1] = new Color(210, 255, 196);
		Painter.skillColor[2] = new Color(255, 196, 200);
		Painter.skillColor[3] = new Color(255, 254, 196);
		Painter.skillColor[4] = new Color(186, 181, 150);
		Painter.skillColor[5] = new Color(230, 170, 170);
		Painter.skillColor[6] = new Color(230, 230, 170);
		Painter.skillColor[7] = new Color(170, 170, 230);
		Painter.skillColor[8] = new Color(255, 221, 187);
		Painter.skillColor[9] = new Color(240, 179, 240);
	}

	public int onCommand(int cmd, Object sender) {
		// The sender must be the new Beeing; the command is returned unchanged so subclasses can
		// act on it too.
		if(cmd == Visual.cmdPersonChanged)
			setBeeing((Beeing)sender);
		return cmd;
	}

	public void paintAdd(Graphics2D g, int x, int y) {
		g.setColor(MyImage.clDark);
		// A raised 10 by 10 box with a yellow plus inside.
		g.draw3DRect(x, y, 10, 10, true);
		g.setColor(Color.yellow);
		g.drawString("+", x + 1, y + 9);
	}
}
