/*
 * Draws a character sheet for one being in five blocks: basics and experience, attributes,
 * resists, profession levels, and active effects, with a guild heading in a second row. A yellow
 * "+N" beside a heading shows that points from the matching "ADD:" parameter are left to spend.
 * onClick rebuilds the same coordinates as paint, so a click on a small add box raises that
 * attribute or resist by one and takes one point from the pool. Both methods work on the shared
 * `who` being.
 */
package lorbetia.gui;

import lorbetia.MyImage;
import lorbetia.system.Beeing;
import lorbetia.system.Person;
import lorbetia.visual.Event;
import lorbetia.visual.Visual;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;

public class ParamPainter extends Painter
{
	 ///////////////////
	// BASIC INTERFACE
   ///////////////////

  boolean addMode;

  public ParamPainter(Rectangle pos,Beeing who,boolean addMode)
  { super(pos,who);
	this.addMode=addMode;
  }

  // WORK

  public boolean drawTitle(Graphics2D g,String name,int x,int y)
  { g.setColor(Color.white);
	g.drawString(MyImage.getName(name),x,y);

	// The spendable pool for a block is the parameter "ADD:" plus the heading text, so the heading
	// doubles as the pool key; the boolean result tells paint whether to draw add boxes.
	int i=who.getParamInt("ADD:"+name);
	if(i>0)
	{ g.setColor(Color.yellow);
	  String s="+"+i;
	  // Right-aligns the bonus so its right edge sits 130 px from x, whatever the width of the
	  // number.
	  g.drawString(s,x+130-g.getFontMetrics().stringWidth(s),y);
	  return true;
	}
	return false;
  }

	// DRAW!

  public void paint(Graphics2D g)
  { int basex=toGlobal().x; int basey=toGlobal().y;
    int oldx=basex; int oldy=basey;

	g.setColor(MyImage.clDark);

	basex+=10; basey+=10;
    drawTitle(g,"Basic",basex-3,basey);
	String sex;
	// Only a case-insensitive match with the second sex code gives the second name; any other
	// value, including a missing one, falls back to the first.
	if(Person.sexs[1].equalsIgnoreCase(who.getParam("SEX")))
	{ sex=Person.sexName[1];			
	}
	else sex=Person.sexName[0];
	String raceText=MyImage.getName(sex)+" "+MyImage.getName(Person.raceName[((Person)who).race]);

	basey+=12;
    drawPar(g,"Race",raceText,basex,basey,-1,false,4);
	basey+=12;
    drawParWithMax(g,"HP",basex,basey,who.getParamInt("HPM"),7);
	basey+=12;
	drawParWithMax(g,"SP",basex,basey,who.getParamInt("SPM"),7);
    basey+=12;
	drawParWithMax(g,"MP",basex,basey,who.getParamInt("MPM"),7);
	basey+=12;
	// CARRY and its maximum CARRYM are both shown divided by 10 with integer division.
	drawPar(g,"CARRY",who.getParamInt("CARRY")/10+"",basex,basey,who.getParamInt("CARRYM")/10,false,4);
	basey+=24;

    drawPar(g,"KILLS",basex,basey,-1,8);
    basey+=12;
    drawPar(g,"EXP",basex,basey,-1,8);
    basey+=12;
    drawPar(g,"NEXTEXP",basex,basey,-1,8);

    // The bar shows progress within the current level: with PREVEXP 100, EXP 150 and NEXTEXP 300
    // it draws 50 of 200, and the min keeps it from overfilling once EXP passes NEXTEXP.
    int prev=who.getParamInt("PREVEXP");
    int exp=who.getParamInt("EXP")-prev;
    int next=who.getParamInt("NEXTEXP")-prev;

    Painter.drawStatBar(basex+80,basey+3,80,10,Math.min(exp,next),next,8,g);

	////// ATTRIBUTES
	basex+=200; basey=oldy;

	basey+=10;
    boolean addon=drawTitle(g,"ATTRIBUTES",basex-3,basey);

	for(int ci=0;ci<Person.param.length;ci++)
	{ 
	  basey+=12;
      drawPar(g,Person.param[ci],basex,basey,30,4);
	  if(addon)
	  {
	  if(ci<Person.param.length)
	  {
       // An add box appears only while the stored value is below the limit from getParamLimitAdd
       // for that index.
       if(who.params.getValueInt(Beeing.param[ci])<who.getParamLimitAdd(ci))
	   { paintAdd(g,basex+163,basey-8);
	   }
	  }
	  }
	  // Leaves one blank row after the fourth attribute; onClick skips the same row so its hit
	  // boxes stay aligned.
	  if(ci==3) basey+=12;
	}

    /// ODOLNOSTI

	basey=oldy; basex+=200; basey+=10;
    addon=drawTitle(g,"RESISTS",basex-3,basey);
    for(int ck=0;ck<Person.resist.length;ck++)
    { 
      basey+=12;
      drawPar(g,Beeing.resistNames[ck],"RESIST:"+Person.resist[ck],basex,basey,100,9);
      // Resists take add points only while below 80.
      if(addon&&who.params.getValueInt("RESIST:"+Person.resist[ck])<80)
	  { paintAdd(g,basex+163,basey-8);
	  }
    }

  ////// PROFESSIONS
  oldy+=170;
  // The second row starts 170 px below the top, back at the left margin.
  basey=oldy; basex=oldx+10;

  basey+=10;
  drawTitle(g,"Profesions gained levels",basex-3,basey);
  int c;

  for(int ci=0;ci<Person.works.length;ci++)
  {
     if(who.params.hasValue("LEVEL:"+Person.works[ci]))
	 {  c=8;
		// The current profession is drawn in color 5 and the others in color 8; professions
		// without a LEVEL parameter get no row.
		if(ci==((Person)who).prof)
	    { c=5;
		}
		basey+=12;
	   drawPar(g,Person.workName[ci],who.getParam("LEVEL:"+Person.works[ci]),basex,basey,-1,false,c);
	 }
   }

 // EFFECTY
 basey=oldy; basex+=200;

  basey+=10;
  drawTitle(g,"ACTIVE EFFECTS",basex-3,basey);
  basey+=12;
  for(int ci=0;ci<who.activeEffects.size();ci++)
  { Beeing.ActiveEffect my=(Beeing.ActiveEffect)who.activeEffects.get(ci);
	if(!my.hidden)
	{ g.setColor(Color.white);
      my.drawIcon(g,basex-2,basey-10);
	  g.drawString(MyImage.getName(my.name),basex+17,basey+2);
      g.setColor(Color.red);
      if(my.duration>0)
	  { int min=my.duration%MyImage.minInHour;
        int hours=my.duration/MyImage.minInHour;
        int days=hours/MyImage.hourInDay;

        String durationText=hours+":";
		if(days>0)
		{ durationText=days+" day"; if(days>1) durationText+="s";
		}
		else
		{ if(min<10)
		  { durationText+="0"+min;
		  }
		  else durationText+=""+min;
		}
	    g.drawString(durationText,basex-3+120,basey+2);

	  }
	  // Hidden effects take no row; each shown effect takes 18 px, which makes room for its icon.
	  basey+=18;
	}
  }
  //////// CECHY
  basey=oldy; basex+=200; 

  basey+=10;
  drawTitle(g,"Guilds memberships",basex-3,basey);
 }

