/*
 * Holds a creature's items in one flat array: the first height slots are body positions, indexed
 * by the pa constants, and the rest form a backpack, with one more item carried on the cursor in
 * inHand. placeItem sends an item to a given or searched slot, merges stacks up to the
 * definition's "stock" limit, checks body slots through checkItemPos and checkItemUse, and for a
 * Person owner moves the displaced item to the cursor. saveToStream writes a count, then a
 * presence byte and record for the cursor item and for each slot, and loadFromStream reads them
 * back into a resized array. Calls that change equipment end with who.initMods so the owner's
 * modifiers follow.
 */
package lorbetia.system;

import lorbetia.MyImage;
import lorbetia.io.FileInputEx;
import lorbetia.io.FileOutputEx;

import java.io.IOException;

public class Inventory{

  public static int paRight = 0;
	public static int paLeft  = 1;
	public static int paHead = 2;
	public static int paChest = 3;
	public static int paArms  = 4;
	public static int paLegs  = 5;
	public static int paFoots = 6;
	public static int paNeck = 7;
	public static int paRobe  = 8;
	/**
	 * One entry per body-position index, in the same order as assignItem and partPos.
	 */
	public static int[] defCover = {0, 0, 7, 33, 18, 30, 7, 0, 0};

  public static String[] assignItem = {"Right hand", "Left hand", "Head", "Body", "Arms", "Legs", "Foots", "Neck", "Cloak"};
  public static int[][] partPos={{0,3},{1,3},{0,0},{1,2},{0,2},{0,4},{1,4},{0,1},{1,1}};//layout position per body part

  public static int width=4, height=9;
  /**
   * Field initializers give 27 and 36 here, and they run before any constructor body, so the
   * one-argument constructor passes 36 to init.
   */
  public int itemsCount = height*(width-1), count = width*height;//total count
  public Item[] items = new Item[count];
  public Item inHand = null;
  public Beeing who;

  public Inventory(Beeing who) {
		init(who, count);
	}
	public Inventory(Beeing who,int count) {
		init(who,count);
	}
	public void init(Beeing who,int count) {
		// Clamps the size to 5..200, so 300 becomes 200 and itemsCount becomes 191.
		count=Math.min(200, Math.max(5, count));
		items=new Item[count];
		this.count=count;
		itemsCount=count-height;
		for(int ci=0;ci<count;ci++) items[ci]=null;
		this.who=who;
	}
  public int backPackItemsCount() {
  	int count=0;
  	// Counts only backpack slots, skipping the body positions.
  	for(int ci=height;ci<this.count;ci++) if (items[ci] != null) count++;
    return count;
  }
  public void pack() {
    // Fills each backpack gap with the last occupied slot, so order is not kept: with slots 9..11
    // holding null, A, B the result is B, A, null.
    for(int ci=height;ci<count;ci++) if (items[ci] == null) {
      // The loop condition rechecks items[ci], so the search stops as soon as the gap is filled.
      for(int c2=count-1;(c2>ci)&&(items[ci]==null);c2--) if (items[c2]!=null) {
	      items[ci] = items[c2];
	      items[c2]=null;
      }
    }
  }
	public int getWeight() {
		int res=0;
		for(int ci=0;ci<count;ci++) if (items[ci]!=null) res+=items[ci].getWeight();
  	return res;
  }
	/**
	 * Race and profession apply only when the owner's class is exactly Person; a skill requirement
	 * defaults to level 1, and every Beeing.param value of the owner must reach the item's value.
	 */
	public boolean checkItemUse(Item w) {
		if(who.getClass() == Person.class) {
  		Person joe =(Person)who;
  		if(!w.validRace(joe.race)) return false;//ошибка нет расы
  		if(!w.validProf(joe.prof)) return false;//ошибка нет профессии
  	}
  	String sname = w.getParam("skill");
  	if (sname != null && sname.length() != 0) {
  		int min = w.getParamInt("skillLevel", 1);
  		int aw= who.skills.getParam(sname);
  		if(aw<min) return false;
  	}
  	for(int ci=0;ci<Beeing.param.length;ci++) {
  		String pname = Beeing.param[ci];
  		if(who.getParamInt(pname)<w.getParamInt(pname)) return false;
  	}
    return true;
  }
  /**
   * Backpack slots accept any item while the owner is alive; body slots also need checkItemUse and
   * a matching item kind.
   */
  public boolean checkItemPos(Item w, int where) {
  	if( who.isDeath() ) return false;
  	if(w==null) return false;
		if(where<height) {
    	if (!checkItemUse(w)) return false;
			int kind=w.itemDef.kind;
			// The right hand takes a right-hand or one-hand item, or a two-hand item when the left
			// is empty, unless the left holds munition; a shooting item also fits when the left is
			// empty or holds munition whose "mun" matches, ignoring case.
			if (where == paRight) {
				if((((items[paLeft] != null) && (items[paLeft].itemDef.kind == ItemDef.ikMunition)) ||
				   ((kind != ItemDef.ikRightHand) && (kind != ItemDef.ikOneHand) &&
				    !((items[paLeft] == null) && (kind== ItemDef.ikTwoHands)))) &&
				   ((kind != ItemDef.ikShoot) ||
				    ((items[paLeft] != null) && ((items[paLeft].itemDef.kind != ItemDef.ikMunition) ||
				      !w.getParam("mun").equalsIgnoreCase(items[paLeft].getParam("mun")))))) return false;
			} else if (where == paLeft) {
				// The left hand takes item, extra, equipment, protect or one-hand kinds only while
				// the right holds no two-hand item; munition fits when the right is empty or holds
				// a shooting item with matching "mun".
				if(((kind != ItemDef.ikItem) && (kind != ItemDef.ikExtra) && (kind!=ItemDef.ikEquipment)||
				    ((items[paRight] != null) && (items[paRight].itemDef.kind==ItemDef.ikTwoHands)))&&
				    (((items[paRight] != null) && (items[paRight].itemDef.kind == ItemDef.ikTwoHands)) ||
				    ((kind != ItemDef.ikProtect) && (kind !=ItemDef.ikOneHand))) &&
				    ((kind != ItemDef.ikMunition) ||
				    ((items[paRight] != null) &&
				    ((items[paRight] == null) || (items[paRight].itemDef.kind != ItemDef.ikShoot) ||
				      !w.getParam("mun").equalsIgnoreCase(items[paRight].getParam("mun"))))))
					return false;
			}
			//проверки расположения на теле
			else if (where == paHead){ if( kind == ItemDef.ikHead) return true; return false; }
			else if (where == paChest) { if (kind == ItemDef.ikChest) return true; return false; }
			else if (where == paArms) { if (kind == ItemDef.ikArms) return true; return false; }
			else if (where == paLegs) { if (kind == ItemDef.ikLegs) return true; return false;}
			else if (where == paFoots){ if (kind == ItemDef.ikFoots) return true; return false;}
			else if (where == paRobe){ if (kind == ItemDef.ikRobe) return true; return false;}
			else if (where == paNeck){ if (kind == ItemDef.ikNeck) return true; return false;}
    }
    return true;
  }

