/*
 * Binds a scripting interpreter's member calls to live game objects. exec resolves a top-level
 * word (map, party, fight, dialog, lock and others) to a game object or runs a global action, and
 * execClass routes a target object by its exact runtime class to one do* handler, which treats
 * fname as the member being called. Handlers match the name and argument count through the
 * is/isClass helpers, which let lang.getParams parse the arguments into a Lang.Param: res holds
 * text, num holds integers and obj holds objects. A handler returns a value (booleans and integers
 * as text through lang helpers, or objects that a script can call further), "" after running an
 * action, or, in most handlers, noRes for a name it does not know. The lang and fname fields are
 * shared state that init sets before any handler runs; the index forms in doMap, doParty and
 * doField read the word after ':' into fname and then hand off to the next handler.
 */
package lorbetia.lang;

import lorbetia.Dialog;
import lorbetia.Fight;
import lorbetia.Locks;
import lorbetia.Meeting;
import lorbetia.MyImage;
import lorbetia.grLibs.GrBasic;
import lorbetia.grLibs.GrFloor;
import lorbetia.grLibs.GrObjects;
import lorbetia.grLibs.GrWalls;
import lorbetia.system.Beeing;
import lorbetia.system.Item;
import lorbetia.system.Main;
import lorbetia.system.Map;
import lorbetia.system.MapMonster;
import lorbetia.system.MapMonsters;
import lorbetia.system.NPC;
import lorbetia.system.Person;
import lorbetia.system.Persons;
import lorbetia.system.Spell;
import lorbetia.system.Spells;
import lorbetia.visual.Credits;
import lorbetia.visual.FramedLayer;

import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Random;

/**
 * Each do* handler reads the current member name from fname and takes its arguments from lang, so
 * the instance holds the state of one call at a time.
 */
public class LangDD2 extends LangLib {
  /**
   * Interpreter that owns the parse position; getParams, getChar and getWord advance it, so the
   * order of checks in a handler decides what gets parsed.
   */
  Lang lang;
  /**
   * Member name under evaluation; handlers for indexed access replace it with the word after ':'
   * before delegating.
   */
  String fname;

  /**
   * Hands back its argument unchanged; the "this" members use it so a script receives the target
   * object itself.
   */
  public Object setRet(Object what) {
    return what;
  }
  

  /**
   * Matches like is(name, ...) but calls getParams with false as its extra flag; every caller
   * reads par.obj afterwards, using the argument objects rather than only their text. Because of
   * &&, arguments are parsed only when the name matches.
   */
  boolean isClass(String be, int fcnt, int tcnt, Lang.Param par) throws Exception {
    if (fname.equals(be) && lang.getParams(fcnt, tcnt, par, false)) {
      return true;
    }
    return false;
  }
  
  /**
   * Arguments are parsed only after the name matches, so a check for a different name never
   * consumes input; success needs between fcnt and tcnt arguments as getParams accepts them.
   */
  boolean is(String name, String be, int fcnt, int tcnt, Lang.Param par) throws Exception {
    if (name.equals(be) && lang.getParams(fcnt, tcnt, par)) {
      return true;
    }
    return false;
  }

  /**
   * Exact-count form: both bounds set to fcnt.
   */
  boolean is(String name, String be, int fcnt, Lang.Param par) throws Exception {
    return is(name, be, fcnt, fcnt, par);
  }
  
  /**
   * Same test as the four-argument form of is, with fname standing in for the name.
   */
  boolean is(String be, int fcnt, int tcnt, Lang.Param par) throws Exception {
    if (fname.equals(be) && lang.getParams(fcnt, tcnt, par)) {
      return true;
    }
    return false;
  }

  /**
   * Exact-count test against fname.
   */
  boolean is(String be, int fcnt, Lang.Param par) throws Exception {
    return is(fname, be, fcnt, fcnt, par);
  }

  /**
   * Zero-argument test against fname; a fresh Param is built only to satisfy getParams.
   */
  boolean is(String be) throws Exception {
    return is(fname, be, 0, 0, lang.newParam());
  }

  /**
   * Decodes one integer into an item location: 0 is the leader's hand item; a negative value -n is
   * map item n-1, so -1 is the first map item; a positive value is person which/200 (1-based) and
   * slot which%200. Example 403 gives person 2 (array index 1), slot 3. Range errors are reported
   * through lang.doError and yield null.
   */
  Item getItem(int which) throws Exception {
    if (which==0) {
      return Main.persons.sel.inventory.inHand;
    }
    // The which==0 case has returned already, so only negative values get here.
    if (which<=0) {
      int pos=-which-1;
      if (pos<0 || pos>=Main.view.map.mapItems.count) {
        lang.doError("Map item out of range "+pos);
        return null;
      }
      return Main.view.map.mapItems.mapItems[pos].item;
    }
    // Integer division and remainder split the value: 615 becomes where=3, pos=15.
    int where=which/200;
    int pos=which % 200;
    if (where>Main.persons.count) {
      lang.doError("Person out of range "+where);
      return null;
    }
    if (pos>=Main.persons.person[where-1].inventory.count) {
      lang.doError("Person item out of range "+pos);
      return null;
    }
    return Main.persons.person[where-1].inventory.items[pos];
  }
  
  /**
   * Non-silent form: plays any configured sound and wait before switching.
   */
  private Object doNext(int x,int y,int side) throws Exception {
    return doNext(x, y, side, false);
  }
  
  /**
   * Moves a map side to the entry that its current graphic names in its "next" parameter, for
   * example a closed door swapping to an open one. The named entry's index in the side list plus
   * one is stored, so an entry at index 2 writes 3. Returns a boolean string; a missing graphic or
   * empty "next" reports an error and returns false.
   */
  private Object doNext(int x,int y,int side, boolean silent) throws Exception {
    GrBasic gr=Main.view.map.getTransSide(x,y,side);
    if (gr==null) {
      lang.doError("map hasn't any object on this side");
    } else {
      String s=gr.params.getValue("next");
      if (s==null || s.length()==0) {
        lang.doError("map object hasn't next value");
      } else {
        // Sound and delay run before the map change, so the change shows only after nextWait
        // seconds (default 1).
        if (!silent) {
          if (gr.params.hasValue("nextSound")) {
            MyImage.playWav("sounds/basic/"+gr.params.getValue("nextSound"));
          }
          if (gr.params.hasValue("nextWait")) {
            Main.ticker.waitSec(gr.params.getValueInt("nextWait", 1));
          }
        }
        boolean b =Main.view.map.changeMap(x, y, side, GrBasic.indexOf(Main.view.map.getSideList(side), s) + 1);
        // Views refresh only when changeMap reports that something changed.
        if (b) {
          Main.view.mapChanged();
        }
        return lang.bolToStr(b);
      }
    }
    return lang.bolToStr(false);
  }
  
