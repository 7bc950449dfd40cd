/*
 * Holds one dungeon level as a grid of eight-byte cells and turns actions on it into queued script
 * events. Each cell byte is a 1-based index into one of the per-map graphics lists (walls, floors,
 * ceilings, objects), with 0 meaning nothing there; those graphics supply drawing, passability and
 * their own event tables. loadMap fills the lists, the grid and the event, item, constant and
 * monster stores from one binary file, then setGr and initImages derive lighting and images from
 * them. changeMap logs in-game edits so saveMapChangesInt and loadMapChangesInt can write them and
 * reapply them over a freshly loaded map. Movement, click and wall handling each queue handlers
 * onto a LangRun layer in a fixed order; event, wallEvent and onClickView also execute the layer
 * they create.
 */
package lorbetia.system;

import lorbetia.MyImage;
import lorbetia.View;
import lorbetia.grLibs.GrBasic;
import lorbetia.grLibs.GrFloor;
import lorbetia.grLibs.GrObjects;
import lorbetia.grLibs.GrWalls;
import lorbetia.io.FileInputEx;
import lorbetia.io.FileOutputEx;
import lorbetia.io.Params;
import lorbetia.lang.LangRun;
import lorbetia.visual.Visual;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

public class Map {

  // backgrounds
  public GrFloor[] bg=new GrFloor[2];

  // definitions of graphics
  public GrWalls[] graphicsWalls;
  /**
   * Grid values index these lists from 1, so a cell value v selects element v-1.
   */
  public GrObjects[] graphicsObjects;
  public GrFloor[] graphicsFloor;
  public GrFloor[] graphicsCeiling;

  /**
   * Map-defined handlers keyed as name[x,y] or name[x,y,dir]; loadMapChangesInt keeps this store
   * while replacing the others.
   */
  public Params events = new Params();
  /**
   * Tried first under the fieldNewDefines label; the matching entry in events is queued only when
   * that lookup reports false.
   */
  public Params addEvents = new Params(); // events added during the game, saved with map changes
  /**
   * Per-map settings such as floor, ceiling, outdoor, dark, light and darkColor, plus per-position
   * overrides read by getMapValue.
   */
  public Params consts = new Params();
  public MapMonsters monsters = new MapMonsters();

  /**
   * Supplies the player position (posX, posY) and the fight screen used by spawnOn.
   */
  public View view;
  /**
   * MapChange records, at most one per cell and slot, as kept by changeMap.
   */
  public ArrayList changes=new ArrayList();
  /**
   * One logged edit of a single grid byte: cell x,y, slot wh and its new value val, stored as two
   * ints and two bytes.
   */
  public class MapChange {
    int x,y;
    byte wh;
    byte val;
    MapChange(int x,int y,int wh,int val) {
      this.x=x;this.y=y;this.wh=(byte)wh;this.val=(byte)val;
    }
    MapChange(FileInputEx file) throws IOException {loadFromStream(file);}
    void saveToStream(FileOutputEx file) throws IOException {
      file.writeInt(x);
      file.writeInt(y);
      file.write(wh);
      file.write(val);
    }
    void loadFromStream(FileInputEx file) throws IOException {
      x=file.readInt();
      y=file.readInt();
      wh=(byte)file.readByte();
      val=(byte)file.readByte();
    }
    /**
     * Writes val into the enclosing map's grid and returns false when that byte already held val,
     * so loadMapChangesInt can drop records that no longer differ from the base map.
     */
    boolean setChanged(Map map) {
      if (data[x][y][wh]==val) return false;
      data[x][y][wh]=val;
      return true;
    }
  }

  /**
   * view is still null while field initialisers run, because the constructor assigns it only
   * afterwards; the constructor therefore also sets mapItems.view.
   */
  public MapItems mapItems = new MapItems(view,this);

  /**
   * Path the map was loaded from; null makes saving and loading of changes return false.
   */
  public String name=null;
  /**
   * Set by setGr; true unless consts say otherwise or define a ceiling.
   */
  public boolean outdoor=true;

  //0-3 walls; 4 floor; 5 ceiling; 6 object; 7 object's side
  public static byte[][][] emptyData= {{new byte[8]}};
  /**
   * Indexed [x][y][slot]; starts as the shared 1x1 emptyData, matching the sizeX and sizeY of 1
   * set by the constructor and empty().
   */
  public byte[][][] data = emptyData;
  /**
   * setGr clamps dark to 10..100 and darkColor to 0..255, so after setGr the initial -1 cannot
   * match and the first loadBackground clears the caches.
   */
  private int lastDark=-1;
  private int lastDarkColor=-1;
  /**
   * Map-wide light level set by setGr and returned by getLightLevel for every cell.
   */
  private int light=100;
  public int sizeX=30;
  public int sizeY=30;

  /**
   * Starts as a 1x1 map; when MyImage.testing is 0 it creates the graphics lists (objects and
   * floors with one null slot each, walls and ceilings empty), otherwise the lists stay null until
   * loadMap.
   */
  public Map (View view) {
    sizeX = 1;
    sizeY = 1;

    if (MyImage.testing == 0){
      MyImage.message("Loading dungeon images .. ",0);

      graphicsWalls = new GrWalls[0];
      graphicsObjects = new GrObjects[1];
      graphicsFloor = new GrFloor[1];
      graphicsCeiling = new GrFloor[0];

      MyImage.message("Ok",0);
    }

    this.view=view;
    mapItems.view=view;

  }

