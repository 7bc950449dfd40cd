/*
 * Runs a turn-based battle between the party and up to four lines of monsters, drawn as a layer
 * over the map view. setUpFight builds the monster lines from a MapMonster and runs a script layer
 * that starts with the start-of-fight events; setUpFightIfOk then shows the layer and opens the
 * first round. In each round the player picks an action per person through onCommand and next.
 * startFight orders every acting being into fightList by speed and queues script steps for each
 * entry. endFight then pays rewards, handles a flight or a wiped party, or starts another round,
 * and finishFight tears down the shared state, including MyImage.dance.
 */
package lorbetia;

import lorbetia.gui.Dance;
import lorbetia.gui.ShortParamPainter;
import lorbetia.lang.LangRun;
import lorbetia.system.Beeing;
import lorbetia.system.Item;
import lorbetia.system.Main;
import lorbetia.system.MapMonster;
import lorbetia.system.Person;
import lorbetia.system.Persons;
import lorbetia.system.Spell;
import lorbetia.system.Spells;
import lorbetia.visual.Buttons;
import lorbetia.visual.Event;
import lorbetia.visual.Layer;
import lorbetia.visual.Visual;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;

/*
 *  View with information about fight situation
 */

public class Fight extends Layer{

  /**
   * Number of monster lines; the monster arrays, the mini map rows and the line-compaction loops
   * are all sized by it.
   */
  static public int maxLines = 4;
  /**
   * paintMap also reads this many slots from persons.person, three per row.
   */
  static public int maxCount = 6; /* maximum players in party */

  /**
   * Set true by startRound while actions are chosen and false by startFight while they run;
   * onEvent ignores input and paintMap switches highlight colours when it is false.
   */
  public boolean started = false;


  /**
   * Action codes run from 1 to 9, and acLast equals acRest; onCommand maps a button to res -
   * Visual.cmdFirst + acFirst, so Visual.cmdFirst becomes acAttack.
   */
  static int acFirst = 1;
  static int acAttack = acFirst+0;
  static int acCast = acFirst+1;
  static int acInv = acFirst+2;
  static int acUse = acFirst+3;
  static int acMove = acFirst+4;
  static int acRun = acFirst+5;
  static int acHide = acFirst+6;
  static int acWait = acFirst+7;
  static int acRest = acFirst+8;
  static int acLast = acFirst+8;

  /**
   * Index of the next fightList entry that nextFight will run; startFight resets it to 0.
   */
  public int currentFight; // fight ticker (for set next fight)
  /**
   * Local rectangles that setPos recomputes: mess holds monsterInfo and schem holds the mini map.
   */
  public Rectangle mess, schem;
  /**
   * Selected person index saved in setUpPersons and restored in finishFight if that person can
   * still act.
   */
  public int personsSel;
  /**
   * Set in setPerson to the current person's target line, moved back to the nearest line with a
   * living monster.
   */
  public int targeted = 0; // ID of targeted line


  public Person actual; // actual Person
  /**
   * Must be set before my.setUp, because addEvents adds its events first; finishFight also updates
   * its spawn counters.
   */
  public MapMonster sourceOfAttack = null;
  /**
   * Created by setUpFight, rebuilt by buildFightList each round and set to null by finishFight;
   * nextFight checks for null.
   */
  public ArrayList fightList;  // list of beings for fight
  /**
   * Items go onto the map only when the fight is won, that is when finishFight is neither a kill
   * nor a flight.
   */
  public ArrayList thrownItems = new ArrayList(); // list of items, which have been dropped during the fight
  public FightMonsters my = new FightMonsters(); // list of monsters for fight
  public Persons persons; // list of persons in fight
  public View view; // our view


  public boolean endRunEvents = false;  // execute AfterEnter events when the fight is over and someone is alive
  public Beeing who = null; // actual beeing for fight
  /**
   * Recreated by each setPos call; it shows the parameters of the being passed to setTargetBeeing.
   */
  public ShortParamPainter monsterInfo;

  /**
   * Static, so all Fight instances share it; startRound clears it, and paintMap uses it to mark
   * its target in magenta while the round runs.
   */
  static Beeing prev = null; // beeing which acted last


  // creates fight view
  public Fight( View view ) {
    // The layer is the view's rectangle made 47 px taller; setUpFight later moves it to the
    // navigator's position through setPos.
    super(new Rectangle(view.pos.x, view.pos.y, view.pos.width, view.pos.height+47) );
    this.view =view;
  }


  // lines of monsters in the fight
  public class FightMonsters {

    /**
     * Index 0 is the front line, since startRound moves living lines forward and several retargets
     * use monsters[0].get(0); entries are null before setUp and after clear.
     */
    public FightMonsterList[] monsters = new FightMonsterList[maxLines];

    FightMonsters() {
    }

    // seraches line of parameter beeing.
    public int getMonsterLineInt( Beeing who ) {
      // Uses ArrayList.contains, so beings are matched by equals, and returns the first matching
      // line.
      for( int ci=0; ci < monsters.length; ci++ )
        if( monsters[ci].contains( who ) ) return ci;
      return -1; // not found
    }

    // searh line and returns reference
    public FightMonsterList getMonsterLine( Beeing who ) {
      int i = getMonsterLineInt( who );
      if( i == -1 ) return null;
      return monsters[i];
    }

