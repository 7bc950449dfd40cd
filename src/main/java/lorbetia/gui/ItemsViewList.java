/*
 * Shows items in a list whose cells are one inventory slot wide plus 4 px; the price variant adds
 * 11 px of height for a centered price under each item. When haveMoney is not -1, prices above it
 * are drawn in dark red, so haveMoney 50 and price 80 marks the item as unaffordable.
 */
package lorbetia.gui;

import lorbetia.MyImage;
import lorbetia.system.Item;
import lorbetia.visual.ButtonGr;
import lorbetia.visual.ListGr;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;

public class ItemsViewList extends ListGr {
	public boolean paintPrice = false;
	public int haveMoney = -1;

	public ItemsViewList(Rectangle pos) {
		super(null, pos, InventoryPainter.iWidth + 4, InventoryPainter.iHeight);
	}

	public ItemsViewList(Rectangle pos, boolean paintPrice) {
		super(null, pos, InventoryPainter.iWidth + 4, InventoryPainter.iHeight + 11);
		this.paintPrice = paintPrice;
	}

	public void paintItem(Graphics2D g, int which, Object o, Rectangle r, boolean selected) {
		if(o != null) {
			Item i = (Item)o;
			boolean disabled = (paintPrice && haveMoney != -1 && haveMoney < i.price); 
			i.draw(r.x + 2, r.y + 2, true, g);
			if(paintPrice) {
				g.setFont(MyImage.font);
				int width = g.getFontMetrics().stringWidth(i.price + "");
				if(disabled)
					g.setColor(new Color(90, 10, 10));
				else
					g.setColor(ButtonGr.btnTx);
				g.drawString(i.price + "", r.x + (r.width - width) / 2, r.y + r.height - 2);
			}
		}
		// The clip is reset so the cell border is drawn in full.
		g.setClip(null);
		g.setColor(MyImage.clMaroon);
		g.draw(r);
	}
	public Item getSelectedItem() {
		return (Item)items.get(selected);
	}
}
