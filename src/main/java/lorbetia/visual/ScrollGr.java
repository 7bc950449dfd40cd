package lorbetia.visual;

import lorbetia.MyImage;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;

/**
 * This is a class for drawing a scroller to the screen. The mouse
 * commands can result in different changes, depending on the position
 * of the click.
 * The scroller can be vertical or horizontal. Once given the info about its
 * size here, it will decide what orientation is right.
 */

public class
ScrollGr extends Control {

	// the subscriber of any scrolling changes
	Visual scrolledArea;
	
	// rectangles that discern parts of the scrollbar for mouse events 
	Rectangle mUp, mDown, mScroll;
	
	/**
	 * maxScr is the total range minus one page. For example, 20 rows with 5 visible give maxScr
	 * 15.
	 */
	public int
		maxScr = 1,	// maximum possible value of the scroller
		pageScr;	// that shall match the the size of a page.
					// the total range is maxScr + pageScr
	
	// now comes the tricky part: this is the position of the scroller on the scroller item
	// since it's a range, and not a plain value, each user must distinguish
	// to which single value that corresponds.
	protected int posScroller;		// the actual position of the scroller
	public int scrHeight = 5;		// diameter of the scroller itself
	
	// by default the big numbers are on top and small numbers are at the bottom
	// however, this can be switched. getPosScr/setPosScr always use the
	// regular order on the scroller
	public boolean inverted = true;
	
	// this is auto determined
	public boolean horizontal;
	
	public
	ScrollGr(Rectangle pos, Visual area) {
		super(pos);
		scrolledArea = area;
	}

	public
	void
	setPosScr(int p) {
		p = Math.max(0, Math.min(p, maxScr));
		// When not inverted the stored value is mirrored. For example, with maxScr 15, position 3
		// is stored as 12.
		if (!inverted) p = maxScr - p;
		if (p != posScroller) {
			posScroller = p;
			repaint();
		}
	}
	
	public
	int
	getPosScr() {
		int p = posScroller;
		if (!inverted) p = maxScr - p;
		return p;
	}
	
	public void
	setPos(Rectangle pos) {
		super.setPos(pos);
		// The orientation is decided by shape. It is horizontal whenever the width exceeds half
		// the height, so a 10x200 bar is vertical.
		horizontal = (pos.width > pos.height / 2);
		if (horizontal) {
			// The arrow areas are squares sized by the short side. The track lies between them.
			mUp = new Rectangle(0, 0, pos.height, pos.height);
			mDown = new Rectangle(pos.width - pos.height, 0, pos.height, pos.height);
			mScroll = new Rectangle(pos.height, 0, pos.width - 2*pos.height, pos.height);
		} else {
			mUp = new Rectangle(0, 0, pos.width, pos.width);
			mDown = new Rectangle(0, pos.height - pos.width, pos.width, pos.width);
			mScroll = new Rectangle(0, pos.width, pos.width, pos.height - 2*pos.width);
		}
	}

	public int
	onClick(Event e) {
		if (!e.up) {
			boolean leftMouse = e.isMouseLeft();
			int oldPos = posScroller;
			Point p = toLocal(e.getPoint());
			if (mUp.contains(p)) {
				// The up area raises the stored value. The left button moves by a page, other
				// buttons by 1.
				if (posScroller < maxScr) {
					if (!leftMouse) posScroller++; else posScroller = Math.min(maxScr, posScroller + pageScr);
				}
			}
			if (mDown.contains(p)) {
				if (posScroller > 0) {
					if (!leftMouse) posScroller--; else posScroller = Math.max(0, posScroller - pageScr);
				}
			}
			if (mScroll.contains(p)) {
				int pm, pc;
				// pm is the click offset in the track, and pc is the thumb's offset, measured like
				// in paint.
				pm = p.y - mScroll.y;
				pc = mScroll.height - 1 - scrHeight;
				if (horizontal) {
					pm = p.x - mScroll.x;
					pc = mScroll.width - 1 - scrHeight;
				}
				if (maxScr > 0)
					pc -= ((horizontal ? mScroll.width : mScroll.height) - scrHeight - 1) * posScroller / maxScr;
				// this is above the scroller position
				if (pm < pc) {
					posScroller = Math.min(maxScr, posScroller + pageScr);
				}
				// this is under the scroller position
				if (pm > pc + scrHeight)
					posScroller = Math.max(0, posScroller - pageScr);
			}
			
			// Listeners are notified only when the value really changed.
			if (oldPos != posScroller)
				changed();
		}
		return 0;
	}
	
	public void
	paint(Graphics2D g) {
		// the painting is done in global positions; the local rectangles stay untouched
		Rectangle
			mScroll = toGlobal(this.mScroll),
			mUp = toGlobal(this.mUp),
			mDown = toGlobal(this.mDown);

		// the background pattern is drawn behind the up/down arrows
		if (MyImage.buttonBg != null) {
			g.setClip(mUp);
			g.drawImage(MyImage.buttonBg, mUp.x, mUp.y, null);
			g.setClip(null);
			g.setClip(mDown);
			g.drawImage(MyImage.buttonBg, mDown.x, mDown.y, null);
			g.setClip(null);
		}

		// Scrollbar BACKGROUND is drawn in COLOR not pattern!
		MyImage.drawRectangle(g, mScroll, ButtonGr.btnTxDis, ButtonGr.btnTxDis);
		MyImage.drawRectangle(g, mUp, ButtonGr.btnHi, ButtonGr.btnLo);
		MyImage.drawRectangle(g, mDown, ButtonGr.btnHi, ButtonGr.btnLo);
		
		g.setColor(ButtonGr.btnTxDis);
		// draw the scrollbar itself. The position offset is only applied when maxScr > 0,
		// to avoid dividing by zero
		if (horizontal) {
			// Stored 0 puts the thumb at the far end and maxScr puts it at the near end. For
			// example, a track of 100 with a thumb of 20 gives offset 79 at 0 and offset 0 at max.
			int a = mScroll.x + mScroll.width - 1 - scrHeight;
			if (maxScr > 0)
				a -= (mScroll.width - scrHeight - 1) * posScroller / maxScr;
			Rectangle r = new Rectangle(a, mScroll.y + 1, scrHeight, mScroll.height - 3);
			g.fill(r);
			g.draw3DRect(r.x, r.y, r.width, r.height, false);
			int d = (mUp.height - 6) / 2;
			int h = (mUp.width - d) / 2;
			Point p = new Point(mUp.x + h, mUp.y + d + 3);
			g.drawLine(p.x, p.y, p.x + d, p.y - d);
			g.drawLine(p.x, p.y, p.x + d, p.y + d);
			p = new Point(mDown.x + mDown.width - h, mDown.y + d + 3);
			g.drawLine(p.x, p.y, p.x - d, p.y - d);
			g.drawLine(p.x, p.y, p.x - d, p.y + d);
		} else {
			int a = mScroll.y + mScroll.height - 1 - scrHeight;
			if (maxScr > 0)
				a -= (mScroll.height - scrHeight - 1) * posScroller / maxScr;
			Rectangle r = new Rectangle(mScroll.x + 1, a, mScroll.width - 3, scrHeight);
			g.fill(r);
			g.draw3DRect(r.x, r.y, r.width, r.height, false);
			int d = (mUp.width - 6) / 2;
			int h = (mUp.height - d) / 2;
			Point p = new Point(mUp.x + d + 3, mUp.y + h);
			g.drawLine(p.x, p.y, p.x + d, p.y + d);
			g.drawLine(p.x, p.y, p.x - d, p.y + d);
			p = new Point(mDown.x + d + 3, mDown.y + mDown.height - h);
			g.drawLine(p.x, p.y, p.x + d, p.y - d);
			g.drawLine(p.x, p.y, p.x - d, p.y - d);
		}
	}

	// someone has just changed the value of the scroller, the changes have propagated to this point.
	public void changed() {
		repaint();
		// The scrolled area is told directly through onCommand.
		if (scrolledArea != null)
			scrolledArea.onCommand(Visual.cmdScrollerChanged, this);
	}
	
	// sets position, total range and page size of the scroller
	public
	void setVals(int pos, int max, int pageScr) {
		// A range of at least 1 keeps the thumb-size divisions below from dividing by zero.
		if (max <= 0) max = 1;
		// maxScr is 0 when the page covers the whole range.
		this.maxScr = Math.max(0, max - pageScr);
		this.pageScr = pageScr;
		if (horizontal)
			// the scrollbar must have a min. length of 5 and fits perfectly into the scrollbar itself
			scrHeight = Math.min(mScroll.width - 2, Math.max(5, pageScr * mScroll.width / max - 2));
		else
			// the scrollbar must have a min. length of 5 and fits perfectly into the scrollbar itself
			scrHeight = Math.min(mScroll.height - 2, Math.max(5, pageScr * mScroll.height / max - 2));
		// This runs after maxScr is updated, so the position is clamped to the new range.
		setPosScr(pos);

		repaint();
	}
}