    /**
     * Matches by reference, unlike getMonsterLineInt.
     */
    public int indexOf( FightMonsterList who ) {
      for( int ci=0; ci < monsters.length; ci++ )
        if( monsters[ci] == who ) return ci;
      return -1;
    }



    /**
     * The array is created with maxLines entries, so this returns maxLines.
     */
    public int getMonsterLinesCount() {
      return monsters.length;
    }


    /**
     * Works in three passes. Pass one fills each line that has a definition with generated beings
     * and gives the single 'first' being to the first undefined line. Pass two extends a
     * definition over following empty lines. Pass three fills any remaining nulls with empty
     * lists. Then a new Dance is attached and the onStartFight events are queued.
     */
    public void setUp( Beeing first, MapMonster mm, LangRun.ComLayer layer ) {
      // setup first and find last line for first monster
      for( int ci=0; ci < maxLines; ci++ ) {
        // Lines with no definition stay null unless they are the first one to take 'first'; later
        // undefined lines stay null until the later passes.
        if( mm.monsterDef[ci] == null ) {
          if( first == null ) monsters[ci] = null;
          else {
             monsters[ci] = new FightMonsterList(Fight.this, first, ci);
            first = null;
          }
        }
        else {
          monsters[ci] = new FightMonsterList(Fight.this, mm, ci);
        }
      }

      // add monsters
      for( int ci=0; ci < maxLines-1; ci++ ) {
        if( mm.monsterDef[ci] != null &&
            mm.params.getValueInt("" + (ci + 1) + "count", -1) == -1 &&
            mm.monsterDef[ci + 1] == null) {
          int cnt = Math.min(ci + mm.monsterDef[ci].getDefLines(), maxLines);
          for( int ci2 = ci+1; ci2 < cnt; ci2++ ) {
            if( mm.monsterDef[ci2] == null ) monsters[ci2] = new FightMonsterList(Fight.this, mm, ci);
            else ci2 = cnt; // stop the loop
          }
        }
      }

      // add null monsters
      for( int ci=0; ci < maxLines; ci++ ) {
        // After this pass no entry is null, so later code calls size() and countAlive() without
        // null checks; these lists stay empty because their lines have no definition.
        if( monsters[ci] == null ) monsters[ci] = new FightMonsterList(Fight.this, mm, ci);
      }

      // setup monsters in view
      MyImage.dance = new Dance(MyImage.view, Dance.mdFast);
      for( int ci = 0; ci < Fight.maxLines; ci++ )
        MyImage.dance.setDancers(monsters[ci], ci);

      addEvents("onStartFight", layer);
    }

    /**
     * Adds event s for sourceOfAttack first, then for every monster in line order, and leaves
     * execution to the caller.
     */
    public void addEvents( String s, LangRun.ComLayer layer ) {
      sourceOfAttack.addEvent(s, layer);
      for( int ci = 0; ci < monsters.length; ci++ )
        for( int c2 = 0; c2 < monsters[ci].size(); c2++ ) {
          Beeing a = (Beeing) monsters[ci].get(c2);
          a.addEvent(s, layer);
      }
    }

    public void playInitSound() {
      ((Beeing)monsters[0].get(0)).playSound(Beeing.sndAmbush);
    }

    public void clear() {
      for( int ci=0; ci < monsters.length; ci++ )
        monsters[ci] = null;
    }

    /**
     * Counts living beings over all maxLines lines.
     */
    public int getAlive() {
      int cnt = 0;
      for( int ci = 0; ci<maxLines; ci++ )
        cnt += Fight.this.my.monsters[ci].countAlive();
      return cnt;
     }

    // performe recognizes monsters according to skill
    public void recognizeMonsters() {
      // Uses the party's highest "Monsters" skill for every line.
      int skill = MyImage.view.persons.getMaxSkill("Monsters");
      for( int ci = 0; ci<maxLines; ci++ ) {
        Fight.this.my.monsters[ci].recognizeMonsters(skill);
      }
    }

    // improves skill "monsters"
    public void initRecognizes() {
      // The skill gain is 2 plus the living monsters, so 5 monsters give 7; setUpFightIfOk calls
      // this before recognizeMonsters so the raised skill is used.
      MyImage.view.persons.improveSkill("Monsters", 2+getAlive(), "WIS");
    }

    // returns sum of integer parameter over all monsters
    public int getPar( String name ) {
      // Sums over every monster, dead or alive, and counts a missing parameter as 0; endFight uses
      // it for EXP and GOLD.
      int sum = 0;
      for( int ci=0; ci < monsters.length; ci++ )
       for( int c2=0; c2 < monsters[ci].size(); c2++ ) {
           Beeing a = (Beeing)monsters[ci].get(c2);
           sum+= a.getParamInt(name, 0);
       }
      return sum;
    }

    /**
     * Skips null lines and stops at the first monster whose inventory accepts the drop.
     */
    public boolean tryDropItem(Item i) {
      for( int c2=0; c2 < monsters.length; c2++ ) {
        if( monsters[c2] != null )
          for( int ci=0; ci < monsters[c2].size(); ci++ ) {
           Beeing a = (Beeing)monsters[c2].get(ci);
           if( a.inventory.tryDropItem(i) ) return true;
         }
      }
      return false;
    }




  }


  // one line of monsters in the fight
  public static class FightMonsterList extends ArrayList {
    /**
     * FightMonsterList is a static nested class, so it keeps its owning Fight explicitly.
     */
    final Fight fight;

