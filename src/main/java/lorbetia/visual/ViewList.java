/*
 * Shows images as items in a ListGr grid, each wrapped in a ViewListItem with a name and an int
 * hint. addItem loads or takes the image, appends the item, selects it if its name equals
 * oldSelected, then recount grows the cell size to fit every image before the base layout runs.
 * paintItem hands each cell to the item's own paint.
 */
package lorbetia.visual;

import lorbetia.MyImage;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.util.ArrayList;

/** A list of images, optionally with their names painted below. */

public
class
ViewList
extends ListGr {

	// where to get the images
	public String imageDir = "data/images/";
	
	public boolean paintNames = true;
	
	public class
	ViewListItem {
		public Image image;
		public String name;
		public int hint;
		ViewListItem(Image image, String name, int hint) {this.image = image; this.name = name; this.hint = hint;}
		public
		void
		paint(Graphics2D g, Rectangle r, boolean selected) {
			int dec = 0;
			// Reserves a 15-pixel strip for the name; e.g. a 62-high cell with a 40-high image
			// puts the image (62 - 40 - 15) / 2 = 3 pixels down.
			if (paintNames) dec = 15;
			if (image != null)
				g.drawImage(image, r.x + (r.width - image.getWidth(null))/2, r.y + (r.height - image.getHeight(null) - dec)/2, null);
			// Because paintSelection is false, ListGr has already set clSelectedText as the color,
			// so this lays a translucent overlay over the image.
			if (selected)
				g.fill(r);
			if (paintNames) {
				g.setColor(Color.white);
				g.drawString(name, r.x + (r.width - g.getFontMetrics().stringWidth(name))/2, r.y + r.height - 6);
			}
		}
	}
	
	public String oldSelected;
	
	// standard contructor
	public
	ViewList(String dir, Rectangle pos, String oldName) {
		super(new ArrayList(), pos, 62, 62);
		paintSelection = false;
		font = MyImage.infoFont;
		// Fully transparent, so ListGr paints no separate selection background.
		clSelected = new Color(0, 0, 0, 0);
		clSelectedText = new Color(0x96, 0x00, 0x00, 0x5a);
		imageDir = dir;
		oldSelected = oldName;
	}
	
	public void
	paintItem(Graphics2D g, int id, Object item, Rectangle r, boolean selected) {
		if (item != null)
			((ViewListItem)item).paint(g, r, selected);
	}

	// a convenient wrapper to add new Images to the list
	public void addItem(String image, String name, int hint) {
		addItem(MyImage.loadImage(imageDir + image), name, hint);
	}	
	// this adds a new item to the list
	public void addItem(Image image, String name, int hint) {
		items.add(new ViewListItem(image, name, hint));
		if (oldSelected != null && name != null && name.equals(oldSelected))
			select(items.size() - 1);
		recount();
	}
	
	// enlarges the item size so that every image (and its name) fits
	public void
	recount() {
		if (items == null) return;
		int add = 0;
		if (paintNames) add = 15;
		// Cell sizes only grow here; removing a large image does not shrink them.
		for (int ci = 0; ci < items.size(); ci++) {
			Image im = ((ViewListItem)items.get(ci)).image;
			if (im != null) {
				itemWidth = Math.max(itemWidth, im.getWidth(null) + 10);
				itemHeight = Math.max(itemHeight, im.getHeight(null) + add + 10);
			}
		}
		super.recount();
	}
	
	public String
	getSelectedName() {
		// Assumes selected is a valid index, so an empty list throws.
		return ((ViewListItem)items.get(selected)).name;
	}
	public Image
	getSelectedImage() {
		return ((ViewListItem)items.get(selected)).image;
	}
	public int
	getSelectedHint() {
		return ((ViewListItem)items.get(selected)).hint;
	}
	
}
