/*
 * Draws a first-person, grid-based view of the map and turns player input into movement, actions
 * and script events. createSpace builds a fixed perspective grid of screen rectangles, one per
 * depth row and column. paintSceene maps each grid cell to a map cell through the facing direction
 * and paints floors, then walls, ceilings and objects from back to front into buffer. Keys and
 * clicks pass through navigatorClick, move and moveTo, which update position, light and the
 * automap and ask for a repaint; paintBuffer then rebuilds the frame and plays any transition left
 * in drawEffect. Casting, using, resting and map changes build a LangRun command layer of map
 * events plus script lines and execute it.
 */
package lorbetia;

import lorbetia.grLibs.GrWalls;
import lorbetia.lang.LangRun;
import lorbetia.system.Item;
import lorbetia.system.Main;
import lorbetia.system.Map;
import lorbetia.system.Mapping;
import lorbetia.system.NPCs;
import lorbetia.system.Persons;
import lorbetia.system.Spell;
import lorbetia.visual.Event;
import lorbetia.visual.FramedLayer;
import lorbetia.visual.LabelGr;
import lorbetia.visual.Layer;
import lorbetia.visual.Visual;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.util.Date;

/**
 * Holds the view state (position, facing, light, pending effect) and three off-screen images:
 * buffer is the finished frame, buffer2 the scene before the centre object and light filter, and
 * buffer3 a scratch copy that transitions and spell effects draw from.
 */
public class View extends Layer
{
	/**
	 * Non-null only while startRest's modal dialog is open; onTime reads it to show the hours
	 * rested, and paint darkens the view while it is set.
	 */
	public FramedLayer rest;
	/**
	 * Game minute and day when resting began, and the last hour count shown, so the dialog label
	 * changes only when a new hour is reached.
	 */
	int restStart,restOld,restStartDay;
	
	/**
	 * Small layer that forwards clicks and painting to map.mapItems and passes its own rectangle,
	 * so the item list is drawn and hit-tested inside it.
	 */
	public static class MapItemsPainter extends Layer	{   final View view;
	   	public MapItemsPainter(View aview,Rectangle rr)   { super(rr); view=aview;  }
	   	/**
	   	 * Keeps only the corner of r; the size is always 25 wide and 3*25 = 75 tall.
	   	 */
	   	public void setPos(Rectangle r) { pos=new Rectangle(r.x,r.y,25,3*25); 	}
	   	
	   	public int onClick(Event e) {	return view.map.mapItems.onClick(e,pos); }
	   	public void paint(Graphics2D g) {	view.map.mapItems.paint(g,pos); }
	} 		
	public MapItemsPainter mapItemsPainter=new MapItemsPainter(this,new Rectangle(3,MyImage.personsY+3,1,1));
	
    public BufferedImage image,buffer,buffer2,buffer3,navigator,navigatorDown,outbuffer;
    public Fight fight;
    public Persons persons;
    public NPCs npcs;
    public Mapping mapping=new Mapping();
    
    /**
     * Set by repaint and cleared by paint after paintBuffer runs, so the scene is rebuilt only
     * after a state change, not on every paint.
     */
    private boolean repaintBuffer=false;
    
    /**
     * Perspective grid filled by createSpace: space[depth][column] holds the x, y, width and
     * height of that cell's near face (width -1 when the face is wholly off screen), and entries 4
     * to 7 average that face with the next deeper one, giving a mid-cell rectangle for objects and
     * items.
     */
    public static int space[][][];
    /**
     * Column paint order; createSpace replaces this five-entry array with one that puts outer
     * columns first and the middle column last.
     */
    public static int paintYOrder[]={0,1,4,3,2};
    /**
     * spaceSizeX counts columns and spaceSizeY depth rows; rows below spaceVisibleY get full wall
     * graphics, while farther rows get only outdoor silhouettes whose height is scaled by
     * darkHeight/shadowHeightMlt.
     */
    public static int spaceSizeX=15,spaceSizeY=11,spaceVisibleY=7,spaceMiddle=2,shadowHeightMlt=20;
    
    /**
     * Pending transition for paintEffects: 1 forward, 2 back, 3 and 4 turn left and right, 5 and 6
     * slide left and right, deRun a run step, 0 none.
     */
    public int drawEffect=0;
    public int navButton=0;
	/**
	 * Kept within 0..100 by recalcLightLevel; drawLightFilter turns it into a black overlay.
	 */
	public int lightLevel=100;
	
	public Map map=new Map(this);
	public int zoom=1;
	public int scrolling=1;
	
	/**
	 * lastPosX of -1 means there is no previous step, and canGoBack then answers false; moveDir is
	 * the absolute direction of the last step attempt.
	 */
	public int posX=0,posY=0,lastPosX=-1,lastPosY=-1,moveDir=0;
	/**
	 * Effect code for a running step: it shares the forward zoom, but with fewer frames, and it
	 * makes moveTo call afterMovement(2).
	 */
	private static int deRun=7;
	/**
	 * The map cell being painted; paintSceene sets it before calling paintBack, paintLeft,
	 * paintRight, paintObject and paintFront, which read it instead of taking it as a parameter.
	 * The last cell of a scene pass is always depth 0 in the middle column, so afterwards it holds
	 * the player's own cell, which onClick relies on.
	 */
	public int onMapX,onMapY;
	/**
	 * Facing, normalised through map.rotate or %4; it selects the rows of Map.dirCalc and
	 * Map.dirWall used to turn grid cells into map cells and wall sides.
	 */
	public int dir=0;
	
    /**
     * Target size of the depth-1 face in createSpace; basicw also sets the horizontal offset of
     * the slide transitions.
     */
    public int basicw=400,basich=200;
    public static int sizex=MyImage.sizex,sizey=MyImage.sizey,effectSpeed=30,moveSpeed=1,stepCount=5;
    /**
     * Per-frame zoom factors for the forward effect, indexed by frame count minus one: 2 frames
     * step by 1.21, 5 frames by 1.107, so fewer frames take larger steps.
     */
    private static double sqrt[]={1.5,1.21,1.145,1.107,1.068,1.065,1.06,1.052,1.046,1.04,1.0417};
    /**
     * Frame counts per effect kind; spd picks the row, and paintEffects uses row 0: 2 for a run
     * step, 5 for walking forward or back, and 3 for slides, which draw 2 frames.
     */
    private static int speed[][]={{2,5,3},{4,10,6}};
    
	/**
	 * The layer covers the whole view at (px,py). createSpace must run before any painting,
	 * because every painter indexes space. persons and npcs are not set here and have to be
	 * assigned before moves, lighting or painting use them.
	 */
	public View(int px,int py)
	{   super(new Rectangle(px,py,sizex,sizey));  // screen
        fight=new Fight(this);
	    
	    createSpace();
	    map.mapItems.view=this;
        buffer=new BufferedImage(sizex,sizey,BufferedImage.TYPE_INT_RGB);
        buffer2=new BufferedImage(sizex,sizey,BufferedImage.TYPE_INT_RGB);
        buffer3=new BufferedImage(sizex,sizey,BufferedImage.TYPE_INT_RGB);
	}
           
