package lorbetia.visual;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;

/**
 * Visual can be added to other visuals (children) and receive messages.
 * Generally, commands are sent to the top at the chain, and are passed down;
 * visuals are responsible to cancel or preprocess commands as required.
 */
public class Visual {

  public static int cmdDone = -1;
  public static int cmdNone = 0;
  public static int cmdOk = 1;
  public static int cmdClose = 2;
  public static int cmdCancel = 3;
  public static int cmdNext = 4;
  public static int cmdPrev = 5;
  public static int cmdYes = 6;
  public static int cmdNo = 7;
  public static int cmdInternal = 20;
  public static int cmdModalClosed = cmdInternal + 4;
  public static int cmdScrollerChanged = cmdInternal + 5;
  public static int cmdListChanged = cmdInternal + 6;
  public static int cmdListClicked = cmdInternal + 7;

  public static int cmdCast = 30;
  public static int cmdSearch = 31;
  public static int cmdRest = 32;
  public static int cmdUse = 33;
  public static int cmdMap = 34;
  public static int cmdNotes = 35;
  public static int cmdMenu = 36;
  public static int cmdQLoad = 37;
  public static int cmdQSave = 38;

  public static int cmdUser1 = 39;
  public static int cmdUser2 = 40;
  public static int cmdUser3 = 41;

  public static int cmdUp = 42;
  public static int cmdDown = 43;
  public static int cmdRight = 44;
  public static int cmdLeft = 45;
  public static int cmdRotRight = 46;
  public static int cmdRotLeft = 47;
  public static int cmdAssay = 48;
  public static int cmdEndAssay = 49;
  
  public static int cmdDrop = 50;
  public static int cmdWait = 51;
  public static int cmdGain = 52;
  public static int cmdCombine = 53;
  
  public static int cmdIntPrev = 60;
  public static int cmdIntNext = 61;
  public static int cmdParamChaged = 62;
  public static int cmdRldMap = 63;
  public static int cmdRldGr = 64;

  public static int cmdPersFirst  = 400;
  public static int cmdPersLast   = 420;
  public static int cmdPersonChanged = 421;
  
  /**
   * Derived ids: 430, power range 431..440, left range 450..460.
   */
  public static int cmdSpellChanged   = cmdPersLast + 10;
  public static int cmdSpellPwrFirst  = cmdSpellChanged + 1;
  public static int cmdSpellPwrLast   = cmdSpellChanged + 10;

  public static int cmdPersLeftFirst  = cmdSpellPwrLast + 10;
  public static int cmdPersLeftLast   = cmdPersLeftFirst+ 10;
  
  public static int cmdNPCFlat = 500;
  public static int cmdNPCTalk = 501;
  public static int cmdNPCFight = 502;
  public static int cmdNPCTrade = 503;
  public static int cmdNPCGuild = 504;
  public static int cmdNPCAbility = 505;
  
  public static int cmdNPCSay = 510;
  public static int cmdNPCGive = 511;
  
  public static int cmdClickedDancer = 590;
  
  public static int cmdFirst = 600;
  public static int cmdFAttack = 600;
  public static int cmdFCast = 601;
  public static int cmdFInv = 602;
  public static int cmdFUse = 603;
  public static int cmdFMove = 604;
  public static int cmdFRun = 605;
  public static int cmdFHide = 606;
  public static int cmdFWait = 607;
  public static int cmdFRest = 608;
  public static int cmdFOthers = 610;
  public static int cmdLast = 619;
  
  public static int cmdFStart = 620; // start the fight
  public static int cmdFQuit = 621;
  public static int cmdFBack = 622;
  public static int cmdFChange = 623;
  public static int cmdFSpecial = 624;
  public static int cmdFRound = 625;
  public static int cmdFAbility = 626;

  public static int cmdInventory = 900;
  public static int cmdInvChanged = 901;

  //provide alignment info
  public static int acTop		= 1;
  public static int acLeft	= 2;
  public static int acRight	= 4;
  public static int acBottom	= 8;
  /**
   * Defaults to 3, anchored to the left and top.
   */
  public int anchor = acLeft | acTop;
	
  public Buttons controls = null; //Buttons to be processed if this control is not hit.
  public Rectangle pos; //positions relative to owner
  public Visual owner; //receiver when sending command, visual for coordinates calculation.
  public boolean visible = true; //is button/graphical item/container visible?
  public boolean visibleFlag = true; // disable visibility prohibition

  public boolean canPaint() {
	  // Needs both flags set and an owner; a visual without an owner is never painted.
	  if (visible && visibleFlag && owner != null) return true; else return false;
  }

