/*
 * Holds a party of up to six characters in fixed slots and tracks which one is selected, the item
 * held "in hand", the game clock, gold and known words, and writes all of these to a save stream.
 * Two nested layers are the party's screen side. PersonsIcons draws the row of faces and turns
 * keys and clicks into select() calls or command codes. PersonsInventory is the modal panel with
 * Inventory, Info, Skills and Spellbook pages for the selected person. Both reach the party
 * through their outer reference. mapItems has to be set by setPos, assignMapItems or
 * loadFromStream before select() runs, because select() writes mapItems.who.
 */
package lorbetia.system;

import lorbetia.MyImage;
import lorbetia.Navigator;
import lorbetia.gui.FaceChooser;
import lorbetia.gui.InventoryPainter;
import lorbetia.gui.ParamPainter;
import lorbetia.gui.SkillsPainter;
import lorbetia.gui.SpellsPainter;
import lorbetia.io.FileInputEx;
import lorbetia.io.FileOutputEx;
import lorbetia.io.Params;
import lorbetia.io.Saver;
import lorbetia.visual.ButtonGr;
import lorbetia.visual.Buttons;
import lorbetia.visual.Control;
import lorbetia.visual.Event;
import lorbetia.visual.FramedLayer;
import lorbetia.visual.LabelGr;
import lorbetia.visual.Layer;
import lorbetia.visual.Layers;
import lorbetia.visual.Pager;
import lorbetia.visual.Visual;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.IOException;
import java.util.ArrayList;

public class Persons extends Saver {
	/**
	 * Slots may contain gaps (pack() closes them), so loops that stop at count can miss members in
	 * higher slots, while recount() scans all six.
	 */
	public Person person[] = new Person[6];
	public int count;
	public MapItems mapItems;
	public Params params=new Params();
	public int timerSec=0;
	public int timerMin=0;
	public int timerDay=0;
	public boolean canChange = true;
	/**
	 * -1 means nobody is selected; select() and onClickMove keep it in step with sel and with each
	 * person's selected flag.
	 */
	public int selected=-1;
	public Person sel;
	static Rectangle movingPos;
	static int movHeight = 67;
	static int movWidth = 67;
	/**
	 * Static, so it is shared by all instances; it goes through params under "GOLD" when saving
	 * and loading.
	 */
	public static int gold = 0;
	public ArrayList finishedGames= new ArrayList();	
	public PersonsIcons personsIcons;
	public PersonsInventory personsInventory;
	public KnownWords knownWords = new KnownWords();
	
  /**
   * Row of six face cells, each Person.width wide; cell index ci is the slot index.
   */
  public static class PersonsIcons extends Layer {
  	final Persons outer;
  	
  	public PersonsIcons(Persons owner, int x, int y) {
  		super(new Rectangle(x, y, 6*Person.width, Person.height));
  		outer = owner;
  	}
  	
  	public void paint(Graphics2D where) {
  		for (int ci=0; ci < outer.count; ci++) {
  			if (outer.person[ci] != null) {
  				outer.person[ci].draw(pos.x, pos.y, ci, where);
  			}
  		}
  	}
  	
  	public int onKey(Event e) {
  		char kc = e.getKeyChar();
  		if (kc >= '1' && kc <= '6') {
  			int w=kc-'1';
  			if (w < outer.count) {
  				return onClickedFace(w, true);
  			}
  		}
  		return cmdNone;
  	}

		/**
		 * In a modal state, the face is only mapped to a command, except that a right click while
		 * holding an item returns that item to person w. Outside a modal state, a left click on
		 * the face that is already selected drops the hand item into that person's pack at
		 * position -1; if it does not fit, it stays in hand.
		 */
		public int onClickedFace(int w, boolean left) {
			if (!outer.canChange) {
				return cmdNone;
			}
			else if (((Layers)owner).top().modal()) {
	  		if (!left) {
	  			if (outer.sel != null && outer.sel.inventory.inHand != null) {
  					outer.putItemBack(outer.person[w]);
  					return cmdInvChanged;  						
  				}
	  			if (MyImage.layers.top() == outer.personsInventory) {
  					return cmdPersFirst+w;
  				}
  				else {
  					return cmdPersLeftFirst + w; 
  				}
	  		}
	  		else {
	  			return cmdPersFirst + w;
	  		}
			}
  		else if (left && outer.sel.inventory.inHand != null && outer.selected == w) { //Put item from hand to icon
  			if (outer.person[w] != null && outer.person[w].inventory.placeItem(outer.sel.inventory.inHand, -1)) {
  				outer.sel.inventory.setInHand(null);  					
  			}
  			return 0;
  		}
  		else {
  			outer.select(w);
  			if (!left) {
  				outer.personsInventory.show(0);
  			}
  			return cmdPersFirst+w;
  		}
		}