  /**
   * Drops the grid back to the shared 1x1 emptyData, moves the view to 0,0 and clears name; the
   * graphics lists and stores are left as they are.
   */
  public void empty() {
    sizeX = 1;
    sizeY = 1;
    data=emptyData;
    view.posX=0;
    view.posY=0;
    name=null;
  }

  /**
   * Clears the four shared image caches only when dark or darkColor changed since the last call,
   * then looks up the backdrop floor and ceiling named by the floor and ceiling consts.
   */
  private void loadBackground() {
    if (lastDark!=MyImage.dark||lastDarkColor!=MyImage.darkColor) {
      MyImage.grWalls.clearImages();
      MyImage.grFloors.clearImages();
      MyImage.grCeilings.clearImages();
      MyImage.grObjects.clearImages();
    }
    bg[0]=(GrFloor)(MyImage.grFloors.getInitedBasic(
      consts.getValue("floor")));
    bg[1]=(GrFloor)(MyImage.grCeilings.getInitedBasic(
      consts.getValue("ceiling")));

    lastDark=MyImage.dark;
    lastDarkColor=MyImage.darkColor;
  }

  /**
   * type is the 1-based wall code from a grid slot; 0, codes past the list and null entries draw
   * nothing.
   */
  public void drawFront(Graphics2D gd,byte type,int x,int y,int knd) {
    if (type>0&&type<=graphicsWalls.length&&graphicsWalls[type-1]!=null)
      graphicsWalls[type-1].drawFront(gd,x,y,knd);
  }
  public void drawSide(Graphics2D gd,byte type,int x,int y,int wx,int wy,int side) {
    if (type>0&&type<=graphicsWalls.length&&graphicsWalls[type-1]!=null)
      graphicsWalls[type-1].drawSide(gd,x,y,wx,wy,side);
  }
  /**
   * Same bounds rule as the wall drawers, applied to the object list.
   */
  public void drawObject(Graphics2D gd,byte type,int x,int y,int knd,int side) {
    if (type>0&&type<=graphicsObjects.length&&graphicsObjects[type-1]!=null)
      graphicsObjects[type-1].drawImage(gd,x,y,knd,side);
  }

  /**
   * Event context object: only the cell coordinates, as a new Point.
   */
  public Object getOb(int x,int y) {
    // to return object from map.data
    return new Point(x,y);
  }

  /**
   * Wraps a direction into 0..3 by repeated steps of 4, e.g. 5 gives 1 and -1 gives 3; the
   * dir+sDir+2 sums in canMoveTo rely on this.
   */
  public int rotate(int a) {
    while (a>3) a-=4;
    while (a<0) a+=4;
    return a;
  }

  /**
   * False for every cell once a failed load has set data to null, which makes all grid getters
   * return 0.
   */
  public boolean isIn(int x,int y) {
    if (data==null) return false;
    if (x<0||x>=sizeX||y<0||y>=sizeY) return false;
    return true;
  }

  /**
   * x is a wall code, not a coordinate; code 0 (no wall) is passable, otherwise the wall's
   * canGoThrough flag decides.
   */
  public boolean canGoThrough(int x) {
    // it is not wall or wall is passable
    if (x!=0&&!graphicsWalls[x-1].canGoThrough) return false;
    return true;
  }
  /**
   * Reads slot rotate(w) through get, so cells outside the map count as passable.
   */
  public boolean canGoThrough(int x,int y,int w) {
    return canGoThrough(get(x,y,w));
  }

  /**
   * Looks up map events by the key name[x,y], e.g. BeforeEnter[2,5]; the four-argument form
   * appends the direction as name[x,y,w].
   */
  public String findEvent(String name,int x,int y) {
    return(String)events.get(name+"["+(x)+","+(y)+"]");
  }
  public String findEvent(String name,int x,int y,int w) {
    return(String)events.get(name+"["+(x)+","+(y)+","+w+"]");
  }

  /**
   * Builds and immediately runs a layer holding only the cell handlers from addEvent.
   */
  public void event(String name,int x,int y) {
    LangRun.ComLayer layer = MyImage.run.newLayer();
    addEvent(name,x,y,layer);
    layer.exec();
  }
  /**
   * Queues handlers for one cell in this order: the position-specific one (from addEvents if found
   * there, else from events), the map-wide name+Square default, then the floor, ceiling and object
   * graphics' own handlers under the bare name. A negative x drops the [x,y] suffix, so the lookup
   * uses name alone.
   */
  public void addEvent(String name,int x,int y,LangRun.ComLayer layer) {
    String aname = name;
    if (x > -1) aname += "["+x+","+y+"]";
    if (!layer.addEvent("fieldNewDefines",aname,addEvents,getOb(x,y)))
      layer.addEvent("field",aname,events,getOb(x,y));
    layer.addEvent("default",name+"Square",events,getOb(x,y));

    if (getFloor(x,y)>0)
      layer.addEvent("floor"+graphicsFloor[getFloor(x,y)-1].name,name,graphicsFloor[getFloor(x,y)-1].events,getOb(x,y));
    if (getCeiling(x,y)>0)
      layer.addEvent("ceiling "+graphicsCeiling[getCeiling(x,y)-1].name,name,graphicsCeiling[getCeiling(x,y)-1].events,getOb(x,y));
    if (getObject(x,y)>0)
      layer.addEvent("object "+graphicsObjects[getObject(x,y)-1].name,name,graphicsObjects[getObject(x,y)-1].events,getOb(x,y));

  }