  public Visual() {
  }

  public Visual(Rectangle p) {
    setPos(p);
  }

  public void setOwner(Visual owner) {
    this.owner = owner;
  }

  /**
   * Initializes parameters by default.
   */
  public void initControls() {
    // Only creates Buttons once; repeat calls keep the existing set.
    if (controls == null) controls = new Buttons(this);
  }

  /**
   * Re-copies the current pos, mainly to fire resized() again.
   */
  public void setPos() { setPos(pos); }

  public void setPos(Rectangle p) {
    // The rectangle is copied, so later changes by the caller do not move this visual. Null gives
    // an empty rectangle at (0,0). Every call triggers resized().
    if (p == null) pos = new Rectangle();
    else pos = new Rectangle(p);
    resized();
  }

  public void repaint() {
	  if (owner != null) owner.repaint();
  }

  /**
   * Renders the object. Calls paint(g) with direct graphics.
   * Invoked by system when object needs to be updated. Should not be used for direct
   * invocation. Overrided method should call super.paint last.
   */
  public void paint() {
    paint(getActiveGraphics());
  }

  /**
   * Renders the object. Zero in drawing coordinates maps to object's upper-left corner.
   * Invoked internally by tree of visuals. Overrided method should call super.paint last to
   * process children controls.
   *
   * @param g Graphics parameters, drawing clipping set according to active frames, graphics
   *          offset set according to object position; clipping area cleared with background color.
   */
  public void paint(Graphics2D g) {
    if (controls != null) controls.paint(g);
  }

  /**
   * User event. If overrided, standard processing by children can be replaced with custom one.
   * Checks the condition and returns command id if reaction is needed.
   * Should call super.onClick last to allow children buttons with processing default command
   * id of this button.
   *
   * @param e Event parameters. Event parameters occurred by tree of visuals;
   *          event coordinates are mapped to object's (containing this visual) coordinates.
   * @return cmdNone if no action to be taken, command id if action needed.
   */
  public int onClick(Event e) {
    return cmdNone;
  }

  public int onKey(Event e) {
    return cmdNone;
  }

  /**
   * Overrided method should call super.onEvent first in case it does not handles it, because
   * some Visuals support keyboard by default
   * @param e Event
   * @return cmdNone or standard command
   */
  public int onEvent(Event e) {
    int res = 0;
    // res starts at 0, so the own handler always runs. Keys go to onKey, everything else to
    // onClick.
    if (res == 0) {
      if (e.isKeyEvent()) {
        res = onKey(e);
      } else {
        res = onClick(e);
      }
    }
    // Child controls see the event only when this visual returned 0 (cmdNone).
    if (res == 0 && controls != null) res = controls.onEvent(e);
    return res;
  }

  /**
   * Overrided method should call super.onCommand last to allow children processing its
   * command before parent one.
   */
  public int onCommand(int com, Object sender) {
    // Without controls the command is returned unchanged.
    if (controls != null) return controls.onCommand(com, sender);
    return com;
  }

  /**
   * True if the point, given in owner's coordinates, lies within this visual.
   */
  public boolean contains(Point p) {
    return pos.contains(p);
  }

  /**
   * Maps point coordinates to coordinates of visual. Maps coordinates on surface containing visual to
   * visual's local space
   */
  public Point toLocal(Point p) {
    return toLocal(p.x, p.y);
  }

  public Point toLocal(int x, int y) {

	// Negating in and out turns the upward sum into a subtraction. With this visual and its owners
	// offset by (30,40) in total, the point (100,100) gives toGlobal(-100,-100) = (-70,-60),
	// returned as (70,60).
	Point p = toGlobal(-x, -y);
    p.x = -p.x;
    p.y = -p.y;
    return p;
  }

  // same as toGlobal(0, 0)
  public Point toGlobal(){
	  return toGlobal(0, 0);
  }

  /**
   * Maps local point to global coordinates by walking up the chain of owners.
   * @param x local x
   * @param y local y
   * @return new point with global coordinates
   */
  public Point toGlobal(int x, int y) {
    // Adds this visual's offset and every owner's offset up to the root. A child at (10,5) in an
    // owner at (100,50) under a root at (0,0) maps (2,3) to (112,58).
    Point p = new Point(x + pos.x, y + pos.y);
    if (owner != null) p=owner.toGlobal(p.x, p.y);
    return p;
  }

