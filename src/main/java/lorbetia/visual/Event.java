package lorbetia.visual;

import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

/**
 * A queued input event: a key press, or a mouse press or release. Mouse coordinates are in layer
 * space, with the frame insets (Layers.screenMove) taken off. Nothing changes an Event once made,
 * so one Event can be handed from layer to layer.
 */
public class Event {
	/** True for a released mouse button; false for a press and for keys. */
	public final boolean up;
	private final InputEvent event;
	private final int x, y;

	public Event(InputEvent e) {
		event = e;
		if (e instanceof MouseEvent) {
			MouseEvent m = (MouseEvent) e;
			x = m.getX() - Layers.screenMove.x;
			y = m.getY() - Layers.screenMove.y;
			up = m.getID() == MouseEvent.MOUSE_RELEASED;
		} else {
			x = -1;
			y = -1;
			up = false;
		}
	}

	public boolean isKeyEvent() {
		return event instanceof KeyEvent;
	}

	public boolean isMouseDown() {
		return event.getID() == MouseEvent.MOUSE_PRESSED;
	}

	public boolean isMouseUp() {
		return event.getID() == MouseEvent.MOUSE_RELEASED;
	}

	public boolean isMouseLeft() {
		return event instanceof MouseEvent && ((MouseEvent) event).getButton() == MouseEvent.BUTTON1;
	}

	public boolean isMouseRight() {
		return event instanceof MouseEvent && ((MouseEvent) event).getButton() == MouseEvent.BUTTON3;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public Point getPoint() {
		return new Point(x, y);
	}

	public int getKeyCode() {
		return isKeyEvent() ? ((KeyEvent) event).getKeyCode() : KeyEvent.VK_UNDEFINED;
	}

	public char getKeyChar() {
		return isKeyEvent() ? ((KeyEvent) event).getKeyChar() : KeyEvent.CHAR_UNDEFINED;
	}

	public boolean isShiftDown() {
		return event.isShiftDown();
	}
}