    /**
     * Generates mm.getCount(line) beings from the line's definition and stays empty when the line
     * has none; the count must be at least 1, since it is used as a divisor.
     */
    public FightMonsterList( Fight fight, MapMonster mm, int line ) {
      super();
      this.fight = fight;
      if( mm.monsterDef[line] != null ) {
        int cnt = mm.getCount(line);
        // Horizontal jitter range of 400/cnt - 10 with a floor of 30: cnt 4 gives 90, and cnt 20
        // gives 10, raised to 30.
        int ix = Math.max(400 / cnt - 10, 30);
        for( int ci = 0; ci < cnt; ci++ ) {
          Beeing b = mm.generateBeeing(line);
          // Spreads beings over depth rows. With cnt 3, ci 0, 1 and 2 give round(0),
          // round(3/3.63=0.83)=1 and round(6/3.63=1.65)=2. With cnt 2 the last being gets
          // round(1.24)=1, which the next line raises to 2, and a single being goes to 1.
          b.lineY = Math.round((float)ci*3/(float)(cnt*1.21));
          if( cnt<3 && ci==cnt-1) b.lineY++;
          // With ix 90, nextInt gives 0..89, so paintX falls in -45..44.
          b.paintX = MyImage.rnd.nextInt(ix) - ix/2;
          add(b);
        }
      }
    }


    /**
     * startRound calls this after swapping lines, so each being's line field matches its new
     * index.
     */
    public void setLine( int wh ) {
      for( int ci=0; ci < size(); ci++ ) {
        Beeing b = (Beeing) get( ci );
        b.line = wh;
      }
    }

    /**
     * Wraps one given being as a whole line and places it at lineY 1.
     */
    public FightMonsterList( Fight fight, Beeing b, int line ) {
      super();
      this.fight = fight;
      b.lineY=1;
      add(b);
    }

    /**
     * Expects a non-empty line.
     */
    public String getName() {
      return ((Beeing) get(0)).name;
    }

    public int countAlive() {
      int res = 0;
      for( int ci=0; ci < size(); ci++ ) {
        if( ((Beeing)get(ci)).isAlive() ) res++;
      }
      return res;
    }

    /**
     * Each being's recognition gain is derived from the skill and its LEVEL.
     */
    public void recognizeMonsters( int skill ) {
      for( int ci=0; ci < size(); ci++ ) {
        Beeing who = (Beeing)get(ci);
        // Integer division truncates toward zero: skill 20 and LEVEL 2 give (20-9)/4 = 2, while
        // skill 5 gives (5-9)/4 = -1.
        int points = (skill -(3+who.getParamInt("LEVEL")*3))/4;
        // add now
        who.params.setValueInt("rec", Math.max( who.getParamInt("rec"), points ) );
      }
    }

    /**
     * Returns null when every being in the line is dead or the line is empty.
     */
    public Beeing getFirstAlive() {
      for( int ci=0; ci < size(); ci++ ) {
        if( ((Beeing)get(ci)).isAlive() ) return (Beeing)get(ci);
      }
      return null;
    }


  } // class FightMonsterList




  /*
   *   Prepares the fight and queues its start events
   */
  public void setUpFight( Beeing first, MapMonster mm, boolean endRunEvents ){
    // sourceOfAttack must be set before my.setUp, which adds its events. setPos rebuilds controls
    // and monsterInfo before the fight uses them.
    sourceOfAttack = mm;
    this.endRunEvents = endRunEvents;
    setPos( MyImage.navi.pos );
    fightList = new ArrayList();
    LangRun.ComLayer layer = MyImage.run.newLayer();
    // The map's onStartFight event is queued before the monsters' events, and the "setupFight();"
    // command goes last, so it runs after all of them.
    view.map.addEvent("onStartFight", view.posX, view.posY, layer);
    my.setUp(first, mm, layer);
    layer.add("Internal", "setupFight();" );
    layer.exec();
  }


  /*
   *  Performe setup fight
   */
  public void setUpFightIfOk( ){
    // Raises the recognition skill before applying it, plays the ambush sound of the first front
    // monster, then pauses fightSpeed*3 seconds unless in debug mode.
    MyImage.navi.say( MyImage.getName("Start of fight"), Color.white);
    MyImage.navi.setMode(Navigator.mdInvisible );
    my.initRecognizes();
    my.recognizeMonsters();
    my.playInitSound();

    Main.persons.putItemBack();

    MyImage.dance.showComming();
    if( !MyImage.debuger ) Main.ticker.waitSec( MyImage.fightSpeed *3 );

    if( MyImage.resting() )
      view.stopRest();


    // The layer is shown before setUpPersons, because that call starts the first round and enables
    // buttons.
    showModal();
    setUpPersons( view.persons );

    // remove given events
    Main.clearEvents( );
  }


  /**
   * Stores the party and its current selection, then opens the first round.
   */
  public void setUpPersons( Persons persons ){
    this.persons = persons;
    personsSel = persons.selected;

    startRound();
  }