  public void dropOnMap(int x,int y,MapItems mi) {
  	// The layer lock wraps the moves so every slot and the cursor are emptied onto the map as one
  	// step.
  	MyImage.layers.lock();
  	for(int ci=0;ci<count;ci++) if (items[ci]!=null){
  		mi.add(x,y, items[ci]);
  		items[ci]=null;
  	}
  	if(inHand!=null){
  		mi.add(x,y, inHand);
  		setInHand(null);
  	}
  	MyImage.layers.unlock();
  }
  public boolean placeItem(Item w) { return placeItem(w, -1); }
  public Item createItem(String n) { return createItem(n, -1); }

  /**
   * If the requested slot is taken, the item goes through placeItem's search instead; it is still
   * returned, and a message names the part it could not occupy.
   */
  public Item createItem(String n, int where) {
    if((n != null) && (n.length() != 0)) {
    	if (where == -1) where = getFreePos();
    	if (where == -1) {
			  MyImage.message(who.name + " hasn't free position in inventory");
			  return null;
		  }
	    Item i = new Item(n, null);
	    if(i.exists) {
        if (items[where] == null) {
		      items[where] = i;
	      } else{
	      	if (!placeItem(i)) {
	      		MyImage.message(who.name + " can't have " + n);
	      		return null;
	      	}
	      	MyImage.message(who.name + " can't have " + n+" in/on "+Beeing.parts[where]);
	      }
	      return i;
      }
    }
    return null;
  }
  public void decreaseCount(int pos) {
  	if(items[pos] != null) {
  		// A missing "count" counts as 1, so a stack of 3 becomes "2" and a single item clears the
  		// slot.
  		int cnt = items[pos].getParamInt("count", 1) - 1;
			if (cnt <= 0) items[pos] = null;
			else items[pos].setParam("count", "" + cnt);
		}
	}
  public int getFreePos() {
		for(int c1 = height;c1<count;c1++)
			if (items[c1] == null) return c1;
		return -1;
	}
	public void disarm() {
	  for(int ci=0;ci<height;ci++) {
		  // getFreePos is asked again for each slot, so once the backpack is full the remaining
		  // body items stay where they are.
		  if(items[ci] != null && getFreePos() != -1) {
		  	items[getFreePos()] = items[ci];
		  	items[ci] = null;
		  }
	  }
  }
  /**
   * With where -1 the scan runs from the last backpack slot down to height.
   */
  public boolean placeItem(Item w, int where) {
    boolean stocking=false;
  	if( who.isDeath() ) return false;
  	if (w!=null && w.itemDef==null) return false;
    if ((w != null) && (where == -1)) {
	    for(int c1=count-1;c1>=height;c1--) {
        if (items[c1] == null) {
        	// Until a stack target is found, each empty slot overwrites where, so the lowest empty
        	// slot wins; after that, only a later matching stack can replace it.
        	if (!stocking) where = c1;
		    } else {
          if ((w != null) && (w.itemDef == items[c1].itemDef) &&
			        w.itemDef.params.getValueInt( "stock",0) >=
					    ( w.getParamInt("count",1) + items[c1].getParamInt("count",1))) {
				    where = c1;
							stocking=true;
          }
        }
	    }
    }
		if(((where >= 0) && (where < count)) || (w == null)) {
      tryNewItem(w);
	    Item picked = items[where];
      if((w != null) && (picked != null) && (picked.itemDef == w.itemDef)) { // stocking
        int stock = w.itemDef.params.getValueInt( "stock", 0);
        int cntW = MyImage.strToInt(w.getParam("count", "1"));
        int cntP = MyImage.strToInt(picked.getParam("count", "1"));
          if(cntP < stock) {
          // i is 0 when everything fits, otherwise minus the overflow: with stock 20, cntP 15 and
          // cntW 8, i is -3, the slot reaches 20 and w keeps 3.
          int i= Math.min(0, stock - cntP - cntW);
          cntP+=(cntW +i);
          if(i == 0) setInHand(null);
          else w.setParam("count","" + (-i));
          picked.setParam("count", "" + cntP);
          return true;
        }
      }
      // An empty input cannot take an occupied slot while the cursor holds something.
      if (picked != null && w==null && w!=inHand) return false;
      if (w!=null && !checkItemPos(w, where)) return false;
      items[where] = w;
			// Exact class match: only a Person owner gets the displaced item on the cursor, not a
			// subclass. An item placed from elsewhere into a free slot leaves the hand as it is.
			if(who.getClass() == Person.class && (picked != null || w == inHand)) setInHand(picked);
	    // Recomputes the owner's modifiers after the slot change.
	    who.initMods();
	    return true;
    } else {
      MyImage.message("Cann't put item " + w.itemDef.caption + " at " + where,1);
    }
    return false;
  }