  /**
   * Row d holds the forward step of direction d as {dy, dx}, followed by the step of direction d+1
   * as {dy, dx}; e.g. dirCalc[1] moves x by 1 and its second pair is direction 2's step, y-1.
   * Direction 0 increases y.
   */
  public final static int[][] dirCalc= {
                {1,0,0,1},{0,1,-1,0},
                {-1,0,0,-1},{0,-1,1,0}};
  /**
   * Row d rotates the four wall slots by d and leaves slots 4..7 alone; column 2 is therefore the
   * opposite side, (d+2) mod 4, which is how this class maps a direction to its stored wall slot.
   */
  public final static int[][] dirWall= {
                {0,1,2,3,4,5,6,7},{1,2,3,0,4,5,6,7},
                {2,3,0,1,4,5,6,7},{3,0,1,2,4,5,6,7}};
  /**
   * Also covers the neighbour's face of the wall (sec true).
   */
  public void addWallEvent(String event,int x,int y,int dir,LangRun.ComLayer layer) {
    addWallEvent(event,x,y,dir,true,layer);
  }
  /**
   * Queues the event[x,y,dir] position handler and the handler of the wall that getValue reports
   * for dir. When that wall is passable or absent, the neighbour one step along dir is inside the
   * map and sec is set, it also queues the neighbour's handler keyed with the reversed direction
   * and the neighbour's wall there, so both faces of a passage react.
   */
  public void addWallEvent(String event,int x,int y,int dir,boolean sec,LangRun.ComLayer layer) {
    int posX=x+dirCalc[dir][1];
    int posY=y+dirCalc[dir][0];
    String aname = event+"["+(x)+","+(y)+","+dir+"]";
    if (!layer.addEvent("fieldNewDefines",aname,addEvents,getOb(x,y)))
      layer.addEvent("field",aname,events,getOb(x,y));

    // getValue returns 0 for no wall, so wall becomes -1 and no graphic handler is added.
    int wall=getValue(x,y,dir)-1;
    if (wall>=0)
      layer.addEvent("wall "+graphicsWalls[wall].name,event,graphicsWalls[wall].events,getOb(x,y));

    if (canGoThrough(getValue(x,y,dir))&&isIn(posX,posY)&&sec) {
      layer.addEvent("field",event+"["+(posX)+","+(posY)+","+dirWall[dir][2]+"]",events,getOb(posX,posY));
      wall=getValue(posX,posY,dirWall[dir][2])-1;
      if (wall>=0)
        layer.addEvent("wall "+graphicsWalls[wall].name,event,graphicsWalls[wall].events,getOb(posX,posY));
    }
  }

  /**
   * Runs wall handlers first and then the cell handlers for the same event name, in one layer.
   */
  public void wallEvent(String event,int x,int y,int dir) {
    LangRun.ComLayer layer = MyImage.run.newLayer();
    addWallEvent(event,x,y,dir,layer);
    addEvent(event,x,y,layer);
    layer.exec();
  }

  /**
   * Queues, without running, the handlers of one move: exit and entry handlers before, the moveTo
   * script, exit handlers after, a spawn check and finally AfterEnter.
   */
  public void prepareMoveEvents(int oldX,int oldY,int newX,int newY,int drawEffect,LangRun.ComLayer layer) {

    int dir=-1;
    // dir is set only for a step to an orthogonal neighbour; longer moves skip the go-through wall
    // events. E.g. 3,4 to 3,5 gives dir 0 and 3,4 to 2,4 gives dir 3.
    if (Math.abs(oldX-newX)+Math.abs(newY-oldY)==1) {
      if (newY>oldY) dir=0;
      else if (newY<oldY) dir=2;
      else if (newX>oldX) dir=1;
      else dir=3;
    }

    addEvent("BeforeExit",oldX,oldY,layer);
    addEvent("BeforeEnter",newX,newY,layer);

    if (dir!=-1) {
      // sec is false because both faces are queued explicitly, the second from the new cell facing
      // back.
      addWallEvent("onBeforeGoThrough",oldX,oldY,dir,false,layer);
      addWallEvent("onBeforeGoThrough",newX,newY,dirWall[dir][2],false,layer);
    }

    layer.add(null,"moveTo("+newX+","+newY+","+drawEffect+");",layer);

    addEvent("AfterExit",oldX,oldY,layer);

    if (dir!=-1) {
      addWallEvent("onAfterGoThrough",oldX,oldY,dir,false,layer);
      addWallEvent("onAfterGoThrough",newX,newY,dirWall[dir][2],false,layer);
    }

    layer.add(null,"if (icSpawnOn("+newX+","+newY+")) cancelAction(); ",layer);

    addEvent("AfterEnter",newX,newY,layer);

  }

