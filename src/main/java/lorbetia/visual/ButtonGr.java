/*
 * Draws and runs a rectangular text button. Painting lays a slice of the shared button background
 * under a two-colour bevel, a fill chosen by the selected and enabled state, aligned text and an
 * optional focus frame. Mouse handling is a two-step protocol: a mouse-down inside the button
 * draws it pressed and sets sel, and only a later mouse-up still inside returns the command;
 * leaving the button clears sel. Keys return the command for the button's own key code or for
 * space while focused. Every handler returns 0 when nothing fires.
 */
package lorbetia.visual;

import lorbetia.MyImage;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;

public class ButtonGr extends Control
{
	public static void playTick() {
	}

	/**
	 * The translucent white and black pair serve as bevel light and shadow; swapping them turns a
	 * raised look into a pressed one.
	 */
	public static Color btnHi = new Color(255, 255, 255, 40);

	public static Color btnCl = new Color(230, 250, 230);

	public static Color btnLo = new Color(0, 0, 0, 40);

	public static Color btnDis = new Color(50,50,50,50);

	public static Color btnTx = new Color(186, 181, 150);

	public static Color btnTxDis = new Color(123, 117, 81);

	public static Color btnTxSing = new Color(186, 181, 150);

	public static Color btnTxH = new Color(0, 0, 255);

	public static Color btnEmpty = new Color(0, 0, 0, 0);

	public static Color btnSelec = new Color(255, 255, 255, 30);

	public String text;

	public int align = 1; // 1 center, 0 left, other right

	public void DrawLines(Color lc, Color dc) {
		DrawLines(getActiveGraphics(), lc, dc);
	}

	public void DrawLines(Graphics2D where, Color lc, Color dc) {
		if (!canPaint())
			return;
		drawRectangle(where, pos, lc, dc);
	}

	/**
	 * Flashes the bevel after a key press; each pass draws over the same outline, so the last pass
	 * stays visible.
	 */
	public void DrawEffect() {
		if (single) {
			DrawLines(btnLo, btnHi);
			DrawLines(btnHi, btnLo);
		} else {
			DrawLines(btnHi, btnHi);
			DrawLines(btnLo, btnLo);
		}
	}

	Image imageBg;
	private Point bgP = new Point();
	
	/**
	 * Shared by every constructor that takes a command; a key of 0 means no hotkey, because onKey
	 * only matches a non-zero key.
	 */
	void init(int command, String text, int key)
	{
		this.text = text;
		this.command = command;
		sel = false;
		focused = false;
		this.key = key;
		imageBg = MyImage.buttonBg;
		bgP = new Point();
	}

	public ButtonGr(int command, int x, int y, int width, int height,String text, int key)
	{
		super(new Rectangle(x, y, width, height));
		init(command, text, key);
	}

	public ButtonGr(int command, int x, int y, int width, int height,String text, boolean single) {
		super(new Rectangle(x, y, width, height));
		init(command, text, 0);
		this.single = single;
	}

	public ButtonGr(int command, int x, int y, int width, int height,String text) {
		super(new Rectangle(x, y, width, height));
		init(command, text, 0);
	}

	public ButtonGr(int command, int x, int y, int width, int height,String text, int key, boolean single) {
		super(new Rectangle(x, y, width, height));
		init(command, text, key);
		this.single = single;
	}

	public ButtonGr(int command, Rectangle r, String text, int key) {
		super(r);
		init(command, text, key);
	}

	/**
	 * Constructors without a height use 16, or 20 for the single variants.
	 */
	public ButtonGr(int command, int x, int y, int width, String text, int key) {
		super(new Rectangle(x, y, width, 16));
		init(command, text, key);
	}

	public ButtonGr(int command, int x, int y, int width, String text, boolean single) {
		super(new Rectangle(x, y, width, 20));
		init(command, text, 0);
		this.single = single;
	}

	public ButtonGr(int command, int x, int y, int width, String text) {
		super(new Rectangle(x, y, width, 16));
		init(command, text, 0);
	}

	/**
	 * Leaves text and command unset; callers such as ButtonNav must call init themselves.
	 */
	public ButtonGr(Rectangle r) {
		super(r);
	}