  	public int onClick(Event e) {
  		if (contains(e.getPoint()) && !MyImage.gameOver) {
  			Point c=toLocal(e.getPoint());
  			// The cell follows from the click's x offset; a click 2.5 face widths from the left
  			// edge gives w = 2.
  			int w = c.x/Person.width;
  			boolean left=e.isMouseLeft();
  			if (w < outer.count && !e.up) {
  				int res = onClickedFace(w, left);
  				// A face command on the bottom 25-pixel strip of a face also runs the "move();"
  				// script for the newly selected person.
  				if (((res >= cmdPersFirst && res <= cmdPersFirst + 6))
  						&& c.y > Person.height - 25 && !MyImage.layers.top.modal()) {
  					MyImage.exec("Int", "move();", outer.sel);
  				}
	  			if (res != cmdNone) {
	  				return res;
	  			}					
  			}
  		}
 			return cmdNone;
		}  
  }
  
  /**
   * sel is still null when the Persons constructor builds this panel, so the painters start
   * without a person. setPerson later hands them the person through cmdPersonChanged.
   */
  public static class PersonsInventory extends Layer {
  	public InventoryPainter invP;
  	public SpellsPainter sp;
		public Pager p;
		public FaceChooser fc;
		public LabelGr nameLb;
		public LabelGr textLb;
		final Persons outer;
		
		public PersonsInventory(Persons owner, int x, int y) {
			super(new Rectangle(x, y, Person.iSizeX, Person.iSizeY));
			outer = owner;
			controls=new Buttons(this);
			nameLb=new LabelGr("", new Rectangle(8, 1, Person.iSizeX-10, 17), Color.white, LabelGr.alLeft);
			nameLb.shadow=true;
			controls.add(nameLb);
			p=new Pager(new Rectangle(4, 22, Person.iSizeX-8, Person.iSizeY-19), this);
			p.butPX=100;
			p.butPY=-19;
			p.addPage("Inventory", 'I');
			// Inventory
			invP=new InventoryPainter(p.localPos, owner.sel, true);
			p.addControl(invP);
			p.addControl(new ButtonGr(cmdAssay, invP.listPos.x+5, 5, 85, "Assay"));
			p.addControl(new ButtonGr(cmdUse,   invP.listPos.x+100, 5, 85, "Use"));
			p.addControl(new ButtonGr(cmdCombine,invP.listPos.x+195, 5, 85, "Combine"));
			// Info
			p.addPage("Info", 'P');
			p.addControl(new ParamPainter(new Rectangle(0, 0, p.localPos.width, p.localPos.height), owner.sel, true));
			// Skills
			p.addPage("Skills", 'K');
			p.addControl(new SkillsPainter(new Rectangle(0, 0, p.localPos.width, p.localPos.height), owner.sel, true));
			// Spells
			p.addPage("Spellbook", 'S');
			p.addControl(sp = new SpellsPainter(new Rectangle(30, 15, p.localPos.width, p.localPos.height), owner.sel, true));
			p.reset();
			
			controls.add(p);
			textLb=new LabelGr("", new Rectangle(5, Person.iSizeY-20, Person.iSizeX-10, 17), Color.white, LabelGr.alLeft);
			textLb.shadow=true;
			controls.add(textLb);
			controls.add(new ButtonGr(cmdCancel, Person.iSizeX-55, Person.iSizeY-18, 50, MyImage.getName("Exit"), 27));
			controls.add(new ButtonGr(cmdGain,   Person.iSizeX-210, Person.iSizeY-18, 150, MyImage.getName("Upgrade to new level"), 'G'));
			// The level-up button stays hidden until setPerson finds that a level can be added.
			controls.setVisible(cmdGain, false);
		}

		/**
		 * An assayed item is released before hiding, and the painter goes back to inventory mode
		 * so the next show() starts clean.
		 */
		public boolean hide() {
			lock();
  		if (invP.assayed != null) {
  			invP.unassayItem();
  		}
  		boolean hidden = super.hide();
  		invP.setInvMode(true);
  		unlock();
  		return hidden;
		}
				