  /**
   * Steps in direction d = dir+sDir: dirCalc row dir, or dir+2 for sDir 2 and 3, taking its second
   * pair for odd sDir. E.g. dir 0, sDir 3 uses row 2's {0,-1}, a step of x-1, which is direction
   * 3. The target must be inside the map, with slot rotate(d+2) of the old cell and slot rotate(d)
   * of the target passable.
   */
  public boolean canMoveTo( int oldX, int oldY, int dir, int sDir) {
    // sDir=0:==front 1:right 2:back 3:left
    int posY, posX;
    posY = oldY;
    posX = oldX;

    posY += dirCalc[rotate(dir+(sDir/2)*2 )][(sDir%2)*2];
    posX += dirCalc[rotate(dir+(sDir/2)*2 )][(sDir%2)*2+1];

    // possible collsion with wall
    if ( isIn(posX, posY) &&
         canGoThrough(oldX, oldY, dir+sDir+2) &&
         canGoThrough( posX, posY, dir+sDir)) {

        return true;
    }
    return false;
  }

  /**
   * Random-only flag as given, not a script request.
   */
  public boolean spawnOn(int x,int y,boolean onlyRandom) {
    return spawnOn(x,y,onlyRandom,false);
  }

  /**
   * Script-requested spawn at the player's cell, not limited to random spawns.
   */
  public boolean spawnByLang() {
    return spawnOn(view.posX,view.posY,false,true);
  }

  /**
   * Returns true and opens the fight screen when monsters.spawn yields a monster; the last
   * setUpFight argument is true except for random-only spawns. Synchronized, so concurrent calls
   * on one map run one at a time.
   */
  public synchronized boolean spawnOn(int x,int y,boolean onlyRandom,boolean calledByLang) {
    MapMonster mm=monsters.spawn(x,y,onlyRandom,calledByLang);

      if (mm!=null) view.fight.setUpFight(null,mm,!onlyRandom);

    if (mm!=null) return true;
    return false;
  }

  /**
   * Walls and objects are matched by exact class, so subclasses fall through; floors and ceilings
   * share GrFloor and are told apart by membership in graphicsFloor, anything else being treated
   * as a ceiling.
   */
  public GrBasic[] getSideList(GrBasic gr) {
    if (gr.getClass() == GrWalls.class) return graphicsWalls;
    if (gr.getClass() == GrObjects.class) return graphicsObjects;
    int a=gr.posInList(graphicsFloor);
    if (a!=-1) return graphicsFloor;
    return graphicsCeiling;
  }
  /**
   * Maps a grid slot to its list: 0..3 walls, 4 floors, 5 ceilings, 6 objects; slot 7 (object
   * side) and others give null.
   */
  public GrBasic[] getSideList(int w) {
    if (w>=0&&w<4) return graphicsWalls;
    if (w==4) return graphicsFloor;
    if (w==5) return graphicsCeiling;
    if (w==6) return graphicsObjects;
    return null;
  }

  /**
   * Converts a wall direction to its stored slot as getValue does, leaving slots 4 and up
   * unchanged, before calling getSide.
   */
  public GrBasic getTransSide(int x,int y,int w) {
    if (w<4) w=dirWall[w][2];
    return getSide(x,y,w);
  }

  /**
   * Graphic at a slot of cell x,y, or null outside the map, for slots outside 0..6, for code 0,
   * for codes past the list and for negative byte values.
   */
  public GrBasic getSide(int x,int y,int w) {
    if (!isIn(x,y)) return null;
    if (w<0||w>=7) return null;
    GrBasic[] l=getSideList(w);
    int p=data[x][y][w];
    if (p>0&&p<=l.length) return l[p-1];
    return null;
  }

  /**
   * dirMove[0][d] and dirMove[1][d] are the x and y steps of direction d, the same as
   * dirCalc[d][1] and dirCalc[d][0].
   */
  public final static int[][] dirMove= {{0,1,0,-1},{1,0,-1,0}};
  /**
   * Reads the stored slot for wall direction w, i.e. slot (w+2) mod 4; e.g. w=1 reads slot 3. w
   * must be 0..3 because dirWall has four rows.
   */
  public byte getValue(int x,int y,int w) {
    return get(x,y,dirWall[w][2]);
  }

  /**
   * Reads slot rotate(w), so w of 4 and above wraps into the wall slots (w=5 reads slot 1) and
   * never reaches floor or ceiling; outside the map it returns 0.
   */
  public byte get(int x,int y,int w) {
    if (isIn(x,y))
      return data[x][y][rotate(w)];
    else return 0;
  }

  public byte getFloor(int x,int y) {
    // from floor only
    if (isIn(x,y)) return data[x][y][4];
    else return 0;
  }

  public byte getCeiling(int x,int y) {
    // from ceiling only :-)
    if (isIn(x,y)) return data[x][y][5];
    else return 0;
  }

  public byte getObject(int x,int y) {
    // value of object from map
    if (isIn(x,y)) return data[x][y][6];
    else return 0;
  }

  public byte getObjectRotation(int x,int y) {
    // rotation of object from map
    if (isIn(x,y)) return data[x][y][7];
    else return 0;
  }

