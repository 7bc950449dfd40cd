/*
 * Draws a being's inventory and turns mouse clicks into moves, stack splits and merges, item
 * combining and assaying. Slots index into inv.items: indices below Inventory.height are body
 * slots drawn at partsPos, and backpack column c1, row c2 maps to (c1 + 1) * Inventory.height +
 * c2. onClick turns the mouse point into such an index and hands it to onClickField, whose effect
 * depends on invMode. While assayed is set, paint shows only that item's assay view. listPos and
 * mapItemsPos are built only in setPos, so setPos has to have run before paint or onClick use
 * them.
 */
package lorbetia.gui;

import lorbetia.MyImage;
import lorbetia.system.Beeing;
import lorbetia.system.Inventory;
import lorbetia.system.Item;
import lorbetia.system.MapItems;
import lorbetia.system.Person;
import lorbetia.visual.Event;
import lorbetia.visual.Visual;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;

public class InventoryPainter extends Painter {
	/**
	 * Size of one slot cell is iWidth by iHeight pixels; ItemsViewList sizes its cells from these
	 * too.
	 */
	public static int iX = 10;
	public static int iY = 103;
	public static int iWidth = 95;
	public static int iHeight = 29;
	/**
	 * When not null, paint draws only this item's assay view, and onClick waits for a left click
	 * to close it.
	 */
	public Item assayed;
	public Inventory inv;
	Rectangle mapItemsPos;
	public Rectangle listPos;
	Image[] sculpture;
	public MapItems mapItems;
	/**
	 * Body-slot rectangles in painter-local coordinates, one per index below Inventory.height,
	 * shared by all instances and built by the first constructor.
	 */
	static Rectangle[] partsPos;
	/**
	 * When set, clicking an occupied slot while holding an item runs onCombine on both items
	 * instead of moving anything; assayItem and unassayItem clear it.
	 */
	public boolean combine = false;
	/**
	 * -1 means no source slot; setBeeing resets it and putBack uses it as the target.
	 */
	public int itemFrom; //откуда взяли предмет
	//assay parameters
	public Item selItem = null;
	/**
	 * Index into inv.items of the slot highlighted in assay mode, or -1 for none; cleared on
	 * cmdPersonChanged.
	 */
	public int selItemPos = -1;

	boolean invMode = true; //true - inventory mode, false - assay mode

	public InventoryPainter(Rectangle pos, Beeing who, boolean invMode) {
		super(pos, who);
		this.invMode = invMode;
		// Each body slot sits at x = 5 + 190 * column and y = 5 + 40 * row from Inventory.partPos,
		// so an entry {1, 2} lands at (195, 85).
		if(InventoryPainter.partsPos == null) {
			partsPos = new Rectangle[Inventory.height];
			for(int ci = 0; ci < partsPos.length; ci++)
				partsPos[ci] = new Rectangle(5 + 190 * Inventory.partPos[ci][0], 5 + 40 * Inventory.partPos[ci][1], iWidth, iHeight);
		}
		if(sculpture == null) {
			// One entry per race, all pointing at the single image loaded into index 0.
			sculpture = new Image[Person.races.length];
			sculpture[0] = MyImage.dImage.getImage("images/basic/sculpture.gif");
			for(int ci = 1; ci < sculpture.length; ci++)
				sculpture[ci] = sculpture[0];
		}
	}

	public void setPos(Rectangle pos) {
		super.setPos(pos);
		pos.setLocation(0, 2);
		// The backpack grid sits 5 px from the right and 9 px from the bottom, with one extra
		// pixel for the closing border; for a 400 px wide panel and three columns, x = 400 - 285 -
		// 5 = 110.
		listPos = new Rectangle(pos.width - (Inventory.width - 1) * iWidth - 5, pos.height - iHeight * Inventory.height - 9, (Inventory.width - 1) * iWidth + 1, iHeight * Inventory.height + 1);
		// Three cells wide and two rows tall, left-aligned, with its bottom edge on the backpack's
		// bottom edge.
		mapItemsPos = new Rectangle(5, listPos.y + listPos.height - iHeight*2 - 1, iWidth * 3 + 1, iHeight * 2 + 1);

		resized();
	}