  /**
   * kill hurts each person by their full HP, except in debug mode. runned marks a flight, which
   * keeps the spawn source untouched and drops thrownItems instead of placing them on the map.
   */
  public void finishFight( boolean kill, boolean runned ) {
    lock();
    for( int ci=persons.count-1; ci >= 0; ci-- ) {
      if( persons.person[ci] != null ) {
        persons.person[ci].endFight();
        if( kill && !MyImage.debuger )
          persons.person[ci].hurt( persons.person[ci].getParamInt("HP", 0) );
      }
    }

    if( !runned && !kill ) {
      for( int ci=0; ci < thrownItems.size(); ci++ ) {
        Item i = (Item)thrownItems.get(ci);
        MyImage.view.map.mapItems.add( i );
      }
    }


    MyImage.selectedSpell = null;
    my.clear();
    fightList = null;
    MyImage.dance.hide();
    MyImage.dance = null;
    if( !runned ) {
      // spawnCount defaults to 1: a value of 1 removes the source from the map, a larger value is
      // decremented, and 0 or less leaves it as it is; the spawn time is recorded in every case
      // except a flight.
      int cnt = sourceOfAttack.params.getValueInt("spawnCount", 1);
      if( cnt > 0 ) {
        if( cnt == 1 )
          view.map.monsters.remove(sourceOfAttack);
        else sourceOfAttack.params.setValueInt("spawnCount", cnt - 1);
      }
      sourceOfAttack.params.setValueInt("lastSpawnOn", MyImage.view.persons.timerMin);
      sourceOfAttack.params.setValueInt("lastSpawnOnDay", MyImage.view.persons.timerDay);
    }
    // Restores the selection saved at setup, or falls back to the first person who can act.
    if( !persons.person[personsSel].canAct() ) select( persons.getFirstActing() );
    else select(personsSel);
    MyImage.navi.clearMessage();
    MyImage.navi.setMode(Navigator.mdGame);
    hide();
    thrownItems.clear();
    unlock();

    // Runs after the teardown and unlock, so the AfterEnter scripts see normal game mode; it runs
    // only when asked for at setup and someone survived.
    if( endRunEvents && persons.countAlive() > 0  ) {
      LangRun.ComLayer layer = MyImage.run.newLayer();
      view.map.addEvent("AfterEnter", view.posX, view.posY, layer);
      layer.exec();
    }
  }

  private void paintMap( Graphics2D g ) {
    Rectangle schemM = toGlobal(schem);
    g.setColor( Color.black);
    g.fill(schemM);

    // paint monsters
    for( int ci=0; ci < maxLines; ci++ ) {
      if( my.monsters[ci] != null ) {
        int cnt = my.monsters[ci].size();
        int xsiz = 0;
        int y = (maxLines-ci-1)*10+1+schemM.y;
        for( int cp=0; cp < cnt; cp++ ) {
          xsiz = 60/cnt;
          Beeing b = (Beeing)my.monsters[ci].get(cp);
          // Spreads the line over 60 px. With cnt 3 (xsiz 20), cp 1 lands at 20 + 6 + paintX/20 +
          // 1 from the left.
          int x = schemM.x + cp*10*6/cnt + (xsiz/2-4) + b.paintX/20+1;
          // During execution the current actor is red; while choosing it is green if the person
          // being set up can reach it and dark green otherwise.
          if( b.currentSelected ) {
            if( !started )
              g.setColor(Color.red);
            else if( actual != null && actual.inRange(b) )
              g.setColor(Color.green);
            else g.setColor(new Color( 0, 110, 0) );
          }
           else if( !started && prev != null && prev.targetBeeing == b)
            g.setColor(Color.magenta);
          else if( actual != null && actual.inRange(b) )
            g.setColor( Color.gray );
          else g.setColor(Color.darkGray);
          b.drawMapIcon(g, x,y);
        }
      }
    }

    if( persons != null ) {
      for( int ci = 0; ci < maxCount; ci++ ) {
        Person p = persons.person[ci];
        // Slots 0-2 sit at y offset 42 and slots 3-5 at 52, 20 px apart starting at 4.
        int y = schemM.y + (ci / 3) * 10 + 40 + 2;
        int x = schemM.x + (ci % 3) * 20+4;
        if( p != null ) {
          if( started && p == actual )
            g.setColor(Color.orange);
          else if( !started && p.currentSelected )  g.setColor(Color.red);
          else if( !started && prev != null && prev.targetBeeing == p ) g.setColor(Color.magenta);
          else g.setColor(Color.white);
          p.drawMapIcon(g, x, y);
        }
      }
    }
    MyImage.drawRectangle( g,schemM, MyImage.txtLo, MyImage.txtLo );
  }

  public void paint( Graphics2D g ) {
    // The navigator controls are painted first and then covered by this layer's black fill.
    MyImage.navi.controls.paint(g); // mind order
    Rectangle posM = getGlobalPos();
    g.setColor(Color.black);
    g.fill(posM);
    g.setColor(Color.white);
    g.setFont(MyImage.font);

    // Messages are shown only during execution or when there is no front line.
    if( !started || my.monsters[0] == null )
      MyImage.navi.paintMess(g);
    controls.paint( g );
    paintMap( g );
  }





  /**
   * monsterInfo always shows b, but the target only changes to a living, different being. The old
   * target comes back if the action becomes invalid, for example when out of range.
   */
  public void setTargetBeeing( Beeing b ) {
    lock();
    monsterInfo.setBeeing( b );
    if( b != null && b.isAlive() && b != actual.targetBeeing ) {
      Beeing back = actual.targetBeeing;
      actual.setTargetBeeing( b );
      if( !actual.validAction() )
        actual.setTargetBeeing( back );
      setMainButtons( true );

      MyImage.dance.doPaint(); // to repaint target
    }
    unlock();
  }