  /**
   * Handles both the indexed form map[...] and plain member names on a map. Indexed access needs
   * an empty fname and '[' as the next character; any other case goes through the member checks
   * below.
   */
  Object doMap(Map map) throws Exception {
    Lang.Param par=lang.newParam();
    if (lang.getNextChar()=='[' && fname.compareTo("")==0) {
      lang.getChar('[');
      // map[] stands for the party's current square.
      if (lang.getNextChar()==']') {
        lang.getChar(']');
        return doField(Main.view.posX,Main.view.posY);
      }
      // The first coordinate is read up to ',' or ']', so one value can be a linear position and
      // two values x,y.
      int x=lang.objToInt(lang.getFormula(",]"));
      int y;
      if (lang.getNextChar()==']') {
        // Shifted to 1-based, as the check below takes them.
        y=x/map.sizeX+1;
        x=x%map.sizeX+1;
      } else {
        lang.getChar(',');
        y=lang.objToInt(lang.getFormula(",]"));
        // A third component names a side; the raw map byte for that side is returned at once and
        // no ':' member is expected.
        if (lang.getNextChar()==',') {
          String dir=lang.toStr(lang.getFormula("]"));
          lang.getChar(']');
          return lang.intToStr(map.data[x][y][decodeMapDir(dir)]);
        }
      }
      lang.getChar(']');
      // After the brackets the syntax needs ':' and a member name, as in map[4,3]:x.
      lang.getChar(':');
      if (lang.isNotError()) {
        // Valid 1-based coordinates run from 1 to sizeX and from 1 to sizeY; doField receives them
        // shifted back to 0-based.
        if (x<1 || x>map.sizeX || y<1 || y>map.sizeY)
          lang.doError("Range check error on map ("+x+","+y+") ");
        else {
          fname=lang.getWord();
          return doField(x-1,y-1);
        }
      }
    } else {
      if (is("items")) {
        return map.mapItems;
      }
      if (is("monsters")) {
        return map.monsters;
      }
      // mapping(x,y[,s]): the third value defaults to the party's mapping sensitivity.
      if (is("mapping", 2, 3, par)) {
        if (par.res[2]==null) {
          par.num[2]=Main.view.persons.getMappingSensitivity();
        }
        Main.view.mapping.addToMap(map, par.num[0], par.num[1], 4, par.num[2]);
        return "";
      }
      // square([x][,y]) falls back to the view's onMap coordinates for any argument left out.
      if (is("square", 0, 2, par)) {
        return getSquare(par);
      }
      if (is("walls")) {
        return map.graphicsWalls;
      }
      if (is("objects")) {
        return map.graphicsObjects;
      }
      if (is("floors")) {
        return map.graphicsFloor;
      }
      if (is("ceilings")) {
        return map.graphicsCeiling;
      }
      // Reads a named constant of the map; the map's constant table also holds the first-call
      // flags that exec writes.
      if (is("param", 1, 1, par)) {
        return map.consts.getValue(par.res[0]);
      }
      // exec or execEvent(name[,x,y[,dir]]): position defaults to the party's square, and the
      // four-argument lookup is used only when dir is given. A found event body is wrapped in
      // braces and run in a new interpreter labelled with the caller's code name and the event
      // name; the result tells whether an event was found.
      if (is("exec", 1, 4, par) || is("execEvent", 1, 4, par)) {
        if (par.res[1]==null) {
          par.num[1]=Main.view.posX;
        }
        if (par.res[2]==null) {
          par.num[2]=Main.view.posY;
        }
        String s;
        if (par.res[3]==null) {
          s=map.findEvent(par.res[0], par.num[1], par.num[2]);
        } else {
          s=map.findEvent(par.res[0], par.num[1], par.num[2], par.num[3]);
        }
        if (s==null || s.length()==0) {
          return lang.bolToStr(false);
        } else {
          Lang l=new Lang("{ "+s+" }");
          l.exec(lang.codeName+":execEvent("+par.res[0]+")");
          return lang.bolToStr(true);
        }
      }
      // doNext(x,y,side[,n]) runs silently, with no sound or delay, exactly when the x argument is
      // 0.
      if (fname.compareTo("doNext")==0 && lang.getParams(3, 4, par)) {
        if (par.res[3]==null) {
          par.num[3]=0;
        }
        return doNext(par.num[0], par.num[1], par.num[2], par.num[0]==0);
      }
      // Type names like this let scripts check what kind of object they hold.
      if (fname.equals("class")) {
        return "map";
      }
      if (fname.equals("this")) {
        return setRet(map);
      }
      if (fname.compareTo("width")==0 && lang.getParams(0, 0, par)) {
        return lang.intToStr(map.sizeX);
      }
      if (fname.compareTo("height")==0 && lang.getParams(0, 0, par)) {
        return lang.intToStr(map.sizeY);
      }
      if (fname.compareTo("changeToMap")==0 && lang.getParams(5, 5, par)) {
        Main.view.changeToMap(par.res[0], par.res[1], par.num[2], par.num[3], par.num[4]);
        return "";
      }
      // toPos packs zero-based coordinates as sizeX*y+x and getX/getY unpack them: with sizeX 10,
      // (4,2) gives 24, then 24%10=4 and 24/10=2. Unlike map[pos], no 1 is added.
      if (fname.compareTo("toPos")==0 && lang.getParams(2, 2, par)) {
        return lang.intToStr(map.sizeX*par.num[1]+par.num[0]);
      }
      if (fname.compareTo("getX")==0 && lang.getParams(1, 1, par)) {
        return lang.intToStr(par.num[0]%map.sizeX);
      }
      if (fname.compareTo("getY")==0 && lang.getParams(1, 1, par)) {
        return lang.intToStr(par.num[0]/map.sizeX);
      }
      if (fname.compareTo("x")==0 && lang.getParams(0, 0, par)) {
        return lang.intToStr(Main.view.posX);
      }
      if (fname.compareTo("y")==0 && lang.getParams(0, 0, par)) {
        return lang.intToStr(Main.view.posY);
      }
      if (is("dir")) {
        return lang.intToStr(Main.view.dir);
      }
      // set(x,y,side,value): a graphic object is stored as its 1-based position in its own side
      // list; a text or missing obj uses the numeric value as given.
      if (isClass("set", 4, 4, par)) {
        boolean b;
        if (par.obj[3]!=null) {
          if (par.obj[3].getClass()!=String.class) {
            GrBasic gr = (GrBasic) par.obj[3];
            b=map.changeMap(par.num[0], par.num[1], par.num[2], gr.posInList(map.getSideList(gr))+1);
          } else {
            b=map.changeMap(par.num[0], par.num[1], par.num[2], par.num[3]);
          }
        } else {
          b=map.changeMap(par.num[0], par.num[1], par.num[2], par.num[3]);
        }
        if (b) {
          Main.view.mapChanged();
        }
        return lang.bolToStr(b);
      }
      // The clicked* members expose the side and coordinates of the last click as MyImage records
      // them.
      if (fname.compareTo("clickedDir")==0 && lang.getParams(0, 0, par)) {
        return lang.intToStr(MyImage.clickDir);
      }
      if (fname.compareTo("clickedX")==0 && lang.getParams(0, 0, par)) {
        return lang.intToStr(MyImage.clickX);
      }
      if (fname.compareTo("clickedY")==0 && lang.getParams(0, 0, par)) {
        return lang.intToStr(MyImage.clickY);
      }
      if (fname.compareTo("clickedW")==0 && lang.getParams(0, 0, par)) {
        return lang.intToStr(MyImage.clickW);
      }
      if (fname.compareTo("get")==0 && lang.getParams(3, 3, par)) {
        return lang.intToStr(map.getValue(par.num[0], par.num[1], par.num[2]));
      }
      // getSide and getPart return the graphic object rather than the raw byte that get returns.
      if ((fname.compareTo("getSide")==0 || fname.compareTo("getPart")==0) && lang.getParams(3, 3, par)) {
        return map.getTransSide(par.num[0], par.num[1], par.num[2]);
      }
      // getWall([x,y,dir]) also needs ':' and a member name, which replaces fname; position and
      // facing default to the party's.
      if (fname.compareTo("getWall")==0 && lang.getParams(0, 3, par)) {
        lang.getChar(":");
        fname = lang.getWord();
        if (par.res[0]==null) {
          par.num[0]=Main.view.posX;
        }
        if (par.res[1]==null) {
          par.num[1]=Main.view.posY;
        }
        if (par.res[2]==null) {
          par.num[2]=Main.view.dir;
        }
        if (lang.isNotError()) {
          return map.getTransSide(par.num[0], par.num[1], par.num[2]);
        }
      } else
        return noRes;
    }
    return "";
  }

  /**
   * Gives scripts access to a side list of map graphics. "class" is answered even for a null list;
   * any other member reports an error when the list is null.
   */
  Object doGrBasicList(GrBasic[] gr) throws Exception {
    Lang.Param par=lang.newParam();
    if (fname.equals("class")) {
      return "grList";
    }
    if (gr==null) {
      lang.doError("Unexisting map part !");
      return noRes;
    }
    if (fname.compareTo("get")==0 && lang.getParams(1, 1, par)) {
      // get(name) looks the entry up by name; a negative index is reported as not in the list.
      int i = GrBasic.indexOf(gr, par.res[0]);
      if (i < 0 || i >= gr.length) {
        lang.doError("Item "+par.res[0]+" is not in this side list");
      } else {
        return gr[i];
      }
    }else
    if (fname.compareTo("at")==0 && lang.getParams(1, 1, par)) {
      // at(n) is 1-based, matching the ids stored in map data: at(1) returns gr[0].
      if (par.num[0] > 0 && par.num[0] <=  gr.length) {
        return gr[par.num[0] - 1];
      }
      lang.doError("Index out of range in map Side " + par.num[0]);
    }
    return noRes;    
  }

  /**
   * Exposes one map graphic: its name, the side list that holds it, its 1-based id in that list,
   * and otherwise any entry of its params under the member name, so unknown names never produce
   * noRes here.
   */
  Object doGrBasic(GrBasic gr) throws Exception {
    Lang.Param par=lang.newParam();
    if (fname.equals("class")) {
      return "grObject";
    }
    if (gr==null) {
      lang.doError("Unexisting map part !");
      return noRes;
    }
    if (fname.compareTo("name")==0 && lang.getParams(0, 0, par)) {
      return gr.name;
    }
    if (is("list")) {
      return Main.view.map.getSideList(gr);
    }
    if (is("id")) {
      // Returns the same 1-based number that set and changeMap store for this graphic.
      return gr.posInList(Main.view.map.getSideList(gr))+1+"";
    }
    return gr.params.getValue(fname);
  }

  int decodeMapDir(String dir) throws Exception {
    int r=lang.strToInt(dir);
    if (r==0) {
      dir=dir.toUpperCase();
      if (dir.compareTo("N")==0 || dir.compareTo("NORTH")==0) {
        r=1;
      } else if (dir.compareTo("W")==0 || dir.compareTo("WEST")==0) {
        r=0;
      } else if (dir.compareTo("S")==0 || dir.compareTo("SOUTH")==0) {
        r=3;
      } else if (dir.compareTo("E")==0 || dir.compareTo("EAST")==0) {
        r=2;
      } else if (dir.compareTo("F")==0 || dir.compareTo("FLOOR")==0) {
        r=4;
      } else if (dir.compareTo("C")==0 || dir.compareTo("CEILING")==0) {
        r=5;
      } else if (dir.compareTo("O")==0 || dir.compareTo("OBJECT")==0) {
        r=6;
      } else if (dir.compareTo("B")==0 || dir.compareTo("BACK")==0) {
        // Back is two steps from the facing, so facing 1 passes 3 into rotate.
        r=Main.view.map.rotate(Main.view.dir+2);
      } else if (dir.compareTo("L")==0 || dir.compareTo("LEFT")==0) {
        r=Main.view.map.rotate(Main.view.dir-1);
      } else if (dir.compareTo("R")==0 || dir.compareTo("RIGHT")==0) {
        r=Main.view.map.rotate(Main.view.dir+1);
      } else if (dir.compareTo("I")==0 || dir.compareTo("FRONT")==0 || dir.compareTo("INFRONT")==0) {
        r=Main.view.map.rotate(Main.view.dir);
      } else {
        lang.doError("Unknown field part "+dir);
      }
    } else {
      r--;
    }
    return r;
  }
  