	/**
	 * Works outward from the full-screen face at depth 0. Each deeper middle face is centred in
	 * the previous one, inset vertically by wy and horizontally by twice that, and side faces of
	 * the same size sit edge to edge. Going from a 400-high face to a 200 target gives wy=100 and
	 * wx=200, so the width drops by 400.
	 */
	public void createSpace()
	{
		double persp=MyImage.decr;
		int dimw=basicw,dimh=basich;
	    // spaceMiddle follows spaceSizeX: 15 columns give 7. The order then runs 0..6 and then 14
	    // down to 7, so faces nearer the centre are painted over outer ones.
	    spaceMiddle=spaceSizeX/2;
		paintYOrder=new int[spaceSizeX];
		for (int ci=0;ci<spaceSizeX;ci++) { if (ci<spaceMiddle) paintYOrder[ci]=ci;
			else paintYOrder[ci]=spaceSizeX-1-ci+(spaceMiddle)	;
		}
		// The extra row and column leave room for the cd+1 and ci+1 lookups in the painters.
		space=new int[spaceSizeY+2][spaceSizeX+2][8];
		dimw=sizex; dimh=sizey;
		// Rows run to the larger of spaceSizeY and MyImage.maxDepth; from the second row on, the
		// target size shrinks by MyImage.decr per row.
		for (int cd=0;cd<Math.max(spaceSizeY,MyImage.maxDepth)+1;cd++)
		{
			if (cd==0)
			{ 
			  space[cd][spaceMiddle][0]=0; space[cd][spaceMiddle][1]=0;
			  space[cd][spaceMiddle][2]=dimw; space[cd][spaceMiddle][3]=dimh;
			}
			else
			{
			  // wy is half the height lost in reaching dimh, and the width loses 4*wy, twice the
			  // height loss, so the face keeps a fixed shrink rate whatever basicw is.
			  int wy=(space[cd-1][spaceMiddle][3]-dimh)/2;
			  int wx=wy*2;
			  dimw=space[cd-1][spaceMiddle][2]-wx*2;
			  dimh=space[cd-1][spaceMiddle][3]-wy*2;
			  space[cd][spaceMiddle][0]=space[cd-1][spaceMiddle][0]+wx;
			  space[cd][spaceMiddle][1]=space[cd-1][spaceMiddle][1]+wy;
			  space[cd][spaceMiddle][2]=dimw; space[cd][spaceMiddle][3]=dimh;
			}
			for (int ci=1;ci<spaceMiddle+1;ci++)
			{ 
			  space[cd][spaceMiddle+ci][0]=space[cd][spaceMiddle-1+ci][0]+dimw;
			  space[cd][spaceMiddle+ci][1]=space[cd][spaceMiddle][1];
			  space[cd][spaceMiddle+ci][2]=dimw; space[cd][spaceMiddle+ci][3]=dimh; 
			  space[cd][spaceMiddle-ci][0]=space[cd][spaceMiddle+1-ci][0]-dimw;
			  space[cd][spaceMiddle-ci][1]=space[cd][spaceMiddle][1];
			  space[cd][spaceMiddle-ci][2]=dimw; space[cd][spaceMiddle-ci][3]=dimh; 
			}
			
			// Faces wholly left or right of the screen get width -1; painters test
			// space[..][..][2]>-1 to skip them.
			for (int ci=0;ci<spaceSizeX;ci++) 
			if (space[cd][ci][0]>=sizex || space[cd][ci][0]+dimw<=0) space[cd][ci][2]=-1; 
			
			if (cd==0) { dimw=basicw;dimh=basich; } 
			else { dimw=(int)Math.round(dimw*persp); dimh=(int)Math.round(dimh*persp);}
		}
	
		// The mid-cell size comes from the middle column, because every face in a row has the same
		// size.
		for (int cd=0;cd<spaceSizeY-1;cd++)
		{	for (int ci=0;ci<spaceSizeX;ci++) 
			{	space[cd][ci][4]=(space[cd][ci][0]+space[cd+1][ci][0])/2;
				space[cd][ci][5]=(space[cd][ci][1]+space[cd+1][ci][1])/2;
				space[cd][ci][6]=(space[cd][spaceMiddle][2]+space[cd+1][spaceMiddle][2])/2;
				space[cd][ci][7]=(space[cd][spaceMiddle][3]+space[cd+1][spaceMiddle][3])/2;
			} 
		}
	}
	
	/**
	 * Loads only the map file, restores no saved changes and fires no events; changeToMap is the
	 * full path.
	 */
	public void loadMap(String name)
	{
		map.loadMap(name);
		repaint();
	}

	/**
	 * Returns cmdDone for commands it handles and hands any other cmd back unchanged, so the
	 * caller can route it elsewhere. cmdRldMap reloads the file under its stored name and rebuilds
	 * the visible item list.
	 */
	public int onCommand(int cmd,Object sender)
	{
		if (cmd==Visual.cmdCast) doCast();						else
		if (cmd==Visual.cmdSearch) doSearch();					else
		if (cmd==Visual.cmdRest) doRest();						else
		if (cmd==Visual.cmdUse) doUse();					    else
		if (cmd==Visual.cmdRldMap) { map.loadMap(map.name); map.mapItems.rebuildActual(); repaint(); } 
		else return cmd;
		return Visual.cmdDone;
	}

	public int onKey(Event e)
	{
		// Once the game is over, every key is ignored.
		if (MyImage.gameOver) return 0;
		// Arrow keys become navigatorClick buttons: up 1 (forward), shift+up 6 (run), down 4
		// (back), left 0 or shift 3, right 2 or shift 5.
		if (e.getKeyCode()==KeyEvent.VK_UP) if (e.isShiftDown()) navigatorClick(6); else navigatorClick(1);
        if (e.getKeyCode()==KeyEvent.VK_DOWN) navigatorClick(4);
        // These change the light by 10 without a clamp; the next recalcLightLevel replaces the
        // value.
        if (e.getKeyChar()=='+') { lightLevel+=10; repaint(); }
        if (e.getKeyChar()=='-') { lightLevel-=10; repaint(); }
        if (e.getKeyCode()==KeyEvent.VK_F12) { persons.saveToFile("saves/primary.party",true); MyImage.message("Persons saved!"); } 
        
        // Quick save and quick load are passed on as commands instead of being handled here.
        if (e.getKeyCode()==KeyEvent.VK_F2) sendCommand(Visual.cmdQSave);			else
        if (e.getKeyCode()==KeyEvent.VK_F3) sendCommand(Visual.cmdQLoad);
        
        
        if (e.getKeyCode()==KeyEvent.VK_LEFT) if (e.isShiftDown()) navigatorClick(3); else navigatorClick(0);
        if (e.getKeyCode()==KeyEvent.VK_RIGHT) if (e.isShiftDown()) navigatorClick(5); else navigatorClick(2);
		return 0;
	}
	
	public void repaint()
	{
		// The buffer is marked stale before the base repaint, so that paint rebuilds the scene.
		repaintBuffer=true;
		super.repaint();
	}
	
	/**
	 * True only when the last step went to an adjacent cell and the map allows passage both ways.
	 * adir is the step direction (x+1 gives 1, x-1 gives 3, y-1 gives 2, anything else 0), checked
	 * from the old cell at adir+2 and from the current cell at adir.
	 */
	public boolean canGoBack()
	{
		if (lastPosX==-1) return false;
		if (Math.abs(posX-lastPosX)+Math.abs(posY-lastPosY)!=1) return false;
		int adir=0;
		if (posX-lastPosX==1) adir=1;
        else if (posX-lastPosX==-1) adir=3;
        else if (posY-lastPosY==-1) adir=2;
        
		if (
			map.isIn(lastPosX,lastPosY) && map.canGoThrough(lastPosX,lastPosY,adir+2) &&
			map.canGoThrough(posX,posY,adir)) return true; 
		return false;
	}
	
	/**
	 * Turns (buttons 0 and 2) change dir and set drawEffect directly. Steps (1, 3, 4, 5, 6)
	 * compute the target in local copies of posX and posY that shadow the fields, so the real
	 * position changes only later, in moveTo. sDir is the step direction relative to the facing: 0
	 * forward, 1 right, 2 back, 3 left.
	 */
	public void navigatorClick(int button)
	{
		int oldDir=dir,sDir=-1,oldX=posX,oldY=posY,posX=this.posX,posY=this.posY;
		int myDrawEffect=0;
		
		// first rotation or not
		switch (button)		{	
			case 0: dir--; drawEffect=3; break;
			case 1: sDir=0; myDrawEffect=1; break;
			case 2: dir++; drawEffect=4; break;
			// Before a strafe, the current cell's object is painted into buffer2, the old frame,
			// so the slide carries it along.
			case 3: sDir=3; painMainObject((Graphics2D)buffer2.getGraphics()); myDrawEffect=5; break;
			case 4: sDir=2; myDrawEffect=2; break;
			case 5: sDir=1; painMainObject((Graphics2D)buffer2.getGraphics()); myDrawEffect=6; break;
			case 6: sDir=0; myDrawEffect=deRun; break;
		}
	
		navButton=button; dir=map.rotate(dir);
		// With scrolling off, a turn uses effect 5; for a step, moveTo later overwrites drawEffect
		// with myDrawEffect.
		if (scrolling==0) drawEffect=5;
		
		if (sDir!=-1)
		{
		  // sAdd turns back and left steps (sDir 2 and 3) by 180 degrees, and sAdd2 picks the
		  // forward pair (columns 0,1) or the sideways pair (2,3) of dirCalc. A left strafe (sDir
		  // 3) thus uses aDir=rotate(dir+2) with the sideways pair.
		  int sAdd=(sDir/2)*2;  int sAdd2=(sDir%2)*2;
		  int aDir=map.rotate(dir+sAdd);
		  moveDir=map.rotate(dir+sDir);
	  	  posY+=Map.dirCalc[aDir][sAdd2 ]; posX+=Map.dirCalc[aDir][sAdd2+1];
		  // If the party cannot move, the step and its effect are cancelled; a pure turn never
		  // reaches this line.
		  if ((oldX!=posX || oldY!=posY) && !persons.canMove()) { MyImage.navi.say("Group can't move!",Color.red); drawEffect=0; return; }
	  	  // When map.canMoveTo refuses the step, only the effect is cleared; dir and the fields
	  	  // stay as they were.
	  	  if (!map.canMoveTo(oldX,oldY,dir,sDir)) { posY=oldY; posX=oldX; drawEffect=0;  return; }
	    }
	    // A turn alone refreshes light, automap and buffer; a step goes through move, so map
	    // events can intercept it.
	    if (oldDir!=dir) mapChanged();
	    if (oldX!=posX || oldY!=posY) move(posX,posY,myDrawEffect);
	}
	
