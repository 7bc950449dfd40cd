/*
 * Keeps the items lying on one map in a pool of up to MaxCount slots, each holding a cell position
 * and an item; a removed item leaves a null slot that add can reuse. After each change,
 * rebuildActual recomputes two derived views: a per-cell index list used to paint and hit-test
 * items in the 3D view, and actual, the items on the party's cell used by the floor panels. Clicks
 * either put the held item down through drop or move an item into the inventory of who, the person
 * selected when the object was built. Streams store only non-null slots, preceded by their count.
 */
package lorbetia.system;

import lorbetia.MyImage;
import lorbetia.View;
import lorbetia.grLibs.ItemScreenImage;
import lorbetia.gui.InventoryPainter;
import lorbetia.io.FileInputEx;
import lorbetia.io.FileOutputEx;
import lorbetia.visual.Control;
import lorbetia.visual.Event;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.IOException;

public class MapItems {
    public View view;
    public Map map;
    
    /**
     * High-water mark of used slots in mapItems; slots below it may be null, and loops scan only 0
     * to count-1.
     */
    public int count;
    
    /**
     * One item at map cell x,y; the position is a grid index into itemsOnMap, not a pixel.
     */
    public class MapItem {
        public int x;
        public int y;
        public Item item;
        
        public MapItem(int x, int y, Item item) {
            this.x = x;
            this.y = y;
            this.item = item;
        }
        
        public MapItem(FileInputEx file, int version) throws IOException {
            loadFromStream(file, version);
        }
        
        public void saveToStream(FileOutputEx file)  throws IOException {
            file.writeInt(x);
            file.writeInt(y);
            item.saveToStream(file);
        }
        
        /**
         * Version 1 streams store coordinates as single read values, other versions as ints.
         * saveToStream always writes ints, so its output must be read with a version other than 1.
         */
        public void loadFromStream(FileInputEx file, int version) throws IOException {
            if (version == 1) {
                x = file.read();
                y = file.read();
            } else {
                x = file.readInt();
                y = file.readInt();
            }
            item = new Item(file, version);
        }
    }
    
    
    
    /**
     * Rows of the floor list, taken from Inventory. rebuildActual stores at most this many items
     * in actual but counts up to localMaxCount.
     */
    public static int height = Inventory.height;
    public static int iWidth = InventoryPainter.iWidth;
    public static int iHeight = InventoryPainter.iHeight;
    /**
     * localMaxCount sizes actual. MaxCount caps the slot pool, so add fails once every slot up to
     * it is taken.
     */
    public static int localMaxCount = 20, MaxCount = 300;
    
    
    /**
     * For each cell, the mapItems indices of visible items that have a screen image, at most
     * deepPaint of them, with their number in itemsOnMapCount. Only rebuildActual fills them.
     */
    public int [][][] itemsOnMap;
    public int [][] itemsOnMapCount;
    
    /**
     * Reallocates both grids to the map's size; the old entries are gone until the next
     * rebuildActual.
     */
    public void setMap(Map map) {
        itemsOnMap = new int[map.sizeX][map.sizeY][MapItems.deepPaint];
        itemsOnMapCount = new int[map.sizeX][map.sizeY];
    }
    
    /**
     * Registers with the party and takes its selected person as who. Without a view or persons,
     * who stays null, and onClick, onClickList and pick then do nothing.
     */
    public MapItems(View view, Map map) {
        this.view = view;
        this.map = map;
        if (view != null && view.persons != null) {
            view.persons.assignMapItems(this);
            who = view.persons.sel;
        }
        setMap(map);
    }
    
    public Item [] actual = new Item[localMaxCount];
    /**
     * Can exceed the entries stored in actual; paintList compares it with its cell count to show
     * MORE.
     */
    public int actualCount;
    
    public int delta;
    /**
     * Most items indexed per cell for painting; further visible items on that cell are left out of
     * the 3D view.
     */
    public static final int deepPaint = 18; 
    
    public MapItem [] mapItems = new MapItem[MaxCount];
    
    public Person who = null;
    
