/*
 * Each public method builds a Chooser, a framed dialog with Ok and Cancel on its bar, adds a list
 * or a spell painter to it, calls personChanged once to fill it for the starting hero, and then
 * runs choose(), which blocks until the dialog closes. When canChange is set, unhandled events go
 * to the party faces; a hero switch reaches the Chooser as cmdPersonChanged, updates actual and
 * calls personChanged, which each anonymous subclass overrides to refill its content. The result
 * is written onto the acting hero and into the MyImage selection fields.
 */
package lorbetia.gui;

import lorbetia.MyImage;
import lorbetia.system.Item;
import lorbetia.system.Main;
import lorbetia.system.Person;
import lorbetia.system.Spell;
import lorbetia.visual.ButtonGr;
import lorbetia.visual.Event;
import lorbetia.visual.FramedLayer;
import lorbetia.visual.LabelGr;
import lorbetia.visual.Layer;
import lorbetia.visual.ListGr;
import lorbetia.visual.ViewList;
import lorbetia.visual.Visual;

import java.awt.Rectangle;

/**
 * Modal choices of a spell and its power, of an item, or of a hero, each in a dialog made for the
 * call. A null result means the player cancelled. With canChange the player may switch to another
 * hero while choosing (a click on a face or the keys 1-6); in a fight the acting hero is fixed.
 */
public class Selector {

	class Chooser extends FramedLayer {
		boolean canChange;
		Person actual;

		Chooser(int width, int height, String caption, Person who, boolean canChange) {
			super(Layer.getCentered(width, height), caption);
			this.canChange = canChange;
			actual = who;
			addBar(new ButtonGr(cmdOk, localPos.width - 100, 10, 100, "Ok", 10));
			addBar(new ButtonGr(cmdCancel, localPos.width - 210, 10, 100, MyImage.getName("Cancel"), 27));
		}

		public int onEvent(Event e) {
			int res = super.onEvent(e);
			// Faces only see events the dialog itself left unhandled, and only when switching
			// heroes is allowed.
			if (res == cmdNone && canChange) res = Main.persons.personsIcons.onEvent(e);
			return res;
		}

		public int onCommand(int cmd, Object sender) {
			// A click in a list counts as Ok, so one click both chooses and closes.
			if (cmd == cmdListClicked) cmd = cmdOk;
			// Face commands select that hero and stop here; cmdPersFirst maps to party index 0.
			if (cmd >= cmdPersFirst && cmd <= cmdPersLast) {
				Main.persons.select(cmd - cmdPersFirst);
				return cmdNone;
			}
			// Only a different hero triggers a refill; the sender must be a Person here, since it
			// is cast.
			if (cmd == cmdPersonChanged && sender != actual) {
				actual = (Person) sender;
				personChanged();
			}
			return super.onCommand(cmd, sender);
		}

		void personChanged() {
		}

		/**
		 * The layer is removed whatever the outcome; only cmdOk gives true, so Cancel or Escape
		 * (key 27) gives false.
		 */
		boolean choose() {
			MyImage.layers.insert(this, false);
			boolean ok = doModal() == cmdOk;
			MyImage.layers.remove(this);
			return ok;
		}
	}