  /**
   * mess and schem are anchored to the bottom edge: mess starts at height-60 and schem at
   * height-64.
   */
  public void setPos( Rectangle pos ) {
     super.setPos( pos );
     mess = new Rectangle( 66, pos.height-60, 500, 44 );
     schem = new Rectangle( 3, pos.height- 64, 62, 63 );

     // A fresh Buttons replaces any earlier controls, with monsterInfo as its only entry.
     controls = new Buttons(this);
     monsterInfo = new ShortParamPainter(mess);
     controls.add( monsterInfo );
   }

  /**
   * Returns Visual.cmdNone when handled, 1 after the cast and use scripts, and res unchanged for
   * commands it does not know.
   */
  public int onCommand( int res, Object sender ) {
    if( res == Visual.cmdFQuit ) {
      finishFight( true, false );
    }
    else if( res == Visual.cmdClickedDancer ) { // clicked on a figure in the dancer
      setTargetBeeing( (Beeing)sender );
    }
    else if( res == Visual.cmdFBack ) MyImage.navi.setMode(Navigator.mdFight);
    else if( res == Visual.cmdFSpecial ) MyImage.navi.setMode(Navigator.mdFSpecial);
    else if( res == Visual.cmdFRound ) MyImage.navi.setMode(Navigator.mdFRound);
    else if( res == Visual.cmdFAbility ) MyImage.navi.setMode(Navigator.mdFAbility);
    else if( res == Visual.cmdFStart ) startFight();
    else if( res == Visual.cmdFChange ) startRound();
    else if( res == Visual.cmdFCast ) {
      // The number 2 equals acCast here, and 4 below equals acUse.
      MyImage.exec( "if (exists(leader:selectSpell)) fight:setFightAction(2);");
      return 1;
    }
    else if( res == Visual.cmdFUse ) {
      MyImage.exec( "if (exists(leader:selectItem)) fight:setFightAction(4);");
      return 1;
    }
    else if( res >= Visual.cmdPersFirst && res <= Visual.cmdPersLast ) // person clicked
      setPerson(res-Visual.cmdPersFirst);
    else if( res >= Visual.cmdPersLeftFirst && res <= Visual.cmdPersLeftLast ) // show person
      showPerson(res-Visual.cmdPersLeftFirst);
    else if( res >= Visual.cmdFirst && res <= Visual.cmdLast  ) {
      // The specific cmdF* tests come first, so they take precedence if they fall inside this
      // range. An attack aimed at a Person is redirected to the first front monster.
      if( res == Visual.cmdFAttack && actual.targetBeeing != null ) {
        if( actual.targetBeeing.getClass() == Person.class )
          actual.targetBeeing = (Beeing)my.monsters[0].get(0);
      }
      MyImage.navi.setMode(Navigator.mdFight);
      next( res - Visual.cmdFirst + acFirst );
    }
    else return res;
    return Visual.cmdNone;
  }



  /**
   * While actions run, no input is taken; otherwise this layer's controls get the event first,
   * then the person icons, then the navigator.
   */
  public int onEvent( Event e ){
    if( !started ) return 0;
    int res = super.onEvent(e);
    if( res==0 )
      res = persons.personsIcons.onEvent( e );
    if( res==0 )
      res = MyImage.navi.onEvent( e );
    return res;
  }

  public int onClick( Event ev ) {
    Point p = toLocal( ev.getPoint() );
    // The Dance gets the click first, and button-release events are ignored.
    if( MyImage.dance.onClick( ev ) != 0 ) return 0;
    if( ev.up ) return 0;
    if( pos.contains( p ) && my.monsters[actual.target].size() > 0 ) {
      // Divides View.sizex into equal slots, one per monster of the target line: with 600 and 3
      // monsters, x 450 picks index 2.
      int mx = p.x / (View.sizex/my.monsters[actual.target].size());
      Beeing b = (Beeing)my.monsters[actual.target].get(mx);
      setTargetBeeing( b );
    }
    else if( schem.contains( p ) ) {
      // Rows 10 px high match paintMap: rows 0-3 are monster lines from the back, and rows 4-5 are
      // the two person rows, three 20 px slots each.
      int y = Math.min( 5, (p.y-schem.y)/10 );
      int x = p.x - schem.x;
      if( y > 3 ) // persons
        setPerson( x/20 + (y-4)*3 );
      else { // monsters
        y = maxLines-y-1;
        // For example, width 62 with 3 monsters and x 30 gives 30*3/62 = 1.
        x = Math.min( my.monsters[y].size(), x*my.monsters[y].size()/schem.width);
        if( my.monsters[y].size() > 0 ) {
          actual.target = y;
          setTargetBeeing( (Beeing)my.monsters[y].get(x) );
          setMainButtons(true);
        }
      }
    }
    return 0;
  }

  private void select( int a ) {
     persons.select(a);
  }