 public int onClick(Event e)
 {
    int basex=toGlobal().x; int basey=toGlobal().y;
    int oldy=basey;
    Point p=e.getPoint();
 
    if(e.up)
    {
       // Repeats the offsets paint uses for the attribute column: a left margin of 10 plus 200 for
       // the first column.
       basex+=10; basex+=200; basey+=10;
       String addName="ADD:ATTRIBUTES";
       boolean add=who.getParamInt(addName)>0;
       for(int ci=0;ci<Person.param.length;ci++)
       { basey+=12;
         Rectangle r=new Rectangle(basex+162,basey-8,10,10);
         // Before spending, the same three checks as in paint are made: points are left, the click
         // falls in the box, and the value is below its limit.
         if(add&&r.contains(p)&&who.params.getValueInt(Beeing.param[ci])<who.getParamLimitAdd(ci))
         { lock();
              who.params.addValueInt(Beeing.param[ci],1);
              who.params.addValueInt(addName,-1);
              // The first attribute also raises current and maximum HP by one, and the second
              // raises SP and SPM, so the pools follow their attributes.
              if(ci==0)
               { who.params.addValueInt("HP",1);
                 who.params.addValueInt("HPM",1);
               }
              if(ci==1)
               { who.params.addValueInt("SP",1);
                 who.params.addValueInt("SPM",1);
               }
          sendCommand(Visual.cmdParamChaged,this);
          repaint();
          unlock();
          return Visual.cmdNone;
         }
         if(ci==3) basey+=12;
       }
       basey+=40;

      // Resists

       basey=oldy; basex+=200; basey+=10;
       addName="ADD:RESISTS";
    
       add=who.getParamInt(addName)>0;
       for(int ck=0;ck<Person.resist.length;ck++)
	   { basey+=12;
         Rectangle r=new Rectangle(basex+163,basey-8,10,10);
         // Returns after the first change, so one click spends at most one point.
         if(add&&r.contains(p)&&who.params.getValueInt("RESIST:"+Person.resist[ck])<80)
         {
           lock();
           who.params.addValueInt("RESIST:"+Person.resist[ck],1);
           who.params.addValueInt(addName,-1);
           sendCommand(Visual.cmdParamChaged,this);
           repaint();
           unlock();
           return Visual.cmdNone;
          }
	   }
      }
    return Visual.cmdNone;
  }
}
