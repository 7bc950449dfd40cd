package lorbetia;

import lorbetia.system.Beeing;
import lorbetia.system.Item;
import lorbetia.system.Person;
import lorbetia.visual.ButtonGr;
import lorbetia.visual.Event;
import lorbetia.visual.Layer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;

/**
 * The lock game over the view. The state of a lock is a set of flags: L locked, T trapped,
 * S stuck, J jammed for good. A key (its param keyId) or picking with a lock pick opens the lock,
 * a trap is disarmed, a stuck door forced. Trying anything else while the trap is armed sets it
 * off on the hero who tries. The flags of each lock id stay in the map consts, so an opened lock
 * stays open, also after saving. startLock blocks until the way is open (true) or the player leaves
 * (false).
 */
public class Locks extends Layer {
	public static int cmdPick = 710, cmdDisarm = 711, cmdForce = 712;
	public static int maxJam = 5;

	/** The item used as lock pick; a lock pick's onUse script sets it with lock.setPicker. */
	public class Picks {
		Item picker;

		public void setPicker(Item item) {
			picker = item;
			message(item.getName() + " is ready.");
		}

		/** One step of picking: the Pick locks skill against the lock level and the jam. */
		void pick(Person who) {
			if (picker == null) {
				message("Use a lock pick first.");
				return;
			}
			springTrap(who);
			who.improveSkill("Pick locks");
			if (Beeing.rnd(100) < chance(who.skills.getParam("Pick locks") - lockLevel - jam * 2)) {
				if (++progress >= lockDeep) {
					mapUnSet('L');
					message("The lock is picked.");
				} else message("A pin gives way (" + progress + "/" + lockDeep + ").");
			} else if (addJam(1) >= maxJam) {
				mapSet('J');
				message("The lock is jammed.");
			} else message("The pick slips. The lock jams more.");
		}
	}

	public Picks picks = new Picks();

	String id, keyName, key, keyId, map = "", text = "";
	int lockDeep, lockLevel, trapLevel, doorStuck, jam, progress;

	public Locks() {
		controls.add(new ButtonGr(cmdPick, 40, 250, 80, "Pick", 'P'));
		controls.add(new ButtonGr(cmdDisarm, 130, 250, 80, "Disarm", 'D'));
		controls.add(new ButtonGr(cmdForce, 220, 250, 80, "Force", 'F'));
		controls.add(new ButtonGr(cmdCancel, 480, 250, 80, "Leave", 27));
	}

	public boolean startLock(String keyName, String key, String keyId, int lockDeep, int lockLevel,
			int lockStuck, int trapLevel, int doorStuck, String id) {
		this.id = "LOCK" + id;
		this.keyName = keyName == null ? "" : keyName;
		this.key = key == null ? "" : key;
		this.keyId = keyId == null ? "" : keyId;
		this.lockDeep = lockDeep;
		this.lockLevel = lockLevel;
		this.trapLevel = trapLevel;
		this.doorStuck = doorStuck;
		String consts = MyImage.view.map.consts.getValue(this.id, null);
		if (consts == null) {
			map = "";
			if (this.keyId.length() > 0 || lockDeep > 0) map += 'L';
			if (trapLevel > 0) map += 'T';
			if (doorStuck > 0) map += 'S';
			jam = Math.max(0, lockStuck);
		} else {
			map = consts.substring(0, consts.indexOf(';'));
			jam = MyImage.strToInt(consts.substring(consts.indexOf(';') + 1));
		}
		progress = 0;
		picks.picker = null;
		text = "";
		if (isOpen()) return true;
		initButState();
		doModal();
		return isOpen();
	}

	boolean isOpen() {
		return !mapHas('L') && !mapHas('T') && !mapHas('S');
	}

	void store() {
		MyImage.view.map.consts.setValue(id, map + ";" + jam);
	}

	/** An armed trap goes off on the hero who tries the lock or the door. */
	void springTrap(Person who) {
		if (!mapHas('T')) return;
		mapUnSet('T');
		message("A trap goes off!");
		who.hurt(trapLevel + Beeing.rnd(trapLevel + 1));
	}