  /**
   * Handles members of one square given zero-based x,y. With an empty fname, square[side] returns
   * the raw byte of that side, and square[] uses the current facing index unchanged.
   */
  Object doField(int x,int y) throws Exception {
    Lang.Param par=lang.newParam();
    if (lang.getNextChar()=='[' && fname.compareTo("")==0) {
      int dir=Main.view.dir;
      lang.getChar('[');
      if (lang.getNextChar()!=']') {
        String s=lang.toStr(lang.getFormula("]"));
        dir=decodeMapDir(s);
      }
      lang.getChar(']');
      return lang.intToStr(Main.view.map.data[x][y][dir]);
    } 
    if (fname.equals("class")) {
      return "square";
    }
    if (fname.equals("this")) {
      return setRet(Main.view.map.getOb(x, y));
    }
    if (fname.compareTo("x")==0 && lang.getParams(0, 0, par)) {
      return lang.intToStr(x);
    }
    if (fname.compareTo("y")==0 && lang.getParams(0, 0, par)) {
      return lang.intToStr(y);
    }
    // Same packing as map toPos: x=4, y=2 with sizeX 10 gives 24.
    if (fname.compareTo("pos")==0 && lang.getParams(0,0, par)) {
      return lang.intToStr(x+y*Main.view.map.sizeX);
    }
    if (fname.compareTo("get")==0 && lang.getParams(1, 1, par)) {
      return lang.intToStr(Main.view.map.data[x][y][decodeMapDir(par.res[0])]);
    }
    // set(side,value): a graphic argument is stored as its 1-based list position; a number is
    // capped at 200 before the byte cast.
    if (isClass("set", 2, 2, par)) {
      boolean b;
      if (par.obj[1]!=null) {
        GrBasic gr=(GrBasic) par.obj[1];
        b=Main.view.map.changeMap(x, y, decodeMapDir(par.res[0]), gr.posInList(Main.view.map.getSideList(gr))+1);
      } else {
        b=Main.view.map.changeMap(x, y, decodeMapDir(par.res[0]), (byte) Math.min(par.num[1], 200));
      }
      if (b) {
        Main.view.mapChanged();
      }
      return lang.bolToStr(b);
    }
    if (fname.compareTo("getEvent")==0 && lang.getParams(2, 2, par)) {
      return noRes;
    }
    if (fname.compareTo("setEvent")==0 && lang.getParams(3, 3, par)) {
      return "";
    }
    // showItems reveals items lying on this square; when any appear on the party's own square the
    // actual item list is rebuilt, and the result tells whether any were found.
    if (fname.compareTo("showItems")==0 && lang.getParams(0, 0, par)) {
      int cnt= Main.view.map.mapItems.showItemsOn(x, y);
      if (cnt>0 && x==Main.view.posX && y==Main.view.posY) {
        Main.view.map.mapItems.rebuildActual();
      }
      if (cnt>0) {
        MyImage.navi.say(MyImage.getName("Party has found some items."));
      }
      return lang.bolToStr(cnt>0);
    }
    return noRes;
  }
  
  /**
   * Handles the party object. party[n]:member picks a person by 1-based index and defaults to the
   * selected person when the brackets are empty; other names are party-wide members or actions.
   */
  Object doParty() throws Exception {
    Lang.Param par=lang.newParam();
    if (lang.getNextChar()=='[' && "".equals(fname)) {
      // selected is already 0-based, so only an explicit index gets decremented below.
      int who=Main.persons.selected;
      lang.getChar('[');
      if (lang.getNextChar()!=']') {
        who=lang.strToInt(lang.toStr(lang.getFormula("]")));
        // A range error is only recorded; isNotError below stops the bad index from reaching
        // doPerson.
        if (who<1 || who>Main.persons.count) {
          lang.doError("Range check on person ["+who+"]");
        }
        who--;
      }
      lang.getChar(']');
      lang.getChar(':');
      if (lang.isNotError()) {
        fname=lang.getWord();
        return doPerson(who);
      }
      return "";
    } else 
    if (is("setParam", 2, par)) {
      Main.persons.params.setValue(par.res[0], par.res[1]);
      return "";
    } else
    if (is("getParam", 1, 2, par)) {
      if (par.res[1]==null) {
        par.res[1]="";
      }
      return Main.persons.params.getValue(par.res[0], par.res[1]);
    } else 
    if (fname.equals("class")) {
      return "party";
    }
    if (fname.equals("this")) {
      return setRet(Main.persons);
    }
    // get(n) indexes the person array directly, so it is 0-based, unlike party[n].
    if (fname.equals("get") && lang.getParams(1, 1, par)) {
      return Main.persons.person[par.num[0]];
    }
    if (fname.equals("getNext") && lang.getParams(0, 0, par)) {
      return null;
    }
    if (fname.equals("getPrev") && lang.getParams(0, 0, par)) {
      return null;
    }
    if (fname.equals("getParent") && lang.getParams(0, 0, par)) {
      return null;
    }
    // The action members below fall through to the final "" return.
    if (fname.compareTo("doRest")==0 && lang.getParams(0, 0, par)) {
      Main.view.doRest();
    } else 
    if (fname.compareTo("doSearch")==0 && lang.getParams(0, 0, par)) {
      Main.view.doSearch();
    }else 
    if (fname.compareTo("doUse")==0 && lang.getParams(0, 0, par)) {
      Main.view.doUse();
    }else 
    if (fname.compareTo("doCast")==0 && lang.getParams(0, 0, par)) {
      Main.view.doCast();    
    }else 
    if (fname.compareTo("startRest")==0 && lang.getParams(0, 0, par)) {
      Main.view.startRest();    
    } else
    if (fname.compareTo("count")==0 && lang.getParams(0, 0, par)) {
      return lang.intToStr(Main.persons.count);
    }else
    if (fname.compareTo("dir")==0 && lang.getParams(0, 0, par)) {
      return lang.intToStr(Main.view.dir);
    }else 
    if (is("gold")) {
      return Persons.gold+"";
    }else
    if (is("canBuy", 1, par)) {
      return lang.bolToStr(Persons.gold>=par.num[0]);
    }else
    if (is("addGold", 1, par) || is("getGold", 1, par) || is("removeGold", 1, par)) {
      if (!fname.startsWith("add")) {
        par.num[0]=-par.num[0];
      }
      if (par.num[0]>0) {
        MyImage.message("Party recieved "+par.num[0]+" pieces of gold.", MyImage.mcIncrease);
      } else {
        MyImage.message("Party loosed "+par.num[0]+" pieces of gold.", MyImage.mcIncrease);
      }
      Persons.gold+=par.num[0];
    } else
    if (fname.compareTo("addExp")==0  && lang.getParams(1, 1, par)) {
      Main.persons.addExp(par.num[0]);
    } else
    if (is("leader")) {
      return doBeeing(Main.persons.sel);
    } else 
    if (fname.compareTo("hurt")==0  && lang.getParams(1, 3, par)) {
      for (int ci=0;ci<Main.persons.count;ci++) {
        if (Main.persons.person[ci]!=null) {
          if (par.res[1]==null) {
            Main.persons.person[ci].hurt(par.num[0]);
          } else if (par.res[2]==null) {
            if (par.num[1]==0) {
              Main.persons.person[ci].hurt(par.num[0], null, par.res[1]);
            } else {
              Main.persons.person[ci].hurt(Beeing.rnd(par.num[0], par.num[1]));
            }
          } else {
            Main.persons.person[ci].hurt(Beeing.rnd(par.num[0], par.num[1]), null, par.res[2]);
          }
        }
      }
      return "";
    } else
    if ((fname.compareTo("find")==0 || fname.compareTo("calc")==0)  && lang.getParams(2, 3, par)) {
      if (par.res[2]==null) {
        int m=getPersonParamInt(0, par.res[0]);
        for (int ci=1;ci<Main.persons.count;ci++) {
          int val=getPersonParamInt(ci, par.res[0]);
          if (par.res[1].compareTo("min")==0) {
            m=Math.min(m, val);
          }
          if (par.res[1].compareTo("max")==0) {
            m=Math.max(m, val);
          }
          if (par.res[1].compareTo("sum")==0) {
            m+=val;
          }
          if (par.res[1].compareTo("avg")==0) {
            m+=val;
          }
        }
        if (par.res[1].compareTo("avg")==0) {
          m/=Main.persons.count;
        }
        return lang.intToStr(m);
      } else {
        // With a third argument, the first member whose value matches by "=" (case-insensitive
        // text) or "<"/">" (numeric via strToInt) is passed to doPerson; no match returns "".
        String mval=par.res[2].toUpperCase();
        for (int ci=0;ci<Main.persons.count;ci++) {
          String val=getPersonParam(ci, par.res[0]).toUpperCase();
          if (par.res[1].compareTo("=")==0) {
            if (val.compareTo(mval)==0) { 
              return doPerson(ci);
            }  
          } else
          if (par.res[1].compareTo("<")==0) {
            if (lang.strToInt(val)<lang.strToInt(mval))  { 
              return doPerson(ci);
            }
          } else
          if (par.res[1].compareTo(">")==0) {
            if (lang.strToInt(val)>lang.strToInt(mval)) { 
              return doPerson(ci);
            }
          }
        }
        return "";
      }
    } else
    if (fname.compareTo("rotate")==0 && lang.getParams(1, 1, par)) {
      Main.view.dir=decodeMapDir(par.res[0]);
      return "";
    }
    else return noRes;
    return "";
  }
  
