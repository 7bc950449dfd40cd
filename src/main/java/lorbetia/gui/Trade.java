/*
 * Runs a modal trading window between a merchant and a visitor. A two-page pager lists the
 * merchant's goods on the Buy page, with category filter buttons, and the visitor's goods on the
 * Sell page. pump derives each price from the item's base price, a provision computed once from
 * the merchant's "provision" and the visitor's Merchant skill, the item's damage and stock, and
 * whether it is recognized, then sorts the list by ascending price. The action button calls buy
 * with the roles swapped depending on the page, and after a successful trade generate rebuilds
 * both lists.
 */
package lorbetia.gui;

import lorbetia.MyImage;
import lorbetia.system.Beeing;
import lorbetia.system.Inventory;
import lorbetia.system.Item;
import lorbetia.system.ItemDef;
import lorbetia.system.Main;
import lorbetia.system.Person;
import lorbetia.system.Persons;
import lorbetia.visual.ButtonGr;
import lorbetia.visual.FramedLayer;
import lorbetia.visual.HotSpotGr;
import lorbetia.visual.InputGr;
import lorbetia.visual.LabelGr;
import lorbetia.visual.Pager;
import lorbetia.visual.Visual;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;

public class Trade extends FramedLayer
{
    /**
     * Command for "All"; category i uses cmdFilter+1+i. onCommand maps a command to filter
     * cmd-cmdFilter-1, so "All" gives -1, meaning no filter.
     */
    public static int cmdFilter = 3000;

    Beeing merchant;
    Beeing visitor;
    Pager pager;
    ItemsViewList sell, buy;
    InputGr inCount;
    ButtonGr btnDoIt;
    LabelGr lbError;
    int provision;
    int actFilter;
    boolean onlySell;

    public Trade (Beeing merchant, Beeing visitor)
    {
	super ("Trade");
	this.actFilter = 0;
	this.merchant = merchant;
	this.visitor = visitor;
	// With the default of 15, Merchant skill 0 gives 1500/101 = 14 and skill 50 gives 1500/51 =
	// 29.
	provision = merchant.getParamInt("provision", 15) * 100 / (101-visitor.skills.getParam("Merchant"));
	onlySell = merchant.params.getValueBool("onlySell", false);
	setPos (new Rectangle (0,0, MyImage.fsizex, MyImage.fsizey));
	generate();
    }

    public void setPos (Rectangle pos)
    {
	super.setPos(pos);
	// Controls are built only once merchant is set; the constructor calls setPos after assigning
	// it.
	if (merchant==null)
	    return;
	icon = merchant.image.image;
	maxIconWidth = 250;
	setBorder (border);
	initControls();
	pager = new Pager (localPos, this);
	pager.butPY = getIconHeight() + 25;
	pager.butPX = -(localPos.x + 80)/2;
	pager.localPos.height += 20;
	pager.addPage ("Buy");
	buy = new ItemsViewList(pager.localPos, true);
	pager.addControl (buy);
	// Filter buttons are 70 px wide in a row above the page, with "All" first and each category 70
	// px further right.
	int ax = localPos.width - 350,
	    ay = -19;
	pager.addControl (new ButtonGr (cmdFilter, ax, ay, 70, "All", 65));
	for (int ci=0; ci<ItemDef.catNames.length; ci++)
	    pager.addControl (new ButtonGr (cmdFilter+ci+1, ax+=70, ay, 70, ItemDef.catNames[ci]));
	// Overrides the 0 set in the constructor, so the first generate lists every category, matching
	// the active "All" button.
	actFilter = -1; 
	pager.get().setActiveButton (cmdFilter);
	// The second page's tab goes low in the frame; the two hotspots below mirror this, with the
	// merchant icon opening page 0 and the bottom 80 px opening page 1.
	pager.butPY = localPos.height - 110;
	pager.butPX = -(localPos.x + 80)/2;
	pager.addPage ("Sell");
	sell = new ItemsViewList(pager.localPos, true);
	pager.addControl (sell);
	pager.setPage (0);
	controls.add (pager);
	int basey = pos.height - 18;
	controls.add (lbError = new LabelGr ("", new Rectangle (10, basey, pos.width-270, 12), Color.yellow, LabelGr.alLeft));
	lbError.shadow = true;
	controls.add (btnDoIt = new ButtonGr (Visual.cmdYes,    pos.width-270, basey, 80, "Buy",   10));
	controls.add (new ButtonGr (Visual.cmdAssay,  pos.width-180, basey, 80, "Assay",   65 ));
	controls.add (new ButtonGr (Visual.cmdCancel, pos.width-90 , basey, 80, "Done",  27 ));
	controls.add (new HotSpotGr (pager.cmdPage, new Rectangle (border.x, border.y, getIconWidth(), getIconHeight()+14), 66));
	controls.add (new HotSpotGr (pager.cmdPage+1, new Rectangle (border.x, border.y+localPos.height-80, getIconWidth(), 80), 83));

	resized();
    }