	/** A key, an item with the param keyId, opens the lock with the same keyId. */
	public boolean tryUnlock(Item item) {
		if (item == null || !mapHas('L') || item.getParam("keyId").length() == 0) return false;
		if (!keyId.equals(item.getParam("keyId"))) {
			message(item.getName() + " does not fit.");
			return false;
		}
		springTrap(MyImage.view.persons.sel);
		mapUnSet('L');
		message("Unlocked with " + item.getName() + ".");
		initButState();
		return true;
	}

	public int addJam(int n) {
		return setJam(jam + n);
	}

	public int getJam() {
		return jam;
	}

	public int setJam(int n) {
		jam = Math.max(0, n);
		return jam;
	}

	public boolean mapHas(char c) {
		return map.indexOf(c) >= 0;
	}

	public void mapSet(char c) {
		if (!mapHas(c)) map += c;
	}

	public void mapUnSet(char c) {
		map = map.replace("" + c, "");
	}

	/** Refreshes the buttons from the state, keeps the state, and ends the game once open. */
	public void initButState() {
		controls.setEnabled(cmdPick, mapHas('L') && lockDeep > 0 && !mapHas('J'));
		controls.setEnabled(cmdDisarm, mapHas('T'));
		controls.setEnabled(cmdForce, mapHas('S') && !mapHas('L'));
		store();
		repaint();
		if (visible && isOpen()) {
			modalResult = cmdOk;
			hide();
		}
	}

	public void onTicker() {
	}

	/** Success chance in percent: half, moved by 5 for each point of difference, within 5..95. */
	static int chance(int diff) {
		return Math.max(5, Math.min(95, 50 + diff * 5));
	}

	void message(String s) {
		text = s;
		MyImage.navi.addEcho(s);
		repaint();
	}

	public int onEvent(Event e) {
		int res = super.onEvent(e);
		if (res == 0) res = MyImage.view.persons.personsIcons.onEvent(e);
		if (res == 0) res = MyImage.navi.onEvent(e);
		return res;
	}

	public int onCommand(int cmd, Object sender) {
		Person who = MyImage.view.persons.sel;
		if (cmd == cmdPick) {
			picks.pick(who);
		} else if (cmd == cmdDisarm) {
			who.improveSkill("Disarm traps");
			if (Beeing.rnd(100) < chance(who.skills.getParam("Disarm traps") - trapLevel)) {
				mapUnSet('T');
				message("The trap is disarmed.");
			} else springTrap(who);
		} else if (cmd == cmdForce) {
			springTrap(who);
			if (Beeing.rnd(100) < chance((who.getParamInt("STR") - doorStuck) / 2)) {
				mapUnSet('S');
				message("The door gives way.");
			} else message("The door does not move.");
		} else if (cmd >= cmdPersFirst && cmd <= cmdPersLast) {
			MyImage.view.persons.select(cmd - cmdPersFirst);
			return cmdNone;
		} else return super.onCommand(cmd, sender);
		initButState();
		return cmdNone;
	}

	public void paint(Graphics2D g) {
		g.drawImage(MyImage.view.buffer, pos.x, pos.y, null);
		Rectangle r = new Rectangle(pos.x + 20, pos.y + 20, pos.width - 40, pos.height - 40);
		g.setColor(new Color(0, 0, 0, 170));
		g.fill(r);
		MyImage.drawRectangle(g, r, MyImage.frmHi, MyImage.frmLo);
		g.setFont(MyImage.bigFont);
		g.setColor(MyImage.frmCl);
		g.drawString(keyName, r.x + 20, r.y + 25);
		g.setFont(MyImage.font);
		int y = r.y + 50;
		if (mapHas('L')) {
			g.setColor(Color.white);
			g.drawString("Locked." + (key.length() > 0 ? " It needs " + key + "." : ""), r.x + 20, y += 16);
			if (lockDeep > 0)
				g.drawString("Pins " + progress + "/" + lockDeep + ", jam " + jam
						+ (picks.picker != null ? ", picking with " + picks.picker.getName() : ""), r.x + 20, y += 16);
		}
		if (mapHas('T')) g.drawString("There is a trap.", r.x + 20, y += 16);
		if (mapHas('S')) g.drawString("The door is stuck.", r.x + 20, y += 16);
		g.setColor(MyImage.txtHi);
		g.drawString(text, r.x + 20, r.y + r.height - 45);
		super.paint(g);
	}
}