  /**
   * pos is a 0-based index into the person array.
   */
  int getPersonParamInt(int pos,String name) throws Exception {
    return getPersonParamInt(Main.persons.person[pos], name);
  }

  String getPersonParam(int pos,String name)  throws Exception {
    return getPersonParam(Main.persons.person[pos], name);
  }

  /**
   * Reads a numeric person value. "S:" or "SKILL:" prefixes read a skill; "R:" or "RESIST:" read
   * the params key "RESIST:"+name once name matches an entry of Beeing.resist case-insensitively,
   * so "R:fire" reads "RESIST:fire". An unknown resistance reports an error and returns -1000; any
   * other name is a plain param.
   */
  int getPersonParamInt(Person per,String name) throws Exception  {
    if (name.startsWith("S:") || name.startsWith("SKILL:")) {
      name=name.substring(name.indexOf(':')+1);
      return per.skills.getParam(name);
    } else
    if (name.startsWith("R:") || name.startsWith("RESIST:")) {
      name=name.substring(name.indexOf(':')+1);
      for (int ci=0;ci<Beeing.resist.length;ci++) {
        if (Beeing.resist[ci].equalsIgnoreCase(name)) {
          return per.params.getValueInt("RESIST:"+name);
        }
      }
      lang.doError("Unknown person resistance "+name);
      return -1000;
    }
    return per.params.getValueInt(name);
  }
  
  String getPersonParam(Person per,String name) throws Exception  {
    return "";
  }

  /**
   * Keys are upper-cased before storing, so names set in any case share one entry.
   */
  String setPersonParam(Person per,String name, String value) throws Exception {
    name=name.toUpperCase();
    per.params.setValue(name, value);
    return "";
  }
  
  /**
   * Actions on the fight (setFightAction, nextFight, endFight, startFight) return ""; attacker,
   * target and monsters return objects for further calls; other names give noRes.
   */
  Object doFight(Fight fight) throws Exception {
    Lang.Param par=lang.newParam();
    if (fname.equals("class")) {
      return "fight";
    }
    if (fname.compareTo("setFightAction")==0 && lang.getParams(1, 1, par)) {
      fight.next(par.num[0]);
    } else
    if (fname.compareTo("nextFight")==0 && lang.getParams(0, 0, par)) {
      fight.nextFight();
    }else
    if (fname.compareTo("endFight")==0 && lang.getParams(0, 0, par)) {
      fight.endFight();
    } else
    if (fname.compareTo("startFight")==0 && lang.getParams(0, 0, par)) {
      fight.startFightPersons();
    } else {
      if (is("attacker")) {
        return fight.who;
      }
      if (is("target")) {
        return fight.who.targetBeeing;
      }
      if (is("monsters")) {
        return fight.my;
      }
      return noRes;
    }
    return "";
  }
  
  /**
   * Works on the static Spells.spells table whatever object was passed; at(n) returns the n-th key
   * (0-based) in the table's key iteration order, not a Spell.
   */
  Object doSpells(Spells sp) throws Exception {
    Lang.Param par=lang.newParam();
    if (is("class")) {
      return "spells";
    } 
    if (is("count")) {
      return lang.intToStr(Spells.spells.size());
    }
    if (is("get", 1, par)) {
      return Spells.get(par.res[0]);
    }
    if (is("at", 1, par)) {
      return Spells.spells.keySet().toArray()[par.num[0]];
    }
    return noRes;    
  }
  
  /**
   * Exposes a Hashtable to scripts with string keys and values. at(n) returns the n-th key in
   * iteration order, which Hashtable does not fix; remove returns the removed value; clear and put
   * return "".
   */
  Object doHash(Hashtable hash) throws Exception {
    Lang.Param par=lang.newParam();
    if (is("class")) {
      return "hash";
    } 
    if (is("count")) {
      return lang.intToStr(hash.size());
    }
    if (is("has", 1, par)) {
      return lang.bolToStr(hash.containsKey(par.res[0]));
    }
    if (is("get", 1, par)) {
      return hash.get(par.res[0]);
    }
    if (is("at", 1, par)) {
      return hash.keySet().toArray()[par.num[0]];
    }
    if (is("remove", 1, par))  {
      return hash.remove(par.res[0]);
    }
    if (is("clear"))  {
      hash.clear();
    } else
    if (is("put", 2, par)) {
      hash.put(par.res[0], par.res[1]);
    } else 
      return noRes;
    return "";
  }

  /**
   * Exposes an ArrayList with 0-based indexes. Because num[0] is an int, remove takes the index
   * overload. put(v) appends and put(i,v) inserts at i, shifting later entries; set returns the
   * value replaced; indexOf compares by equals.
   */
  Object doArray(ArrayList ar) throws Exception {
    Lang.Param par=lang.newParam();
    if (is("class")) {
      return "list";
    } 
    if (is("count")) {
      return lang.intToStr(ar.size());
    }
    if (is("get", 1, par)) {
      return ar.get(par.num[0]);
    }
    if (is("remove", 1, par))  {
      return ar.remove(par.num[0]);
    }
    if (is("clear"))  {
      ar.clear();
    } else 
      if (is("put", 1, 2, par)) {
      if (par.res[1]==null) {
        ar.add(par.res[0]);
      } else {
        ar.add(par.num[0],par.res[1]);
      }
    } else
      if (is("set", 2, 2, par)) {
      return ar.set(par.num[0],par.res[1]);
    } else    
    if (is("indexOf", 1, 1, par)) {
      return lang.intToStr(ar.indexOf(par.res[0]));
    } else 
      return noRes;
    return "";
  }
  
  /**
   * Members of a spell being cast read and change the shared cast state in MyImage.spells. A
   * target type of 'I' means the target is an item, so target and setTarget use actualItem;
   * otherwise they use actualTarget.
   */
  Object doSpell(Spell sp) throws Exception {
    Lang.Param par=lang.newParam();
    if (fname.equals("class")) {
      return "spell";
    } 
    if (is("target")) {
      if (sp.target=='I') {
        return MyImage.spells.actualItem;
      }
      return MyImage.spells.actualTarget;
    }
    if (isClass("setTarget", 1, 1, par)) {
      if (sp.target=='I') {
        MyImage.spells.actualItem=(Item) par.obj[0];
      } else {
        MyImage.spells.actualTarget=(Beeing) par.obj[0];
      }
      return "";
    } else 
    if (is("caster")) {
      return MyImage.spells.actualWho;
    }
    if (is("name")) {
      return sp.name;
    }
    if (is("say", 1, par)) {
      MyImage.navi.sayFight(par.res[0]);
    } else 
    if (is("hurt", 1, 3, par)) {
      int mlt=1; 
      if (par.res[2]!=null) {
        mlt=par.num[2];
      }
      int dmg=par.num[0]*mlt;
      if (par.res[1]!=null) {
        dmg=(new Random()).nextInt((par.num[1]-par.num[0]+1)*mlt)+par.num[0]*mlt;
      }
      dmg=MyImage.spells.actualSpell.reduceEffectByResistance(dmg, MyImage.spells.actualTarget);
      MyImage.spells.actualTarget.hurt(dmg);
    } else
    if (fname.compareTo("might")==0 && lang.getParams(0, 0, par)) {
      return MyImage.spells.actualMight+"";
    } else
    if (fname.compareTo("casterSkill")==0 && lang.getParams(0, 0, par)) {
      return sp.getSkill(MyImage.spells.actualWho)+"";
    } else
    if (fname.compareTo("power")==0 && lang.getParams(0, 0, par)) {
      return MyImage.spells.actualPower+"";
    } else 
      return noRes;
    return "";
  }
  
  /**
   * who is a 0-based index into the person array.
   */
  Object doPerson(int who) throws Exception {
    return doBeeing(Main.persons.person[who]);
  }
  