  /**
   * Backdrop image for view direction dir from the map's floor const; the cell coordinates are not
   * used, and it is null until loadBackground has found a backdrop.
   */
  public Image getBgFloor(int x,int y,int dir) {
    if (bg[0]==null) return null;
    return bg[0].image[dir].image;
  }

  public Image getBgCeiling(int x,int y,int dir) {
    if (bg[1]==null) return null;
    return bg[1].image[dir].image;
  }

  /**
   * a is the 1-based floor code; 0 means no floor and yields null.
   */
  public Image getFloorImage(int x,int y,int dir) {
    // image of the floor at given position
    int a=getFloor(x,y);
    if (a==0) return null;
    if (graphicsFloor[a-1]==null)
      MyImage.message("bad graphicsFloor "+a+" at "+x+","+y,1);

    return graphicsFloor[a-1].image[dir].image;
  }

  public Image getCeilingImage(int x,int y,int dir) {
    int a=getCeiling(x,y);
    if (a==0) return null;
    return graphicsCeiling[a-1].image[dir].image;
  }

  public byte getItem(int x,int y) {
    if (!isIn(x,y)) return 0;
    else return data[x][y][5];
  }

/*
Map data:

version, mapName,graphicsWalls.length,graphicsWalls[],graphicsFloor.length,graphicsFloor[] -> all strings
*/

  public boolean loadMap(String filename) {
    // Reads the map in file order: version byte, a name string, the wall, floor, ceiling and
    // object name lists each prefixed by a count, the size, sizeX*sizeY eight-byte cells, then
    // events, items, consts and monsters. Returns false untouched when the file is absent.
    File f=new File(filename);
    if (!f.exists()) return false;
    FileInputEx in;
    try {
      in = new FileInputEx(filename,true);
      int ver=in.read();
      // The stored map name is read and discarded; name is set from filename at the end instead.
      in.readString();

      int c=in.read();
      graphicsWalls=new GrWalls[c];
      for (int ci=0;ci<c;ci++) {
        String s=in.readString();
        graphicsWalls[ci]=(GrWalls)(MyImage.grWalls.getBasic(s));
        if (graphicsWalls[ci]==null)
          MyImage.message("Internal error, can't find wall "+s);
      }
      // Appends walls named by other walls' next parameter; they get codes after the file's own
      // walls.
      addNextWalls();
      c=in.read();
      graphicsFloor=new GrFloor[c];
      for (int ci=0;ci<c;ci++) {
        graphicsFloor[ci]=(GrFloor)(MyImage.grFloors.getBasic(in.readString()));
        graphicsFloor[ci].initSurroundingWall(this);
      }
      c=in.read();
      graphicsCeiling=new GrFloor[c];
      for (int ci=0;ci<c;ci++)
        graphicsCeiling[ci]=(GrFloor)(MyImage.grCeilings.getBasic(in.readString()));
      c=in.read();
      graphicsObjects=new GrObjects[c];
      for (int ci=0;ci<c;ci++) {
        graphicsObjects[ci]=(GrObjects)(MyImage.grObjects.getBasic(in.readString()));
        graphicsObjects[ci].initSurroundingWall(this);
      }

      // Version 1 stores the size with single read() calls, later versions as ints.
      if (ver==1) {sizeX=in.read();sizeY=in.read();}
      else {sizeX=in.readInt();sizeY=in.readInt();}
      data=new byte[sizeX][sizeY][8];
      for (int ci=0;ci<sizeX;ci++)
        for (int ci2=0;ci2<sizeY;ci2++) {
          // Fills all eight slots of the cell in one read, in slot order 0..7.
          in.read(data[ci][ci2]);
          
          // create surrounding wall at floor if was not created before
          int fl = data[ci][ci2][4];
          // A floor with a positive surroundig value fills each empty wall slot 0..3 with that
          // code; the object pass below only fills slots still empty, so the floor's value wins
          // when both set one.
          if(fl>0 && graphicsFloor[fl-1].surroundig > 0) {
              for(int cik=0; cik<4; cik++) {
                  if(data[ci][ci2][cik] == 0) data[ci][ci2][cik] = (byte)graphicsFloor[fl-1].surroundig;
              }
          }
          
          // do same for objects
          fl = data[ci][ci2][6];
          if(fl>0 && graphicsObjects[fl-1].surroundig > 0) {
              for(int cik=0; cik<4; cik++) {
                  if(data[ci][ci2][cik] == 0) data[ci][ci2][cik] = (byte)graphicsObjects[fl-1].surroundig;
              }
          }

        }
      // Fresh stores before reading, so nothing from a previous map survives; the four loads below
      // must follow the file order.
      changes=new ArrayList();
      events=new Params();
      addEvents=new Params();
      mapItems=new MapItems(view,this);
      consts=new Params();
      monsters=new MapMonsters();

      events.loadFromStream(in);
      MyImage.message("Events "+events.size(),0);

      // Items receive the file version; the other stores read without it.
      mapItems.loadFromStream(in,ver);
      MyImage.message("Map items "+mapItems.count,0);

      consts.loadFromStream(in);
      MyImage.message("Consts "+consts.size(),0);

      monsters.loadFromStream(in);
      MyImage.message("Monsters "+monsters.list.size(),0);

      in.close();

      // Lighting comes from the just-loaded consts before images are built, since initImages
      // compares the new darkness values against those of the last build.
      setGr();
      initImages();
    } catch(IOException ioe) {
      // data null makes isIn false everywhere, so the partly loaded map behaves as having no
      // cells; name keeps its previous value.
      data=null;
      MyImage.message("Could not load map : "+filename,0);
      return false;
    }

    name=filename;
    return true; // successfully loaded
  }