	/** The spell is left in actionSpell, and its power, 1 to 8, in actionSpellPower. */
	public Spell selectSpell(String caption, Person who, boolean canChange) {
		// The old power is kept so that a cancel restores it; a value outside 1..8 becomes 1 so
		// that a power button exists for it, e.g. 0 becomes 1 and activates cmdSpellPwrFirst.
		int oldPower = who.actionSpellPower;
		if (oldPower < 1 || oldPower > 8) who.actionSpellPower = 1;
		Chooser c = new Chooser(490, 334, title(caption, "Cast spell"), who, canChange) {
			public int onCommand(int cmd, Object sender) {
				// Eight power buttons: cmdSpellPwrFirst + 3 sets power 4.
				if (cmd >= cmdSpellPwrFirst && cmd < cmdSpellPwrFirst + 8) {
					actual.actionSpellPower = cmd - cmdSpellPwrFirst + 1;
					personChanged();
					return cmdNone;
				}
				return super.onCommand(cmd, sender);
			}

			void personChanged() {
				// A newly chosen hero may carry a power outside 1..8, which would point past the
				// eight buttons.
				if (actual.actionSpellPower < 1 || actual.actionSpellPower > 8) actual.actionSpellPower = 1;
				controls.setActiveButton(cmdSpellPwrFirst + actual.actionSpellPower - 1);
				repaint();
			}
		};
		SpellsPainter painter = new SpellsPainter(new Rectangle(c.localPos.x, c.localPos.y, 470, 290), who, false);
		c.controls.add(painter);
		painter.setBeeing(who);
		c.controls.add(new LabelGr(MyImage.getName("Power"), new Rectangle(c.localPos.x + 355, c.localPos.y + 214, 100, 14)));
		// Two rows of four buttons, 28 px apart across and 22 down; ci 5 lands in column 1 of row
		// 1.
		for (int ci = 0; ci < 8; ci++)
			c.controls.add(new ButtonGr(Visual.cmdSpellPwrFirst + ci, c.localPos.x + 355 + (ci % 4) * 28,
					c.localPos.y + 230 + (ci / 4) * 22, 26, 18, "" + (ci + 1)));
		c.personChanged();
		Spell spell = c.choose() ? painter.getSelected() : null;
		// On cancel, or Ok with nothing selected, only who gets its old power back.
		if (spell == null) {
			who.actionSpellPower = oldPower;
			return null;
		}
		// The spell goes to actual, which may differ from who after a switch.
		c.actual.actionSpell = spell;
		MyImage.selectedSpell = spell;
		return spell;
	}

	/** The item is also left in the owner's actionItem and in MyImage.selectedItem. */
	public Item selectItem(String caption, Person who, boolean canChange) {
		// Three item cells across plus a margin, nine cells high.
		final ItemsViewList list = new ItemsViewList(new Rectangle(0, 0, 3 * (InventoryPainter.iWidth + 4) + 10, 9 * InventoryPainter.iHeight));
		// The dialog is 20 wider and 44 taller than the list, room for the frame and the button
		// bar.
		Chooser c = new Chooser(list.pos.width + 20, list.pos.height + 44, title(caption, "Choose item"), who, canChange) {
			void personChanged() {
				fillItems(list, actual);
			}
		};
		list.setPos(new Rectangle(c.localPos.x, c.localPos.y, list.pos.width, list.pos.height));
		list.alignVertical = false;
		list.focused = true;
		c.controls.add(list);
		c.personChanged();
		// Null both for a cancel and for Ok with no item selected.
		if (!c.choose() || list.getSelected() == null) return null;
		Item item = list.getSelectedItem();
		c.actual.actionItem = item;
		MyImage.selectedItem = item;
		return item;
	}

	/**
	 * Empty inventory slots are skipped, so list positions do not match slot numbers.
	 */
	static void fillItems(ListGr list, Person who) {
		list.items.clear();
		for (int ci = 0; ci < who.inventory.count; ci++)
			if (who.inventory.items[ci] != null) list.items.add(who.inventory.items[ci]);
		list.recount();
	}

	/** Another hero of the party, or null when cancelled. */
	public Person selectPerson(String caption, Person who) {
		// The hint stores the party index, so a pick still maps back when who is skipped: with who
		// at index 1 the hints are 0, 2, 3.
		ViewList list = new ViewList("", new Rectangle(0, 0, 3 * 72 + 10, 2 * 87), null);
		for (int ci = 0; ci < Main.persons.count; ci++)
			if (Main.persons.person[ci] != who) list.addItem(Main.persons.person[ci].pict, Main.persons.person[ci].name, ci);
		// With no other hero, no dialog opens.
		if (list.items.size() == 0) return null;
		Chooser c = new Chooser(list.pos.width + 20, list.pos.height + 44, title(caption, "Choose hero"), who, false);
		list.setPos(new Rectangle(c.localPos.x, c.localPos.y, list.pos.width, list.pos.height));
		list.focused = true;
		c.controls.add(list);
		if (!c.choose()) return null;
		return Main.persons.person[list.getSelectedHint()];
	}

	static String title(String caption, String def) {
		if (caption == null || caption.length() == 0) return MyImage.getName(def);
		return MyImage.getName(caption);
	}
}