	/**
	 * Painter's constructor also calls this before this class's field initializers run; inv and
	 * itemFrom have no initializers, so the values set here survive. A null being keeps the old
	 * inv.
	 */
	public boolean setBeeing(Beeing who) {
		if(who != null)
			inv = who.inventory;
		itemFrom = -1;
		return super.setBeeing(who);
	}

	public void paint(Graphics2D g) {
		Rectangle pos = getGlobalPos();
		Rectangle listPos = toGlobal(this.listPos);
		// The assay view replaces the whole inventory drawing.
		if(assayed != null) {
			assayed.drawAssay(pos, g, (Person)who);
			return;
		}

		if(inv.inHand != null)
			inv.inHand.draw(pos.x + 5 + 190 + 2, pos.y + 5 + 2, true, g);
		if(invMode) mapItems.paintList(g, toGlobal(mapItemsPos));
		g.setColor(Color.white);
		g.setFont(MyImage.font);
		g.drawString("Backpack", listPos.x, listPos.y - 3);
		for(int c1 = 0; c1 < Inventory.width - 1; c1++)
			for(int c2 = Inventory.height - 1; c2 >= 0; c2--) {
				// With Inventory.height 6, column 0, row 2 gives index 8, just after the body
				// slots.
				int w = (c1 + 1) * Inventory.height + c2;
				// The highlight fill comes before the border so the border stays visible on top of
				// it.
				if(selItemPos == w) {
					g.setColor(MyImage.clMaroon);
					g.fillRect(listPos.x + c1 * iWidth, listPos.y + c2 * iHeight, iWidth, iHeight);
				}
				g.setColor(MyImage.clMaroon);
				g.drawRect(listPos.x + c1 * iWidth, listPos.y + c2 * iHeight, iWidth, iHeight);
				if(selItemPos == w) {
					g.setColor(Color.white);
					g.draw3DRect(listPos.x + c1 * iWidth + 1, listPos.y + c2 * iHeight + 1, iWidth - 2, iHeight - 2, true);
				}
				Item itm = inv.items[w];
				if(itm != null)
					itm.draw(listPos.x + c1 * iWidth + 3, listPos.y + c2 * iHeight + 3, true, g);
			}

		g.drawImage(sculpture[((Person)who).race], pos.x + 5 + iWidth, pos.y, null);
		for(int c2 = 0; c2 < partsPos.length; c2++) {
			// Yellow marks slots that accept the held item; an empty slot's label is drawn in this
			// color.
			if(inv.checkItemPos(inv.inHand, c2)) g.setColor(Color.yellow);
			else g.setColor(MyImage.clDark);
			if(inv.items[c2] == null) {
				g.setFont(MyImage.infoFont);
				g.drawString(Inventory.assignItem[c2], partsPos[c2].x + pos.x + (iWidth - g.getFontMetrics().stringWidth(Inventory.assignItem[c2])) / 2, partsPos[c2].y + pos.y + iHeight / 2 + 5);
			}
			if(inv.checkItemPos(inv.inHand, c2)) g.setColor(Color.white);
			else if(inv.inHand != null) g.setColor(new Color(89, 45, 0));
			else g.setColor(new Color(121, 64, 0));
			g.drawRect(partsPos[c2].x + pos.x, partsPos[c2].y + pos.y, iWidth, iHeight);
			g.setColor(MyImage.txtLo);
			if(selItemPos == c2) {
				g.setColor(MyImage.clMaroon);
				g.fillRect(partsPos[c2].x + pos.x, partsPos[c2].y + pos.y, iWidth, iHeight);
				g.setColor(Color.white);
				g.draw3DRect(partsPos[c2].x + pos.x + 1, partsPos[c2].y + pos.y + 1, iWidth - 2, iHeight - 2, true);
			}

			// выводим LAC
			int lac = who.getParamInt("LAC:" + Beeing.parts[c2]);
			Item itm = inv.items[c2];
			if(itm != null) {
				itm.draw(partsPos[c2].x + pos.x + 3, partsPos[c2].y + pos.y + 3, true, g);
				lac += itm.getParamInt("LAC");
			}
			if(lac != 0) {
				if(lac > 0) g.setColor(MyImage.clDark);
				else g.setColor(Color.red);
				g.setFont(MyImage.font);
				g.drawString("+" + lac, partsPos[c2].x + pos.x + iWidth - 1 - g.getFontMetrics().stringWidth("+" + lac), partsPos[c2].y + pos.y + 11);
			}
		}

		//params

		int mbasex = pos.x + 5;
		// The totals block starts 220 px below the top, and its second row is 14 px lower.
		int mbasey = pos.y + 220;

		drawParB(g, "AC", who.getParamInt("AC") + "", mbasex, mbasey, 4);

		// CARRY and CARRYM are shown in tenths; getIt is false, so the bar has no separate
		// original value.
		drawPar(g, "CARRY", who.getParamInt("CARRY") / 10 + "", mbasex + 125, mbasey, who.getParamInt("CARRYM") / 10, false, 4);

		String s = who.getParamInt("LAC") + "";
		mbasey += 14;
		drawParB(g, "LAC", s, mbasex, mbasey, 4);

		// COVER is drawn as a bar out of 100.
		drawPar(g, "COVER", who.getParamInt("COVER") + "", mbasex + 125, mbasey, 100, false, 4);
	}

