package lorbetia.visual;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.ArrayList;

/** A list containing plain text. The items are of type String. */

public class ListTextGr
extends ListGr {

	// the height of a text line in pixels
	public static int lineHeight = 14;
	
	// standard contructor
	public
	ListTextGr(ArrayList itms, Rectangle pos, int columns) {
		// Columns share the width evenly, and each row is one text line high.
		super(itms, pos, countWidthForNItems(pos, columns), lineHeight);
		// text lines are drawn top- and left-aligned
		alignVertical = false;
		alignHorizontal = false;
		// Text lists mark the selection in blue instead of red.
		clSelected = new Color(0x00, 0x00, 0x96, 0x5a);
	}
	
	public String
	getSelectedValue() {
		return (String)getSelected();
	}
	
	public void
	paintItem(Graphics2D g, int id, Object o, Rectangle r, boolean selected) {
		// The baseline sits 3 pixels above the bottom of the line, and the text is indented by 4
		// pixels.
		g.drawString((String)o, r.x + 4, r.y + lineHeight - 3);
	}

}