	public void paint(Graphics2D where)
	{
		if (!canPaint())
			return;
		Rectangle r = getGlobalPos();
		int x1 = r.x;
		int y1 = r.y;
		int y2 = y1 + pos.height;
		
		if (MyImage.buttonBg != null)
		{
			// The background offset is the position modulo the spare image size, so buttons in
			// different places show different parts of it; an image 200 wide with a button 80 wide
			// at x 150 gives 150 % 120 = 30.
			bgP.x = pos.x % (MyImage.buttonBg.getWidth(null) - pos.width);
			bgP.y = pos.y % (MyImage.buttonBg.getHeight(null) - pos.height);
			where.setClip(r);
			where.drawImage(MyImage.buttonBg, x1 - bgP.x, y1 - bgP.y, null);
			where.setClip(null);
		}
		// Selected buttons get the inverted, pressed bevel and a light translucent fill.
		if (selected) {
			DrawLines(where, btnLo, btnHi);
			where.setColor(btnSelec);
		} else {
			if (enabled) {
				DrawLines(where, btnHi, btnLo);
				where.setColor(btnEmpty);
			} else {
				DrawLines(where, btnHi, btnLo);
				where.setColor(btnDis);
			}
		}
		where.fillRect(x1 + 1, y1 + 1, pos.width - 2, pos.height - 2);
		if (selected)
			where.setColor(btnTxH);
		if (enabled) {
			if (single)
				where.setColor(btnTxSing);
			else
				where.setColor(btnTx);
		} else
			where.setColor(btnTxDis);
		where.setFont(MyImage.font);
		// Align 0 keeps the text at the left edge, 1 uses half the free width and any other value
		// all of it; width 100 and text width 40 centre at offset 30.
		int add = 0;
		if (align != 0)
			add = pos.width - where.getFontMetrics().stringWidth(text);
		if (align == 1)
			add /= 2;
		where.drawString(text, x1 + add + 1, (y2 + y1) / 2 + 4);
		if(focused)drawFocus(where,focused);
	}

	/**
	 * Position is a global pixel; subtracting the owner's origin makes it comparable with pos,
	 * which is relative to the owner.
	 */
	public int onClick(Event e)
	{
		Graphics2D g = getActiveGraphics();
		if (!canAct())
			return 0;
		if (e.isMouseDown())
			playTick();
		int x = e.getX() - owner.getPosX();
		int y = e.getY() - owner.getPosY();
		// A mouse-up after a press repaints the raised state unless painting is locked.
		if (e.isMouseUp()) {
			if (sel && getLock() == 0)
				paint();
		}
		if (pos.contains(x, y)) {
			if (e.isMouseDown()) {
				if (single)
					DrawLines(g, btnHi, btnHi);
				else
					DrawLines(g, btnLo, btnHi);
				sel = true;
			} else if (sel) {
				sel = false;
				return command;
			}
		} else
			sel = false;
		return 0;
	}
	
	/**
	 * The frame is inset 2 pixels inside the bevel, and its colour depends on the flag passed in;
	 * single buttons get no frame.
	 */
	public void drawFocus(Graphics2D where,boolean sel){
		Color color;
		if(sel)
			color=MyImage.btnSl;
		else
			color=MyImage.btnCl;
			
			
		if (!single)
			drawRectangle(where, new Rectangle(pos.x + 2, pos.y + 2, pos.width - 4, pos.height - 4), color, color);
	}
	
	/**
	 * Redraws only when the base class reports the focus as set and painting is not locked.
	 */
	public boolean setFocus(boolean foc){
		if (super.setFocus(foc)){
			if (getLock() == 0){
				Graphics2D where = getActiveGraphics();
				drawFocus(where, focused);
			}
			return true;
		}
		return false;
	}

	public int onKey(Event e)
	{
		if (!canAct())
			return 0;
		if (key != 0 && key == e.getKeyCode()) {
			DrawEffect();
			return command;
		}
		// space activates the focused button
		if (focused && e.getKeyCode()==KeyEvent.VK_SPACE) {
			DrawEffect();
			return command;
		}
		return super.onKey(e);
	}

}