    /**
     * Items on a cell are spread across the width from View.space for the next depth. With width
     * 120 and 3 items, spacer is 40 and the offsets are -40, 0 and 40. With 2 items, spacer is 60
     * and wx first shifts by 30, giving -30 and +30.
     */
    public void paintScreenItem(Graphics2D g, int x, int y, int wx, int wy, int deep) {
        if (map == null) return;
        
        int cnt = itemsOnMapCount[x][y];
        
        if (cnt == 0) return;
        
        int spacer = View.space[deep+1][View.spaceMiddle][2] / cnt;
        
        wx += (1-cnt%2)*spacer/2;
        
        for(int ci = 0; ci < cnt ; ci++) {
            mapItems[itemsOnMap[x][y][ci]].item.itemDef.screenImage.paint(g, 
                    wx + (ci - (cnt/2))*spacer, wy, deep);
        }
    }
    
    /**
     * Uses the same layout as paintScreenItem and tests from the last-painted item backwards, so
     * the topmost hit wins; the pixel test lets clicks on transparent parts miss. If something is
     * held, any hit drops it on the party's cell. Otherwise a left click puts the item in hand and
     * any other click places it in the inventory, then the slot is set to null.
     */
    public boolean getClickedItem(Point pos, int x, int y, int wx, int wy, int deep, boolean left) {
        int cnt = itemsOnMapCount[x][y];
        
        if (cnt == 0) return false;
        
        int spacer = View.space[deep+1][View.spaceMiddle][2] / cnt;
        
        wx += (1-cnt%2)*spacer/2;
        
        for(int ci = cnt - 1; ci >= 0 ; ci--) {
            Image image = mapItems[itemsOnMap[x][y][ci]].item.itemDef.screenImage.img[0];
            int ih = image.getHeight(null);
            int iw = image.getWidth(null);
            
            // ci%cnt equals ci here. The image is centred on the same x as in paintScreenItem and
            // on wy vertically.
            int mx = wx + ((ci%cnt) - (cnt/2)) * spacer - iw/2;
            int my = wy - ih/2;
            
            Rectangle r = new Rectangle(mx, my, iw, ih);
            
            if (MyImage.isClickedPixel(image, pos, r)) {
                if (who.inventory.inHand != null) 
                    drop(); 
                else { 
                    if (left)
                        who.inventory.setInHand(mapItems[itemsOnMap[x][y][ci]].item);
                    else
                        who.inventory.placeItem(mapItems[itemsOnMap[x][y][ci]].item);
                    mapItems[itemsOnMap[x][y][ci]] = null; }
                rebuildActual(); 
                view.mapChanged(); 
                view.mapItemsPainter.repaint();
                return true;
            }  
        }
        
        return false;
    }
    
    /**
     * Clears the cell grid, then walks the non-null visible slots. Each slot's index is added to
     * its cell if it has a screen image and the cell holds fewer than deepPaint. If it also lies
     * on x,y, its item goes into actual.
     */
    public void rebuildActual(int x, int y) {
        for(int ci = 0; ci < itemsOnMapCount.length; ci++) {
            for(int c2 = 0; c2 < itemsOnMapCount[ci].length; c2++) 
                itemsOnMapCount[ci][c2] = 0;
        }
        
        for(int ci = 0; ci < height; ci++) actual[ci] = null;
        actualCount = 0;
        ItemScreenImage si;
        int ax, ay;
        for(int ci = 0; ci < count; ci++) {
            if (mapItems[ci] != null && mapItems[ci].item.visible()) {
                ax = mapItems[ci].x; ay = mapItems[ci].y;
                si = mapItems[ci].item.itemDef.screenImage;
                
                if (itemsOnMapCount[ax][ay] < deepPaint && si != null) {
                    itemsOnMap[ax][ay][itemsOnMapCount[ax][ay]] = ci;
                    itemsOnMapCount[ax][ay]++;
                }
                

                if (mapItems[ci].x == x && mapItems[ci].y == y &&
                        actualCount < localMaxCount) {
                    // Items beyond height are counted but not stored: if height is 6 and 8 items
                    // lie here, actual gets 6 and actualCount becomes 8.
                    if (actualCount < height)
                        actual[actualCount++] = mapItems[ci].item;
                    else actualCount++;
                }
            }
        }
        view.mapChanged();        
        view.mapItemsPainter.repaint();
    }
    
    /**
     * Rebuilds for the view's current position; without a view nothing happens.
     */
    public void rebuildActual() {
        if (view != null) rebuildActual(view.posX, view.posY);
    }
    