  /**
   * A map is outdoor unless it defines a ceiling, overridable by the outdoor const. Outdoor
   * defaults are dark 75 and light 0, indoor dark 50 and light 10. darkColor starts from the
   * game's dungeonDarkColor (default 0) and may be overridden per map. Results are clamped, e.g.
   * dark 5 becomes 10, and darkColorItSelf is the matching grey.
   */
  public void setGr() {
    outdoor = consts.getValueBool("outdoor",!consts.hasValue("ceiling"));
    MyImage.darkColor = MyImage.gameParams.getValueInt("dungeonDarkColor",0);
    if (outdoor) {
      MyImage.dark = consts.getValueInt("dark",75);
      light = consts.getValueInt("light",0);
    }
    else {
      MyImage.dark = consts.getValueInt("dark",50);
      light = consts.getValueInt("light",10);
    }

    MyImage.darkColor = consts.getValueInt("darkColor",MyImage.darkColor);
    MyImage.darkColor=Math.max(0,Math.min(MyImage.darkColor,255));
    MyImage.dark = Math.max(10,Math.min(MyImage.dark,100));
    MyImage.darkColorItSelf = new Color(MyImage.darkColor,MyImage.darkColor,MyImage.darkColor);
  }

  /**
   * Wall directions 0..3 become their stored slot as in getValue; other slots are written
   * directly. Returns false outside the map or when the byte already holds val. A record for the
   * same cell and slot is updated in place, otherwise one is appended, so changes holds one entry
   * per edited byte carrying its latest value.
   */
  public boolean changeMap(int x,int y,int dir,int val) {
    if (dir<4) dir=dirWall[dir][2];
    if (!isIn(x,y)) return false;
    if (data[x][y][dir]==val) return false;
    MapChange a=null;
    for (int ci=0;ci<changes.size();ci++) {
      MapChange c=(MapChange)(changes.get(ci));
      if (c.x==x&&c.y==y&&c.wh==dir) a=c;
    }
    if (a==null) {
      a=new MapChange(x,y,dir,val);
      changes.add(a);
    }
    a.val=(byte)val;
    data[x][y][dir]=(byte)val;
    return true;
  }

  /**
   * Needs name, so it only works after a successful loadMap.
   */
  public boolean loadMapChanges(String savesDir) {
    if (name!=null) return loadMapChangesInt(getSaveName(savesDir));
    return false;
  }
  /**
   * Applies saved edits over the grid already loaded by loadMap. Map events are kept, while added
   * events, items, consts and monsters are replaced from the file in the order saveMapChangesInt
   * wrote them.
   */
  private boolean loadMapChangesInt(String filename) {
    File f=new File(filename);
    if (!f.exists()) return false;
    FileInputEx in;
    try {
      in = new FileInputEx(filename,true);
      int ver=in.read();
      changes=new ArrayList();
      addEvents=new Params();
      mapItems=new MapItems(view,this);
      consts=new Params();
      monsters=new MapMonsters();

      int mapChangesCount=in.readInt();
      for (int ci=0;ci<mapChangesCount;ci++) {
        MapChange m=new MapChange(in);
        // Records that match the base map are not kept, so the next save omits them.
        if (m.setChanged(this)) changes.add(m);
      }
      // removed events
      in.readInt();
      
      addEvents.loadFromStream(in);
      mapItems.loadFromStream(in,ver);
      consts.loadFromStream(in);
      monsters.loadFromStream(in);

      in.close();

    } catch(IOException ioe) {
      data=null;
      MyImage.message("Could not load map save file: "+filename,0);
      return false;
    }

    return true;// succesfully loaded
  }

  public boolean saveMapChanges(String savesDir) {
    if (name!=null) return saveMapChangesInt(getSaveName(savesDir));
    return false;
  }
  /**
   * Layout: version byte 2, change count, each change, a zero int, then added events, items,
   * consts and monsters; loadMapChangesInt reads them back in the same order.
   */
  private boolean saveMapChangesInt(String filename) {
    FileOutputEx out;
    try {
      out = new FileOutputEx(filename,true);
      int ver=2;
      out.write(ver);
      out.writeInt(changes.size());
      for (int ci=0;ci<changes.size();ci++)
        ((MapChange)(changes.get(ci))).saveToStream(out);
      out.writeInt(0); // removed events
      addEvents.saveToStream(out);
      mapItems.saveToStream(out);
      consts.saveToStream(out);
      monsters.saveToStream(out);
      out.close();
    } catch(IOException ioe) {
      MyImage.message("Could not save map save files: "+filename,0);
      return false;
    }
    return true;
  }

  /**
   * Plain concatenation, so saveDir must end with a separator; e.g. saves/ and maps/keep.map give
   * saves/keep.map.
   */
  public String getSaveName(String saveDir) {
    File f = new File(name);
    return saveDir + f.getName();
  }