	/**
	 * Collects the map's move events into a fresh command layer. When prepareMoveEvents leaves
	 * exactly two entries, the step is made here and spawning is checked on the target; otherwise
	 * the layer is executed and moveTo is not called from here.
	 */
	public void move(int x,int y,int drawEffect)
	{
		LangRun.ComLayer layer=MyImage.run.newLayer();
		map.prepareMoveEvents(posX,posY,x,y,drawEffect,layer);
		if (layer.size()==2)
		{
		  moveTo(x,y,drawEffect);
		  map.spawnOn(x,y,false);
		}
		else layer.exec();
	}
	
	public void goTo(int x,int y,int dir)
	{
		// Rejects negative targets, targets beyond map.sizeX or map.sizeY, and the current cell;
		// the facing is taken modulo 4.
		if (x<0 || x>map.sizeX || y<0 || y>map.sizeY || y==posY && x==posX) return;
		this.dir=(dir)%4;
		// here is not adresing to view directly, it has to check all events so 0 parameter
		move(x,y,0);
	}
	
	/**
	 * Makes the step with no event checks. It stores drawEffect for the next paintBuffer, records
	 * the old cell for canGoBack, clamps the target and calls persons.afterMovement (with 2 for a
	 * run). It then rebuilds the visible items, refreshes light, automap and buffer, and asks all
	 * layers to paint.
	 */
	public void moveTo(int x,int y,int drawEffect)
	{
		this.drawEffect=drawEffect;
		lastPosX=posX;
		lastPosY=posY;
		if (x<0 || x>=map.sizeX || y<0 || y>=map.sizeY) MyImage.message("Error! In moving on map out of bounds ["+x+","+y+"]");
		// Out-of-range targets are reported, then clamped into 0..size-1.
		posX=Math.min(map.sizeX-1,Math.max(0,x));
		posY=Math.min(map.sizeY-1,Math.max(0,y));
	    if (drawEffect==deRun) persons.afterMovement(2); else persons.afterMovement();
	    map.mapItems.rebuildActual();
		mapChanged();
		Main.layers.paintIt();
	}
	
	public void mapChanged()
	{
		// Light is recalculated with repaint off, because this method repaints once at the end;
		// the automap records the cell and facing using the party's mapping sensitivity.
		recalcLightLevel(false);
		mapping.addToMap(map,posX,posY,dir,persons.getMappingSensitivity());
		repaint();	
	}
	
	/**
	 * Stops at the first cancelled step: no spell chosen, no person picked for a 'P' spell, or
	 * prepareCast refusing. The third selectSpell argument is true outside fight mode. The cast
	 * runs as a script line after any wall 'Spell' events for the party's cell and facing.
	 */
	public void doCast()
	{
		Spell spell=Main.selector.selectSpell("",persons.sel,!MyImage.fightMode());
		if (spell==null) return;
		// A spell for a hero goes to the one the player picks, the caster too.
		persons.sel.targetBeeing=spell.target=='P' ? Main.selector.selectPerson("",null) : null;
		if (spell.target=='P' && persons.sel.targetBeeing==null) return;
		
		if (!persons.sel.prepareCast(spell.name,persons.sel.actionSpellPower)) return;    
		
		LangRun.ComLayer layer=MyImage.run.newLayer();
		map.addWallEvent("Spell",posX,posY,dir,layer);
		layer.add(null,"leader:doCast();  ");
		layer.exec();
	}
	
	public void doSearch()
	{
		// Waits ten seconds on the game ticker before the wall 'Search' event for the faced side
		// fires.
		MyImage.navi.say("Searching ....");
		Main.ticker.waitSec(10);
		map.wallEvent("Search",posX,posY,dir);
		MyImage.navi.addEcho(".. done");
	}
	
	public void doRest()  // start the event, real resting is realized in startRest called from event
	{
	  LangRun.ComLayer layer=MyImage.run.newLayer();
	  // Any 'Rest' events of the current cell are queued ahead of the startRest line.
	  map.addEvent("Rest",posX,posY,layer);
	  layer.add(null,"party:startRest(); ");
	  layer.exec();		
	}
	
	/**
	 * Blocks in doModal until the dialog closes, either when onTime hides it after 10 hours or
	 * when stopRest cancels it. The lock is released around doModal, because onTime also locks and
	 * has to keep advancing time and updating the dialog meanwhile. Rest mode is switched off
	 * afterwards only if no fight has become visible.
	 */
	public void startRest()
	{
		lock();
		rest=FramedLayer.getDialog(MyImage.dImage.getImage("images/gui/rest.gif"),
				                "Resting","Party rests 0 hour.","Wake up",300);
		persons.restAction(true);
		
		MyImage.navi.addEcho("Resting ...");
		// onTime measures the hours rested from this minute and day.
		restStart=persons.timerMin;
		restStartDay=persons.timerDay;
		unlock();
		rest.doModal();
		lock();
		// Clearing rest also stops the darkening in paint and the hour updates in onTime.
		MyImage.layers.remove(rest); rest=null;		
		if (!fight.visible) { persons.restAction(false); MyImage.navi.addEcho("Wake up guys!"); }
		repaint();
		unlock();
	}
	
	public void stopRest()
	{   MyImage.message("Ambushed in sleep!");
		// Cancelling the dialog ends the doModal in startRest; the message is shown even when no
		// rest is open.
		if (rest!=null) rest.sendCommand(Visual.cmdCancel);	
	}

	public void doNotes()
	{
		MyImage.navi.say("Notes not implemented yet!");
	}
	public void doMap()
	{
		MyImage.navi.say("Maping not implemented yet!");
	}
	
	public void doUse()
	{
		// When side Map.dirWall[dir][2] of the own cell reads 0, the target moves one cell along
		// dirCalc[dir] and ww becomes that side index; otherwise the own cell and dir are used.
		// The result goes into MyImage.clickX, clickY, clickW and clickDir.
		int wx=posX,wy=posY,ww=dir;
		if (map.get(wx,wy,Map.dirWall[ww][2])==0) { wx+=Map.dirCalc[ww][1]; wy+=Map.dirCalc[ww][0]; ww=Map.dirWall[ww][2]; }	
		
		MyImage.clickX=wx; MyImage.clickY=wy;  MyImage.clickW=ww; MyImage.clickDir=dir;
		
		LangRun.ComLayer layer=MyImage.run.newLayer();
		// A held item becomes the used item; with empty hands the script first asks for an item
		// and cancels when none is chosen.
		if (persons.sel.inventory.inHand!=null) MyImage.selectedItem=persons.sel.inventory.inHand;
		else layer.add(null," if (!exists(selectItem())) cancelAction; ",persons.sel); 
		
		// Wall 'Use' events run before the item's own 'Use' event and before the unlock attempt on
		// any lock.
		map.addWallEvent("Use",posX,posY,dir,layer);
		layer.add(null,"item.event('Use');",null);
		layer.add(null,"if (exists(lock)) lock.tryUnlock(item);",null);
		
		layer.exec();
	}
	
	public void onTime(boolean inRound)
	{
		lock();
		
		// Light and the view are refreshed only when persons.onTime reports a change; inRound
		// marks fight rounds.
		if (persons.onTime(inRound))
		{
		  recalcLightLevel(false);
	      repaint();
		}

		// Outside rounds, spawning is checked every 30th person tick, or on every tick while
		// resting.
		if (!inRound) { if (MyImage.personTickTack%30==0 || MyImage.resting() ) map.spawnOn(posX,posY,true); }
		  
		if (rest!=null)
		 {
			// Hours are whole days passed times hourInDay plus the minute difference in hours; the
			// day term makes up for a minute difference that goes negative over midnight. With 24
			// hours of 60 minutes, starting at day 2 minute 1380 and now at day 3 minute 120 gives
			// 24 + (-1260/60) = 3.
			int hours=(persons.timerDay-restStartDay)*MyImage.hourInDay+((persons.timerMin-restStart)/MyImage.minInHour);
			// The label is rewritten only when a new hour is reached; at 10 hours the dialog is
			// hidden.
			if (restOld!=hours)
			{
			  ((LabelGr)rest.controls.list.get(0)).setText("Party rests for "+(hours)+" hours.");
			  rest.repaint();
			  restOld=hours;
			  if (hours==10) rest.hide();
			}
		 }
		unlock();
	}
	
