/*
 * Full-screen overlay that draws the map from a Mapping inside a scrollable area, under a tiled
 * background and a centered title. show() sets both scroll bars so the party's position starts
 * near the middle of the view. Each scroller change triggers a repaint, and paint() passes the
 * negated scroll positions to mapping.paint as its drawing offset.
 */
package lorbetia;

import lorbetia.system.Mapping;
import lorbetia.visual.ButtonGr;
import lorbetia.visual.Layer;
import lorbetia.visual.ScrollGr;
import lorbetia.visual.Visual;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;

public class MapViewer extends Layer {
	Image bg = MyImage.dImage.getImage("data/images/gui/map.gif");
	Mapping mapping;
	String actLevel;
	ScrollGr verScr, horScr;
	Rectangle intRect;
	public MapViewer(Mapping mapping) {
		super(new Rectangle(0, 0, MyImage.fsizex, MyImage.fsizey));
		initControls();
		controls.add(new ButtonGr(Visual.cmdClose, pos.width - 60, 5, 55, 14, "Back", 27));
		// The map area leaves 25 pixels at the top for the title and Back button, and 10 pixels at
		// the right and bottom for the scroll bars.
		intRect = new Rectangle(0, 25, pos.width - 10, pos.height - 35);
		verScr = new ScrollGr(new Rectangle(intRect.x + intRect.width, intRect.y, 10, intRect.height), this);
		verScr.inverted = false;
		horScr = new ScrollGr(new Rectangle(intRect.x, intRect.y + intRect.height, intRect.width, 10), this);
		horScr.inverted = false;
		controls.add(verScr);
		controls.add(horScr);
		this.mapping = mapping;
	}
	public boolean show() {
		// Page sizes are counted in map cells: if a cell were 20 pixels and the area 630 wide,
		// pagex would be 31, and vx would place the party 15 cells from the left edge, clamped at
		// 0.
		int pagex = intRect.width / Mapping.mapHeight;
		int pagey = intRect.height / Mapping.mapHeight;
		int vx = Math.max(0, MyImage.view.posX - mapping.minSel.x - pagex / 2);
		// The vertical value counts from the bottom of the selection, so a larger posY gives a
		// smaller scroll value.
		int vy = Math.max(0, mapping.minSel.height - (MyImage.view.posY - mapping.minSel.y) - pagey / 2);
		horScr.setVals(vx, mapping.minSel.width, pagex);
		verScr.setVals(vy, mapping.minSel.height, pagey);
		return super.show();
	}
	public int onCommand(int cmd, Object sender) {
		if(cmd == Visual.cmdScrollerChanged) {
			repaint();
			return 0;
		}
		return super.onCommand(cmd, sender);
	}
	public void paint(Graphics2D g) {
		int sx = bg.getWidth(null); int sy = bg.getHeight(null);
		g.setClip(pos);
		// Tiles up to and including the partial tile at each edge, and the clip keeps them inside
		// pos.
		for(int cx = 0; cx <= pos.width / sx; cx++) for(int cy = 0; cy <= pos.height / sy; cy++)
			g.drawImage(bg, cx * sx, cy * sy, null);
		g.setClip(null);
		g.setFont(MyImage.bigFont);
		g.setColor(Color.black);
		if(mapping.title == null) mapping.title = MyImage.view.map.name;
		if(mapping.title != null) {
			g.drawString(mapping.title, (pos.width - g.getFontMetrics().stringWidth(mapping.title)) / 2, 14);
			g.setColor(Color.white);
			// The title is drawn in white one pixel up and left of the black copy, which gives it
			// a shadow.
			g.drawString(mapping.title, (pos.width - g.getFontMetrics().stringWidth(mapping.title)) / 2 - 1, 13);
		}
		controls.paint(g);
		g.setClip(intRect);
		mapping.paint(g, -horScr.getPosScr(), -verScr.getPosScr(), intRect);
	}
}