    /**
     * Puts the held item on the party's cell and empties the hand only if add accepted it.
     */
    public boolean drop() {
        boolean added = add(view.posX, view.posY, who.inventory.inHand);
        if (added) who.inventory.setInHand(null);
        return added;
    }
    
    public boolean add(Item item) {
        return add(view.posX, view.posY, item);
    }
    
    /**
     * A stackable item (stock above 0) first merges into an equal item on the same cell if the sum
     * stays within stock. With stock 10, counts 4 and 5 merge into one slot with count 9, while 4
     * and 7 take a new slot. Otherwise the first null slot below count is reused or a slot is
     * appended. False means a null item or a full pool.
     */
    public boolean add(int x, int y, Item item) {
        
        if (item == null) return false;
        
        if (item.getParamInt("stock", 0) > 0) {
            int cnt1, cnt2;
            for(int ci = 0; ci < count; ci++) {
                if (mapItems[ci] != null &&
                        y == mapItems[ci].y && x == mapItems[ci].x &&
                        mapItems[ci].item.isSameAs(item)) {
                    cnt1 = mapItems[ci].item.getParamInt("count", 1);
                    cnt2 = item.getParamInt("count", 1);
                    if (item.getParamInt("stock", 0) >= cnt1+cnt2) {
                        mapItems[ci].item.setParam("count", ""+(cnt1+cnt2));
                        rebuildActual();
                        return true;
                    }
                }
            }
        }
        
        int fnd = -1;
        
        for(int ci = 0; ci < count && fnd == -1; ci++) {
            if (mapItems[ci] == null) fnd = ci;
        }
        
        if (fnd == -1) {
            if (count >= MaxCount) return false;
            
            fnd = count++;
        }
        
        mapItems[fnd] = new MapItem(x, y, item);
        
        rebuildActual();
        
        return true;
    }
    
    
    /**
     * Draws the first three entries of actual upward in 25-pixel rows: actual[0] at pos.y+50,
     * actual[2] at pos.y.
     */
    public void paint(Graphics2D g, Rectangle pos) {
        g.setColor(Color.black);
        g.fill(pos);
        
        for(int ci = 0; ci < 3; ci++) {
            if (actual[ci] != null) actual[ci].draw(pos.x, pos.y + (2-ci)*25, false, g);
        }
    }

    
    /**
     * Grid of whole iWidth by iHeight cells filled row by row, so cell c1,c2 shows actual[c1 +
     * wx*c2].
     */
    public void paintList(Graphics2D g, Rectangle r) {
        int wx = r.width / iWidth;
        int wy = r.height / iHeight;
        
        int cells = wx*wy;
        
        g.setFont(MyImage.font);
        
        g.setColor(Color.white);
        g.drawString("Items on the floor", r.x, r.y-4);
        
        for (int c1 = 0; c1 < wx; c1++)
            for(int c2 = 0; c2 < wy; c2++) {
            g.setColor(MyImage.txtCl);
            g.drawRect(r.x + c1*iWidth, r.y + c2*iHeight, iWidth, iHeight);
            
            int wh = c1+wx*c2;
            
            if (actual[wh] != null) 
                actual[wh].draw(r.x + c1*iWidth+3, r.y + c2*iHeight+3, true, g);
        }

        // MORE is right-aligned above the grid when more items lie here than cells fit.
        if (actualCount > cells) {
            g.setColor(MyImage.clMaroon);
            g.drawString("MORE...", r.x + (r.width - g.getFontMetrics().stringWidth("MORE..."))
                    , r.y-4);
        }
        
    }
    
    /**
     * toHand maps to target 0, the hand; otherwise -1 is passed on to placeItem as the target.
     */
    public boolean pick(Item w, boolean toHand) {
        if (toHand) 
            return pick(w, 0);  
        else
            return pick(w, -1);
    }
    
    /**
     * Finds the slot holding this exact object by identity, not isSameAs. The slot is freed only
     * after the inventory accepted the item, and count shrinks only when the last slot was freed.
     */
    public boolean pick(Item w, int wh) {
        int fnd = -1;
        if (w == null || who == null) return false;
        for(int ci = 0; ci < count && fnd == -1; ci++) 
            if (mapItems[ci] != null && mapItems[ci].item == w) fnd = ci;
            
        if (fnd == -1) return false;
        
        if (wh == 0)
            who.inventory.setInHand(w);
        else
            if (!who.inventory.placeItem(w, wh)) return false;
        
        mapItems[fnd] = null;
        
        if (fnd == count-1) count--;
        
        rebuildActual();
        
        return true;
    }
    