		public void show(int mode) {
			lock();
			textLb.setText("");
			setPerson(outer.sel);
			p.setPage(0);
			showModal();
			// Sends cmdInvChanged so the Assay/Use/Combine buttons match the current hand
			// contents.
			onCommand(cmdInvChanged, null);
			unlock();
		}
		
		public void setPerson(Person who) {
			lock();
			p.sendCommandToAll(cmdPersonChanged, who);
			controls.onCommand(cmdPersonChanged, who);
			invP.mapItems = outer.mapItems;
			// delta is reset so the map item list starts again for the new person.
			outer.mapItems.who = who;
			outer.mapItems.delta = 0;
			nameLb.setText(outer.sel.name);
			controls.setVisible(cmdGain, !MyImage.fightMode() && who.canAddLevel());
			unlock();
		}
		
		public void paint(Graphics2D g) {
			FramedLayer.drawBg(g, MyImage.layerBg, 1, pos);
			MyImage.drawRectangle(g, pos, MyImage.frmHi, MyImage.frmLo);
			// The pager area is shaded with translucent black (alpha 80), made 3 pixels shorter.
			// Its frame is grown by one pixel and drawn with the colours swapped, so it looks
			// sunken.
			Rectangle rect = p.getGlobalPos(this.p.localPos);
			rect.height-=3;
			g.setColor(new Color(0, 0, 0, 80));
			g.fill(rect);
			rect.grow(1, 1);
			MyImage.drawRectangle(g, rect, MyImage.frmLo, MyImage.frmHi);
			super.paint(g);
		}

		public int onClick(Event e) {
  		// Unhandled clicks (0) go on to the face row, so faces can still be picked while the panel
  		// is up, then to the map item painter. Finally, a point within 100 by 20 of the origin
  		// opens the face and name chooser.
  		int res=super.onClick(e);
  		if (res==0) {
  			res=outer.personsIcons.onEvent(e);
  		}
  		if (res==0 && MyImage.view.mapItemsPainter.onClick(e)!=0) {
  			repaint();
  		}
  		if (res==0) {
  			Point pt=e.getPoint();
  			if (pt.x < 100 && pt.y<20) {
  				fc=new FaceChooser(pos, "Ok", "Cancel", outer.sel.getParam("ICON"), outer.sel.name);
  				fc.showModal();
  			}
  		}
  		return res;
  	}

		public int onCommand(int cmd, Object sender) {
			//Ok for change face
			if (cmd == cmdModalClosed && sender == fc && fc.modalResult == cmdOk) {
				outer.sel.setParam("ICON", fc.list.getSelectedName());
				outer.sel.pict = fc.list.getSelectedImage();
				if (fc.nameGr.text.length()>0) {
					outer.sel.setParam("NAME", fc.nameGr.text);
					outer.sel.name = fc.nameGr.text;
					nameLb.setText(outer.sel.name);
				}
				fc = null;
				owner.repaint();
			}
			if (cmd >= cmdPersFirst && cmd <= cmdPersLast) {
				lock();
  			int w = cmd - cmdPersFirst;
  			if (w != outer.selected) {
  				// The hand is moved to the new person before select() runs, so select() finds it
  				// already empty. A dead person, whom select() refuses, takes nothing.
  				if (outer.sel.inventory.inHand != null && outer.person[w].isAlive()) {
  					outer.person[w].inventory.inHand = outer.sel.inventory.inHand;
  					outer.sel.inventory.inHand = null;
  				}
  			}
  			outer.select(w);
  			setPerson(outer.sel);
  			unlock();
  			return cmd;
  		}
			else if (cmd==cmdInvChanged) {
				lock();
				// Clears combine mode and shows the item actions only when something is in hand.
				// Dropping is also refused for items of kind ikExtra.
				p.get().setActiveButton(0);
				invP.combine=false;
				p.get().setVisible(cmdAssay, outer.sel.inventory.inHand != null);
    		p.get().setVisible(cmdUse, outer.sel.inventory.inHand!=null);
    		p.get().setVisible(cmdCombine, outer.sel.inventory.inHand != null);
    		p.get().setEnabled(cmdDrop, outer.sel.inventory.inHand!=null && outer.sel.inventory.inHand.itemDef.kind!=ItemDef.ikExtra);
  	    MyImage.view.recalcLightLevel(true);
				repaint();
				unlock();
			}
			else if (cmd==cmdCombine) {
				p.get().setActiveButton(cmdCombine);
				invP.combine=true;
			}
  		else if (cmd==cmdGain) {
  			if (outer.sel.canAddLevel()) {
  				lock();
  				// Switches to the Info page (page 1) so the new level's values are visible.
  				p.setPage(1);
    			outer.sel.addLevel();
    			setPerson(outer.sel);
    			unlock();
  			}
  		}
  		else if (cmd == cmdUse) {
  			if (outer.sel != null && outer.sel.inventory.inHand != null) {
  				invP.unassayItem();
  				// actionItem records which item the "onUse" script event belongs to.
  				outer.sel.actionItem = outer.sel.inventory.inHand;
  				outer.sel.inventory.inHand.execEvent("onUse");
  			}
  		}
    	else if (cmd==cmdDrop) {
    		outer.mapItems.drop();
  		}
  		else if (cmd == cmdCancel) {
				hide();
    	}
			// Every command except a face command returns 0.
			return 0;
		}
   }
  