  /**
   * Members of any creature: type tests, spells, effects, inventory and params. Type tests compare
   * the exact class, so isMonster is true only for a plain Beeing. Names not matched fall back to
   * body-part slots and then to a param lookup, so this handler never yields noRes.
   */
  Object doBeeing(Beeing who) throws Exception {
    Lang.Param par=lang.newParam();
    if (is("class")) {
      return "beeing";
    }
    if (is("isPerson")) {
      return lang.bolToStr(who.getClass()==Person.class);
    } else
    if (is("isMonster")) {
      return lang.bolToStr(who.getClass()==Beeing.class);
    } else
    if (is("isNPC")) {
      return lang.bolToStr(who.getClass()==NPC.class);
    } else
    if (is("isAlive")) {
      return lang.bolToStr(who.isAlive());
    } else
    if (is("isDeath")) {
      return lang.bolToStr(who.isDeath());
    } else
    if (is("canAct")) {
      return lang.bolToStr(who.canAct());
    } else
    if (is("target")) {
      return who.targetBeeing;
    } else
    if (is("hasSpell", 1, par)) {
      return lang.bolToStr(who.hasSpell(par.res[0]));
    } else
    if (is("addSpell", 1, par)) {
      return lang.bolToStr(who.addSpell(par.res[0]));
    } else 
    if (is("learnSpell", 1, par)) {
      return lang.bolToStr(who.learnSpell(par.res[0]));
    } else 
    if (is("getSpellBookName")) {
      if (who.getClass()==Person.class) {
        return Person.profBooks[((Person) who).prof];
      } else {
        return "";
      }
    }
    if (is("move")) {
      who.actionMove();
    } else
    if (is("name")) {
      return who.name;
    } else 
    if (is("addExp", 1, par)) {
      who.addExp(par.num[0], true);
    } else
    if (is("add", 2, par) || is("remove", 2, par)) {
      if (fname.equalsIgnoreCase("remove")) {
        par.num[1]=-par.num[1];
      }
      int val=who.getParamInt(par.res[0], 0);
      if (par.res[0].compareTo("EXP")==0) {
        who.addExp(par.num[1], true);
      } else if (par.res[0].compareTo("SP")==0 || par.res[0].compareTo("HP")==0 || par.res[0].compareTo("MP")==0) {
        if (par.res[0].compareTo("HP")==0 && par.num[1]<0) {
          who.hurt(-par.num[1]);
        } else 
        if (who.isAlive()) {
          who.changeRestorePoints(par.res[0], (par.num[1]*Beeing.healTime));
        }
      } else {
        val+=par.num[1];
        if (lang.isNotError()) {
          who.setParamFromLang(par.res[0], val+"");
        }
      }
      // Icons are repainted so the party panel shows the new values.
      MyImage.view.persons.personsIcons.repaint();
      return who.getParamInt(par.res[0], 0)+"";
    } else
    if (is("tryNativeEffect", 2, 3, par)) {
      // The third argument defaults to Beeing.rnd2 of four times the second.
      if (par.res[2]==null) {
        par.num[2]=Beeing.rnd2(par.num[1]*4);
      }
      return lang.bolToStr(who.tryDefaultEffect(par.num[0], par.num[1], par.num[2]));
    } else
    if (is("addEffect", 3, 5, par)) {
      // The fifth argument counts as true when it is missing or equals 1.
      who.addEffect(par.res[0], par.res[1], par.num[2], par.res[3], par.res[4]==null || par.num[4]==1);
      return "";
    } else
    if (is("hasEffect", 1, par)) {
      return who.getEffectDuration(par.res[0])+"";
    } else
    if (is("removeNativeEffect", 1, 2, par)) {
      // The index selects a row of Beeing.nativeEffects and the row's first column is the effect
      // name; an index outside the table returns "".
      if (par.num[0]>=0 && par.num[0]<Beeing.nativeEffects.length) {
        String name=Beeing.nativeEffects[par.num[0]][0];
        if (par.res[1]==null) {
          return lang.bolToStr(who.removeEffect(name));
        } else {
          return lang.bolToStr(who.removeEffect(name, par.num[1]));
        }
      } 
      return "";
    } else
    if (is("removeEffect", 1, 2, par)) {
      if (par.res[1]==null) {
        return lang.bolToStr(who.removeEffect(par.res[0]));
      } else {
        return lang.bolToStr(who.removeEffect(par.res[0], par.num[1]));
      }
    } else
    if (is("hurt", 1, 2, par)) {
      if (par.res[1]==null) {
        who.hurt(par.num[0]);
      } else {
        who.hurt(par.num[0], null, par.res[1]);
      }
      return lang.bolToStr(who.isDeath());
    } else
    if (is("healTime")) {
      return Beeing.healTime+"";
    } else
    if (is("finishCast", 0, 0, par)) {
      who.finishCast();
    } else 
    if (is("prepareCast", 0, 2, par)) {
      // prepareCast and doCast default the spell to the current actionSpell name, if any, and the
      // power to actionSpellPower.
      if (par.res[0]==null) { 
        if (who.actionSpell!=null) {
          par.res[0]=who.actionSpell.name;
        }
      }
      if (par.res[1]==null) {
        par.num[1]=who.actionSpellPower;
      }
      return lang.bolToStr(who.prepareCast(par.res[0], par.num[1]));
    } else 
    if (is("doCast", 0, 2, par)) {
      if (par.res[0]==null) { 
        if (who.actionSpell!=null) {
          par.res[0]=who.actionSpell.name;
        }
      }
      if (par.res[1]==null) {
        par.num[1]=who.actionSpellPower;
      }
      // A successful cast returns "1"; failure falls to the final "".
      if (who.doCast(par.res[0],par.num[1]))  {
        return "1";
      }
    } else
    if (is("selectItem", 0, 1,par)) {
      // Item and spell selection work only for persons; the last argument is true outside fight
      // mode. Other creatures get "0".
      if (who.getClass()==Person.class) {
        return Main.selector.selectItem(par.res[0], (Person)who,!MyImage.fightMode());
      }
      return "0";
    } else
    if (is("selectSpell", 0, 1,par)) {
      if (who.getClass()==Person.class) {
        return Main.selector.selectSpell(par.res[0], (Person)who,!MyImage.fightMode());
      }
      return "0";
    } else
    if (is("makeLeader")) {
      if (who.getClass()==Person.class) {
        Main.persons.select(Main.persons.indexOf( (Person)who));
      }
      return "";
    } else
    if (is("pos")) {
      return lang.intToStr(who.getPos());
    } else
    if (is("visualEffect",2, par)) {
      return lang.bolToStr(who.visualEffect(par.num[0], par.res[1]));
    } else 
    if (is("getResist",1, par)) {
      return who.getParam("RESIST:"+par.res[0]);
    } else 
    if (is("getSkill",1, par)) {
      return who.skills.getParam(par.res[0], -1)+"";
    } else 
    if (is("setSkill",2, par)) {
      who.skills.setParam(par.res[0],par.num[1]);
    } else 
    if (is("get",1, par)) {
      return who.getParam(par.res[0]);
    } else 
    if (is("set",2, par)) {
      who.params.setValue(par.res[0],par.res[1]);
    } else 
    if (is("hand")) {
      return who.inventory.inHand;
    } else
    if (is("group")) {
      return who.getGroup();
    } else
    if (is("items")) {
      return who.inventory;
    } else
    if (is("selectedItem")) {
      return who.actionItem;
    } else {
      // Body-part names, compared in lower case, map to the inventory slot with the same index as
      // the part in Beeing.parts.
      for (int ci=0; ci<Beeing.parts.length;ci++) {
        if (fname.equals(Beeing.parts[ci].toLowerCase())) {
          return doItem(who.inventory.items[ci]);
        }
      }
      return who.getParam(fname);
    }
    return "";
  }
  
  /**
   * Members of the lock view. tryUnlock and setPicker need an argument of exact class Item and
   * otherwise report an error. has, set and unset use only the first character of their argument,
   * and set/unset refresh the button state after changing the lock map.
   */
  Object doLock(Locks l) throws Exception {
    Lang.Param par=lang.newParam();
    if (is("class")) {
      return "lock";
    }
    if (isClass("tryUnlock", 1, 1, par)) {
      if (par.obj[0]!=null && par.obj[0].getClass()==Item.class) {
        return lang.bolToStr(l.tryUnlock((Item) par.obj[0]));
      }
      lang.doError("Require prameter type Item");
    } else
    if (isClass("setPicker", 1, 1, par)) {
      if (par.obj[0]!=null && par.obj[0].getClass()==Item.class) {
        l.picks.setPicker((Item)par.obj[0]);
        return "";
      }
      lang.doError("Require prameter type Item");
    } else
    if (is("addJam",1, par)) {
      return lang.intToStr(l.addJam(par.num[0]));
    } else 
    if (is("getJam")) {
      return lang.intToStr(l.getJam());
    } else 
    if (is("setJam", 1, par)) {
      return lang.intToStr(l.setJam(par.num[0]));
    } else 
    if (is("has", 1, par)) {
      return lang.bolToStr(l.mapHas(par.res[0].charAt(0)));
    } else
    if (is("set", 1, par)) {
      l.mapSet(par.res[0].charAt(0));
      l.initButState();
    } else 
    if (is("unset", 1, par)) {
      l.mapUnSet(par.res[0].charAt(0));
      l.initButState();
    } else
      return noRes;
    return "";
  }
  