    /**
     * Button releases are ignored. The row comes from paint's layout, counted from the bottom: y
     * at pos.y+60 gives 60/25=2, so row 0, and pos.y+10 gives row 2. With an empty hand, the item
     * in that row is picked and cmdInvChanged is returned even if nothing was picked; otherwise
     * the held item is dropped.
     */
    public int onClick(Event e, Rectangle pos) {
        int x = e.getX(); int y = e.getY();

        if (who == null || e.up) return 0;
        
        if (pos.contains(x, y)) {
            int p = 2-(y-pos.y)/25;
            if (p < height) {
                
                if (who.inventory.inHand == null) {
                    if (pick(actual[p], e.isMouseLeft())) {
                        view.mapItemsPainter.repaint();
                    }
                    return Control.cmdInvChanged;
                } else
                if (drop()) {
                    return Control.cmdInvChanged;
                }
            }
        }
        return 0;
    }
    
    //  Handler for List view of map items
    public int onClickList(Event e, Rectangle r) {
        // The click must fall inside a whole cell. The index is row times cells per row plus
        // column: with 4 cells per row, row 1 and column 2 give actual[6].
        int x = e.getX(); int y = e.getY();
        if (who != null && r.contains(x, y) && !e.up
                && (x - r.x) / iWidth < r.width / iWidth && (y - r.y) / iHeight < r.height / iHeight) {
            int wh = ((y - r.y) / iHeight) * (r.width / iWidth)
                    + ((x - r.x) / iWidth);
            if (who.inventory == null) MyImage.message(who.name+" has no inventory ", 2); else
            if (who.inventory.inHand != null) {
                if (drop()) {
                    return Control.cmdInvChanged;
                }
            } else
            if (pick(actual[wh], e.isMouseLeft())) {
                return Control.cmdInvChanged;
            }
        }
        return 0;
    }
    
    /**
     * Writes the number of live slots and then those slots, so gaps close and slot indices change
     * after a reload.
     */
    public void saveToStream(FileOutputEx file)  throws IOException {
        int cc = 0;
        for (int ci = 0; ci < count; ci++) if (mapItems[ci] != null) cc++;
        
        file.writeInt(cc);
        for (int ci = 0; ci < count; ci++) if (mapItems[ci] != null) mapItems[ci].saveToStream(file);
    }
    
    /**
     * A record whose item is missing or does not exist is discarded: ci and count both drop, so
     * the next record reads into the same index. Loaded slots end up packed from 0 with count
     * matching them.
     */
    public void loadFromStream(FileInputEx file, int version) throws IOException {
        count = file.readInt();
        
        for (int ci = 0; ci < count; ci++) { 
            mapItems[ci] = new MapItem(file, version);
            if (mapItems[ci].item == null || !mapItems[ci].item.exists) {
                ci--;
                count--;
            }
        }
    }
    
    /**
     *  Find all hidden items on x, y position and set them visible
     * @param x x map postion
     * @param y y map position
     * @return number of items made visible
     */
    public int showItemsOn(int x, int y) {
        // Newly shown items reach the cell index and actual only at the next rebuildActual; this
        // method does not call it.
        int found = 0;
        for (int ci = 0; ci < count; ci++) {
            if (mapItems[ci] != null &&
                    mapItems[ci].x == x && mapItems[ci].y == y && !mapItems[ci].item.visible()) {
                found++;
                mapItems[ci].item.setVisible(true);
            }
        }
        return found;
    }
    
    /**
     * Find item and drop it (remove from map)
     * @param i item to remove
     * @return true if the item was found on the map
     */
    public boolean tryDropItem(Item i) {
        // Matches by identity and frees the first slot holding the item; count is left unchanged.
        for (int ci = 0; ci < count; ci++) {
            if (mapItems[ci] != null && mapItems[ci].item == i) {
                mapItems[ci] = null;
                rebuildActual();
                return true;
            }
        }
        return false;
    }
}