  /**
   * Handles a click or use on cell x,y seen facing dir, where w is the clicked part (4 floor, 5
   * ceiling, 6 object, 0..3 a wall direction) and pin the click point. Returns 0 when nothing was
   * hit, else non-zero.
   */
  public int onClickView(int x,int y,int dir,int w,Point pin,String cmd) {
    if (!isIn(x,y)) return 0;
    if (cmd.equals("Use&Click")) {
      // Use is tried first and Click only when Use returns 0; Use on floor or ceiling returns 1,
      // so Click is never tried there.
      int res = onClickView(x,y,dir,w,pin,"Use");
      if (res != 0) return res;
      else return onClickView(x,y,dir,w,pin,"Click");
    }

    // Copied because the mirrored wall case below changes p.x.
    Point p = new Point(pin);
    LangRun.ComLayer layer = MyImage.run.newLayer();
    String aname = "["+(x)+","+(y)+"]";
    MyImage.clickDir = w;

    if (cmd.equals("Use")&&(w==4||w==5))
      return 1;

    if (w==4) {
      // click on floor
      if (!layer.addEvent("fieldNewDefines","onClickFloor"+aname,addEvents,getOb(x,y)))
      layer.addEvent("field","onClickFloor"+aname,events,getOb(x,y));
      layer.addEvent("default","onClickFloor",events,getOb(x,y));
      if (getFloor(x,y)>0)
        layer.addEvent("floor"+graphicsFloor[getFloor(x,y)-1].name,"onClick",graphicsFloor[getFloor(x,y)-1].events,getOb(x,y));
      layer.exec();
      return Visual.cmdDone;
    }
    else if (w==5) {
      // click on ceiling
      if (!layer.addEvent("fieldNewDefines","onClickCeiling"+aname,addEvents,getOb(x,y)))
      layer.addEvent("field","onClickCeiling"+aname,events,getOb(x,y));
      layer.addEvent("default","onClickCeiling",events,getOb(x,y));
      if (getCeiling(x,y)>0)
        layer.addEvent("ceiling "+graphicsCeiling[getCeiling(x,y)-1].name,"onClick",graphicsCeiling[getCeiling(x,y)-1].events,getOb(x,y));
      layer.exec();
      return Visual.cmdDone;
    }
    else if (w==6) {
      // click on object
      int obId = getObject(x,y);
      if (obId==0) return 0;
      GrObjects gr = graphicsObjects[obId-1];
      // Only rotation row 0 of the object's images is tested, chosen by the view direction, with
      // MyImage.isClickedPixel at the image's dPos offset.
      GrBasic.GrImage ob = gr.images[0][dir];
      if (ob != null && MyImage.isClickedPixel(ob.image,p,new Rectangle(ob.dPos.x,ob.dPos.y,0,0))) {
        // Use runs the full cell chain from addEvent under the name Use instead of the click
        // handlers.
        if (cmd.equals("Use")) {
          addEvent(cmd,x,y,layer);
          layer.exec(); return Visual.cmdDone;
        }
        if (!layer.addEvent("fieldNewDefines","onClickObject"+aname,addEvents,getOb(x,y)))
        layer.addEvent("field","onClickObject"+aname,events,getOb(x,y));
        layer.addEvent("default","onClickObject",events,getOb(x,y));
        layer.addEvent("object "+gr.name,"onClick",gr.events,getOb(x,y));
        layer.exec();
        return Visual.cmdDone;
      }
      return 0;
    }

    // The wall is looked for first in this cell's stored slot for w; if empty, the neighbour along
    // w is checked in the slot for the reversed direction, i.e. the same wall from the other side.
    // wx, wy and ww then name the cell and direction holding it.
    int obId = get(x,y,dirWall[w][2]);
    int wx = x; int wy = y; int ww = w;
    if (obId == 0) {
      wx+=dirCalc[w][1]; wy+=dirCalc[w][0]; ww=dirWall[ww][2];
      obId = get(wx,wy,dirWall[ww][2]);
      if (obId == 0) return 0;
    }
    GrWalls gr = graphicsWalls[obId-1];
    GrBasic.GrImage ob;
    // Front image when the click direction equals the view direction; side images when the wall
    // runs to the right or left of the view.
    if (w == dir)
      ob = gr.images[0];
    else if (ww == rotate(dir+1)) {
      // click on right side of wall image
      ob = gr.imagesb1[1][0][0];
      if (ob == null) {
        // click on left side of wall image
        // probably mirrored
        ob = gr.imagesb1[0][0][0];
        // Only a left image exists, so the point is mirrored as 100 - x before testing, e.g. 30
        // becomes 70.
        p.x = 100 - p.x;
      }
    }
    else if (ww == rotate(dir-1)) {
      // click on left side of wall image
      ob = gr.imagesb1[0][0][0];
    }
    else {
      MyImage.message("bad click dir");
      return 0;
    }
    if (ob != null && ob.contains(p)) {
      // Exposes the hit wall's cell and direction to scripts through MyImage.
      MyImage.clickX = wx; MyImage.clickY = wy; MyImage.clickW = ww;
      aname = "["+(wx)+","+(wy)+","+ww+"]";

      if (!layer.addEvent("mapNewEvent"+aname,"on"+cmd+aname,addEvents,getOb(x,y))) {
        layer.addEvent("map "+aname,"on"+cmd+aname,events,getOb(x,y));
      }

      // click on wall
      layer.addEvent("wall "+gr.name,"on"+cmd,gr.events,getOb(x,y));
      addAutoKeyNextEvent(cmd,aname,gr,layer);
      layer.addEvent("map","on"+cmd+"Wall",events,getOb(x,y));

      layer.exec();

      return Visual.cmdDone;
    }
    return 0;
  }