  /**
   * Drives a dialog window; "class" and "this" are checked last here, so any dialog member with
   * those names would win.
   */
  Object doDialog(Dialog dialog) throws Exception {
    Lang.Param par=lang.newParam();
    if (fname.compareTo("clear")==0 && lang.getParams(0, 0, par)) {
      dialog.clear();
    } else 
    if (is("open", 0, 2, par) || is("show", 0, 2, par)) {
      return lang.bolToStr(dialog.show(par.res[0], par.res[1]));
    } else
    if (is("close", 0, 1, par) || is("hide", 0, 1, par)) {
      dialog.hide(par.num[0]==1);
    } else 
      if (is("lock")) {
      dialog.lock();
    } else 
      if (is("unlock")) {
      dialog.unlock();
    } else
    if (is("setPos", 4, par)) {
      dialog.setPos(new Rectangle(par.num[0], par.num[1], par.num[2], par.num[3]));
    } else 
      if (is("isOpen")) {
      return lang.bolToStr(dialog.visible);
    } else
    if (fname.compareTo("setBgMode")==0 && lang.getParams(1, 2, par)){
      dialog.setBgMode(par.num[0]);
    } else
    if (fname.compareTo("setIcon")==0 && lang.getParams(0,2, par)){
      dialog.setIcon(par.res[0],par.res[1]);
    } else
    if (fname.compareTo("setBgImage")==0 && lang.getParams(2, 3, par)){
      dialog.setBg(par.num[0],par.res[1],par.num[2]);
    } else
    if (is("add", 1, 3, par)) {
      if (!dialog.visible) {
        dialog.show("", "");
      }
      if (par.res[1]==null) {
        par.num[1]=-1;
      }
      if (par.res[2]==null) {
        par.num[2]=16;
      }
      dialog.add(par.res[0],par.num[1],par.num[2]);
    } else
    if (is("say", 1, 3, par)) {
      if (!dialog.visible) {
        dialog.show("", "");
      }
      if (par.res[1]==null) {
        par.num[1]=-1;
      }
      if (par.res[2]==null) {
        par.num[2]=16;
      }
      dialog.add(par.res[0],par.num[1],par.num[2]);
    } else
    if (is("wait", 0,1,par)) {
      dialog.wait(par.res[0]);
    } else
    if (is("choose", 1,2,par)) {
      if (par.res[1]==null) { 
        par.num[1]=1;
      }
      return dialog.choose(par.res[0], par.num[1]);
    } else
    if (is("addChoice", 1, 2, par)) {
      dialog.addChoice(par.res[0], par.res[1]);
    } else
    if (is("class")) {
      return "dialog";
    } else
    if (is("this")) {
      return setRet(dialog);
    } else
      return noRes;
    return "";
  }

  /**
   * Members of the map's monster group list; at(n) is 0-based. new(a,b[,name[,n]]) builds a
   * MapMonster and stores it through put. Unknown names return "" rather than noRes.
   */
  Object doMapMonsters(MapMonsters w) throws Exception {
    Lang.Param par=lang.newParam();
    if (is("class")) {
      return "mapMonsters";
    } else 
    if (is("count")) {
      return w.list.size()+"";
    } else
    if (is("at", 1, par)) {
      return w.list.get(par.num[0]);
    } else 
    if (is("new", 2, 4, par)) {
      return w.put(new MapMonster(par.num[0], par.num[1], par.res[2], par.num[3]));
    } else
    if (is("getByName", 1, par)) {
      return w.get(par.res[0]);
    } else
    if (is("get", 2, 3, par)) {
      return w.get(par.num[0], par.num[1], par.num[2]);
    } else
      return "";
  }
  
  /**
   * Members of one map monster group: adding monsters and reading or writing its params, with ""
   * as the default for getParam.
   */
  Object doMapMonster(MapMonster w) throws Exception {
    Lang.Param par=lang.newParam();
    if (is("class")) {
      return "mapMonstersGroup";
    } else 
    if (is("addMonster", 1, 2, par)) {
      return lang.bolToStr(w.addMonsters(par.res[0], par.num[1]));
    } else
    if (is("setParam", 2, par)) {
      w.setValue(par.res[0], par.res[1]);
      return "";
    } else
    if (is("getParam", 1, 2, par)) {
      if (par.res[1]==null) {
        par.res[1]="";
      }
      return w.getValue(par.res[0], par.res[1]);
    } else
      return noRes;
  }
  
  /**
   * Members of an NPC meeting. Its "class" answer is "beeing", the same text doBeeing returns.
   */
  Object doMeeting(Meeting w) throws Exception {
    Lang.Param par=lang.newParam();
    if (is("class")) {
      return "beeing";
    } else 
    if (is("npc")) {
      return w.npc;
    } else
    if (isClass("giveBack", 1, 1, par)) {
      if (par.obj[0]!=null) {
        if (par.obj[0].getClass()!=Item.class) {
          par.obj[0]=w.npc.inventory.findItem(par.res[0]);
        }
      } else {
        par.obj[0] = w.npc.inventory.findItem(par.res[0]);
      }
      if (par.obj[0] == null) {
        lang.doError("Parameter must be an item or item name!");
        return lang.bolToStr(false);
      }
      Item i = (Item) par.obj[0];
      if (w.npc.inventory.tryDropItem(i)) {
        Main.persons.putItemBack();
        Main.persons.sel.inventory.setInHand(i);
      }
      w.answer.add("Party has recieved " + i.getName() + " from " + w.npc.name, 1, 1);
      return lang.bolToStr(true);
    } else 
    if (isClass("give", 1 , 2, par)) {
      if (par.obj[0]!=null && par.obj[0].getClass()==Item.class) {
        Item i = (Item) par.obj[0];
        i = Main.view.tryDropItem(i, par.num[1]);
        w.npc.inventory.placeItem(i);
        w.answer.add("Party has gived " + i.getName() + " to " + w.npc.name, 1, 1);
        return "";
      }
      lang.doError("Parameter must be an item!");
    } else 
    if (is("lock")) {
      w.lock();
    } else 
    if (is("unlock")) {
      w.unlock();
    } else 
    if (is("intSetMode", 1, par)) {
      w.intSetMode(par.num[0]);
    } else 
    if (is("choose", 1, 2, par)) {
      if (par.res[1] == null) {
        par.num[1] = 1;
      }
      // The choice is made first and its stored value is then asked, so the NPC answers the option
      // the player picked.
      String s = w.answer.choose(par.res[0], par.num[1]);
      w.ask(w.answer.lastChoiceValue);
      return s;
    } else 
    if (is("addChoice", 1, 2, par)) {
      w.answer.addChoice(par.res[0], par.res[1]);
    } else 
    if (is("wait", 0, 1, par)) {
      w.answer.wait(par.res[0]);
    } else 
    if (is("tell", 1, par)) {
      w.doAnswer(par.res[0]);
    } else 
    if (is("doneTell")) {
      w.doneTell();
    } else 
    if (is("affinity")) {
      return w.npc.getParam("affinity");
    } else 
    if (is("haveAffinity", 1, 1, par)) {
      return lang.bolToStr(w.npc.getParamInt("affinity") >= par.num[0]);
    } else 
    if (is("addAffinity", 0, 1, par) || is("removeAffinity", 0, 1, par)) {
      if (par.res[0] == null) {
        par.num[0] = 1;
      }
      if (fname.startsWith("r")) {
        w.npc.params.addValueInt("affinity", -par.num[0]);
      } else {
        w.npc.params.addValueInt("affinity", par.num[0]);
      }
    } else 
    if (is("showAnswer")) {
      w.showAnswer();
    } else 
    if (is("say", 1, 3, par)) {
      w.showAnswer();
      if (par.res[1] == null) {
        par.num[1] = -1;
      }
      if (par.res[2] == null) {
        par.num[2] = 16;
      }
      w.answer.add(par.res[0], par.num[1], par.num[2]);
    } else 
      return noRes;
    return "";
  }
  
  /**
   * Members of an item. exists, is and class work for null; any other name on a null item reports
   * an error and returns "". is compares the definition's name (the id) case-insensitively, while
   * name returns its caption.
   */
  Object doItem(Item item) throws Exception {
    Lang.Param par=lang.newParam();
    if (is("exists")) {
      return lang.bolToStr(item!=null);
    } else
    if (is("is", 1, par)) {
      return lang.bolToStr(item!=null && par.res[0].equalsIgnoreCase(item.itemDef.name));
    } else
    if (fname.equals("class")) {
      return "item";
    } else 
    if (item==null) {
      lang.doError("Item doesn't exists!");
    } else
    if (is("event", 1, par)) {
      return lang.bolToStr(item.execEvent(par.res[0]));
    } else
    if (is("placeOnFloor")) {
      Main.view.tryDropItem(item);
      Main.view.map.mapItems.add(item);
    } else
    if (is("placeToInventory")) {
      Main.view.tryDropItem(item);
      Main.persons.sel.inventory.placeItem(item);
    } else
    if (is("name")) {
      return item.itemDef.caption;
    } else
    if (is("id")) {
      return item.itemDef.name;
    } else
    if (fname.compareTo("drop")==0 && lang.getParams(0, 1, par)) {
      int count=par.num[0];
      if (par.res[0]==null) {
        count=1;
      }
      if (MyImage.view.tryDropItem(item, count)==null) {
        MyImage.message("Can't find item "+item.getName());
      }
    } else 
      if (fname.compareTo("get")==0 && lang.getParams(1, 2, par)) {
      if (par.res[1]==null) {
        return item.getParam(par.res[0]);
      }
      return item.getParam(par.res[0],par.res[1]);
    } else
    if (fname.compareTo("set")==0 && lang.getParams(2, 2, par)) {
      item.setParam(par.res[0],par.res[1]);
    } else 
      return noRes;
    return "";
  }
  
