package lorbetia.visual;

import lorbetia.MyImage;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.util.ArrayList;

/**
 * A list of items displayed on screen.
 * 
 * Special features: 
 *    double click
 *    multiple columns in one list
 */

public abstract class
ListGr
extends Control {

	// the scroller is part of the list's own controls; it is not public
	ScrollGr scroller;

	// the list of items that is to be drawn. I want it to be public, so that
	// other classes can modify its contents freely.
	public ArrayList items;

	// flags deciding how to align the text within the control
	public boolean alignVertical = true, alignHorizontal = true;
	// when set, the scroller is only shown if not all item rows fit into the list
	public boolean hideScroller = true;
	// now, the calling class can decide where the highlighted (selected)
	// background of the selected item is painted.
	public boolean paintSelection = true;

	// the items can be selected
	public int selected = 0;

	// the list must know the dimensions of one item
	public int 
		itemWidth = 14, itemHeight = 14,	// in pixels
		visWidth = 1, visHeight = 1,		// in items
		totalHeight;						// also in items
	
	// the different colors used to paint the list
	public Color clSelected = new Color (0x96, 0x00, 0x00, 0x5a),
					clSelectedText = Color.white;
	public Color clNormal = new Color (0x00, 0x00, 0x00, 0x00),
					clNormalText = Color.white;

	// basic font used by the list
	public Font font = MyImage.font;
	
	// border style around the list: 0 = none, 2 = raised, anything else = sunken
	protected int border = 0;

	// the content is drawn into located inside this rectangle
	public Rectangle intPos;

	// it sometimes might be good to prevent the user from selecting an item.
	public boolean readOnly = false;
	
	// the constructor. width and height are the dimensions of one item in pixels;
	// all the work with the scroller is done here
	public
	ListGr(ArrayList itms, Rectangle pos, int width, int height) {
		// A null list is replaced by an empty one, so the rest of the class never has to test
		// items for null.
		if (itms == null) items = new ArrayList(); else items = itms;
		// Item size is kept between 1 and the control size, so the divisions in recount can never
		// divide by zero.
		this.itemWidth = Math.max(1, Math.min(width, pos.width));
		this.itemHeight = Math.max(1, Math.min(height, pos.height));
		setPos(pos);
	}
	
	/**
	 * Splits the width, minus 12 pixels for the scroller and border, into count columns. For
	 * example, width 212 with count 2 gives 100. Count must be positive.
	 */
	static
	public int
	countWidthForNItems(Rectangle pos, int count) {
		return (pos.width - 12) / count;
	}
	
	// this shall be called by other classes when the list of items changes
	public void
	recount() {
		// sometimes the counting is done before items get assigned a value
		// in these cases, this function should not be called.
		if (items == null) return;
		// Capping the item width at the inner width keeps at least one column.
		itemWidth = Math.min(itemWidth, intPos.width);
		visWidth = Math.max(1, intPos.width / itemWidth);
		visHeight = Math.max(1, intPos.height / itemHeight);
		// This is a ceiling division and never gives less than 1. For example, 7 items in 3
		// columns give 3 rows, and an empty list still counts as one row.
		totalHeight = Math.max(1, (items.size() + visWidth - 1) / visWidth);
		// The scroller works in rows, not items, so it starts at the row that holds the selection.
		scroller.setVals(selected / visWidth, totalHeight, visHeight);
		scroller.visible = totalHeight > visHeight || !hideScroller;
		// On an empty list this leaves selected at -1, so getSelected returns null.
		selected = Math.min(Math.max(0, selected), items.size() - 1);
		repaint();
	}
	
	// border around the entire list
	public void
	setBorder(int a) {
		border = a;
		setPos(pos);
	}

	public void
	setPos(Rectangle pos) {
		super.setPos(pos);
		int a = 0;
		if (border != 0) a = 1;
		// The content area leaves 10 pixels on the right for the scroller and is inset by 1 pixel
		// on each side when there is a border.
		intPos = new Rectangle(pos.x + a, pos.y + a, pos.width - 10 - a * 2, pos.height - a * 2);
		Rectangle sp = new Rectangle(pos.width - 10, 0, 10, pos.height);
		// The scroller is created only on the first call, which comes from the constructor. Later
		// calls only move it.
		if (scroller == null) {
			scroller = new ScrollGr(sp, this);
			// Not inverted means scroller position 0 is the top row.
			scroller.inverted = false;
			initControls();
			controls.add(scroller);
		}
		scroller.setPos(sp);
		recount();
	}

	// subclasses paint a single item into the given rectangle
	abstract
	public void
	paintItem(Graphics2D g, int which, Object cont, Rectangle inPos, boolean selected); 

	// everytime someone needs the text, he/she has to ask this function.
	// by default only String items have a text; override it for other item types
	public String 
	getText(int w) {
		if (w < 0 || w >= items.size()) return null;
		if (items.get(w).getClass() == String.class)
			return (String)items.get(w);
		else
			return null;
	}

	// this only returns the currently selected item
	public
	Object
	getSelected() {
		if (selected < 0 || selected >= items.size()) return null;
		return items.get(selected);
	}
	
	// this only returns the currently slected ID
	public
	int
	selected() {
		return selected;
	}

	public void
	paint(Graphics2D g) {
		// The scroller is painted before the items.
		controls.paint(g);
		// attention!
		// when the list has only one line, we always align horisontally
		// when the list has more lines, we can center or left align it
		Point p = getGlobal();
		if (alignHorizontal) {
			// A single row is centered on the items it actually holds. For example, width 190,
			// item width 50 and 3 items give an offset of (190 - 150) / 2 = 20.
			if (totalHeight == 1) {
				p.x += (intPos.width - items.size() * itemWidth) / 2;
			} else {
				p.x += (intPos.width - visWidth * itemWidth) / 2;
			}
		}
		if (alignVertical) {
			p.y += Math.max(0, (intPos.height - Math.min(totalHeight, visHeight) * itemHeight) / 2);
		}

		// paint the border around the list, if there is one
		if (border != 0) {
			p.x++; p.y++;
			Rectangle r = new Rectangle(intPos);
			r.grow(1, 1);
			if (border == 2)
				drawRectangle(g, r, ButtonGr.btnHi, ButtonGr.btnLo);
			else
				drawRectangle(g, r, ButtonGr.btnLo, ButtonGr.btnHi);
		}
		
		g.setFont(font);
		// The first visible item is the first item of the scroller's top row.
		int
			start = scroller.getPosScr() * visWidth,
			end = Math.min(items.size(), visWidth * visHeight + start);

		for (int ci = start; ci < end; ci++) {
			int lp = ci - start;
			Rectangle r = new Rectangle(p.x + (lp % visWidth)*itemWidth, p.y + (lp / visWidth)*itemHeight, itemWidth, itemHeight);
			// The clip keeps each paintItem call inside its own cell. It is cleared again after
			// the cell.
			g.setClip(r);
			// paint the background: selected or not?
			if (ci == selected) {
				// Without paintSelection the highlight goes under the item. Otherwise it is laid
				// over the item after painting.
				if (!paintSelection) {
					g.setColor(clSelected);
					g.fill(r);
				}
				g.setColor(clSelectedText);
			} else {
				g.setColor(clNormal);
				g.fill(r);
				g.setColor(clNormalText);
			}
			paintItem(g, ci, items.get(ci), r, (ci == selected));
			if (paintSelection && selected == ci) {
				g.setColor(clSelected);
				g.fill(r);
			}
			g.setClip(null);
		}
	}

	public int
	onClick(Event e) {
		int res = 0;

		if (res == 0 && !readOnly) {
			Point p = e.getPoint();
			// the clicked position is outside global control's position
			Rectangle m = owner.toGlobal(intPos);
			if (!m.contains(p)) return 0;
			
			// now let's see which item is clicked
			m.width = itemWidth * visWidth;
			if (alignHorizontal) {
				// see a note in paint: the behavior is changed when there is ony one item
				if (totalHeight == 1) {
					// This offset must match paint, or clicks would land on the wrong item.
					m.x += (intPos.width - items.size() * itemWidth) / 2;
				} else {
					m.x += (intPos.width - visWidth * itemWidth) / 2;
				}
			}
			if (alignVertical) {
				m.y += Math.max(0, (intPos.height - Math.min(totalHeight, visHeight) * itemHeight) / 2);
			}
			if (m.contains(p)) {
				// which one is selected?
				int	x = (p.x - m.x) / itemWidth,
					y = (p.y - m.y) / itemHeight;
				// The row index is counted from the scroller's top row, then turned into an item
				// index.
				int sel = (scroller.getPosScr() + y) * visWidth + x;
				// well, if this item is out of list bounds, we don't
				// want to select it.
				if (sel < 0 || sel >= items.size()) return 0;
				// A press selects the item. On release, a left click sends cmdListClicked when the
				// item under the pointer is the selected one. This includes an item selected by
				// the same press.
				if (e.up) {
					if (sel == selected && e.isMouseLeft())
						// the user has clicked the selected item again, let's do sth!
						owner.sendCommand(Visual.cmdListClicked, this);
				} else
					res = select(sel);
			}
		}

		return res;
	}
	
	// search the items and select a certain value; take only the first one
	// if you have more equal values, it's possible that the wrong one will
	// be selected.
	public boolean select(Object h) {
		int i = items.indexOf(h);
		if (i > -1) {
			// Returns true only if the selection actually changed. A value that is not found
			// selects item 0.
			if (select(i) != 0)
				return true;
		} else {
			if (select(0) != 0)
				return true;
		}
		return false;
	}
	
	// the newly selected is the one under the given ID.
	// some error handling is done in here, too
	public int select(int w) {
		// Out-of-range indexes are clamped, so END can pass items.size(). On an empty list this
		// gives 0.
		if (w >= items.size()) w = items.size() - 1;
		if (w < 0) w = 0;

		if (w != selected) {
			selected = w;
			lock();
			// the selected item might be outside the currently displayed items
			if (scroller.visible) {
				// The scroller moves just enough to show the selected row. For example, with 4
				// visible rows, top row 0 and selected row 6, the top becomes 6 - 4 + 1 = 3.
				int p = scroller.getPosScr(), rp;
				// the new selected item is upper than what is displayed right now
				if (p > (rp = selected / visWidth))
					p = rp;
				// the new selected item is lower than what is displayed right now
				else if (p <= rp - visHeight + 1)
					p = rp - visHeight + 1;
				scroller.setPosScr(p);
			}
			repaint();
			unlock();
			// the command is returned to the caller instead of being sent to the owner
			return Visual.cmdListChanged;
		}
		return 0;
	}

	// onKey handles a lot of special keys as well as the regular alphanumeric keys.
	public int
	onKey(Event e) {
		int res = super.onKey(e);
		// Keys are handled only while the list has focus.
		if (!focused) return 0;
		// no moving with the list when it is readonly
		if (readOnly) return 0;
		
		if (e.getKeyCode() == KeyEvent.VK_HOME)
			return select(0);
		if (e.getKeyCode() == KeyEvent.VK_END)
			return select(items.size());
		if (e.getKeyCode() == KeyEvent.VK_UP)
			return select(selected - visWidth);
		if (e.getKeyCode() == KeyEvent.VK_DOWN)
			return select(selected + visWidth);
		if (e.getKeyCode() == KeyEvent.VK_LEFT)
			return select(selected - 1);
		// A page moves by visHeight - 1 rows, so one row stays in view.
		if (e.getKeyCode() == KeyEvent.VK_PAGE_UP)
			return select(selected - visWidth * (visHeight - 1));
		if (e.getKeyCode() == KeyEvent.VK_PAGE_DOWN)
			return select(selected + visWidth * (visHeight - 1));
		if (e.getKeyCode() == KeyEvent.VK_LEFT)
			return select(selected - 1);
		if (e.getKeyCode() == KeyEvent.VK_RIGHT)
			return select(selected + 1);
		if (e.getKeyCode() == KeyEvent.VK_ENTER) {
			owner.sendCommand(Visual.cmdListClicked, this);
			return res;
		}
		
		// Type-ahead compares the typed character with the first letters of item texts, ignoring
		// case. It searches after the selection first, then wraps to the start, and stops before
		// the current item.
		String s;
		// now check (any letter or number) for a match with the list and select this line if
		// found some
		for (int ci = selected + 1; ci < items.size(); ci++)
			if (
				(s = getText(ci)) != null && 
				(s.toUpperCase()).startsWith((e.getKeyChar() + "").toUpperCase())
			)
				return select(ci);
		for (int ci = 0; ci < selected; ci++)
			if (
				(s = getText(ci)) != null && 
				(s.toUpperCase()).startsWith((e.getKeyChar() + "").toUpperCase())
			)
				return select(ci);
			
		return res;
	}

	public int onCommand(int cmd, Object sender) {
		// Only scroller changes are handled here; they just need a repaint. Everything else goes
		// to the superclass.
		if (sender == scroller) {
			if (cmd == Visual.cmdScrollerChanged)
				repaint();
		} else
			return super.onCommand(cmd, sender);
		return 0;
	}
	
	// overriding this one enables one to add information at construction phase (!) to
	// a list and not to the ArrayList directly. The best way to use this function
	// is to put everything in one object that is passed as a parameter to addItem.
	public void addItem(Object o) {
		// Null items are ignored.
		if (o != null) {
			items.add(o);
			recount();
		}
	}
	
	public void clear() {
		// It repaints only when something was removed.
		if (items != null && items.size() > 0) {
			items.clear();
			repaint();
		}
	}
	
}