	public void recalcLightLevel(boolean repaint)
	{
		// Starts from the cell's own light. Outdoors it adds 40 plus daylight from getDayTime: 3
		// per unit above 40 up to 60, a flat 60 from 60 to 160, then 2 per unit down to 180.
		// Indoors it adds the party's light. Outdoors, cell light 10 at time 50 gives 10+40+30=80;
		// the result is clamped to 0..100.
		int oldLightLevel=lightLevel;
		lightLevel=map.getLightLevel(posX,posY);
		if (map.outdoor)
		{
			lightLevel+=40;
			int hour=persons.getDayTime(); 
		    if (hour>40 && hour<60) lightLevel+=(hour-40)*3;
			else if (hour>=60 && hour<=160) lightLevel+=60;
			else if (hour>160 && hour<180) lightLevel+=(180-hour)*2;
		}
		else lightLevel+=persons.getLightLevel();
		lightLevel=Math.max(0,Math.min(100,lightLevel));
		if (lightLevel!=oldLightLevel && repaint) repaint();
	}
	
	public Color getTimeColor(int hour)
	{
	  // Uses the same daylight curve on a 0..20 scale to dim MyImage.dayColor: 20 from 60 to 160,
	  // a ramp on either side, black otherwise; time 50 gives level 10, half of each channel.
	  int level=0;
	  if (hour>40 && hour<60) level=(hour-40); 
	  if (hour>=60 && hour<=160) level=20; 
	  if (hour>160 && hour<180) level=(180-hour);
	  
	  return new Color(MyImage.dayColor.getRed()*level/20,MyImage.dayColor.getGreen()*level/20,MyImage.dayColor.getBlue()*level/20);
	}
	
	protected void paintCeiling(Graphics2D g2d,int onMapX,int onMapY,int cd,int ci)
	{
		// The clip joins the top edges of the near face (depth cd) and the far face (cd+1);
		// drawing the whole ceiling image at the origin shows only that slice. Widths come from
		// the middle column, since all faces in a row match.
		if (map.isIn(onMapX,onMapY) && space[cd+1][ci][2]>-1 && map.getCeiling(onMapX,onMapY)!=0)
		{
		  Polygon pol=new Polygon();
		  pol.addPoint(space[cd+1][ci][0],space[cd+1][ci][1]);
		  pol.addPoint(space[cd][ci][0],space[cd][ci][1]);
		  pol.addPoint(space[cd][ci][0]+space[cd][spaceMiddle][2],space[cd][ci][1]);
		  pol.addPoint(space[cd+1][ci][0]+space[cd+1][spaceMiddle][2],
						 space[cd+1][ci][1]);
		  g2d.setClip(pol);
		  g2d.drawImage(map.getCeilingImage(onMapX,onMapY,dir),0,0,null);  g2d.setClip(null);
		}
	}
	protected void paintFloor(Graphics2D g2d,int onMapX,int onMapY,int cd,int ci)
	{		//paint floor space [cd+1][ci][] to [cd][ci][]
	  // Mirrors paintCeiling on the bottom edges, with the floor image aligned to the bottom of
	  // the view; it skips the cell while getHeight returns -1 because the image size is not known
	  // yet.
	  if (map.isIn(onMapX,onMapY) && space[cd+1][ci][2]>-1 && map.getFloor(onMapX,onMapY)!=0)
	    {
	       Image img=map.getFloorImage(onMapX,onMapY,dir);
	       
	       int height=img.getHeight(null);
	       if (height>0)
	       {
	       Polygon pol=new Polygon();
	       
	       pol.addPoint(space[cd+1][ci][0],space[cd+1][ci][1]+space[cd+1][ci][3]);
	       pol.addPoint(space[cd][ci][0],space[cd][ci][1]+space[cd][ci][3]);
	       pol.addPoint(space[cd][ci][0]+space[cd][spaceMiddle][2],
	    		        space[cd][ci][1]+space[cd][ci][3]);
	       pol.addPoint(space[cd+1][ci][0]+space[cd+1][spaceMiddle][2],
	                    space[cd+1][ci][1]+space[cd+1][ci][3]);

	       g2d.setClip(pol);

	       g2d.drawImage(img,0,sizey-height,null);

	       g2d.setClip(null);
	       }
	    }
	}

	protected void paintBackground(Graphics2D g2d)
	{
	   // Outdoors the sky colour follows the time of day, indoors it is black. With a background
	   // floor image, the farthest row's face band is first filled with the dark colour, then the
	   // image is drawn bottom-aligned.
	   if (map.outdoor) g2d.setColor(getTimeColor(persons.getDayTime()));
	   else g2d.setColor(Color.black);
	   g2d.fill(new Rectangle(0,0,sizex+1,sizey+1));
	   
	   Image im=map.getBgCeiling(posX,posY,dir);
	   if (im!=null)	g2d.drawImage(im,0,0,null);	
	   
	   im=map.getBgFloor(posX,posY,dir);
	   if (im!=null)
	   {
			 g2d.setColor(MyImage.darkColorItSelf);
			 g2d.fill(new Rectangle(0,space[spaceSizeY-1][spaceMiddle][1],
                     sizex+1,space[spaceSizeY-1][spaceMiddle][3]));
		     g2d.drawImage(im,0,sizey-im.getHeight(null),null);	   
	   }
	}
	protected void paintPanorama(Graphics2D g2d,int cd,int ci,int pl)
	{
		// Acts only on the farthest row. It scans up to five more cells straight ahead in this
		// column, and at the first cell with a wall on side dirWall[dir][2] or [0] fills the face
		// at row cd+pl dark; setting cd2 past the limit ends the scan.
		if (cd==spaceSizeY-1)
	    for (int cd2=cd;cd2<cd+5;cd2++)
		{
	   	  int onMapX=Map.dirCalc[dir][0]*(ci-spaceMiddle)+Map.dirCalc[dir][1]*cd2+posX;  
		  int onMapY=Map.dirCalc[dir][2]*(ci-spaceMiddle)+Map.dirCalc[dir][3]*cd2+posY;
		  if (map.isIn(onMapX,onMapY))
		  {
			byte wall=map.get(onMapX,onMapY,Map.dirWall[dir][2]);
			if (wall>0 || map.get(onMapX,onMapY,Map.dirWall[dir][0])>0)
		    {
				g2d.setColor(MyImage.darkColorItSelf);
				g2d.fillRect(space[cd+pl][ci][0],space[cd+pl][ci][1],space[cd+pl][ci][2],space[cd+pl][ci][3]);
		   		cd2=cd+10;
		    }
		  }
		}
	}
	
	// [cd,ci] network painting space back
	protected void paintBack(Graphics2D g2d,int cd,int ci)
	{
        // The wall on side dirWall[dir][2] lies on the far face, depth cd+1. Within spaceVisibleY
        // it gets full graphics; beyond that, outdoors only, a dark block raised by
        // height*darkHeight/shadowHeightMlt is drawn. A 40-high face with darkHeight 10 starts 20
        // pixels higher and is 40*30/20=60 tall.
        byte wall=map.get(onMapX,onMapY,Map.dirWall[dir][2]);
        if (wall!=0 && space[cd+1][ci][2]>-1)
		{
		  GrWalls what=map.graphicsWalls[wall-1];
		  if (cd<spaceVisibleY) map.drawFront(g2d,wall,space[cd+1][ci][0],space[cd+1][ci][1],cd);
		  else if (map.outdoor && what!=null)
		  {
			  g2d.setColor(MyImage.darkColorItSelf);
			  g2d.fillRect(space[cd+1][ci][0],space[cd+1][ci][1]-(space[cd+1][ci][3]*what.darkHeight)/shadowHeightMlt,
			           	   space[cd+1][ci][2],(space[cd+1][ci][3]*(what.darkHeight+shadowHeightMlt))/shadowHeightMlt);
		  }
        }
	}
	