  /**
   * Members of the fight's monster lines; get(n) is 0-based. An unknown name is shown as a message
   * and gives noRes.
   */
  Object doMonsters(Fight.FightMonsters monsters) throws Exception {
    Lang.Param par=lang.newParam();
    if (fname.equals("class")) {
      return "monsters";
    } else
    if (fname.equals("count") && lang.getParams(0, 0, par)) {
      return lang.intToStr(monsters.getMonsterLinesCount());
    } else
    if (fname.equals("get") && lang.getParams(1, 1, par)) {
      return monsters.monsters[par.num[0]];
    } else  {
      MyImage.message(fname);
      return noRes;
    }
  }

  /**
   * Members of one monster line in the current fight. Neighbours are found by the line's index in
   * fight.my: the first line has no previous, the last has no next, and a line not in the fight
   * (index -1) has neither.
   */
  Object doGroup(Fight.FightMonsterList list) throws Exception {
    Lang.Param par=lang.newParam();
    int index = Main.view.fight.my.indexOf(list);
    Fight.FightMonsterList prev=null;
    Fight.FightMonsterList next=null;
    if (index > 0) {
      prev=Main.view.fight.my.monsters[index-1];
    }
    if (index >= 0 && index + 1 < Main.view.fight.my.getMonsterLinesCount()) {
      next=Main.view.fight.my.monsters[index+1];
    }

    if (fname.equals("class")) {
      return "group";
    }
    if (is(fname,"index", 0, par)) {
      return lang.intToStr(index);
    } else 
    if (fname.equals("getNext") && lang.getParams(0, 0, par)) {
      return next;
    } else 
    if (fname.equals("getPrev") && lang.getParams(0, 0, par)) {
      return prev;
    } else 
    if (is("getParent")) {
      return Main.view.fight.my;
    } else
    if (is("count")) {
      return lang.intToStr(list.size());
    } else
    if (is("countAlive")) {
      return lang.intToStr(list.countAlive());
    } else
    if (is("get", 1, par)) {
      return list.get(par.num[0]);
    } else  {
      return noRes;
    }
  }

  Object doItems(int area,Beeing who) throws Exception {
    lang.newParam();
    return noRes;
  }
  
  /**
  * 
  * Initialize parser object
  */
  public void init(Lang lang,String fnamein) throws Exception {
    // Every handler reads these two fields, so they must be set before any do* method runs.
    fname=fnamein;
    this.lang=lang;
  }
  
  /**
   * Entry for applying a member name to an object from the interpreter: sets the state and then
   * routes by class.
   */
  public Object execClass(Object obj, Lang lang, String fnamein) throws Exception {
    init(lang, fnamein);
    return execClass(obj);
  }

  /**
   * Each argument overrides one coordinate on its own, so square(5) keeps the view's onMapY.
   */
  public Object getSquare(Lang.Param par) throws Exception {
    int x=Main.view.onMapX;
    int y=Main.view.onMapY;
    if (par.res[0]!=null) {
      x=par.num[0];
    }
    if (par.res[1]!=null) {
      y=par.num[1];
    }
    return Main.view.map.getOb(x, y);
  }
  
  /**
   * Routes by exact class equality, so a subclass not listed here gets noRes, as does null. Fight
   * and Persons ignore the object itself and use Main.view.fight and the handler's own static
   * party. All four GrBasic array types share the list handler and all four element types share
   * the graphic handler.
   */
  public Object execClass(Object obj) throws Exception {
    if (obj!=null) {
      if (obj.getClass()==Beeing.class) {
        return doBeeing((Beeing) obj);
      } else
      if (obj.getClass()==NPC.class) {
        return doBeeing((Beeing) obj);
      } else
      if (obj.getClass()==Person.class) {
        return doBeeing((Beeing) obj);
      } else
      if (obj.getClass()==Meeting.class) {
        return doMeeting((Meeting) obj);
      } else
      if (obj.getClass()==Persons.class) {
        return doParty();
      } else 
      if (obj.getClass()==Item.class) {
        return doItem((Item) obj);
      } else
      if (obj.getClass()==Dialog.class) {
        return doDialog((Dialog) obj);
      } else
      if (obj.getClass()==Fight.class) {
        return doFight(Main.view.fight);
      } else
      if (obj.getClass()==Map.class) {
        return doMap((Map) obj);
      } else
      if (obj.getClass()==Point.class) {
        return doField(((Point) obj).x, ((Point) obj).y);
      } else
      if (obj.getClass()==Spell.class) {
        return doSpell((Spell) obj);
      } else 
      if (obj.getClass()==Fight.FightMonsterList.class) {
        return doGroup((Fight.FightMonsterList)obj);
      } else 
      if (obj.getClass()==Fight.FightMonsters.class) {
        return doMonsters((Fight.FightMonsters)obj);
      } else 
      if (obj.getClass()==Spells.class) {
        return doSpells((Spells)obj);
      } else 
      if (obj.getClass()==Locks.class) {
        return doLock((Locks)obj);
      } else 
      if (obj.getClass()==Hashtable.class) {
        return doHash((Hashtable)obj);
      } else
      if (obj.getClass()==ArrayList.class) {
        return doArray((ArrayList)obj);
      } else 
      if (obj.getClass()==GrBasic[].class) {
        return doGrBasicList((GrBasic[])obj);
      } else   
      if (obj.getClass()==GrWalls[].class) {
        return doGrBasicList((GrBasic[])obj);
      } else    
      if (obj.getClass()==GrFloor[].class) {
        return doGrBasicList((GrBasic[])obj);
      } else    
      if (obj.getClass()==GrObjects[].class) {
        return doGrBasicList((GrBasic[])obj);
      } else    
      if (obj.getClass()==GrBasic.class) {
        return doGrBasic((GrBasic)obj);
      } else   
      if (obj.getClass()==GrWalls.class) {
        return doGrBasic((GrBasic)obj);
      } else   
      if (obj.getClass()==GrFloor.class) {
        return doGrBasic((GrBasic)obj);
      } else   
      if (obj.getClass()==GrObjects.class) {
        return doGrBasic((GrBasic)obj);
      } else 
      if (obj.getClass()==MapMonsters.class) {
        return doMapMonsters((MapMonsters)obj);
      } else 
      if (obj.getClass()==MapMonster.class) {
        return doMapMonster((MapMonster)obj);
      }
    }  
    return noRes;
  }
  