  public Rectangle getGlobalPos(Rectangle pos){
	  	// Only the size of the given rectangle is kept. The location is always this visual's
	  	// global origin, so the rectangle's own x and y are dropped.
	  	Point p = toGlobal(0,0);
	    Rectangle r = new Rectangle(pos);
	    r.setLocation(p.x, p.y);
	    return r;
  }
  
  public Rectangle getGlobalPos(){
	  	return getGlobalPos(pos);
  }

  public Point getGlobal(){
	  	Rectangle r = getGlobalPos(this.pos);
	    return new Point(r.x, r.y);
  }


  public Point toGlobal(Point p) {
    return toGlobal(p.x, p.y);
  }


  public Rectangle toGlobal(Rectangle r) {
    Point p = toGlobal(r.x, r.y);
    r = new Rectangle(r);
    r.setLocation(p.x, p.y);
    return r;
  }

  /**
   * Returns global coordinates of object's left.
   * Actually, used to transfer calls to object's parents.
   */
  public int getPosX() {
    return toGlobal(0, 0).x;
  }

  /**
   * Returns global coordinates of object's top.
   */
  public int getPosY() {
    return toGlobal(0, 0).y;
  }

  // same as toGlobal(0,0);
  public Point getPos() {
    return toGlobal(0, 0);
  }

  public Rectangle getCentered(Rectangle r) {
    r = new Rectangle(r);
    // Centers r within this visual's own size, with integer division. For a 200x100 visual and a
    // 50x20 rectangle the result is at (75,40).
    r.x = (pos.width - r.width) / 2;
    r.y = (pos.height - r.height) / 2;
	return r;
  }

  /**
   * Processes the command locally if sent by this visual, then passes it to owner.
   * If owner is null, command not processed further.
   * @param cmd command
   * @return return of owner.sendCommand(cmd)
   */
  public int sendCommand(int cmd){
	  return sendCommand(cmd, this);
  }

  public int sendCommand(int cmd, Object who) {
    // Only the visual that started the command runs onCommand on it; each owner just forwards the
    // possibly changed id upward.
    if (who==this) cmd = onCommand(cmd, who);
    if (owner != null) return owner.sendCommand(cmd, who);
    // A visual with no owner returns cmdNone even after handling its own command.
    return cmdNone;
  }

  public void lock(){
	  if (owner != null) owner.lock();
  }

  public int getLock(){
	  // The top of the owner chain reports 0 unless it overrides this.
	  if (owner != null) return owner.getLock();
	  return 0;
  }

  public void unlock(){
	  if (owner != null) owner.unlock();
  }
  
  /**
   * Returns the owner's surface graphics.
   */
  public Graphics2D getGraphics(){
	  // Needs a non-null owner; only the requests travel up the owner chain.
	  return owner.getGraphics();
  }

  public Graphics2D getActiveGraphics(){
	  return Layers.getDirectGraphicsTranslated();
  }

  public boolean show() {
    // Already visible: returns false and skips resized() and repaint().
    if (visible) return false;
    visible = true;
    resized();
    repaint();
	return true;
  }

  public boolean hide() {
    // Already hidden: returns false and skips resized() and repaint().
    if (!visible) return false;
    visible = false;
    resized();
    repaint();
	return true;
  }
  
  public boolean setVisible(boolean vis){
	  if (vis) return show();
	  return hide();
  }

  public void center() {
    if (owner != null) {
      // Uses the owner's size. pos is replaced without calling resized().
      pos = owner.getCentered(pos);
      repaint();
    }
  }

  public void insertTo(Visual owner){
	  this.owner = owner;
  }

  void drawRectangle(Graphics2D where, Rectangle posi, Color lc, Color dc){
    // posi is in the owner's coordinates and is shifted by the owner's global origin. The far
    // edges are at width - 1 and height - 1, so with width 10 and x1 = 0 the outline ends at 9,
    // inside the rectangle. The top and left edges get lc, the bottom and right edges get dc.
    int x1 = posi.x+owner.getPosX();
    int y1 = posi.y+owner.getPosY();
    int x2 = x1 + posi.width - 1;
    int y2 = y1 + posi.height - 1;
	where.setColor(lc);
	where.drawLine(x1,y1,x2,y1);
	where.drawLine(x1,y1,x1,y2);
	where.setColor(dc);
	where.drawLine(x2,y2,x2,y1);
	where.drawLine(x2,y2,x1,y2);
  }

  /**
   * Is called by setPos(), show() and hide(). Overrided method should call super.resized last.
   */
  public void resized() {
  }

  // can be used by container's paint() to get paint(Graphics2D g)
  final void paintIfCan(Graphics2D g){
	  if (canPaint()) paint(g);
  }

}
