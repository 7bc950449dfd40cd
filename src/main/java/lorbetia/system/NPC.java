/*
 * A non-player character linked to a definition whose params, events and keywords act as parent
 * fallbacks. The owner builds it either from a definition or from a stream. On its supply
 * schedule, generateInventory sells random items for gold and refills free slots from the item
 * list, filtered by the supply parameters. Being hurt outside a fight lowers affinity and starts a
 * fight against this character.
 */
package lorbetia.system;

import lorbetia.Fight;
import lorbetia.MyImage;
import lorbetia.io.FileInputEx;
import lorbetia.io.FileOutputEx;

import java.awt.Image;
import java.io.IOException;
import java.util.ArrayList;

public class NPC extends Beeing {

	public Image imageIcon;

	public String levelName;

	public int x, y;

	public NPCDef master;

	public KeyWords keyWords = new KeyWords(false);

	/**
	 * The keyword id falls back to the NPC's name when no kwId param is set.
	 */
	public String getKwId() {
		return getParam("kwId", name);
	}

	@Override
	public int getPos() {
		return 0;
	}

	public NPC(final String name, final NPCDef master) {
		super("NPC");
		this.name = name;
		setMasterChar(master);
	}

	public void generateInventory() {
		int change;
		Item i;
		int wh;

		// Restocking happens only when supply:delay is positive. lastDay is stored rounded down to
		// a multiple of the delay: with delay 5 and day 23 it stores 20, so the next restock comes
		// on day 25.
		if (params.getValueInt("supply:delay") > 0) {
			final int actDay = MyImage.view.persons.getGlobalDay();
			final int genInt = params.getValueInt("supply:delay", 5);
			final int lastSupply = params.getValueInt("supply:lastDay", 0);
			if (!params.hasValue("supply:lastDay")
					|| (actDay >= lastSupply + genInt)) {
				params.setValueInt("supply:lastDay", actDay - (actDay % genInt));
				inventory.pack();
				// The number of random drop attempts depends on the slot count; for example, 25
				// slots give 4 attempts.
				change = 100 / inventory.itemsCount;
				for (int ci = 0; ci < change; ci++) {
					// Each pick is offset by Inventory.height, so it falls between
					// Inventory.height and Inventory.height + itemsCount - 1. Extra-kind and
					// cantBeDroped items are kept, and any other item is removed and its PRICE
					// added to GOLD.
					wh = MyImage.rnd.nextInt(inventory.itemsCount)
							+ Inventory.height;
					if ((inventory.items[wh] != null)
							&& (inventory.items[wh].itemDef.kind != ItemDef.ikExtra)
							&& !inventory.items[wh].params.getValueBool(
									"cantBeDroped", false)) {
						MyImage.message("Droping "
								+ inventory.items[wh].getName());
						params.addValueInt("GOLD",
								inventory.items[wh].getParamInt("PRICE"));
						inventory.items[wh] = null;
					}
				}
				inventory.pack();
				ArrayList list = Item.itemsList.generateList(
						getParamInt("supply:price", -1),
						getParamInt("supply:levelMin", -1),
						getParamInt("supply:level", -1),
						getParam("supply:category", getParam("supply:type")),
						getParam("supply:race"), getParam("supply:prof"),
						getParam("supply:skill"));
				// Only this many new items fit: supply:count (which defaults to itemsCount),
				// capped by the slots not taken by backpack items and never below 0. The candidate
				// list is then cut at random down to that many.
				int addCount = Math.max(0,
						Math.min(getParamInt("supply:count",
								inventory.itemsCount), inventory.itemsCount
								- inventory.backPackItemsCount()));
				if (addCount == 0) {
					list.clear();
				} else {
					while ((addCount < list.size()) && (list.size() > 0)) {
						list.remove(MyImage.rnd.nextInt(list.size()));
					}
				}
				for (int ci = 0; ci < list.size(); ci++) {
					i = new Item(((ItemDef) list.get(ci)).name);
					i.params.setValueBool("recognized", true);
					// Stock is written from the last slot backwards, into the slots that the
					// packing after the drops left free.
					inventory.items[inventory.count - ci - 1] = i;
				}
			}
		}
	}

	public NPC(final FileInputEx file) throws IOException {
		super("NPC");
		loadFromStream(file);
	}

	/**
	 * Records the definition's name under NPCDef, which NPCs.loadFromStream reads to relink the
	 * NPC after loading. A null master leaves the parents unchanged.
	 */
	public void setMasterChar(final NPCDef master) {
		this.master = master;
		if (master != null) {
			params.parent = master.params;
			events.parent = master.events;
			keyWords.parent = master.keyWords;
			params.setValue("NPCDef", master.name);
		}
	}

	/**
	 * The dialog icon comes from imageDialog, then image, then npc.png under images/monsters/.
	 */
	public void initImages() {
		imageIcon = MyImage.dImage.getImage("images/monsters/"
				+ getParam("imageDialog", getParam("image", "npc.png")));
	}

	public void freeImages() {
		image = null;
		imageAction = null;
		imageMove = null;
		imageDeath = null;
		imageIcon = null;
	}

	@Override
	public void hurt(final int hp, final Beeing who, final int effect) {
		super.hurt(hp, who, effect);
		params.addValueInt("affinity", -getParamInt("attackDecAff", 11));
		if (!MyImage.fightMode()) {
			MyImage.navi.say(name + " was hurt and he goes to fight!");
			initFight();
		}
	}

	/**
	 * The layers stay locked while the map monster is built, the meeting is hidden and the fight
	 * is set up.
	 */
	public void initFight() {
		MyImage.layers.lock();
		final MapMonster mm = new MapMonster(this);
		MyImage.meeting.hide();
		MyImage.view.fight.setUpFight(this, mm, false);
		currentSelected = false;
		MyImage.layers.unlock();
	}

	@Override
	public Object getGroup() {
		return null;
	}

	@Override
	public Beeing getNeighbour(final int p) {
		return null;
	}

	@Override
	public Beeing getNextInLine(final boolean dir) {
		return null;
	}

	@Override
	public Fight.FightMonsterList getNextGroup(final boolean dir) {
		return null;
	}

	@Override
	public void initParams() {
		super.initParams();
		x = params.getValueInt("x", -1);
		y = params.getValueInt("y", -1);
		levelName = params.getValue("level");
	}

	@Override
	public void saveToStream(final FileOutputEx file) throws IOException {
		super.saveToStream(file);
	}

	@Override
	public void loadFromStream(final FileInputEx file, final int ver)
			throws IOException {
		super.loadFromStream(file, ver);
	}
}