  /**
   * Moves the highlight from the old person's target to the new one's, then refreshes the buttons
   * and monsterInfo.
   */
  private void setPerson( int a ) {
    lock();
    select( a );
    if( actual != null && actual.targetBeeing != null )  actual.targetBeeing.currentSelected = false;
    actual = persons.sel;
    if( actual != null && actual.targetBeeing != null ) actual.targetBeeing.currentSelected = true;
    setMainButtons( true );
    targeted = actual.target;
    while( targeted > 0 && my.monsters[targeted].countAlive() == 0 ) targeted--; // group of monsters
    monsterInfo.setBeeing( actual.targetBeeing );
    repaint();
    unlock();
  }


  /**
   * Reopens action choice: it checks each person's action left from the last round, then compacts
   * the monster lines and selects the first person who can act.
   */
  private void startRound() {
    started = true;
    lock();

    MyImage.navi.setMode(Navigator.mdFight);
    controls.show();

    if( prev != null) {
      prev.currentSelected = false;
      prev = null;
    }

    // check actual setteings (persons could been paralized, sleep, blinded during selecting
    for ( int ci=0;ci<persons.count; ci++ ) {
      Person p = persons.person[ci];
      if( p != null ) {
        // A sleeper wakes when Beeing.rnd(40) falls below their KAR.
        if( p.getEffect("SLEEP") != -1 && Beeing.rnd(40) < p.getParamInt("KAR") )
          p.restAction(false); // wake nicly

        // Inventory, move and use actions last one round only and are cleared here.
        if( p.action == acInv ||p.action == acMove || p.action == acUse )
          p.noAction();
        if( p.actionItem == null && p.action == acUse  )
          p.noAction();
        // A person with no target gets the first living front monster they can attack, or else the
        // first living being in their own target line.
        if( p.targetBeeing == null ) { // set first enabled
          for( int cm=0; cm < my.monsters[0].size() && p.targetBeeing == null; cm++ ) {
            p.setTargetBeeing( (Beeing)my.monsters[0].get(cm) );
            if( !p.validAction(acAttack) || p.targetBeeing.isDeath() )
              p.setTargetBeeing(null);
          }
          // if only some person are set up
          if( p.targetBeeing == null )
            p.setTargetBeeing( my.monsters[p.target].getFirstAlive() );
        }
        else if( p.action == acAttack && !p.validAction(false) ) // prerequisities are shot down
          p.setTargetBeeing( my.monsters[p.target].getFirstAlive() );
        else if( p.action == acCast &&
                 (p.targetBeeing == null || p.targetBeeing.isDeath()) ) {
          // A self-targeting spell whose target died is cancelled, but a target is still chosen.
          if( Spell.targetsMy.indexOf(p.actionSpell.target) >= 0 ) // cast to self
              p.noAction();
          p.setTargetBeeing( my.monsters[p.target].getFirstAlive() );
        }

        if( p.targetBeeing == null ) {
          if( p.action == acCast || p.action == acAttack  ) p.noAction();
        }
        else if( ( p.action == acAttack || p.action == acCast ) && p.targetBeeing.isDeath() )
          p.noAction();
        if( !p.validAction(false) ) p.noAction(); // sleep, hide,...

      }
    }

    // Only when someone can act are lines compacted; otherwise the round ends at once.
    int a = persons.getFirstActing();
    if( a != -1 && persons.person[a].canAct() ) {
      // move lines with living monsters to the front
      for( int c2 = 0; c2 < maxLines; c2++ ) {
        for( int ci=0;ci<maxLines-1;ci++ ) {
          if( my.monsters[ci+1].countAlive() > 0 && my.monsters[ci].countAlive() == 0 ) {
            FightMonsterList tmp = my.monsters[ci];
            my.monsters[ci] = my.monsters[ci+1];
            my.monsters[ci+1] = tmp;
            my.monsters[ci].setLine(ci);
            my.monsters[ci+1].setLine(ci+1);
            MyImage.dance.swap( ci, ci+1 );
            for( int c3 =0; c3 < persons.count; c3++ ) {
              if( persons.person[c3].target == ci ) persons.person[c3].target = ci+1;
              else if( persons.person[c3].target == ci+1 ) persons.person[c3].target = ci;
            }
          }
        }
      }
      setPerson(a);
    }
    else endingRound( );
    unlock();
  }


  /**
   * Reached once no person is left to choose for; controls stay visible so the player can press
   * start.
   */
  private void endingRound( ) {
    lock();
    select( persons.selected );
    setMainButtons( true );
    controls.show();
    repaint();
    unlock();
  }

  /**
   * cmdFStart is always enabled, and the other buttons follow what the current person can do.
   */
  private void setMainButtons( boolean vis ){
    MyImage.navi.setEnabledCom( Visual.cmdFStart, true );
    if( actual != null ) {
      MyImage.navi.setEnabledCom( Visual.cmdFAttack, actual.validAction( acAttack ) );
      MyImage.navi.setEnabledCom( Visual.cmdFCast, actual.validAction( acCast ) );
      MyImage.navi.setEnabledCom( Visual.cmdFHide, actual.validAction( acHide ) );
      MyImage.navi.setEnabledCom( Visual.cmdFRun, actual.validAction( acRun ) );
      MyImage.navi.setEnabledCom(Visual.cmdFInv, actual.validAction(acInv));
      MyImage.navi.setEnabledCom(Visual.cmdFUse, actual.validAction(acUse));
      MyImage.navi.setEnabledCom(Visual.cmdFWait, actual.validAction(acWait));
      MyImage.navi.setEnabledCom(Visual.cmdFSpecial, actual.canAct());
      MyImage.navi.setEnabledCom(Visual.cmdFAbility, actual.canAct() );
    }
    MyImage.navi.setMode(Navigator.mdReset);
  }

