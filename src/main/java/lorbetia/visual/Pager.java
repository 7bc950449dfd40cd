package lorbetia.visual;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.ArrayList;

/**
 * this class represents something that can easily create pages
 * you can insert controls or just drawn things to each page.
 */

public class
Pager
extends Control {
	
	/**
	 * The button of page n returns cmdPage + n. onEvent turns that back into a page switch.
	 */
	public static int
		cmdPageChanged = 1999, // when the page is changed, this command is sent to the parent
		cmdPage = 2000; // each page is distiguished by a unique commadn identifier

	public 
	static class
	Page
	extends Buttons {
		final Pager pager;
		public
		Page(Pager pager, Pager p) {
			// A page covers localPos, which is the area above the button row.
			super(p, p.localPos);
			this.pager = pager;
		}
	}	
	
	ArrayList pages;

	// index of the active page
	public int actPage = -1;

	// the page area above the page buttons, in owner and in local coordinates
	public Rectangle inPos, localPos;

	Layer layer;
	// buttons on the pager are paint relatively to this position
	public int butPX, butPY;
	
	// if the buttons are not shown, it means that you have to switch the page by yourself
	public boolean pagesVisible = true;

	public Pager(Rectangle pos, Layer l) {
		super(pos);
		pages = new ArrayList();
		initControls();
		layer = l;
	}
	
	public void
	setPos(Rectangle pos) {
		super.setPos(pos);
		butPX = 10;
		// The button row takes the bottom 20 pixels. The page area gets the rest.
		butPY = pos.height - 20;
		inPos = new Rectangle(pos.x, pos.y, pos.width, butPY);
		localPos = new Rectangle(0, 0, pos.width, butPY);
	}

	public int addPage(String name) {return addPage(name, 0);}
	public int addPage(String name, int key) {
		// first create and add the page
		pages.add(new Page(this, this));
		// The new page becomes active, so addControl without an index adds to it. The button
		// highlight is not updated here.
		actPage = pages.size() - 1;
		
		// now config the controls
		// add the appropriate button to the controls
		if (pagesVisible)
			controls.add(new ButtonGr(cmdPage + actPage, butPX, butPY, 80, name, key));
		// Buttons are 80 pixels wide with a 2-pixel gap. The position advances even when the
		// buttons are hidden.
		butPX += 82;
		
		return actPage;
	}
	
	// most often, one adds the page to the actual position
	public
	Control
	addControl(Control c) {
		return addControl(c, actPage);
	}
	public
	Control
	addControl(Control c, int page) {
		get(page).add(c);
		return c;
	}
	
	// forces the first page
	public
	void
	reset() {
		setPage(0);
	}
	
	// call this when you want a new page to be active
	public
	void
	setPage(int w) {
		if (actPage != w) {
			actPage = w;
			lock();
			controls.setActiveButton(w + cmdPage);
			repaint();
			unlock();
		}
	}
	
	public
	void
	paint(Graphics2D g) {
		// get() uses actPage, so at least one page must exist before painting or handling events.
		super.paint(g);
		get().paint(g);
	}
	
	public Page get(int w) {return (Page)pages.get(w);}
	public Page get() {return get(actPage);}
	
	public int
	onEvent(Event e) {
		// The order is the pager itself, then the page buttons, then the active page. The first
		// nonzero result wins.
		int res = super.onEvent(e);
		if (res == 0)
			res = controls.onEvent(e);
		if (res == 0)
			res = get().onEvent(e);

		// Results in the page-command range switch the page and are reported as cmdPageChanged.
		if (res >= cmdPage && res <= cmdPage + pages.size()) {
			setPage(res - cmdPage);
			return cmdPageChanged;
		} else
			return res;
	}

	public int
	onCommand(int cmd, Object sender) {
		cmd = super.onCommand(cmd, sender);
		// The active page gets the command as the superclass returned it.
		return get().onCommand(cmd, sender);
	}
	
	// this does nothing with the page return value. Use with care.
	public
	int
	sendCommandToAll(int cmd, Object sender) {
		// Results of all pages are summed, so individual results can't be told apart.
		int res = controls.onCommand(cmd, sender);
		for (int ci = 0; ci < pages.size(); ci++)
			res += ((Page)pages.get(ci)).onCommand(cmd, sender);
		return res;
	}
	
	public
	boolean
	next() {
		if (actPage < pages.size() - 1) {
			setPage(actPage + 1);
			return true;
		}
		return false;
	}
	public
	boolean
	prev() {
		if (actPage > 0) {
			setPage(actPage - 1);
			return true;
		}
		return false;
	}
	
}