	public Persons(int x, int y, int iX, int iY) {
		super("Persons");
		count=0;
		personsIcons = new PersonsIcons(this, x, y);
		personsInventory = new PersonsInventory(this, iX, iY);
  }

	/**
	 * Timers and gold are left as they are; only the members, params and known words are reset.
	 */
	public void clear() {
		params.clear();
		knownWords.clear();
		for (int ci=0; ci < count; ci++) {
			person[ci] = null;
		}
		count=0;
	}
	
	public int recount() {
		count=0;
		for (int ci=0; ci < 6; ci++) {
			if (person[ci] != null) {
				count++;
			}
		}
		return count;
	}
	
  public void add(Person added) {
  	// A seventh member is ignored without any error.
  	if (count < 6) {
  		person[count++] = added;
  	}
  	if (count==1) {
  		person[0].selected=false;
  	}
  }
  
  public int indexOf(Person who) {
  	for (int ci=0; ci < count; ci++) {
  		if (who == person[ci]) {
  			return ci;
  		}
  	}
  	// Not found also returns 0, the same as slot 0.
  	return 0;
  }
  
  /**
   * Guarded by gameOver, so the end-of-game sequence runs only once, however many ticks report an
   * all-dead party.
   */
  public synchronized void gameEnd() {
  	if (MyImage.gameOver) {
  		return;
  	}
  	MyImage.gameOver = true;
  	MyImage.navi.setMode(Navigator.mdInvisible);
  	MyImage.exec("gameOverMenu();");
  }
  
  public void gameOverMenu(){
  	if (FramedLayer.askBox(Person.deathPict, "TOTAL DEATH", "GAME OVER!", "Menu", "Quick load", 300)) {
  		MyImage.navi.onCommand(Visual.cmdMenu, this);
  	}
  	else {
  		MyImage.navi.onCommand(Visual.cmdQLoad, this);
  	}
	}

	public void select(int index) {
		// After the game is over, the selection is frozen. Loading resets selected to -1 first, so
		// a load can still select.
		if (MyImage.gameOver && selected > -1) {
			return;
		}
		// Accepts only a different, in-range, living member; anything else leaves the selection
		// unchanged.
		if (selected != index && index >= 0 && index < count && person[index] != null && person[index].isAlive()) {
			for (int ci=0; ci < count; ci++) {
				if (person[ci] != null) {
					person[ci].selected = index == ci;
				}
			}
			if (selected != index) {
				// The item in hand follows the selection to the new person.
				if (sel!=null && sel.inventory.inHand != null) {
					person[index].inventory.inHand = sel.inventory.inHand;
					sel.inventory.inHand = null;
				}
				selected = index;
				sel = person[selected]; 
				mapItems.who=sel;
				sel.updateLinePos(index);
				personsIcons.sendCommand(Visual.cmdPersonChanged, sel);
				personsIcons.repaint();
			}
		}
	}
	
  public void setPos(int x, int y) {
  	mapItems = MyImage.view.map.mapItems;
  	// Centres a grid of three by two cells, each movWidth by movHeight, inside an inventory-sized
  	// area; onClickMove and paintMoving use it.
  	movingPos = new Rectangle(0+(Person.iSizeX-movWidth*3)/2,
  			                      0+(Person.iSizeY-movHeight)/2,
  			                      movWidth*3,
  			                      movHeight*2);
  }