  /**
   * Resolves a top-level word. Object names return an object that the script can call further;
   * action names run and return "" or a boolean string. A name starting with '@' is a named
   * constant, and any other name is applied to lang.th through execClass.
   */
  public Object exec(Lang lang,String fnamein) throws Exception {
    Object res="";
    Lang.Param par=lang.newParam();
    init(lang,fnamein);
    
    if (is("map")) {
      return Main.view.map;
    }
    if (is("this")) {
      return lang.th;
    }
    if (is("spells")) {
      return MyImage.spells;
    }
    if (is("monsters")) {
      return Main.view.fight.my;
    }
    if (is("field", 0, 2, par)) {
      return getSquare(par);
    }
    if (is("square", 0, 2, par)) {
      return getSquare(par);
    }
    if (is("party")) {
      return Main.persons;
    }
    if (is("actor")) {
      // In fight mode the actor is the fighting creature; otherwise it is the party leader.
      if (MyImage.fightMode() ) {
        return MyImage.view.fight.who;
      } else {
        return Main.persons.sel;
      }
    }
    if (is("clicked")) {
      // A clickDir of -1 means no side is clicked, so null is returned.
      if (MyImage.clickDir==-1) {
        return null;
      }
      return Main.view.map.getTransSide(Main.view.posX, Main.view.posY, MyImage.clickDir);
    }
    if (is("leader")) {
      return Main.persons.sel;
    }
    if (is("fight")) {
      return Main.view.fight;
    }
    if (is("meeting")) {
      return MyImage.meeting;
    }
    // meet(a[,b]) opens a modal meeting only when the NPC is not dead, and the result tells
    // whether it opened.
    if (is("meet", 1, 2, par)) {
      NPC a = MyImage.view.npcs.get(par.res[0], par.res[1]);
      if (a.isDeath()) {
        return lang.bolToStr(false);
      }
      MyImage.meeting = new Meeting(a);
      MyImage.meeting.showModal();
      return lang.bolToStr(true);
    }
    if (is("hand")) {
      return Main.persons.sel.inventory.inHand;
    }
    if (is("item")) {
      return MyImage.selectedItem;
    }
    if (is("spell")) {
      return MyImage.spells.actualSpell;
    }
    if (is("spells")) {
      return MyImage.spells;
    }
    if (is("dialog")) {
      return Main.dialog;
    }
    if (is("panel")) {
      return Main.panel;
    }
    if (is("lock")) {
      if (MyImage.locks.visible) {
        return MyImage.locks;
      }
      return null;
    }
    // goto(x,y[,dir[,map]]): a fourth argument switches maps; without dir the current facing is
    // kept.
    if (is("goto", 2, 4, par)) {
      if (par.res[3]!=null) {
        Main.view.changeMap(par.res[3], par.num[0],par.num[1], par.num[2]);
      } else
        if (par.res[2]!=null) {
        Main.view.goTo(par.num[0],par.num[1], par.num[2]);
      } else {
        Main.view.goTo(par.num[0],par.num[1], Main.view.dir);
      }
    } else
    if (is("moveTo", 3, 3, par)) {
      Main.view.moveTo(par.num[0],par.num[1], par.num[2]);
    } else
    if (is("setupFight")) {
      Main.view.fight.setUpFightIfOk();
    } else
    if (is("restMode")) {
      return lang.bolToStr(MyImage.resting());
    } else 
    if (is("gameOverMenu")) {
      Main.persons.gameOverMenu();
    } else
    if (is("gameOver")) {
      Main.endGame(true);
    } else
    if (is("showCredits")) {
      Credits.showCredits();
    } else 
    if (is("createItem",1, par)) {
      // Items whose definition does not exist give null; otherwise the new item is added to the
      // map items and returned.
      Item i=new Item(par.res[0]);
      if (!i.exists) {
        return null;
      }
      Main.view.map.mapItems.add(i);
      return i;
    } else
    if (is("icSpawnOn", 2, par)) {
      if (Main.view.map.spawnOn(par.num[0], par.num[1],false,false)) {
        return "1";
      }
    } else
    if (is("spawn")) {
      if (Main.view.map.spawnByLang()) {
        return "1";
      }
    } else 
    if (is("showAbout")) {
      MyImage.showAbout();
    } else
      if (is("doLock", 8, 9, par)) {
      // The default lock id is "x,y" of the party plus the script's code name when set, such as
      // "4,7,door", so each place and script gets its own lock state.
      String id=Main.view.posX+","+Main.view.posY;
      if (lang.codeName!=null) {
        id+=","+lang.codeName;
      }
      if (par.res[8]==null) {
        par.res[8]=id;
      }
      return lang.bolToStr(MyImage.locks.startLock(par.res[0], par.res[1], par.res[2], par.num[3], par.num[4], par.num[5], par.num[6], par.num[7], par.res[8]));
    } else 
    if (is("goDown",0, 1, par) || is("goUp",0, 1, par)) {
      // substring(2) leaves "Down" or "Up", which selects the constants levelDown, levelDownX,
      // levelDownY and levelDownAdd (or their Up forms).
      String dir = fname.substring(2);
      int add=Main.view.map.consts.getValueInt("level" + dir + "Add", 0);
      if (par.res[0]!=null) {
        add=par.num[0];
      }
      // The target is position plus constant offset plus add steps in the move direction: posX 4,
      // levelDownX 1, a move step of +1 and add 2 give 7. Without a level constant nothing moves.
      int ax=Main.view.map.consts.getValueInt("level" + dir + "X", 0)+Main.view.posX;
      ax+=Map.dirMove[0][Main.view.moveDir]*add;
      int ay=Main.view.map.consts.getValueInt("level" + dir + "Y", 0)+Main.view.posY;
      ay+=Map.dirMove[1][Main.view.moveDir]*add;
      String level=Main.view.map.consts.getValue("level" + dir, null);
      if (level!=null)
        Main.view.changeMap(level, ax, ay, Main.view.dir);
    } else
      if (is("doKeyLock", 3, 6, par)) {
      String id=Main.view.posX+","+Main.view.posY;
      if (lang.codeName!=null) {
        id+=","+lang.codeName;
      }
      if (par.res[5]==null) {
        par.res[5]=id;
      }
      // doKeyLock defaults its fourth and fifth values to -1 and fixes the remaining lock values.
      if (par.res[4]==null) {
        par.num[4]=-1;
      }
      if (par.res[3]==null) {
        par.num[3]=-1;
      }
      return lang.bolToStr(MyImage.locks.startLock(par.res[0], par.res[1], par.res[2], par.num[3], par.num[4], 0, -1, 100, par.res[5]));
    } else 
      if (is("doTrapLock", 2, 3, par)) {
      String id=Main.view.posX+","+Main.view.posY;
      if (lang.codeName!=null) {
        id+=","+lang.codeName;
      }
      if (par.res[2]==null) {
        par.res[2]=id;
      }
      return lang.bolToStr(MyImage.locks.startLock(par.res[0], "", "", -1, -1, 0, par.num[1], 100, par.res[2]));
    } else 
      if (is("doPickLock", 3, 6, par)) {
      String id=Main.view.posX+","+Main.view.posY;
      if (lang.codeName!=null) {
        id+=","+lang.codeName;
      }
      if (par.res[5]==null) {
        par.res[5]=id;
      }
      // doPickLock defaults its fifth value to 100 and its fourth to 0.
      if (par.res[4]==null) {
        par.num[4]=100;
      }
      if (par.res[3]==null) {
        par.num[3]=0;
      }
      return lang.bolToStr(MyImage.locks.startLock(par.res[0], "", "", par.num[1], par.num[2], par.num[3], -1, par.num[4], par.res[5]));
    } else 
      if (is("doNext",0, 3, par)) {
      // Omitted doNext arguments come from the last click.
      if (par.res[0]==null) {
        par.num[0]=MyImage.clickX;
      }
      if (par.res[1]==null) {
        par.num[1]=MyImage.clickY;
      }
      if (par.res[2]==null) {
        par.num[2]=MyImage.clickW;
      }
      return doNext(par.num[0],par.num[1],par.num[2]);
    } else 
      if (is("debugMode")) {
      return lang.bolToStr(MyImage.debuger);
    } else     
    if (is("grlock")) {
      MyImage.layers.lock();
    } else
    if (is("grUnlock")) {
      MyImage.layers.unlock();
    } else         
    if (is("messageBox", 4, 5, par)) {
      // The optional last size value defaults to 400 for both box kinds.
      if (par.res[4]==null) {
        par.num[4]=400;
      }
      FramedLayer.messageBox(FramedLayer.getMessPict(par.res[0]), par.res[1], par.res[2], par.res[3],par.num[4]);
    } else 
      if (is("askBox", 5, 6, par)) {
      if (par.res[5]==null) {
        par.num[5]=400;
      }
      return lang.bolToStr( FramedLayer.askBox(FramedLayer.getMessPict(par.res[0]), par.res[1], par.res[2], par.res[3], par.res[4],par.num[5]));
    } else 
      if (is("hideAbout")) {
      MyImage.hideAbout();
    } else
      if (is("cancelAction")) {
      MyImage.terminate=1;
    } else
      if (is("terminate")) {
      MyImage.terminate=2;
    } else
      if (is("clearMessage")) {
      MyImage.navi.clearMessage();
    } else
      if (is("echo", 1, par)) {
      MyImage.navi.addEcho(par.res[0]);
    } else
      if (is("wait", 1, par)) {
      // wait scales by the fight speed setting; delay waits exactly the given seconds.
      Main.ticker.waitSec(par.num[0]*MyImage.fightSpeed);
    } else
      if (is("delay", 1, par)) {
      Main.ticker.waitSec(par.num[0]);
    } else
      if (is("play", 1, par)) {
      MyImage.playWav("sounds/"+par.res[0]);
    } else
    if (is("log", 1, 1, par)) {
      MyImage.message(par.res[0]);
    } else
      if (is("message", 1, 2, par)) {
      MyImage.navi.say(par.res[0], Color.white);
      if (par.res[1]!=null) {
        Main.ticker.waitSec(par.num[1]*MyImage.fightSpeed);
      }
    } else     
    if (is("isFirstCall", 0, 1, par) ) {
      // The three first-call members share the map constant "FR"+id, with id defaulting to the
      // party's "x,y", so at (3,5) the key is "FR3,5". isFirstCall only tests; firstCall and
      // firstSearch record the key and act only when it was new.
      String wh=par.res[0];
      if (wh==null) {
        wh=Main.view.posX+","+Main.view.posY;
      }
      wh="FR"+wh;
      if (!Main.view.map.consts.hasValue(wh)) {
        return "1";
      }
    } else       
    if (is("firstCall", 0, 1, par) ) {
      String wh=par.res[0];
      if (wh==null) {
        wh=Main.view.posX+","+Main.view.posY;
      }
      wh="FR"+wh;
      if (Main.view.map.consts.setValueIfNew(wh, "1")) {
        return "1";
      }      
    } else 
      if (is("firstSearch", 0, 1, par) ) {
      String wh=par.res[0];
      if (wh==null) {
        wh=Main.view.posX+","+Main.view.posY;
      }
      wh="FR"+wh;
      if (Main.view.map.consts.setValueIfNew(wh, "1")) {
        // The Search event fires once per key, at the party's position.
        Main.view.map.event("Search", Main.view.posX, Main.view.posY);
      }
    } else
     
    if (fname.startsWith("@")) {
      // "@name" reads a named constant; an undefined one reports an error and gives noRes.
      res=MyImage.names.get(fname.substring(1));
      if (res==null) {
        lang.doError("Constant "+fname+" is not definef");
        return noRes;
      }      
      return res;    
    } else
      return execClass(lang.th);
    return "";    
  }   
}