	protected void paintLeft(Graphics2D g2d,int cd,int ci)	
	{
		// Needs the column to the left to be on screen at cd+1, unless ci is 0. ii counts columns
		// away from the middle, toward the outside: left columns give spaceMiddle-ci, right
		// columns -(spaceMiddle-ci+1), so with middle 7, column 9 gives 1. idx 1 selects the
		// right-hand image set and the far face's x.
		byte wall=map.get(onMapX,onMapY,Map.dirWall[dir][1]);
		
		if (wall!=0 && wall<=map.graphicsWalls.length  && space[cd+1][ci][2]>-1 && (ci==0 || space[cd+1][ci-1][2]>-1))
		{

		  int ii=spaceMiddle-ci;
		  int idx=0;
		  if (ci>spaceMiddle) { idx=1; ii=-(ii+1); } 
		  // Full graphics only for near rows, for ii within GrWalls.leftDeep and when the image
		  // exists; otherwise, outdoors, a dark quad joins the near and far faces, raised as in
		  // paintBack.
		  if (cd<spaceVisibleY && ii<GrWalls.leftDeep && map.graphicsWalls[wall-1].imagesb1[0][cd][ii]!=null) map.drawSide(g2d,wall,space[cd+idx][ci][0],space[cd][ci][1],cd,ii,idx);
		  else if (map.outdoor)
		  {
			  g2d.setColor(MyImage.darkColorItSelf);
			  Polygon pol=new Polygon();
			  pol.addPoint(space[cd][ci][0],space[cd][ci][1]-(space[cd][ci][3]*map.graphicsWalls[wall-1].darkHeight)/shadowHeightMlt);
			  pol.addPoint(space[cd+1][ci][0],space[cd+1][ci][1]-(space[cd+1][ci][3]*map.graphicsWalls[wall-1].darkHeight)/shadowHeightMlt);			
			  pol.addPoint(space[cd+1][ci][0],space[cd+1][ci][1]+space[cd+1][ci][3]);
			  pol.addPoint(space[cd][ci][0],space[cd][ci][1]+space[cd][ci][3]);
			  g2d.fill(pol);
		  }
		}
	}
	/**
	 * Uses the left edge of column ci+1 as the wall position, so the last column is skipped. ii
	 * mirrors paintLeft: right columns give ci-spaceMiddle and left columns spaceMiddle-ci-1, so
	 * column 5 gives 1 when the middle is 7.
	 */
	protected void paintRight(Graphics2D g2d,int cd,int ci)
	{
		byte wall=map.get(onMapX,onMapY,Map.dirWall[dir][3]);

		if (ci<spaceSizeX-1 && wall!=0 && space[cd+1][ci][2]>-1 && (ci==spaceSizeX-1 || space[cd+1][ci+1][2]>-1))  
		{
		  int ii=ci-spaceMiddle;
		  if (ci<spaceMiddle) ii=-(ii+1); 
		  if (cd<spaceVisibleY && ii<GrWalls.leftDeep) 
		  {
		    if (ci>=spaceMiddle) map.drawSide(g2d,wall,space[cd+1][ci+1][0],space[cd][ci+1][1],
		    		                                    cd,ii,1);
		    else map.drawSide(g2d,wall,space[cd][ci+1][0],space[cd][ci+1][1],
                    				   cd,ii,0);
		  }
		  else if (map.outdoor)
	      {
			  g2d.setColor(MyImage.darkColorItSelf);
	    	  // The silhouette is built on column ci+1's faces, which form this cell's right
	    	  // boundary.
	    	  ci++;
			  Polygon pol=new Polygon();
			  pol.addPoint(space[cd][ci][0],space[cd][ci][1]-(space[cd][ci][3]*map.graphicsWalls[wall-1].darkHeight)/shadowHeightMlt);
			  pol.addPoint(space[cd+1][ci][0],space[cd+1][ci][1]-(space[cd+1][ci][3]*map.graphicsWalls[wall-1].darkHeight)/shadowHeightMlt);			
			  pol.addPoint(space[cd+1][ci][0],space[cd+1][ci][1]+space[cd+1][ci][3]);
			  pol.addPoint(space[cd][ci][0],space[cd][ci][1]+space[cd][ci][3]);
			  g2d.fill(pol);
		  }
		}
	}
	
	protected void paintObject(Graphics2D g2d,int cd,int ci) { paintObject(g2d,cd,ci,0); }
	/**
	 * The object's paintItems parameter (default 1) sets the layering: 1 paints floor items after
	 * the object, 2 before it, any other value not at all. Items anchor at the horizontal centre
	 * and bottom of the mid-cell rectangle; posX shifts only the object, for the slide effects.
	 */
	protected void paintObject(Graphics2D g2d,int cd,int ci,int posX)
	{
          byte object=map.getObject(onMapX,onMapY);
          int mode=1;
          if (object>0) mode=map.graphicsObjects[object-1].params.getValueInt("paintItems",mode);
		  if (mode==2) map.mapItems.paintScreenItem(g2d,onMapX,onMapY,space[cd][ci][4]+space[cd][ci][6]/2,space[cd][ci][5]+space[cd][ci][7],cd);
		  if (object>0) map.drawObject(g2d,object,space[cd][ci][4]+posX,space[cd][ci][5],cd,map.rotate(dir+map.getObjectRotation(onMapX,onMapY)));
		  if (mode==1) map.mapItems.paintScreenItem(g2d,onMapX,onMapY,space[cd][ci][4]+space[cd][ci][6]/2,space[cd][ci][5]+space[cd][ci][7],cd);
	}
	/**
	 * The near face at depth cd is skipped for cd 0, which is the screen itself. It uses graphics
	 * index cd-1, so a face at depth d uses index d-1 whether it is drawn here or in paintBack.
	 */
	protected void paintFront(Graphics2D g2d,int cd,int ci)
	{
        byte wall=map.get(onMapX,onMapY,Map.dirWall[dir][0]);
        if (wall!=0 && cd>0 && space[cd][ci][2]>-1)
		{
		  GrWalls what=map.graphicsWalls[wall-1];
		  if (cd<=spaceVisibleY) map.drawFront(g2d,wall,space[cd][ci][0],space[cd][ci][1],cd-1);
		  else if (map.outdoor && what!=null)
		  {
			  g2d.setColor(MyImage.darkColorItSelf);
			  g2d.fillRect(space[cd][ci][0],space[cd][ci][1]-(space[cd][ci][3]*what.darkHeight)/shadowHeightMlt,
			           	   space[cd][ci][2],space[cd][ci][3]*(what.darkHeight+shadowHeightMlt)/shadowHeightMlt); 
		  }
        }
	}
	
	
	
	/**
	 * Grid column ci and depth cd map to the cell
	 * dirCalc[dir][0]*(ci-spaceMiddle)+dirCalc[dir][1]*cd+posX, and likewise for y. All floors go
	 * first, back to front, so no floor covers a wall. Then each row from the back paints the far
	 * walls of all its columns, followed by sides, ceilings, objects and near walls in
	 * paintYOrder.
	 */
	private void paintSceene(Graphics2D g2d)
	{
		long act=new Date().getTime();
		paintBackground(g2d);
		
		// floors
        for (int cd=spaceSizeY-2;cd>=0;cd--)
    	  for (int cin=0;cin<spaceSizeX;cin++)
    	   {	
			  int ci=paintYOrder[cin];
			  onMapX=Map.dirCalc[dir][0]*(ci-spaceMiddle)+Map.dirCalc[dir][1]*cd+posX;  
			  onMapY=Map.dirCalc[dir][2]*(ci-spaceMiddle)+Map.dirCalc[dir][3]*cd+posY;
			  
			  paintFloor(g2d,onMapX,onMapY,cd,ci);
		    }
        // walls, ceilings and objects, row by row from the back
        for (int cd=spaceSizeY-2;cd>=0;cd--)
        {
        for (int cin=0;cin<spaceSizeX;cin++)
        {
           int ci=paintYOrder[cin];
		   onMapX=Map.dirCalc[dir][0]*(ci-spaceMiddle)+Map.dirCalc[dir][1]*cd+posX;  
		   onMapY=Map.dirCalc[dir][2]*(ci-spaceMiddle)+Map.dirCalc[dir][3]*cd+posY;
		 		   
		   if (map.isIn(onMapX,onMapY))
	       { paintBack(g2d,cd,ci);
	       }
        }
        for (int cin=0;cin<spaceSizeX;cin++)
        {
           int ci=paintYOrder[cin];
		   onMapX=Map.dirCalc[dir][0]*(ci-spaceMiddle)+Map.dirCalc[dir][1]*cd+posX;  
		   onMapY=Map.dirCalc[dir][2]*(ci-spaceMiddle)+Map.dirCalc[dir][3]*cd+posY;
		   if (map.isIn(onMapX,onMapY)) 
		   {
			   // Side walls facing the viewer are painted last so they cover the ceiling and the
			   // object: the left wall of right columns, the right wall of left columns. The
			   // object of the player's own cell (depth 0, middle) is left to painMainObject.
			   if (ci>spaceMiddle) { paintRight(g2d,cd,ci); paintCeiling(g2d,onMapX,onMapY,cd,ci);paintObject(g2d,cd,ci);paintLeft(g2d,cd,ci); }
			   else if (ci==spaceMiddle)	{ paintLeft(g2d,cd,ci);paintRight(g2d,cd,ci); paintCeiling(g2d,onMapX,onMapY,cd,ci); if (cd>0) paintObject(g2d,cd,ci); }
	               else { paintLeft(g2d,cd,ci); paintCeiling(g2d,onMapX,onMapY,cd,ci);paintObject(g2d,cd,ci);paintRight(g2d,cd,ci); }  
			   paintFront(g2d,cd,ci);
		   }	 
       }
        }
    
    if (MyImage.debuger)	
    {  long frameMs=new Date().getTime()-act;
       // A zero duration is replaced by 10 ms to avoid a division by zero; the number shown is 800
       // divided by the frame time.
       if (frameMs==0) frameMs=10;	
       g2d.setColor(MyImage.txtHi); g2d.setFont(MyImage.font);
       g2d.drawString("["+posX+","+posY+","+dir+"]",0,10);
       g2d.drawString(""+(800/frameMs)+" fps",0,25);
       g2d.drawString(""+persons.timerDay+" day "+persons.timerMin/MyImage.minInHour+":"+persons.timerMin%MyImage.minInHour ,0,40);
    }	
    }
    