  public void assignMapItems(MapItems mi) {
  		mapItems=mi;
  }
  
  public int getFirstActing() {
  	int res=0;
  	// Scans downward and keeps the last match, so the result is the lowest acting slot. With no
  	// actor it is 0, the same as slot 0.
  	for (int ci=5; ci >= 0; ci--) {
  		if (person[ci] != null && person[ci].canAct()) {
  			res=ci;
  		}
  	}
  	return res;
  }
  
  public int getNextActing(int w) {
  	int res=-1;
  	// Returns -1 when no slot after w can act.
  	for (int ci=w+1; ci < 6; ci++) {
  		if (person[ci] != null && person[ci].canAct()) {
  			return ci;
  		}
  	}
  	return res;
  }
  
  public int getPrevActing(int w) {
  	int res=-1;
  	for (int ci=w-1; ci >= 0; ci--) {
  		if (person[ci] != null && person[ci].canAct()) {
  			return ci;
  		}
  	}
  	return res;
  }
  
  public int countForFight() {
  	int res = 0;
  	for (int ci=0; ci < 6; ci++) {
  		if (person[ci] != null && person[ci].isAlive() && !person[ci].isAway()) {
  			res++;
  		}
  	}
  	return res;
  }

  public int countAlive() {
  	int res = 0;
  	for (int ci=0; ci < 6; ci++){
  		if (person[ci] != null && person[ci].isAlive()) {
  			res++;
  		}
  	}
  	return res;
  }
  
  /**
   * Layout: count byte, six flag bytes each followed by a person when the flag is 1, params,
   * selected index, known words, finished games, then two zero ints. loadFromStream reads back in
   * exactly this order.
   */
  public void saveToStream(FileOutputEx file) throws IOException {
  	file.writeByte(count);
  	for (int ci=0; ci < 6; ci++) {
  		if (person[ci] != null) {
  			file.writeByte(1);
  			person[ci].saveToStream(file);
  		}
  		else {
  			file.writeByte(0);
  		}
  	}
  	// The map position is stored only while a game is loaded; otherwise params keeps whatever it
  	// already held.
  	if (MyImage.haveGame()) {
  		params.setValue("GAME", MyImage.gamePath);
  		params.setValue("MAP", MyImage.view.map.name);
  		params.setValueInt("X", MyImage.view.posX);
  		params.setValueInt("Y", MyImage.view.posY);
  		params.setValueInt("DIR", MyImage.view.dir);
  	}
  	params.setValueInt("TSEC", timerSec);
 		params.setValueInt("TMIN", timerMin);
 		params.setValueInt("TDAY", timerDay);
 		params.setValueInt("GOLD", gold);
 		params.saveToStream(file);
 		// A selected value of -1 is stored as 0.
 		file.writeByte(Math.max(0, Math.min(10, selected)));
 		knownWords.saveToStream(file);
 		file.writeArray(finishedGames);
 		file.writeInt(0);
  	file.writeInt(0);
  }
  
  public void loadFromStream(FileInputEx file) throws IOException {
  	if (MyImage.view != null && MyImage.view.map != null) {
  		mapItems = MyImage.view.map.mapItems;
  	}
  	// The stored count is overwritten by recount() below, which counts the slots actually filled.
  	count = file.readByte();
  	for (int ci=0; ci < 6; ci++) {
  		int flag = file.readByte();
  		if (flag==1) {
		  	person[ci] = new Person(file);
		  	person[ci].updateLinePos(ci);
  		}
		  else {
				person[ci] = null;
			}
  	}
  	params = new Params();
  	params.loadFromStream(file);
  	recount();
  	timerSec = params.getValueInt("TSEC", 0);
  	timerMin = params.getValueInt("TMIN", 0);
  	timerDay = params.getValueInt("TDAY", 0);
  	gold = params.getValueInt("GOLD", 0);
  	// sel and selected are cleared so that select() neither carries an old hand item over nor
  	// meets the game-over guard.
  	sel = null;
  	selected = -1;
  	int selectedIndex = file.readByte();
  	knownWords.loadFromStream(file);
  	finishedGames = file.readArray();
  	file.readInt();
  	file.readInt();
   	select(selectedIndex);
   	// Falls back to the first living member when the saved index is empty or dead.
   	for (int ci=0; sel == null && ci < count; ci++) {
   		select(ci);
   	}
  	// In a game, the hand item is set again so the hand display reflects it. Otherwise it goes
  	// back into the selected person's pack, or onto the map if it does not fit.
  	if (MyImage.inGame) {
  		sel.inventory.setInHand(sel.inventory.inHand);
  	}
  	else {
  		putItemBack();
  	}
  }
  
