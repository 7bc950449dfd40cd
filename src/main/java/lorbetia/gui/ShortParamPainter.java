/*
 * Draws a short summary panel of a being other than the player, such as a looked-at creature. How
 * much is revealed depends on the being's "rec" parameter, which paint reads into recLevel before
 * any value is drawn. Each value has a required level; below it the value shows as "??". It shows
 * name, effects, level, size, pools, armour and attacks, plus a grid of resists at the highest
 * levels.
 */
package lorbetia.gui;

import lorbetia.MyImage;
import lorbetia.system.Beeing;
import lorbetia.system.Person;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;

public class ShortParamPainter extends Painter
{
     ///////////////////
    // BASIC INTERFACE
   ///////////////////

  int recLevel;

  public ShortParamPainter(Rectangle pos)
  { super(pos,null);
  }

  // WORK

  public String getParam(String name,int req)
  { if(recLevel>=req)
         return who.getParam(name);
    else return "??";
  }

  public void drawParam(Graphics2D g,String name,int req,int x,int y,int color)
  { drawParam(g,name,getParam(name,req),x,y,color);
  }

  public void drawParam(Graphics2D g, String name,String val,int x,int y,int color)
  { name=MyImage.getName(name);
    g.setColor(Painter.skillColor[color]);
    g.drawString(name,x,y);
    g.setColor(Color.white);
    // Right-aligns the value to 95 px from x, so the label and value share one 95 px cell.
    g.drawString(val,x+95-g.getFontMetrics().stringWidth(val),y);
  }

  /**
   * Builds "current/max": the current value needs req, while the max (name plus "M") needs
   * recLevel above 1. With recLevel 3, HP (req 3) may read "12/20", while SP (req 4) reads
   * "??/20".
   */
  public String getBasicParam(String name,int req)
  { String res="";
    if(recLevel>=req)
         res=who.getParamInt(name)+"";
    else res="??";
    res+="/";
    if(recLevel>1)
         res+=who.getParamInt(name+"M");
    else res+="??";
    return res;
  }

  public void paint(Graphics2D g)
  {
    if(who==null) return;
    // the player character is not shown here
    if(who.getClass()==Person.class) return;

    recLevel=who.getParamInt("rec");

    int basex=toGlobal().x+4;
    int basey=toGlobal().y+11;
    g.setColor(Color.white);
    g.setFont(MyImage.font);
    String name=who.getKnownName();
    g.drawString(name,basex,basey);

    if(recLevel>0)
    { int x=300;
      // Effect icons are laid out from 300 px right of the name going leftward, 19 px apart,
      // skipping hidden effects.
      for(int ci=0;ci<who.activeEffects.size();ci++)
      { Beeing.ActiveEffect my=(Beeing.ActiveEffect)who.activeEffects.get(ci);
        if(!my.hidden)
        { g.setColor(Color.white);
          my.drawIcon(g,basex+x,basey-10);
          x-=19;
        }
      }
    }
    basey+=14;
    drawParam(g,"LEVEL",1,basex,basey,1);
    drawParam(g,"SIZE",-1,basex+110,basey,1);
    basey+=13;

    drawParam(g,"HP",getBasicParam("HP",3),basex,basey,0);
    drawParam(g,"SP",getBasicParam("SP",4),basex+110,basey,0);
    if(who.getParamInt("MPM")>0)
    { drawParam(g,"MP",getBasicParam("MP",5),basex+220,basey,0);
    }
    basey+=13;
    if(recLevel>=4)
    { drawParam(g,"AC",4,basex,basey,3);
      int ah=who.getAttackingHand();
      drawAttack(g,ah,6,basex+110,basey,3);
      // With the attacking hand at 0 or 1, 1-ah is the other hand.
      drawAttack(g,1-ah,6,basex+220,basey,3);
    }

    if(recLevel>5)
    { int x=basex+330;
      int by=toGlobal().y+12;
      int y=by;
      for(int ck=0;ck<Person.resist.length;ck++)
     { if(who.getParamInt("RESIST:"+Person.resist[ck])>0)
       { drawParam(g,"RESIST:"+Person.resist[ck],5,x,y,9);
       }
       // Resists fill columns of four rows, 100 px apart; a zero resist leaves its slot empty but
       // still uses the row.
       if(ck%4==3)
       { y=by;
         x+=100;
       }
       y+=13;
     }
    }
    else return;
  }

  private boolean drawAttack(Graphics2D g,int wh,int req,int x,int y,int cl)
  { String pn=Beeing.parts[wh];
    int atf;
    int att;

    // A held item in slot wh gives the attack range; an empty slot falls back to the body part's
    // own ATF and ATT.
    if(who.inventory.items[wh]!=null)
    { atf=who.inventory.items[wh].getParamInt("ATF");
      att=who.inventory.items[wh].getParamInt("ATT");
    }
    else
    { atf=who.getParamInt(pn+":ATF");
      att=who.getParamInt(pn+":ATT");
    }

    // An ATF of 0 means no attack, so nothing is drawn and false is returned.
    if(atf==0) return false;

    String at;
    if(recLevel<req) { at="??-??"; }
    else at=""+atf+"-"+att;

    drawParam(g,pn,at,x,y,cl);
    return true;
  }
}