 	public void drawLightFilter(Graphics2D g2d)
	{
       // The overlay alpha is 255-2.5*lightLevel, clamped to 0..255: light 100 gives 5, 40 gives
       // 155, and 0 gives 255, fully black.
       int light=Math.max(0,Math.min(255,(int)Math.round(255-lightLevel*2.5))); 
       g2d.setColor(new Color(0,0,0,light));
       g2d.fill(new Rectangle(0,0,sizex,sizey));
	}

    private void painMainObject(Graphics2D g2,int posy)
	{
    	// The posy argument becomes paintObject's horizontal offset.
    	paintObject(g2,0,spaceMiddle,posy);
	}
    /**
     * Paints the player's own cell object, which paintSceene leaves out so that effects can redraw
     * or shift it.
     */
    public void painMainObject(Graphics2D g2) { paintObject(g2,0,spaceMiddle); }
	//-------------------------------------------------------------------------------------	
    private void paintEffects(Graphics2D target,Graphics g)
    {
      // drawEffect is read and cleared under the object monitor, so each request plays once. Every
      // branch draws its frames straight to g with a moveSpeed wait between them; the final frame,
      // buffer plus the centre object, ends up in buffer2 and on screen.
      int spd=0;
      int aEffect;
      synchronized (this)
      {
    	if (drawEffect==0) return;
    	aEffect=drawEffect; drawEffect=0;
      }
      
      lock();

      // Forward and run steps zoom into the old frame in buffer2. The scale on buffer3's graphics
      // compounds each frame by sqrt[cnt-1]: 5 walking frames grow by 1.107 each, 2 running frames
      // by 1.21.
      if (aEffect==1 || aEffect==deRun)
      {
    	int cnt=speed[spd][0];
    	int ci; double sizer;
    	if (aEffect!=deRun) cnt=speed[spd][1];
    	sizer=sqrt[cnt-1];
    	Graphics2D g2d=(Graphics2D)buffer3.getGraphics();
    	drawLightFilter((Graphics2D)buffer2.getGraphics());
    	for (ci=0;ci<cnt;ci++)
    	{
    	  g2d.translate((int)((sizex-sizex*sizer)/2),(int)((sizey-sizey*sizer)/2));  g2d.scale(sizer,sizer);
          g2d.drawImage(buffer2,0,0,null); 
          g.drawImage(buffer3,pos.x,pos.y,null);
          Main.ticker.waitMilSec(moveSpeed);  
    	}
      }
      if (aEffect==2)
      {
        	// A step back draws the new scene from buffer, first scaled by 1/decr about the centre
        	// and then by a further 1/sqrt[5] on each of the 5 frames.
        	Graphics2D g2d=(Graphics2D)(buffer2.getGraphics());
        	double sizer=1.0/MyImage.decr;
        	g2d.translate((int)((sizex-sizex*sizer)/2),(int)((sizey-sizey*sizer)/2));  g2d.scale(sizer,sizer);
        	int cnt=speed[spd][1];
        	sizer=1.0/sqrt[cnt];
        	for (int ci=0;ci<cnt;ci++)
        	{
        	  g2d.translate((int)((sizex-sizex*sizer)/2),(int)((sizey-sizey*sizer)/2));  g2d.scale(sizer,sizer);
              g2d.drawImage(buffer,0,0,null);  drawLightFilter(g2d);
              g.drawImage(buffer2,pos.x,pos.y,null);
              Main.ticker.waitMilSec(moveSpeed);  
        	}
      }
      // Left turns and left slides copy the old frame to buffer3; over 2 frames the old image
      // moves right by sizex/4 per frame while the new scene fills the clipped strip on the left.
      if (aEffect==3 || aEffect==5)
      {
    	((Graphics2D)buffer3.getGraphics()).drawImage(buffer2,0,0,null);
    	Graphics2D g2d=(Graphics2D)(buffer2.getGraphics());
    	int ci,cnt=speed[spd][2],sizer=sizex/(cnt+1);
    	for (ci=1;ci<cnt;ci++)
    	{
          g2d.drawImage(buffer3,sizer*ci-(sizex-basicw)/2,0,null);
          g2d.setClip(new Rectangle(0,0,sizer*ci,sizey));
          
          g2d.drawImage(buffer,sizer*ci-sizex+(sizex-basicw)/2,0,null);
          if (aEffect==5) painMainObject(g2d,sizer*ci-sizex+(sizex-basicw)/2);
          g2d.setClip(null);  drawLightFilter(g2d);
          g.drawImage(buffer2,pos.x,pos.y,null);
          Main.ticker.waitMilSec(moveSpeed);  
    	}
      }
      // Right turns and right slides count ci down, so the old image shrinks into the left strip
      // while the new scene takes over from the right.
      if (aEffect==4 || aEffect==6)
      {
      	((Graphics2D)buffer3.getGraphics()).drawImage(buffer2,0,0,null);
      	Graphics2D g2d=(Graphics2D)(buffer2.getGraphics());
      	int ci,cnt=speed[spd][2],sizer=sizex/(cnt+1);
      	for (ci=cnt-1;ci>0;ci--)
      	{
      	  g2d.drawImage(buffer,sizer*ci-(sizex-basicw)/2,0,null);
          g2d.setClip(new Rectangle(0,0,sizer*ci,sizey));
          
          g2d.drawImage(buffer3,sizer*ci-sizex+(sizex-basicw)/2,0,null);
          g2d.setClip(null);
          if (aEffect==6) painMainObject(g2d,sizer*ci-(sizex-basicw)/2); drawLightFilter(g2d);
          g.drawImage(buffer2,pos.x,pos.y,null);
          Main.ticker.waitMilSec(moveSpeed);  
        }    
      }
      Graphics2D g2d=(Graphics2D)(buffer2.getGraphics());
	  g2d.drawImage(buffer,0,0,null); painMainObject(g2d);
      getGraphics().drawImage(buffer2,pos.x,pos.y,null);
      unlock();
    }
     
	public void paint(Graphics2D g)
	{
		// Rebuilds only when repaint marked the buffer stale, then copies it to g; while resting,
		// a black overlay with alpha 120 covers the view.
		if (repaintBuffer)	{ paintBuffer(); repaintBuffer=false; }  		
		g.drawImage(buffer,pos.x,pos.y,null);
		
		if (rest!=null)  // darken while resting
		{
           g.setColor(new Color(0,0,0,120));
		   g.fill(pos);
		}
	}

	public synchronized void paintBuffer()
	{   if (MyImage.layers.tracker) return; lock(); MyImage.layers.tracker=true;
		Graphics2D g2d=(Graphics2D)(buffer.getGraphics());
		if (MyImage.paintDrat) paintDrat(g2d);
		else 		{
			paintSceene(g2d);
		
		    paintEffects(g2d,getActiveGraphics());
		}
		((Graphics2D)(buffer2.getGraphics())).drawImage(buffer,0,0,null);
		
		painMainObject(g2d); drawLightFilter(g2d);
		MyImage.layers.tracker=false;
		unlock();
	}
	