	/**
	 * onClick passes e.isMouseRight() as rightMouse.
	 * Returns cmdNone for an index out of range, cmdInvChanged when something changed, and 0
	 * otherwise.
	 */
	public int onClickField(int wh, boolean rightMouse, boolean up) {
		if(wh < 0 || wh >= inv.items.length)
			return Visual.cmdNone;
		Item picked = inv.items[wh];
		//invMode
		if(invMode == true) {
			// MyImage.selectedItem is set to the partner before each onCombine, so each item's
			// event sees the other.
			if(combine == true && picked != null && inv.inHand != null) {
			        MyImage.selectedItem = inv.inHand;
				picked.execEvent("onCombine");
			        MyImage.selectedItem = picked;
				inv.inHand.execEvent("onCombine");
				MyImage.message("combinig");
				return Visual.cmdInvChanged;
			}
			if(picked != null || inv.inHand != null) { // положить в рюкзак либо взять из него
					// Stack handling applies only when stock > 0 and either the hand holds the
					// same kind of item or the hand is empty and rightMouse is set.
					if(picked != null && picked.itemDef.params.getValueInt("stock", 0) > 0
					&& (inv.inHand != null && picked.isSameAs(inv.inHand) || inv.inHand == null && rightMouse)) {
						// stock caps how many items the hand may hold when taking them one at a
						// time.
						int stock = picked.itemDef.params.getValueInt("stock", 0);
						int cntP = picked.getParamInt("count", 1);
						if(rightMouse) { //взяли со стека
							if(inv.inHand == null) { //то количество предметов в руке 1
								if(cntP == 1) {//тогда просто помещаем объект в руки
									inv.setInHand(picked);
									inv.items[wh] = null;
									repaint();
									return Visual.cmdInvChanged;
								} else { //иначе создаем новый итем
									// A copy with count 1 goes to the hand, and its itemDef is set
									// to the same definition.
									inv.setInHand(new Item(picked));
									inv.inHand.itemDef = picked.itemDef;
									inv.inHand.setParam("count", "1");
								}
							} else { //если уже в руках что то есть то добавляем по одной штуки. Контролим stock.
								int cntW = MyImage.strToInt(inv.inHand.getParam("count", "1"));
								if(stock <= cntW) return 0; //перебор в руках.
								inv.inHand.setParam("count", (cntW+1)+"");
							}
							// A stack of 5 right-clicked with an empty hand leaves 1 in hand and 4
							// in the slot; each further right click moves one more until the hand
							// count reaches stock.
							picked.setParam("count", (cntP - 1) + "");
							// cntP is 1 here only when the hand already held some, so the emptied
							// slot is cleared.
							if(cntP == 1) inv.items[wh] = null;
							repaint();
							return Visual.cmdInvChanged;
						} else { //положили в стак. очищаем руки и увеличиваем объект
							// 3 in the slot plus 4 in hand leaves 7 in the slot and an empty hand.
							picked.setParam("count", (cntP + inv.inHand.getParamInt("count", 1)) + "");
							inv.setInHand(null);

							repaint();
							return Visual.cmdInvChanged;
						}
					}
					// When the stack case does not apply, a right click does nothing and a left
					// click places or swaps through placeItem.
					if(!rightMouse && inv.placeItem(inv.inHand, wh))
						return Visual.cmdInvChanged;
			}
		} else { //assay mode
			if(inv.items[wh] != null) {
				// The first click on an item selects it, and a second click on the same item, or a
				// right click, assays it.
				if(!rightMouse && wh != selItemPos) {
					selItemPos = wh;
					selItem = inv.items[wh];
					repaint();
					return Visual.cmdInvChanged;
				} else {
					// This runs on a right click, or on a left click on the already selected slot.
					if(picked != null) assayItem(picked);
				}
			}
		}
		return 0;
	}

