/*
 * Represents one concrete item on top of a shared ItemDef, found by name in the static itemsList.
 * Per-item params are read before the definition's params, and event handlers from both are queued
 * into one script layer. An item is built from a name string that can carry "|"-separated
 * key=value overrides, or it is read from a stream. In the stream case the definition is found
 * again through the "itemDef" param that saveToStream writes. The "dmg" param affects the image,
 * text colour, light output and breakage, and recognition decides which name and assay details are
 * shown.
 */
package lorbetia.system;

import lorbetia.MyImage;
import lorbetia.gui.InventoryPainter;
import lorbetia.io.FileInputEx;
import lorbetia.io.FileOutputEx;
import lorbetia.io.Params;
import lorbetia.lang.LangRun;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.io.IOException;

public class Item {
    /**
     * Range values returned by getRange; arAll is used for shooting items and for the range
     * letters T, M and A.
     */
    public static int arShort =1;
    public static int arExtended =2;
    public static int arLong =5;
    public static int arAll =200;
/**
 * Registry shared by every item; generateItem and loadFromStream look definitions up in it by
 * name.
 */
public static ItemsList itemsList =new ItemsList();
public ItemDef itemDef;
public Params events=new Params(false);
public Params params=new Params(true);
/**
 * Set to false when no definition matches the name; itemDef is then null.
 */
public boolean exists=true;
/**
 * Item-specific modifiers, taken from the "mods" param; saveToStream writes them back and getMods
 * joins them with the definition's modifiers.
 */
public String mods="";
public int price=0;

/**
 * Copies the template's params and events, then takes the template's definition object directly.
 */
public Item(Item _vzor)
{
 generateItem(_vzor.itemDef.name,false,_vzor);
 itemDef=_vzor.itemDef;
}

public Item(String name)
{ generateItem(name,false,null);
}

public Item(String name,Item _vzor)
{ generateItem(name,false,_vzor);
}

public Item(String name,boolean known)
{ generateItem(name,known,null);
}

/**
 * Template params are copied first, so later steps override them. A positive definition "stock"
 * replaces any copied count, and the key=value pairs after "|" are applied last, so a count given
 * there still wins.
 */
public void generateItem(String name,boolean known,Item _vzor)
{ if (_vzor!=null) 
  { params.pumpFrom(_vzor.params); 
    events.pumpFrom(_vzor.events); 
  }
 String par="";
 // For "Rope|count=3" the lookup name becomes "Rope" and par becomes "count=3".
 if (name.indexOf("|")>=0) {par=name.substring(name.indexOf("|")+1);name=name.substring(0,name.indexOf("|"));}
 itemDef=itemsList.getItem(name);
 if (itemDef!=null) 
 { if (itemDef.params.getValueInt("stock")>0) params.setValueInt("count",itemDef.params.getValueInt("stock"));  
   if (known) { params.setValueBool("fnd",true);params.setValueBool("recognized",true);}
   else 
     if (!params.getValueBool("recognized",false)) params.setValueBool("recognized",itemDef.params.getValueInt("RECLEVEL",0)==0);
   String[] pars=MyImage.split(par);
   for (int ci=0;ci<pars.length;ci++)
   {String act=pars[ci];
    // Entries with no "=", or with "=" as the first character, are skipped.
    if (act.indexOf("=")>0) params.setValue(act.substring(0,act.indexOf("=")),act.substring(act.indexOf("=")+1));
   }
   // Read after the overrides so that a "mods=" entry in the name takes effect.
   mods=params.getValue("mods","");
  }
  else 
   { MyImage.message("Item "+name+" doesn't exists!",2);
   exists=false;}
}

public Item(FileInputEx f,int version) throws IOException
{ loadFromStream(f,version);
}

/**
 * Above 90 damage the damaged image is used when the definition has one; otherwise the normal
 * image is used.
 */
public Image getImage()
{ if (getParamInt("dmg",0)>90)
  { if (itemDef.imageDmg!=null) return itemDef.imageDmg;
  }
  return itemDef.image;
}

/**
 * Unrecognized items show '?' followed by the "unknownName" param, or by the generic unknown name
 * for the definition's kind.
 */
public String getName()
{ if (!params.getValueBool("recognized",false))
    return '?'+getParam("unknownName",MyImage.getNiceName(ItemDef.unknownName[itemDef.kind]));
 else
  { return getParam("name",itemDef.caption);
  }
}

/**
 * Puts mods and the definition name into params before writing, so loadFromStream can restore
 * both; params are written before events, the same order loading reads them.
 */
public void saveToStream(FileOutputEx f) throws IOException
{params.setValue("mods",mods);
 params.setValue("itemDef",itemDef.name);
 params.saveToStream(f);
 events.saveToStream(f);
}

boolean addEvent(String name,String event)
{ if ((event!=null)&&(event.length() >0)) 
   {events.put(name,event); return true;} else return false;
}

boolean visible() {return params.getValueBool("visible",true); }

public void setVisible(boolean _visible) {params.setValueBool("visible",_visible); }

/**
 * Succeeds when a roll on the viewer's Artifacts skill is at least a roll on the item's RECLEVEL.
 */
public boolean tryRecognize(Beeing who)
{ int skill=who.skills.getParam("Artifacts");
  int recl=itemDef.params.getValueInt("RECLEVEL",0);
  if (Beeing.rnd2(skill)>=Beeing.rnd2(recl))
  { params.setValueBool("recognized",true);return true;}
  else return false;
}

/**
 * Returns true only on the first call, because that call creates "fnd"; items made with known=true
 * already have it.
 */
public boolean foundNewItem()
{ if (params.hasValue("fnd")) return false;
  else {params.setValueBool("fnd",true);return true;}
}

public boolean recognized()
{ return params.getValueBool("recognized",false);}

public void loadFromStream(FileInputEx f,int version) throws IOException
{ params.loadFromStream(f);
  events.loadFromStream(f);
  String name =params.getValue("itemDef","");
  itemDef=itemsList.getItem(name);
  if (itemDef==null) 
     {MyImage.message("Item "+name+" doesn't exists!",2);
      exists=false;}
   else
    { if (!params.getValueBool("recognized",false)) 
          params.setValueBool("recognized",itemDef.params.getValueInt("RECLEVEL",0)==0);
            if (itemDef.params.getValueInt("stock")>0)
              params.setValueInt("count",params.getValueInt("count",itemDef.params.getValueInt("stock")));
    }
  mods=params.getValue("mods","");
}

/**
 * Damage is not clamped, and a negative v lowers it; the result is true once the total reaches
 * 100, so 95 plus 10 gives 105 and true.
 */
public boolean addDmg(int v)
{ int dmg=getParamInt("dmg",0);
  dmg+=v;
   {params.setValueInt("dmg",dmg);
    if (dmg>=100) return true;
    else return false;
   }
}

public boolean addDmgDrop(int v)
{ boolean res=addDmg(v);
  // The breakage message is shown only when the view actually drops one unit of this item.
  if (res) if (MyImage.view.tryDropItem(this,1)!=null)
    MyImage.navi.say(getName()+" has fragmented to pieces!",Color.red);
  return res;
}

public Color getColorDmg()
{ int dmg=getParamInt("dmg",0);
  Color color;
  // Bands: under 40 white, 40 to 89 gray, 90 to 98 maroon, 99 and up red.
  if (dmg<40) color=Color.white;
  else if (dmg<90) color=Color.gray;
  else if (dmg<99) color=MyImage.clMaroon;
  else color=Color.red;
  return color;
}

public void draw(int sx,int sy,boolean text,Graphics2D g)
{ g.setColor(getColorDmg());
  g.setFont(MyImage.infoFont);
  if (getImage()!=null)
  { g.drawImage(getImage(),sx,sy,null);}
  String mn=getName();
  String mn2=null;
  // With a space, the first word starts the top line and following words join it while the line
  // stays within 62 pixels; the rest goes to the lower line. Underscores become spaces only after
  // splitting, so underscore-joined words never break apart.
  int spc=mn.indexOf(' ');
  if (text) 
  { if (spc==-1) g.drawString(mn.replace('_',' '),sx +26,sy +16);
    else
    { mn2=mn.substring(0,spc);mn2=mn2.replace('_',' ');
      mn=mn.substring(spc+1);mn=mn.replace('_',' ');
      int i=mn.indexOf(" ");
      // i must be positive, so the last word is never moved up; for "Long Sword of Fire", "Fire"
      // always ends on the lower line.
      while ((i>0) && (g.getFontMetrics().stringWidth(mn2+" "+mn.substring(0,i)) <=62))
       { mn2=mn2+" "+mn.substring(0,i);mn=mn.substring(i+1);
         i=mn.indexOf(" ");
       }
      g.drawString(mn2,sx +26,sy +10);
      if (mn!=null) g.drawString(mn,sx +26,sy +22);
    }
    int cnt=params.getValueInt("count",0);
    // The count is drawn right-aligned in the cell, and only for stackable (stock) items.
    if (cnt>0) if (itemDef.params.getValueInt("stock",0)>0)
    { g.setColor(Color.gray); 
      g.drawString(""+cnt,sx +InventoryPainter.iWidth -g.getFontMetrics().stringWidth(""+cnt) -4,sy +24);
    }
  }
}


public void drawTextC(String name,int px,int py,Color tcol,Graphics2D g)
{ g.setColor(tcol);
  g.drawString(name,px,py);
}

public void drawTextParWithPlus(String name,String val,int px,int py,Color ncol,Color vcol,Graphics2D g)
{ if (!(val.startsWith("+")||val.startsWith("-"))) val="+"+val;
  drawTextPar(name, val,px,py,ncol,vcol,g);
}

public void drawTextPar(String name,String val,int px,int py,Color ncol,Color vcol,Graphics2D g)
{ g.setColor(ncol);
  g.drawString(name,px,py);
  g.setColor(vcol);
  // Values are right-aligned to 130 pixels from px.
  g.drawString(val,px+130 -g.getFontMetrics().stringWidth(val),py);
}

/**
 * Moves the caller's Rectangle (r.x and r.y) while laying out, so the caller sees the shifted
 * values afterwards.
 */
public void drawAssay(Rectangle r,Graphics2D g,Person who)
{ int py=r.y+5;
  if (getImage()!=null)
  {g.translate(r.x+5,r.y+5);
   g.scale(2,2);
   g.drawImage(getImage(),0,0,null);
   // Undoing the scale and then the translation in reverse order restores the original transform.
   g.scale(0.5,0.5);
   g.translate(-(r.x+5),-(r.y+5));
   g.setColor(Color.gray);
   g.draw3DRect(r.x+5,r.y+5,48,48,true);
  }
  r.x+=70;
  String name=getName().replace('_',' ');
  drawTextC(name,r.x,py+=10,Color.yellow,g);
  if (recognized())
  { String wn=MyImage.getName("Weight");
    // Weight is stored in tenths: 25 is shown as "2.5".
    String wp=""+(itemDef.weight/10)+"."+(itemDef.weight % 10);
    drawTextPar(wn,wp,r.x,py+=12,Color.white,Color.orange,g);
    py=r.y+32;
    name=MyImage.getName(ItemDef.typeName[itemDef.kind]);
    drawTextC(name,r.x,py+=15,Color.white,g);
    // each shown line moves the running y down
    if (getParamInt("ATT")>0)
    {wn=MyImage.getName("Attack");wp=""+getParam("ATF")+"-"+getParam("ATT");
     drawTextPar(wn,wp,r.x,py+=12,Color.white,Color.magenta,g);
     if (getParamInt("AtSPD")!=0)
     {wn=MyImage.getName("To Speed (SPD)");wp=""+getParam("AtSPD");
      drawTextParWithPlus(wn,wp,r.x,py+=12,Color.white,Color.magenta,g);
     }
     if (getParamInt("AtDEX")!=0)
     {wn=MyImage.getName("To Hit (DEX)");wp=""+getParam("AtDEX");
      drawTextParWithPlus(wn,wp,r.x,py+=12,Color.white,Color.magenta,g);
     }
     if (getParamInt("AtSTR")!=0)
     {wn=MyImage.getName("To Pierce (STR)");wp=""+getParam("AtSTR");
      drawTextParWithPlus(wn,wp,r.x,py+=12,Color.white,Color.magenta,g);
     }
    }
    // AC, LAC, the special marker and damage go in a second column 200 pixels to the right,
    // continuing the same running y.
    if (getParam("AC").length() >0)
    {wn=MyImage.getName("AC");wp=getParam("AC");
     drawTextPar(wn,wp,r.x+200,py+=12,Color.white,Color.cyan,g);
    }
    if (getParam("LAC").length() >0)
    {wn=MyImage.getName("LAC");wp=getParam("LAC");
     drawTextPar(wn,wp,r.x+200,py+=12,Color.white,Color.cyan,g);
    }
    if (getMods().length()>0)
    { g.setColor(MyImage.txtHi);
      g.drawString(MyImage.getName("* Special *"),r.x+200,py+=12);
    }
    if (getParamInt("dmg")>0)
    {wn=MyImage.getName("Damage");wp=""+getParam("dmg")+"%";
     drawTextPar(wn,wp,r.x+200,py+=12,Color.white,getColorDmg(),g);
    }
    r.x+=50;
    r.y+=70;
    g.setFont(MyImage.infoFont);
    String txt=getParam("descr");
    if (txt.length()>0)
    { g.setColor(Color.white);
      MyImage.drawStringBox(g,txt,r.x-115,r.y,r.width-10);
    }
    g.setFont(MyImage.font);
    r.y+=40;
    if (itemDef.kind!=ItemDef.ikItem)
    {
     g.setColor(MyImage.txtLo);
     g.drawString(MyImage.getName("Required skill"),r.x -115,r.y);
     String skill=MyImage.getNiceName(getParam("skill"));
     if (getParamInt("SkillMin")>0) skill=skill+" "+getParamInt("SkillMin")+"%";
     Color col=MyImage.txtHi;
     if (skill.length()==0) skill=MyImage.getName("None");
     else if (getParam("skill").length()>0) 
     { int skillLevel=getParamInt("skillLevel",0);
       // A viewer without the skill counts as -1, so it is shown red whenever the viewer's level
       // is at or below skillLevel.
       if (who.skills.getParam(getParam("skill"),-1) <= skillLevel) col=Color.red;
       if (skillLevel>0) skill=skill+" ("+skillLevel+")";
     }
     drawTextC(skill,r.x,r.y,col,g);
     boolean first=true;
     // Each attribute with a positive requirement is listed, shown red when the viewer's value is
     // lower; the heading is drawn only before the first such attribute.
     for (int ci=0;ci<Beeing.param.length;ci++)
     { String f=Beeing.param[ci];
       int v=getParamInt(f);
       if (v>0) 
       {if (first) {r.y+=15;
                    g.setColor(MyImage.txtLo);
                    g.drawString(MyImage.getName("Required attr."),r.x -115,r.y);
                    first=false;
                   }
        col=MyImage.txtHi;
        if (who.getParamInt(f)<v) col=Color.red;
        drawTextC(Beeing.paramNames[ci]+"  "+v,r.x,r.y,col,g);
        r.y+=15;
       }
     }
     int count=0;
     
     r.y+=15;
     g.setColor(MyImage.txtLo);
     g.drawString(MyImage.getName("Valid races"),r.x -115,r.y);
     // Valid races are shown in a grid of four 90-pixel columns with 12-pixel rows, the viewer's
     // race highlighted; the viewer's race is shown red if invalid, and other invalid races are
     // left out. The 5th shown entry (count 4) goes to column 0, row 1.
     for (int ci=0;ci<Person.races.length;ci++)
     { first=true;
       if (validRace(ci)) if (who.race==ci) g.setColor(MyImage.txtHi); 
                          else g.setColor(Color.white); 
       else if (who.race==ci) g.setColor(Color.red);     
       else first=false;                
       if (first) {g.drawString(MyImage.getName(Person.raceName[ci]),r.x +(count %4)*90,r.y+(count/4)*12);
            count++;}
     } 
     count=0;
     r.y+=39;
     g.setColor(MyImage.txtLo);
     g.drawString(MyImage.getName("Valid profesions"),r.x -115,r.y);
     for (int ci=0;ci<Person.works.length;ci++)
     { first=true;
       if (validProf(ci)) if (who.prof==ci) g.setColor(MyImage.txtHi); 
                          else g.setColor(Color.white); 
       else if (who.prof==ci) g.setColor(Color.red);     
       else first=false;                
       if (first) {g.drawString(MyImage.getName(Person.workName[ci]),r.x +(count %4)*90,r.y+(count/4)*12);
            count++;}
     } 
    }
  }
  else
    drawTextC(MyImage.getName("NOT IDENTIFIED !"),r.x,py+50,Color.red,g);
}

public boolean execEvent(String name)
{ LangRun.ComLayer cl =MyImage.run.newLayer();
  // The layer runs only if at least one handler was queued.
  boolean res=addEvent(name,cl);
  if (res) cl.exec();
  return res;
}

public boolean addEvent(String name,LangRun.ComLayer cl)
{ boolean res;
  res=cl.addEvent("itemDef "+itemDef.name,name,itemDef.events,this);
  // The non-short-circuit |= makes sure the item's own handler is added after the definition's
  // even when the first call succeeded.
  res|=cl.addEvent("item "+itemDef.name,name,events,this);
  return res;
}

public void setParam(String param,String value)
{ params.setValue(param,value); }

public String getParam(String param)
{ return getParam(param,"");};

/**
 * Values come from the item's params, then from the definition with defVal. A "$" splits the
 * value: the translated text before it is followed by the referenced param's value. With no space
 * or underscore after "$", the whole rest names the param; otherwise only the first word does, and
 * the remainder is translated and appended.
 */
public String getParam(String param,String defVal)
{ String res;
  res=params.getValue(param,null);
  if (res==null) res=itemDef.params.getValue(param,defVal);
  if (res==null) return "";
  if (res.indexOf("$")>=0)
   { int i=res.indexOf("$");
     String prefix=MyImage.getName(res.substring(0,i));
     res=res.substring(i+1);
     i=res.indexOf(" ");
     if (i==-1) i=res.indexOf("_");
     if (i==-1) res=getParam(res);
     else res=MyImage.getName(getParam(res.substring(0,i)))+MyImage.getName(res.substring(i));
     res=prefix+res;
   }

  return res;
}

public int getParamInt(String param)
{ return getParamInt(param,0);}

public int getParamInt(String param,int defval)
{ String p=getParam(param,""+defval);
  return MyImage.strToInt(p);
}

public String getMods()
{String v1=itemDef.getMods();
 if ((mods==null)||(mods.length()==0)) return v1;
 else 
 if (v1==null) return mods;
 else return mods+";"+v1;
}

/**
 * Shooting items always reach arAll. A positive numeric RNG is used as is; otherwise the first
 * letter picks a constant ("Long" gives 5), and anything else gives 0.
 */
public int getRange()
{ if (itemDef.kind==ItemDef.ikShoot) return arAll;
  String rng=getParam("RNG","0");
  int ret=MyImage.strToInt(rng);
  if (ret>0) return ret;
  if (rng!=null) if (rng.length()>0)
    { char c1=rng.toUpperCase().charAt(0);
      if (c1=='S') return arShort;
      if (c1=='E') return arExtended;
      if (c1=='L') return arLong;
      if (c1=='T') return arAll;
      if (c1=='M') return arAll;
      if (c1=='A') return arAll;
  }
  return 0;
}

/**
 * A missing count counts as 1.
 */
public int getWeight()
{ return itemDef.weight*getParamInt("count",1);}

/**
 * An empty race param or "ALL" allows every race. A leading "-" turns the text into a list of
 * excluded races, otherwise it lists the allowed ones, matched as substrings.
 */
public boolean validRace(int jrace)
{ String race=getParam("race");
  if ((race!=null) && (race.length() >0) && (!race.equalsIgnoreCase("ALL")))
     if (((race.startsWith("-")) && (race.indexOf(Person.races[jrace]) >0))
           || ((!race.startsWith("-")) && (race.indexOf(Person.races[jrace]) <0))) return false;
  return true;
}

public boolean validProf(int jprof)
{ String prof=getParam("prof");
  if ((prof!=null) && (prof.length() >0) && (!prof.equalsIgnoreCase("ALL")))
     if (((prof.startsWith("-")) && (prof.indexOf(Person.works[jprof]) >0))
           || ((!prof.startsWith("-")) && (prof.indexOf(Person.works[jprof]) <0))) return false;
  return true;
}

public boolean onMinute(int time)
{ int equipTime=getParamInt("equipTime");
  if (equipTime==0) return false;   //Cannot be equiped
  int doit=time;
  // With equipTime 5, a saved ticker of 3 plus 4 minutes gives 7, so one damage step applies and
  // the ticker keeps 2.
  if (equipTime>1)
  { int ticker=getParamInt("equipTicker");
    ticker+=time;
    doit=ticker/equipTime;
    ticker=ticker%equipTime;
    setParam("equipTicker",""+ticker);
  }
  if (doit>0) addDmgDrop(doit*getParamInt("equipTimeDmg",1));
  return true;
}

/**
 * Light grows as damage rises: light 8 at 85 damage gives 8*10/6 = 13. From 99 damage on, the
 * result is 0.
 */
public int getLight()
{ int light=getParamInt("light");
  if (light==0) return 0;
  int dmg=getParamInt("dmg");
  if (dmg<70) return light;
  else if (dmg<80) return light*10/8;
  else if (dmg<90) return light*10/6;
  else if (dmg<95) return light*10/4;
  else if (dmg<96) return light*10/3;
  else if (dmg<97) return light*10/2;
  else if (dmg<99) return light*10/1;
  return 0;
}

/**
 * Compares only the definition names; per-item params such as dmg or count are ignored.
 */
public boolean isSameAs(Item it2)
{ return itemDef.name.equals(it2.itemDef.name); 
}
}