  public boolean canMove() {
  	for (int ci=0; ci < count; ci++) {
  		// An overloaded member blocks movement even when dead; a living member with SP 0 blocks it
  		// too.
  		if (person[ci].getParamInt("CARRY") > person[ci].getParamInt("CARRYM") || (person[ci].isAlive() && person[ci].getParamInt("SP")==0)) {
  			return false;
  		}
  	}
  	return true;
  }
  
  public boolean onTimeMin(boolean round, boolean inSleep, int min) {
  	for (int ci=0; ci < count; ci++) {
  		if (isAlive(ci)) {
  			person[ci].onTimeMin(round, inSleep, min);
  		}
  	}
  	return true;
  }
  
  public void incDay(int count) {
  	MyImage.layers.lock();
  	// Equals count while the step stays within one year. It turns negative when the step crosses
  	// into a new year; one day from a year's last day gives 1 - daysInYear.
  	int changedYear=(timerDay+count)%MyImage.daysInYear-timerDay%MyImage.daysInYear;
  	timerDay=timerDay+count;
  	// The day counter still moves for count 0, but members are told only when at least one day
  	// passed.
  	if (count>0) {
	    for (int ci=0; ci < this.count; ci++) {
	    	if (isAlive(ci)) {
	    		person[ci].onTimerDay(count, changedYear);
	    	}
	    }
  	}
  	MyImage.layers.unlock();
  }
  
  public boolean onTime(boolean round, boolean inSleep) {
  	MyImage.personTickTack++;
  	if (inSleep) {
  		// While sleeping, each tick adds Beeing.timeSpeed minutes' worth of seconds; awake, it
  		// adds one second.
  		timerSec+=Beeing.timeSpeed*60;
  	}
  	else {
  		timerSec++;
  	}
  	if (timerSec >= 60) {
  		// Whole minutes are carried from seconds, and whole days from minutes, before both wrap.
  		// 59 seconds plus one tick gives min = 1 and timerSec = 0.
  		int min=timerSec/60;
  		timerMin+=min;
  		incDay(timerMin/MyImage.minInDay);
    	timerMin%=MyImage.minInDay;
    	timerSec%=60;
    	// A minute rollover returns here, so the all-dead check runs only on ticks that do not
    	// complete a minute.
    	return onTimeMin(round, inSleep, min);
    }
  	else
    if (MyImage.personTickTack >= 120) {
    	MyImage.personTickTack = 0;
    }
  	if (countAlive()==0) {
  		gameEnd();
  	}
  	return false;
  }
  
  public boolean isAlive(int ci) {
  	if (person[ci] == null) {
  		return false;
  	}
		return person[ci].isAlive();
  }

  public int getLightLevel() {
  	int res = 0;
    for (int ci=0; ci < count; ci++) {
    	if (isAlive(ci)) {
    		res += person[ci].getLightLevel();
    	}
    }
    return res;
  }

  public boolean onTime(boolean round) {
  	return onTime(round, MyImage.resting());
  }
  
  public void addExp(int exp) {
  	addExp(exp, true);
  }
  
  public void addExp(int exp, boolean message) {
  	if (message) {
  		MyImage.navi.say(MyImage.getName("Party get ") + " " + exp + " " + MyImage.getName("EXPP"));
  	}
  	// Integer division across living members drops the remainder: 100 for 3 living members gives
  	// 33 each.
  	exp /= countAlive();
  	for (int ci=0; ci < count; ci++){
  		if (person[ci].isAlive()) {
  			person[ci].addExp(exp, false);
  		}
  	}
  }
  