	public int onClick(Event e) {
		// While an assay view is open, a left click closes it and every other click is swallowed.
		if(assayed != null) {
			if(e.isMouseLeft()) {
				unassayItem();
				return Visual.cmdInvChanged;
			} else return Visual.cmdNone;
		}
		if(invMode) {
			// The map-item list sees the click first, including button-up events.
			int mapResult = mapItems.onClickList(e, toGlobal(mapItemsPos));
			if(mapResult != 0) {
				repaint();
				return Visual.cmdInvChanged; //mapItem inv is unchanged. me - yes.
			}
		}
		// Slots react only to button-down events.
		if(e.up) return 0;
		Rectangle pos = getGlobalPos();
		int x = e.getX() - pos.x, y = e.getY() - pos.y;
		if(listPos.contains(x, y)) {
			// A point 100 px right and 40 px below the grid's corner gives column 1, row 1, so
			// index 2 * Inventory.height + 1.
			return onClickField(((x - listPos.x) / iWidth + 1) * Inventory.height + (y - listPos.y) / iHeight, e.isMouseRight(), e.up);
		} else for(int ci = 0; ci < partsPos.length; ci++)
			if(partsPos[ci].contains(x, y))
				return onClickField(ci, e.isMouseRight(), e.up);
		return 0;
	}

	/**
	 * Returns true when the hand is empty; if the source slot has been filled since, -1 is passed
	 * to placeItem instead.
	 */
	public boolean putBack() {
		if(inv.inHand == null) return true;
		if(itemFrom != -1 && inv.items[itemFrom] != null)
			itemFrom = -1;
		return inv.placeItem(inv.inHand, itemFrom); //вернули на место.
	}

	public void unassayItem() {
		assayed = null;
		combine = false;
		repaint();
	}

	public void assayItem(Item item) {
		combine = false;
		// A null argument means the held item, which is put back first; the reference is kept so
		// it can still be shown.
		if(item == null) {
			item = inv.inHand;
			putBack();
		}
		assayed = item;
		// An unrecognized item gets one recognition attempt by the current being each time it is
		// assayed.
		if(!item.recognized()) item.tryRecognize(who);
		repaint();
	}

	public int onCommand(int cmd, Object sender) {
		// Painter's handler runs first, so a person change has already switched the being.
		cmd = super.onCommand(cmd, sender);
		if(cmd == Visual.cmdPersonChanged) {
			selItemPos = -1;
			return cmd;
		}
		if(cmd == Visual.cmdEndAssay) {
			unassayItem();
			// Closing the assay view is announced to other controls as an inventory change.
			sendCommand(Visual.cmdInvChanged, this);
		} else
			if(cmd == Visual.cmdAssay) {
				Item picked = null;
				// Only a sender of exactly the Item class counts; otherwise the held item, then
				// the selected slot, is assayed.
				if(sender != null && sender.getClass() == Item.class) picked = (Item)sender;
				if(picked == null)
					if(inv.inHand != null) { //Если в руке - то устанавливаем его оценку.
						picked = inv.inHand;
					} else if(selItemPos > -1) { //если нет ничего но есть выделеный в интерфейсе оценки то устанавливаем выделеный.
						picked = inv.items[selItemPos];
					}
				// Asking to assay the item already shown toggles the view off.
				if(assayed == picked) { //повторно тот же объект, то выходим из режима.
					unassayItem();
				} else if(picked != null) { //установили.
					assayItem(picked);
				}
				sendCommand(Visual.cmdInvChanged, this);
			} else return cmd;
					// Commands handled here are consumed; any other command is returned for
					// further handling.
					return Visual.cmdNone;
	}

	public void setInvMode(boolean invMode) {
		this.invMode = invMode;
	}
}