  public void setInHand(Item i) {
		inHand = i;
		tryNewItem(i);
		MyImage.setMyCursor(inHand);
	}
  public void tryNewItem(Item i) {
    if ((i != null) && i.foundNewItem()) {
  		MyImage.view.persons.improveSkill("Artifacts", 1, "WIS");
  	}
	}

  public void saveItemToStream(FileOutputEx file,Item i) throws IOException {
    if (i!=null) {
      // A marker byte precedes each record so empty slots take a single byte.
      file.writeByte(1);
      i.saveToStream(file);
    } else file.writeByte(0);
  }
  public void saveToStream(FileOutputEx file)
          throws IOException {
    // The count written is one more than the slot count, covering the cursor record written next.
    file.writeInt(count + 1);
    saveItemToStream(file, inHand);
    for(int ci=0;ci<count;ci++) saveItemToStream(file,items[ci]);
  }
  public Item loadItemFromStream( FileInputEx file,int version)
          throws IOException {
    int marker=file.readByte();
    Item i;
    if (marker==1) {
	    i = new Item(file,version);
	    // A record whose item does not exist is still read in full but loads as null.
	    if(!i.exists) i = null;
    }
    else i=null;
    return i;
  }
  public void loadFromStream( FileInputEx file,int version)
          throws IOException {
    int count=file.readInt();  //считаем число вещей с учетом текущих вещей на курсоре
    // A stored number other than width*height means the first record is the cursor item.
    if (count != width*height) {
	    count--;
	    inHand = loadItemFromStream(file, version);
    }
    // The array is rebuilt at the stored size, replacing the size chosen by init.
    items=new Item[count];
    this.count=count;
    itemsCount=count-height;
    for(int ci=0;ci<count;ci++) items[ci]=loadItemFromStream(file,version);
    who.initMods();
  }
  public int getParamInt(int itmpos, String name) {
    // An empty slot or a missing parameter passes "" to strToInt.
    return MyImage.strToInt(getParam(itmpos,name));
  }
  public String getParam(int itmpos, String name,String def) {
    // An empty slot yields the default instead of a lookup.
    if (items[itmpos] == null) return def;//устранение неизвестных в строке мода дефов
    return items[itmpos].getParam(name,def);
    }
  public String getParam(int itmpos, String name) {
    return getParam(itmpos,name,"");
  }
  public String getMods(int itmpos) {
  	if (items[itmpos] == null) return "";
  	return items[itmpos].getMods();
  }
  public boolean tryDropItem(Item i) {
  	boolean res=false;
  	// The cursor and the first slot holding this same reference are both cleared, and true means
  	// either held it.
  	if (inHand==i) {
  		setInHand(null);
  		res=true;
  	}
    for(int ci=0;ci<count;ci++)
    if(items[ci]==i) {
      items[ci]=null;
      return true;
    }
    return res;
  }
  public Item findItem(String name) {
    for(int ci=0;ci<count;ci++) if(items[ci]!=null)
    	if( (items[ci].itemDef.name.equals(name)) || name.equals(items[ci].getParam("name")) ) return items[ci];
    return null;
  }
}