    public void pump (ItemsViewList list, Inventory inv, int prov, int filter)
    {
	list.clear();
	for (int ci=0; ci<inv.itemsCount; ci++)
	{
	    // Backpack slots start at index inv.height. Empty slots, priceless items and fully damaged
	    // items are skipped.
	    Item item = inv.items[ci+inv.height];
	    if (item==null)
		continue;
	    if (item.getParamInt("price", -1)<=0)
		continue;
	    if (item.getParamInt("dmg")>=100) // do not sell destroyed items
		continue;
	    // Base price 100, provision 14 and dmg 20 give 100*114/100 = 114, then 114*80/100 = 91.
	    // The Sell side passes a negative provision, with the factor floored at 10%.
	    item.price = item.getParamInt("price") * Math.max(10, 100+prov) / 100 *
		(100-item.getParamInt("dmg")) / 100;
	    // A stocked item is priced by its share of the stock: count 2 with stock 4 halves the
	    // price.
	    if (item.getParamInt("stock")>0)
		item.price = item.price * item.getParamInt("count") / item.getParamInt("stock");
	    // item's name is not recognized
	    if (item.getParamInt("RECLEVEL")>0)
	    {
		if (!item.params.getValueBool("recognized", false))
		    item.price = Math.min(item.price, 20);
	    }
	    if (filter==-1 || filter==item.itemDef.category)
		list.addItem (item);
	}
	ArrayList l = list.items;
	// Bubble sort by ascending price, moving the larger neighbour one place right each time; items
	// with equal prices keep their order.
	for (int c1=0; c1<l.size()-1; c1++)
	{
	    for (int c2=0; c2<l.size()-c1-1; c2++)
	    {
		Item i1 = (Item)l.get(c2);
		Item i2 = (Item)l.get(c2+1);
		if (i2.price<i1.price)
		{
		    l.remove(i1);
		    l.add (c2+1, i1);
		}
	    }
	}
    }

    public void paint (Graphics2D g)
    {
	super.paint(g);
	// Assumes the visitor is a Person so its picture can be drawn at the bottom of the left
	// column.
	Image pict = ((Person)visitor).pict;
	Point p = getGlobal();
	p.x += border.x/2; p.y += border.y;
	int width = getIconWidth();
	int basey = p.y;
	int bottomy = p.y + localPos.height - pict.getHeight(null) - 30;
	if (icon!=null)
	    basey += icon.getHeight(null)+20;
	g.setColor (Color.white);
	g.drawString (merchant.name, p.x + (width-g.getFontMetrics().stringWidth(merchant.name))/2, basey);

	// The visitor's name goes 15 px above the bottom and the party gold goes at the bottom.
	basey = p.y+localPos.height;
	// paint visitor info
	g.drawImage (pict, p.x+(width-pict.getWidth(null))/2, bottomy, null);
	g.drawString (visitor.name, p.x+(width-g.getFontMetrics().stringWidth(visitor.name))/2, basey-15);
	g.setColor (Color.yellow);
	String s = Persons.gold+"";
	g.drawString (s, p.x+(width-g.getFontMetrics().stringWidth(s))/2, basey);
    }

    public void generate ()
    {
	generate (actFilter);
    }