  /**
   * Slot wh = c1 + c2*3 puts slots 0–2 on the top row and 3–5 below. The selected member gets a
   * green inner frame.
   */
  private void paintMoving(Graphics2D g) {
  	g.setColor(Color.black);
  	g.fill(new Rectangle(0, 0, Person.iSizeX, Person.iSizeY-20));
  	for (int c1=0; c1 < 3; c1++) {
	  	for (int c2=0; c2 < 2; c2++) {
	  		int x=movingPos.x+movWidth*c1;
	  		int y=movingPos.y+movHeight*c2;
	  		int wh=c1+c2*3;
	  		g.setColor(MyImage.txtLo);
		  	g.draw(new Rectangle(x, y, movWidth, movHeight));
		  	g.drawLine(x, y, x, y-10);
		  	g.drawLine(x+movWidth, y, x+movWidth, y-10);
		  	if (person[wh] != null) {
		  		if (person[wh] == sel) {
		  			g.setColor(Color.green);
		  			g.draw(new Rectangle(x+2, y+2, movWidth-4, movHeight-4));
		  		}
		  		g.drawImage(person[wh].pict, x+4, y+4, null);
		  	}
	  	}
  	}
  }

  public int onClickMove(Event e) {
  	if (e.up && movingPos.contains(e.getPoint())) {
  		// Clamped to the last column and row; x 150 and y 80 past the grid origin give 150/67 = 2
  		// and 80/67 = 1, so w = 5.
  		int x=Math.min((e.getX()-movingPos.x)/movWidth, 2);
	  	int y=Math.min((e.getY()-movingPos.y)/movHeight, 1);
	  	int w = x+y*3;
  		boolean leftMouse=e.isMouseLeft();
	  	if (w!=selected) {
	  		if (leftMouse) {
	  			if (MyImage.fightMode()) {
	  		  	return 0;
	  		  }
		  		select(w);
	  		  // Returns slot+1, so 0 always means "nothing happened". w+1 is returned even if
	  		  // select() refused the slot.
	  		  return w+1;
	  		}
	  		else {
	  			// Right click swaps the selected person into slot w; an empty slot stands for the
	  			// last member's, so the slots below count stay filled. The selected index follows
	  			// it.
	  			if (person[w] == null) {
	  				w = count-1;
	  			}
	  			Person p=person[w];
	  			if (p!=null) {
	  				p.updateLinePos(selected);
	  			}
	  			sel.updateLinePos(w);
	  			person[w] = sel;
	  			person[selected] = p;
	  			selected = w;
	  			return w+1;
	  		}
			}
  	}
  	return 0;
  }
  
  public boolean tryDropItem(Item i) {
    for (int ci=0; ci < 6; ci++) {
    	if (person[ci]!=null && person[ci].tryDropItem(i)) {
    		// The open inventory is refreshed only while it is visible.
    		if (personsInventory.visible) {
    			personsInventory.sendCommand(Control.cmdInvChanged, null);
    		}
    		return true;
    	}
    }
    return false;
  }

  public void setForNewGame() {
  	// A new game starts at hour 8. The start time is stored under a key prefixed with the game
  	// path.
  	timerMin=MyImage.minInHour*8;
  	Main.view.recalcLightLevel(false);
  	params.setValueInt(MyImage.gamePath+"startTime", timerMin);
  }

  public void afterMovement() {
		afterMovement(1);
  }
  
  public void afterMovement(int cnt) {
  	// Minutes go straight into timerMin; a day rollover is applied at the next minute rollover in
  	// onTime.
  	int min=MyImage.timeToMove/cnt;
		timerMin += min;
		onTimeMin(false, false, min);
		MyImage.view.lock();
    for (int ci=0; ci < count; ci++) {
    	if (person[ci] != null) {
  			// SP cost grows with load relative to capacity and shrinks with the Joga skill: CARRY
  			// 20, CARRYM 39, cnt 1 and Joga 0 give 60/40 = 1; Joga 26 divides that by 3 to give 0.
  			int spCost = person[ci].getParamInt("CARRY", 1) * 3 * cnt / (person[ci].getParamInt("CARRYM", 1)+1) / (person[ci].skills.getParam("Joga")/13+1);
				if (person[ci].removeRestorePoints("SP", spCost)) {
					person[ci].repaintVisualEffect();
				}
  	  }
	  }			
		MyImage.view.unlock();
  }

  public boolean restAction(boolean sleep) {
  	boolean error=false;
  	personsIcons.lock();
  	for (int ci=0; ci < count; ci++){
  		 if (person[ci] != null) {
  			 // Once one member fails, the short-circuit skips restAction for every later member.
  			 error= error || !person[ci].restAction(sleep);
  		 }
  	}
  	personsIcons.unlock();
  	return !error;
  }
  