  /**
   * Stores the action and, for an enemy-targeted spell, moves a missing or Person target to the
   * first front monster. Other actions besides attack and cast drop their target, and the next
   * acting person is chosen, or the round ends when getNextActing returns -1.
   */
  public void next( int res ) {
    actual.action = res;
    if(  actual.action == Beeing.acCast && actual.actionSpell != null &&
        Spell.targetsEn.indexOf(actual.actionSpell.target) >= 0 ) {
      if( actual.targetBeeing != null )  {
        if( actual.targetBeeing.getClass() == Person.class )
          actual.targetBeeing = (Beeing)my.monsters[0].get(0);
      }
      else actual.targetBeeing = (Beeing)my.monsters[0].get(0);
    }
    if( actual.action != acCast && actual.action != acAttack ) actual.setTargetBeeing(null);
    int a = persons.getNextActing(persons.selected);
    if( a == -1 )
     endingRound( );
    else setPerson(a);
  }

  /**
   * With back set, moves to the previous acting person; otherwise reselects the current one.
   */
  private void prev( boolean back ) {
    if( back ) setPerson( persons.getPrevActing(persons.selected) );
    else setPerson( persons.selected );
    select( persons.selected );
  }

  /**
   * Collects persons who can act, then every monster, whose AI picks an action; then it orders
   * them all by speed into fightList.
   */
  private void buildFightList() {
    ArrayList tmp = new ArrayList();
    int maxSpeed = 0;
    Beeing a;
    fightList.clear();


    for( int ci=0;ci<persons.count;ci++ ) {
      Person p = persons.person[ci];
      if( p != null && p.canAct() ) tmp.add( p );
    }
    for( int c1=0; c1 < maxLines; c1++ ) {
      if( my.monsters[c1] != null ) {
        for( int c2=0; c2 < my.monsters[c1].size(); c2++ ) {
          a = (Beeing)my.monsters[c1].get(c2);
          a.action = acWait;
          // The target changes when rnd(10) is below attackChangeTarget, which defaults to 8.
          boolean chgTarget = Beeing.rnd(10) < a.getParamInt("attackChangeTarget", 8);
          
          // prefere spells
          int proc = a.getParamInt("spellProc", -1);
          // spellProc is a percent chance to cast; a spell is used only if checkCast returns null,
          // and its target is a random slot below countAlive.
          if( Beeing.rnd(100) < proc ) {
            String spellName = a.getParam("spell");
            int spellPower = a.getParamInt("spellPower", 1);
            if( a.checkCast( spellName , spellPower ) == null ) { // check all prerequisities
              a.actionSpell = Spells.get( spellName );
              a.actionSpellPower = spellPower;
              if( a.targetBeeing == null || chgTarget  )
                a.targetBeeing = persons.person[ Beeing.rnd( persons.countAlive() ) ];
              if( a.validAction(false)  ) a.action = acCast;
              else a.actionSpell = null;
            }
          }
          
          if( a.action == acWait ) {
            a.action = acAttack;
            a.line = c1; // change monster lines
            int cnt = 0;
            int w=0;
            boolean attackAnyOne = a.attackRange() > 2;
            if( chgTarget ) a.targetBeeing = null;

            // Makes up to 25 tries. The first 15 pick among slots 0-2 unless the attack range is
            // over 2, tries up to 20 pick any slot, and the last five try slots 0-4 in order (w =
            // cnt-20).
            while( (a.targetBeeing == null || !a.validAction(acAttack)) && cnt < 25 ) {
              if( cnt < 15 && !attackAnyOne ) w = MyImage.rnd.nextInt(3);   // attack first line
              else if( cnt < 20 ) w = MyImage.rnd.nextInt(persons.count);
              else w = cnt-20;
              a.targetBeeing = persons.person[w];
              cnt++;
            }
          }
          if( !a.validAction(false) ) a.noAction();
          tmp.add( a );
        }
      }
    }
    // initFightVals must run before ordering, since it sets actualSpeed and actualAttacks.
    for( int ci=0; ci<tmp.size(); ci++ ) {
      a = (Beeing)tmp.get( ci );
      a.initFightVals();
      maxSpeed = Math.max( maxSpeed, a.actualSpeed );
    }
    // Counts down from maxSpeed to 1, and a being's ck-th attack lands on tick speed -
    // speed*ck/attacks. Speed 10 with 2 attacks acts at 10 and 5, and speed 9 with 3 attacks at 9,
    // 6 and 3. On equal ticks persons come before monsters, and beings with speed 0 never enter.
    for(int c2=maxSpeed; c2 > 0; c2-- ) {
      for( int ci=0; ci<tmp.size(); ci++ ) {
      a = (Beeing)tmp.get( ci );
        for( int ck=0; ck< a.actualAttacks; ck++ )
          if( a.actualSpeed - (a.actualSpeed*ck)/a.actualAttacks == c2 )
            fightList.add(a);
      }
    }
  }