  /**
   * Precedence is the map const value+mapPart, then the graphic's own parameter, then def; e.g.
   * keyId for [3,4,1] reads const keyId[3,4,1] before the wall's keyId.
   */
  private String getMapValue(String value,String mapPart,GrBasic gr,String def) {
    String res = def;
    if (gr != null) res = gr.params.getValue(value,res);
    return consts.getValue(value+mapPart,res);
  }

  /**
   * Adds a doLock script when a keyId or a non-zero lockDeep or trapLevel comes from the graphic
   * or a per-position const; the test compares text, so 00 also counts as non-zero. keyName
   * defaults to MyImage.getName of the graphic's name. With nextOnClick set, a Click also queues
   * doNext.
   */
  public void addAutoKeyNextEvent(String cmd,String aname,GrBasic gr,LangRun.ComLayer layer) {
      String keyId = getMapValue("keyId",aname,gr,"");
      String lockDeep = getMapValue("lockDeep",aname,gr,"0");
      String trapLevel = getMapValue("trapLevel",aname,gr,"0");
      if (keyId.length() > 0 || !lockDeep.equals("0") || !trapLevel.equals("0")) {
        layer.add("autoGenerateLock"+aname,
          "if (!doLock('" + getMapValue("keyName",aname,gr,MyImage.getName(gr.name)) +
            "','" + getMapValue("key",aname,gr,"") +
            "','" + keyId +
            "'," + lockDeep +
            "," + getMapValue("lockLevel",aname,gr,"") +
            "," + getMapValue("lockStuck",aname,gr,"") +
            "," + trapLevel +
            "," + getMapValue("doorStuck",aname,gr,"") +
            ")) cancelAction;");
      }
      if (cmd.equals("Click") && gr.params.getValueBool("nextOnClick",false))
        layer.add("wall "+gr.name+".onClick(AutoGenerated)","doNext();");
  }

  /**
   * Clears the shared image cache, then rebuilds every list's images.
   */
  public void refreshGr() {
    MyImage.message("Reloading images",1);
    MyImage.dImage.clearCache();
    initImages();
  }

  /**
   * Appends the named wall as the new last code by copying into an array one longer; unknown names
   * leave the list unchanged and return false.
   */
  public boolean addWall(String s) {
    GrWalls my=(GrWalls)MyImage.grWalls.getBasic(s);
    if (my==null) { MyImage.message("Error adding new wall "+s
        +"! It is not defined!"); return false; }
    GrWalls[] a= new GrWalls[graphicsWalls.length+1];
    for (int c2=0;c2<graphicsWalls.length;c2++)
      a[c2]=graphicsWalls[c2];
    a[graphicsWalls.length] = my;
    graphicsWalls=a;
    return true;
  }


  /**
   * The loop bound is re-read each pass, so walls appended here are scanned too and chains of next
   * walls are pulled in; names compare ignoring case, so a wall already listed is not appended
   * again.
   */
  public void addNextWalls() {
    for (int ci=0;ci<graphicsWalls.length;ci++)
      if (graphicsWalls[ci]!=null&&graphicsWalls[ci].params.hasValue("next")) {
        String s = graphicsWalls[ci].params.getValue("next");
        boolean found=false;
        for (int c2=0;c2<graphicsWalls.length&&!found;c2++)
          if (graphicsWalls[c2].name.equalsIgnoreCase(s)) found=true;
        if (!found) {
          addWall(s);
        }
      }
  }

  /**
   * Runs loadBackground, then each list's initImages, the item screen images and a repaint, timing
   * the whole build.
   */
  public void initImages() {
    long act = new Date().getTime();

    loadBackground();
    for (int ci=0;ci<graphicsWalls.length;ci++)
      graphicsWalls[ci].initImages();
    for (int ci=0;ci<graphicsObjects.length;ci++)
      graphicsObjects[ci].initImages();
    for (int ci=0;ci<graphicsFloor.length;ci++)
      graphicsFloor[ci].initImages();
    for (int ci=0;ci<graphicsCeiling.length;ci++)
      graphicsCeiling[ci].initImages();

    ItemDef.itemsScreenImages.rerender();

    long a = new Date().getTime() - act;
    // Pads the millisecond remainder to three digits, e.g. 1005 ms prints as 1.005s.
    String sa = ""+(a % 1000);
    while (sa.length() < 3) sa = "0"+sa;
    if (MyImage.debuger) MyImage.message("Images prerendered in "+a/1000+"."+sa+"s",2);

    MyImage.view.repaint();
  }

  /**
   * Returns the map-wide light from setGr; x and y are not used.
   */
  public int getLightLevel(int x,int y) {
    return light;
  }

}