    public void generate (int filter)
    {
	lock();
	{
	    // Only the Buy list is filtered; the Sell list always shows every category. haveMoney is
	    // set to the party gold for Buy and the merchant's gold for Sell. actFilter is stored so
	    // that a later generate() keeps the filter.
	    pump (buy, merchant.inventory, provision, filter);
	    pump (sell, visitor.inventory, -provision, -1);
	    buy.haveMoney = Persons.gold;
	    sell.haveMoney = merchant.params.getValueInt("gold");
	    actFilter = filter;
	}
	unlock();
    }

    /**
     * Checks run in order: gold, then carry weight unless the buyer has "hasStock", then free
     * backpack space. The first failure shows a red message and changes nothing.
     */
    public void buy (Beeing seller, Beeing buyer, Item item)
    {
	if (buyer.getParamInt("GOLD")<item.price)
	{
	    lbError.set (buyer.name+" has not enought money to buy "+item.getName()+".", Color.red);
	    return;
	}
	if (!buyer.params.getValueBool ("hasStock",false) &&
	    buyer.getParamInt ("CARRYM")<buyer.getParamInt("CARRY")+item.getWeight())
	{
	    lbError.set (buyer.name+" can't carry "+item.getName()+".", Color.red);
	    return;
	}
	if (buyer.inventory.backPackItemsCount() >= buyer.inventory.itemsCount)
	{
	    lbError.set (buyer.name+" has full inventory.", Color.red);
	    return;
	}
	buyer.inventory.placeItem (item);
	item.tryRecognize(buyer);
	// An exact Person class means the party is buying, so party gold drops and the seller's "gold"
	// rises; otherwise the merchant is buying from the party.
	if (buyer.getClass() == Person.class)
	{
	    Persons.gold -= item.price;
	    seller.params.addValueInt ("gold", item.price);
	}
	else
	{
	    Persons.gold += item.price;
	    buyer.params.addValueInt ("gold", -item.price);
	}
	// Removes the item from the seller's backpack by identity after it has been placed with the
	// buyer.
	for (int ci=Inventory.height; ci<seller.inventory.count; ci++)
	{
	    if (seller.inventory.items[ci] == item)
		seller.inventory.items[ci] = null;
	}
	lock();
	{
	// Rebuilds both lists with the current filter so prices and money totals reflect the trade.
	generate ();
	lbError.set (buyer.name+" has bought "+item.getName(), Color.white);
	}
	unlock();
    }

    public int onCommand (int cmd, Object sender)
    {
	if (cmd==Visual.cmdYes)
	{
	    // Page 0 buys from the merchant and page 1 sells to it, using the same method with the
	    // roles swapped; an empty list does nothing.
	    if (pager.actPage==0 && buy.items.size()>0)
		buy (merchant, visitor, buy.getSelectedItem());
	    if (pager.actPage==1 && sell.items.size()>0)
		buy (visitor, merchant, sell.getSelectedItem());
	}
	else
	if (cmd==Visual.cmdAssay)
	{
	}
	else
	if (cmd>=cmdFilter && cmd<cmdFilter+10)
	{
	    // Marks the clicked filter button on the Buy page before the list is rebuilt.
	    pager.get(0).setActiveButton(cmd);
	    generate (cmd-cmdFilter-1);
	}
	else
	if (cmd==pager.cmdPage) {pager.setPage(0); onCommand(pager.cmdPageChanged, sender);}
	else
	if (cmd==pager.cmdPage+1) {pager.setPage(1); onCommand(pager.cmdPageChanged, sender);}
	else
	if (cmd==pager.cmdPageChanged)
	{
	    // Relabels the action button to match the page; the hotspot commands above reuse this by
	    // calling onCommand again.
	    if (pager.actPage==0) btnDoIt.text = "Buy";
	    else btnDoIt.text = "Sell";
	    btnDoIt.paint();
	}
	else
	    return super.onCommand(cmd,sender);
	// Handled commands return 0; any other command goes to the superclass.
	return 0;
    }

    public static void doTrade (Beeing merchant, Beeing visitor)
    {
	Main.persons.putItemBack();
	Trade trade = new Trade (merchant, visitor);
	trade.showModal();
    }
}