  /**
   * Locks input, gives idle persons no action, builds fightList, then queues the round as a start
   * command, onStartRound events, then onBeforeAttack, next step and onAfterAttack per entry,
   * onEndRound events and an end command.
   */
  private void startFight() {
    started = false;
    lock();
    MyImage.navi.clearFightLines( );
    setWaitForNoneActions();
    MyImage.navi.setMode(Navigator.mdInvisible);
    controls.hide();
    unlock();
    currentFight = 0;
    buildFightList();
    if( actual != null && actual.targetBeeing != null )  actual.targetBeeing.currentSelected = false;

    LangRun.ComLayer layer = MyImage.run.newLayer();
    layer.add( "Fight:start", "fight:startFight();", this );
    my.addEvents("onStartRound", layer);
    for( int ci=0; ci < fightList.size(); ci++ ) {
      ( (Beeing) fightList.get(ci) ).addEvent("onBeforeAttack", layer);
      layer.add("Fight:next", "fight:nextFight();", fightList.get(ci));
      ( (Beeing) fightList.get(ci) ).addEvent("onAfterAttack", layer);
    }
    my.addEvents("onEndRound", layer);
    layer.add( "Fight:end", "fight:endFight();", this );
    // doTrace is raised here and lowered again in endFight.
    MyImage.doTrace++;
    layer.exec();
  }

  /**
   * Advances the party's per-round timers and lets every monster run its own round step.
   */
  public void startFightPersons() {
    persons.onTime( true );
    for( int c1=0; c1 < maxLines; c1++ ) {
      if( my.monsters[c1] != null ) {
        for( int c2=0; c2 < my.monsters[c1].size(); c2++ )
          ((Beeing)my.monsters[c1].get(c2)).onRound();
      }
    }
  }

  /**
   * Returns false if any person who can act has no valid action, and clears the action of those
   * who cannot act.
   */
  private boolean checkActionValidity() {
    boolean res = true;
    for( int ci=0; ci < persons.count; ci++  ) {
      Person per = persons.person[ci];
      if( per != null ) {
        if( per.canAct() ) {
          if( per.action == 0 || !per.validAction(false) )
            res = false;
        }
        else persons.person[ci].action = 0;
      }
    }
    return res;
  }

  /**
   * Gives every person without a valid action no action, and always returns true.
   */
  private boolean setWaitForNoneActions() {
    boolean res = true;
    for( int ci=0; ci < persons.count; ci++  ) {
      Person per = persons.person[ci];
      if( per != null ) {
        if( per.canAct() ) {
          if( per.action == 0 || !per.validAction(false) )
            per.noAction();
        }
        else persons.person[ci].noAction();
      }
    }
    return res;
  }

  /**
   * The outcomes are checked in order: all monsters dead with survivors wins the fight, nobody
   * able to fight but someone alive is a flight back to the last position, a dead party ends the
   * game, and anything else starts the next round.
   */
  public void endFight() {
    persons.onTimeMin(true, false, 1);
    MyImage.doTrace--;
    int cnt = my.getAlive();
    if( cnt == 0 && persons.countAlive() > 0  ) {
      // Both sums include dead monsters, so the whole encounter's EXP and GOLD are paid.
      int exp = my.getPar("EXP");
      int gold = my.getPar("GOLD");
      persons.restAction(false); // rest for regeneration
      persons.addExp( exp, false );
      Persons.gold += gold;
      String s = "Your party has survived next match and gains "+exp+ " points of expirience.";
      if( gold > 0 )
        s+=" Party has found "+gold+" gold(s)!";
      MyImage.navi.say(s);
      finishFight(false, false);
    }
    else if( persons.countForFight() == 0 && persons.countAlive() > 0 ) {
      view.moveTo( view.lastPosX, view.lastPosY, 0 );
      view.lastPosX = -1;
      finishFight(false, true);
    }
    else if(persons.countAlive() == 0)
    {
    	finishFight(false, false);
    	MyImage.view.persons.gameEnd();
    }
    else startRound();
  }



  /**
   * Returns false when no fight is set up or the list is used up. currentFight advances before
   * doFightJob, and a being that can no longer act is skipped while still returning true.
   */
  public boolean nextFight() {
    if( fightList == null ) {
      MyImage.message("no fight!" );
      return false;
    }
    else if( currentFight>=fightList.size() ) return false;
    who = (Beeing)fightList.get( currentFight );

    if( who.getClass() == Person.class ) // Change Person
      select( persons.indexOf( (Person) who) );

    if( prev != null ) {
      prev.currentSelected = false;
      prev.repaintActualEffect();
    }
    who.currentSelected = true;
    prev = who;
    who.repaintActualEffect();
    currentFight++;
    repaint();
    if( who.canAct() ) who.doFightJob();
    return true;
  }


   /**
    * Selects the person, then opens the inventory in the mode the existing comment calls
    * drop-only.
    */
   public void showPerson( int w) {
    lock();
    setPerson( w );
    persons.personsInventory.invP.setInvMode( false ); // to drop items only
    persons.personsInventory.show(1);
    unlock();
  }

  /**
   * An item already in the list (by equals) is not added twice.
   */
  public void addDropedItem( Item i ) {
    if( thrownItems.indexOf(i) == -1 )
      thrownItems.add( i );
  }


  // removes i from the dropped items, or tries to drop it from monsters inventory
  public boolean tryDropItem( Item i ) {
    for( int ci = 0; ci < thrownItems.size(); ci++ )
      if( thrownItems.get( ci ) == i ) {
        thrownItems.remove(ci);
        return true;
    }
    return my.tryDropItem(i);
  }



}