	public void paintEffect(int kind,Image img,Point from,Point to,boolean there)
	{   if (kind!=Spell.efFlash && img==null) return;
		Graphics2D g2d=(Graphics2D)(buffer.getGraphics());
		Graphics2D g=getActiveGraphics();
		boolean fMode=MyImage.fightMode();
		int ci,ci2,count=13; 
		float scale=1;
		Point iSize=new Point();
		if (img!=null)	iSize=new Point(img.getWidth(null)/2,img.getHeight(null)/2);
		
		if (there^from.x>to.x)  img=MyImage.dImage.fastTransformImage(img,"M",false);
				
		// A falling effect starts straight above the target, half the image height above the top
		// edge.
		if (kind==Spell.efFall) { from.x=to.x; from.y=-img.getHeight(null)/2; }  
		  
		for (ci2=0;ci2<count;ci2++)
		{
		  ci=ci2; if (there) ci=count-1-ci2;
		  if (MyImage.dance!=null) g2d.drawImage(buffer3,0,0,null);
		  else { g2d.drawImage(buffer2,0,0,null); painMainObject(g2d); }
		  
		  if (fMode) fight.paint(g2d);
		  
		  if (kind==Spell.efFlash)
		  {
			// Flash: white whose alpha falls as ci grows; frame 0 is opaque, frame 12 has alpha
			// 255-235=20.
			int intensity=(ci*255/count);
			Color c=new Color(255,255,255,255-intensity);
			g2d.setColor(c);
			g2d.fillRect(0,0,buffer.getWidth(),buffer.getHeight());
		  }
		  else if (kind==Spell.efMove)
		  {
			// Move: the scale grows from 1 to 1+12/6=3, since count/2 is 6 in integer division.
			// Drawing at 1/scale shrinks the image, while positions multiplied by scale stay on
			// the from-to line in screen pixels; the later scale call undoes the transform.
			scale=1+(float)ci/(count/2);
			g2d.scale(1/scale,1/scale);
		    if (there) g2d.drawImage(img,Math.round(scale*((from.x-to.x)*ci/count+to.x)-iSize.x),
		    		                      Math.round(scale*((from.y-to.y)*ci/count+to.y)-iSize.y),null);
		    else
		    g2d.drawImage(img,Math.round(scale*((to.x-from.x)*ci/count+from.x)-iSize.x),
	                          Math.round(scale*((to.y-from.y)*ci/count+from.y)-iSize.y),null);
		    g2d.scale(scale,scale);
		  }
		  else { g2d.drawImage(img,Math.round((to.x-from.x)*ci*ci/(count*count)+from.x-iSize.x),
	                               Math.round((to.y-from.y)*ci*ci/(count*count)+from.y-iSize.y),null); }
		   
		  if (!MyImage.fightMode()) drawLightFilter(g2d);
		  // Each frame goes straight to the active graphics with effectSpeed ms between frames;
		  // the final repaint restores the normal view.
		  g.drawImage(buffer,pos.x,pos.y,null); 
		  Main.ticker.waitMilSec(effectSpeed);
		}
		repaint();
	}
	
	public void paintDrat(Graphics g)
	{
		// Wire-frame version of the same grid: gray backdrop, ceilings and floors filled black,
		// walls outlined in red. It leaves the frame in buffer and buffer2 and clears drawEffect
		// and navButton, so no transition follows it.
		Graphics2D g2d=(Graphics2D)(buffer.getGraphics());
        g2d.setColor(Color.gray);
        g2d.fill(new Rectangle(0,0,sizex,sizey));
        g2d.setColor(Color.black);

        for (int cd=spaceSizeY-2;cd>=0;cd--)
        	  for (int ci=spaceSizeX-1;ci>=0;ci--)
        	  {
            	int onMapX=Map.dirCalc[dir][0]*(ci-spaceMiddle)+Map.dirCalc[dir][1]*cd+posX;  
       	        int onMapY=Map.dirCalc[dir][2]*(ci-spaceMiddle)+Map.dirCalc[dir][3]*cd+posY;
       	        
       	      if (map.isIn(onMapX,onMapY) && space[cd+1][ci][2]>-1)
          	  {
       	      if (map.getCeiling(onMapX,onMapY)!=0)
       	      {
       	       Polygon pol=new Polygon();
   	     	   pol.addPoint(space[cd+1][ci][0],space[cd+1][ci][1]);
   	     	   pol.addPoint(space[cd][ci][0],space[cd][ci][1]);
   	     	   pol.addPoint(space[cd][ci][0]+space[cd][spaceMiddle+1][2],
   	     			        space[cd][ci][1]);
   	     	   pol.addPoint(space[cd+1][ci][0]+space[cd+1][spaceMiddle+1][2],
   	     			        space[cd+1][ci][1]);
   	     	    g2d.setClip(pol);
   	        	g2d.fill(pol); 
   	        	g2d.setClip(null);
   	       }
       	      if (map.getFloor(onMapX,onMapY)!=0)
     	       {
     	        Polygon pol=new Polygon();
     	     	pol.addPoint(space[cd+1][ci][0],space[cd+1][ci][1]+space[cd+1][ci][3]);
     	     	pol.addPoint(space[cd][ci][0],space[cd][ci][1]+space[cd][ci][3]);
     	     	pol.addPoint(space[cd][ci][0]+space[cd][spaceMiddle][2],
   	                	     space[cd][ci][1]+space[cd][ci][3]);
   	                pol.addPoint(space[cd+1][ci][0]+space[cd+1][spaceMiddle][2],
   	                	     space[cd+1][ci][1]+space[cd+1][ci][3]);
   	                 g2d.setClip(pol);
     	     	 g2d.fill(pol); 
     	         g2d.setClip(null);
     	       }
           }

        } 
        // This pass includes the farthest row, which gets only near-face outlines, because its far
        // face would need row spaceSizeY.
        for (int cd=spaceSizeY-1;cd>=0;cd--)
      	  for (int ci=spaceSizeX-1;ci>=0;ci--)  
      	  {
         	int onMapX=Map.dirCalc[dir][0]*(ci-spaceMiddle)+Map.dirCalc[dir][1]*cd+posX;  
      	    int onMapY=Map.dirCalc[dir][2]*(ci-spaceMiddle)+Map.dirCalc[dir][3]*cd+posY;
      	      	    
      	    if (map.isIn(onMapX,onMapY))
      	    {
   	    	if (cd<spaceSizeY-1)
   	    	{
   	    		if (map.get(onMapX,onMapY,Map.dirWall[dir][2])!=0 && space[cd+1][ci][2]>-1)
   	        	g2d.draw(new Rectangle(space[cd+1][ci][0],space[cd+1][ci][1],
   	        			            	 space[cd+1][ci][2],space[cd+1][ci][3]));
   	    		
   	    		if (map.get(onMapX,onMapY,Map.dirWall[dir][1])!=0 && space[cd+1][ci][2]>-1 && (ci==0 || space[cd+1][ci-1][2]>-1))
   	    		{
   	    		  Polygon pol=new Polygon();
                  pol.addPoint(space[cd][ci][0],space[cd][ci][1]); pol.addPoint(space[cd+1][ci][0],space[cd+1][ci][1]);
                  pol.addPoint(space[cd+1][ci][0],space[cd+1][ci][1]+space[cd+1][ci][3]);
                  pol.addPoint(space[cd][ci][0],space[cd][ci][1]+space[cd][ci][3]); 
                  g2d.setClip(pol);
                  g2d.setColor(Color.red); g2d.draw(pol); g2d.setClip(null);
   	    		}   
   	    		if (ci<spaceSizeX-1)
   	    		if (map.get(onMapX,onMapY,Map.dirWall[dir][3])!=0 && space[cd+1][ci][2]>-1 && (ci==spaceSizeX-1 || space[cd+1][ci+1][2]>-1))
                {
            	  g2d.setColor(Color.red);
                  Polygon pol=new Polygon();
   	    		  pol.addPoint(space[cd][ci+1][0],space[cd][ci+1][1]); pol.addPoint(space[cd+1][ci+1][0],space[cd+1][ci+1][1]);
                  pol.addPoint(space[cd+1][ci+1][0],space[cd+1][ci+1][1]+space[cd+1][ci+1][3]);
                  pol.addPoint(space[cd][ci+1][0],space[cd][ci+1][1]+space[cd][ci+1][3]); 
                  g2d.setClip(pol);
                  g2d.setColor(Color.red); g2d.draw(pol); g2d.setClip(null);
                }   
   	         }
      	     g2d.setColor(Color.red);
      	    if (map.get(onMapX,onMapY,Map.dirWall[dir][0])!=0 && cd>0 && space[cd][ci][2]>-1)
         	        	g2d.draw(new Rectangle(space[cd][ci][0],space[cd][ci][1],
       	        		                                          space[cd][ci][2],space[cd][ci][3]));
      	     }
         	   }
        g.drawImage(buffer,pos.x,pos.y,null);
        ((Graphics2D)buffer2.getGraphics()).drawImage(buffer,0,0,null);
        drawEffect=0;
        navButton=0;
	}
	