  public void removeEffects() {
  	for (int ci=0; ci < count; ci++){
	  	// Only members with an active visual effect (veActual > 0) have their effect duration
	  	// checked.
	  	if (person[ci] != null && person[ci].veActual > 0) {
	  		person[ci].checkEffectDuration();
	  	}
  	}
  }

  public void setFightInvMode(boolean vis) {
		personsInventory.p.controls.setVisible(vis);
  }
  
  /**
   * Opens the inventory modally on page mode with the pager controls shown. Face switching is
   * blocked and Use is disabled on page 0. All three settings are restored after doModal returns.
   */
  public void showMode(int mode) {
  	personsInventory.lock();
  	setFightInvMode(true);
  	personsInventory.p.setPage(mode);
  	personsInventory.setPerson(sel);
  	personsInventory.unlock();
  	canChange = false;
  	personsInventory.p.get(0).setEnabled(Visual.cmdUse, false);
  	personsInventory.doModal();
  	personsInventory.p.get(0).setEnabled(Visual.cmdUse, true);
  	canChange = true;
		setFightInvMode(false);
  }
  
  public void improveSkill(String skill, int points, String par) {
  	for (int ci=0; ci < count; ci++) {
  		if (person[ci] != null && person[ci].isAlive()) {
  			// Scales points by 1 + par/10, rounded: 4 points with par 15 give 4 × 2.5 = 10.
  			int gain = Math.round(points * (1 + person[ci].getParamInt(par)/10f));
  			person[ci].skills.addParam(skill, 2, gain);
  		}
  	}
  }
  
  public void disarm() {
  	for (int ci=0; ci < 6; ci++) {
  		if (person[ci]!=null) {
  			person[ci].inventory.disarm();
  		}
  	}
  }
  
  public boolean addKnownWord(String word) {
  	return knownWords.add(word);
  }
  
  public int getMappingSensitivity() {
  	return getMaxSkill("Mapping");
  }
  
  public int getMaxSkill(String skill) {
  	int sens = 0;
  	for (int ci=0; ci < person.length; ci++) {
  		if (person[ci] != null && person[ci].canAct()) {
  			// Only members who can act count; with none it returns 0.
  			sens = Math.max(sens, person[ci].skills.getParam(skill, 0));
  		}
  	}
  	return sens;
  }
  
  public int getGlobalDay() {
  	return timerDay;
  }
  
  public int getDayTime() {
  	return getDayTime(timerMin);
  }
  
  //Every 5 minutes, one tick of day
  public int getDayTime(int min) {
  	// 480 minutes give 480/5 = 96; the value wraps every 1000 minutes.
  	return min/5%200;
  }
  
  public String getTimeStr() {
  	//Every 50 minutes - 1 hour
  	int hours=timerMin/MyImage.minInHour%MyImage.hourInDay;
  	String s = hours+":";
  	int minutes=timerMin%MyImage.minInHour;
  	// Pads minutes to two digits, so 7 shows as "07".
  	if (minutes<10) {
  		s += "0";
  	}
  	s += minutes;
  	return s;
  }
  
  public void pack() {
  	// Moves the nearest later member into each empty slot, shifting the party toward slot 0.
  	// count, selected, sel and line positions are not updated here.
  	for (int ci=0; ci < person.length; ci++) {
  		if (person[ci] == null) {
  			for (int c2=ci+1; c2 < person.length; c2++) {
  				if (person[c2] != null) {
  					person[ci] = person[c2];
  					person[c2] = null;
  					MyImage.message(" replaced with "+person[ci]);
  					break;
  				}
  			}
  		}
  	}
  }
  
  public boolean putItemBack(){
  	return putItemBack(sel);
  }
  
  /**
   * The hand item goes into who's pack, or onto the map when it does not fit. The result is true
   * whenever something was in hand, wherever it ended up.
   */
  public boolean putItemBack(Person who){
  	if (sel==null || sel.inventory.inHand==null) {
  		return false;
  	}
		boolean ok = who.inventory.placeItem(sel.inventory.inHand, -1);
		if (!ok) {
			mapItems.add(sel.inventory.inHand);
		}
		sel.inventory.setInHand(null);
		return true;
  }
}