    //---------------------------------------------------------------------
	
	public void changeToMapNoEvents(String name,String savesDir)
	{
		// Bare names become MyImage.gamePath+"maps/"+name+".map". The current map's changes are
		// saved first unless its data is still Map.emptyData, compared by reference. Saved changes
		// are applied only after a successful load; a failed load just reports an error. No events
		// fire and the party does not move.
		MyImage.showAbout();
		if (!name.toLowerCase().endsWith(".map")) name=MyImage.gamePath+"maps/"+name+".map";
		if (map.data!=Map.emptyData) map.saveMapChanges(savesDir); 
		
		if (map.loadMap(name)) map.loadMapChanges(savesDir);
		else MyImage.message("Error loading map "+name+"!",1);
		
		mapping.changeLevelTo(map);
		MyImage.hideAbout();
	}
	
	public void changeToMap(String name,String savesDir,int x,int y,int dir)
	{   MyImage.showAbout();
		// The lock is held while map, facing and position change. lastPosX is cleared after moveTo
		// so canGoBack cannot lead into the old map's coordinates. The queued 'onMapEnter' and
		// 'onAfterEnter' events run only after unlock.
		lock();
		changeToMapNoEvents(name,savesDir);
		this.dir=dir%4;
		moveTo(x,y,0);
		lastPosX=-1;   // reset 
		
		LangRun.ComLayer layer=MyImage.run.newLayer();
		map.addEvent("onMapEnter",-1,-1,layer);  // called in map from file on -1:-1 
		map.addEvent("onAfterEnter",x,y,layer);
		MyImage.dImage.clearCache();
		MyImage.printMemory();
		
		MyImage.hideAbout();
		
		unlock();
		layer.exec();
	}
	
	
	public void changeMap(String name,int x,int y,int dir)
	{  
		// 'onMapExit' events are queued ahead of the switch itself, a script line in the same
		// layer built by splicing the arguments and MyImage.tempSaveDir into its text.
		LangRun.ComLayer layer=MyImage.run.newLayer();
		map.addEvent("onMapExit",-1,-1,layer);
		layer.add("internal","map:changeToMap('"+name+"','"+MyImage.tempSaveDir+"',"+x+","+y+","+dir+");",layer); 
		layer.exec();
		
	}
	//--------------------------------------------------------------
	
	public void initLoadGame(String savesDir)
	{
	    // Restores the map, its saved changes, the defined NPCs and the automap level before the
	    // position, then takes DIR, X and Y from the party parameters; moveTo fires no events but
	    // refreshes light, items and automap.
	    map.loadMap(persons.params.getValue("MAP"));
		map.loadMapChanges(savesDir);
		npcs.initFromDefined(MyImage.gamePath+"maps/defined.npcs");
		mapping.changeLevelTo(map);
		
		dir=persons.params.getValueInt("DIR");
		moveTo(persons.params.getValueInt("X"),persons.params.getValueInt("Y"),0);
		MyImage.message("Game loaded.",2);
	}
	
	//----------- clicking events
	public int onClick(Event e)
	{ 
        // Handles presses inside the view and ignores releases. op is the click relative to the
        // mid-cell point of the player's cell. Tests run in order and return on the first hit:
        // items (mode 1), map side 6 with op, items (mode 2), the floor trapezoid (4, or dropping
        // a held item), the ceiling trapezoid (5), left of the depth-1 face (rotate(dir-1)), right
        // of it (rotate(dir+1), x relative to its right edge), then the face itself.
        Point p=toLocal(e.getPoint());
        int res=0;
        
        if (pos.contains(p) && !e.up)  
        {
          String what="Click";
          Point op=toLocal(e.getPoint());
          op.x-=space[0][spaceMiddle][4]; op.y-=space[0][spaceMiddle][5];
          
          int mode=1;
          // A held item turns the click into 'Use&Click' and keeps mode 1, so items are tested
          // first.
          if (persons.sel.inventory.inHand!=null) {  MyImage.selectedItem=persons.sel.inventory.inHand; what="Use&Click"; }
          else 
          {
           // onMapX and onMapY still hold the player's own cell from the last scene pass.
           byte object=map.getObject(onMapX,onMapY);
           if (object>0) mode=map.graphicsObjects[object-1].params.getValueInt("paintItems",mode);
          }
          
          if (mode==1 && map.mapItems.getClickedItem(p,posX,posY,space[0][spaceMiddle][4]+space[0][spaceMiddle][6]/2,space[0][spaceMiddle][5]+space[0][spaceMiddle][7],0,e.isMouseLeft())) 
          return Visual.cmdInvChanged;
          
	      res=map.onClickView(posX,posY,dir,6,op,what);
	      if (res!=0) return res;
          if (mode==2 && map.mapItems.getClickedItem(p,posX,posY,space[0][spaceMiddle][4]+space[0][spaceMiddle][6]/2,space[0][spaceMiddle][5]+space[0][spaceMiddle][7],0,e.isMouseLeft())) 
          return Visual.cmdInvChanged;
          
          //it is next or front ?
          Polygon pol=new Polygon();
          pol.addPoint(space[1][spaceMiddle][0],space[1][spaceMiddle][1]+space[1][spaceMiddle][3]);
          pol.addPoint(space[0][spaceMiddle][0],space[0][spaceMiddle][1]+space[0][spaceMiddle][3]);
          pol.addPoint(space[0][spaceMiddle][0]+space[0][spaceMiddle][2],
        		       space[0][spaceMiddle][1]+space[0][spaceMiddle][3]);
          pol.addPoint(space[1][spaceMiddle][0]+space[1][spaceMiddle][2],
     			       space[1][spaceMiddle][1]+space[1][spaceMiddle][3]);  
          if (pol.contains(p)) 
          {
      		if (persons.sel.inventory.inHand!=null) { map.mapItems.drop(); return Visual.cmdInvChanged; }
      		return map.onClickView(posX,posY,dir,4,p,what);  // floor
          }

          pol=new Polygon();
          pol.addPoint(space[1][spaceMiddle][0],space[1][spaceMiddle][1]);
          pol.addPoint(space[0][spaceMiddle][0],space[0][spaceMiddle][1]);
          pol.addPoint(space[0][spaceMiddle][0]+space[0][spaceMiddle][2],
        		       space[0][spaceMiddle][1]);
          pol.addPoint(space[1][spaceMiddle][0]+space[1][spaceMiddle][2],
     			       space[1][spaceMiddle][1]);  
          if (pol.contains(p)) {   return map.onClickView(posX,posY,dir,5,p,what);  // ceiling    
          }
          //left or right
          if (p.x<=space[1][spaceMiddle][0]) return map.onClickView(posX,posY,dir,map.rotate(dir-1),p,what);  // go to left
                                                                       
          int cx=(space[1][spaceMiddle][0]+space[1][spaceMiddle][2]); 
          if (p.x>cx) return map.onClickView(posX,posY,dir,map.rotate(dir+1),new Point(p.x-cx,p.y),what);  // go to right
        
          cx=(space[1][spaceMiddle][0]);
          if (p.x>cx) return map.onClickView(posX,posY,dir,dir,new Point(p.x-cx,p.y-space[1][spaceMiddle][1]),what);  // front 
    
        }
        return 0;
	}
	
	//----------------------basic actions on persons
    public Item tryDropItem(Item item) { return tryDropItem(item,0); } 
    public Item tryDropItem(Item item,int count) // returns what was droped and not, this mean cancelDrop remains the old
    {
       // Splits a stack when count is above 0 and below the stack size: the original keeps the
       // rest and a copy with count is returned, so a stack of 5 with count 2 keeps 3 and returns
       // 2. Otherwise the whole item is offered to the party, the floor items and the fight, in
       // that order, stopping at the first that accepts; the item is returned either way.
       int newCount=item.getParamInt("count",1)-count;
   	   if (count>0 && newCount>0)
       { item.setParam("count",""+newCount);
         Item res=new Item(item); res.params.setValueInt("count",count);
     	 return res; 
       } 
       
   	   if (persons.tryDropItem(item)) return item;
       if (map.mapItems.tryDropItem(item)) return item;
       if (fight.tryDropItem(item)) return item;
       return item;
    }
	
}
