/*
 * Shows a being's skills in four skill areas laid out as a 2x2 grid, each skill as a bar of its
 * current value against its base value. When an area's "ADD:" pool is positive, skills below 80
 * get an add box. onClick recomputes the same grid positions and row steps, so a click on a box
 * raises that skill by one and takes one point from the area's pool.
 */
package lorbetia.gui;

import lorbetia.system.Beeing;
import lorbetia.visual.Event;
import lorbetia.visual.Visual;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;

public class SkillsPainter extends Painter
{

  boolean addMode;

  public SkillsPainter(Rectangle pos,Beeing who,boolean addMode)
  { super(pos,who);
	this.addMode=addMode;
  }

	// DRAW!

  public void paint(Graphics2D g)
  { int basex=toGlobal().x; int basey=toGlobal().y;
    int oldx=basex; int oldy=basey;
	int c0;

    int qWidth=(pos.width-10)/2;
	int qHeight=pos.height/2;

    for(c0=0;c0<4;c0++)
	{ basey=oldy+qHeight*(c0/2);
	  basex=oldx+10+(c0%2)*qWidth;

	  g.setColor(Color.white);
	  basey+=10;
      g.drawString(Beeing.skillAreas[c0],basex-3,basey);
	  int i=who.getParamInt("ADD:"+Beeing.skillAreas[c0]);
	  if(i>0)
	  { g.setColor(Color.yellow);
		String addText="+"+i;
	    g.drawString(addText,basex+100-g.getFontMetrics().stringWidth(addText),basey);
      }
	  basey+=2;
	  for(int c1=0;c1<Beeing.skillsList[c0].size();c1++)
	  { int wh=((Integer)Beeing.skillsList[c0].get(c1)).intValue();
		String name=Beeing.skillsDef[wh][0];
		// A base value of -1 means the being lacks the skill, and no row is drawn for it.
		int val=who.skills.getOrigParam(name,0,-1);
		if(val>-1)
		{ int valA=who.skills.getParam(name,-1);
		g.setColor(Painter.skillColor[c0]);
		basey+=12;
		g.drawString(name,basex,basey);
		g.setColor(Color.white);
		// Draws the current, possibly modified, value against the base value on a scale of 100.
		Painter.drawStatBar(basex+qWidth-140,basey-11,110,10,valA,val,100,c0,g);
		if(i>0&&val<80)
	    { paintAdd(g,basex+qWidth-27,basey-11);
		}
	  }
	}
  }
 }

 public int onClick(Event e)
 {
    int basex=toGlobal().x; int basey=toGlobal().y;
    int oldx=basex; int oldy=basey;
    int c0;
    Point p=e.getPoint();

    int qWidth=(pos.width-10)/2;
	int qHeight=pos.height/2;

    for(c0=0;c0<4;c0++)
	{ basey=oldy+qHeight*(c0/2);
	  basex=oldx+10+(c0%2)*qWidth;
      basey+=10;
      int i=who.getParamInt("ADD:"+Beeing.skillAreas[c0]);
      if(i>0&&e.up)
	  { basey+=2;
	    for(int c1=0;c1<Beeing.skillsList[c0].size();c1++)
	    { int wh=((Integer)Beeing.skillsList[c0].get(c1)).intValue();
          String name=Beeing.skillsDef[wh][0];
          int val=who.skills.getOrigParam(name,0,-1);
          // Advances the row only for skills that paint also draws, keeping the hit boxes in line
          // with the drawn rows.
          if(val>-1) basey+=12;
          if(val>-1&&val< 80)
          { Rectangle r=new Rectangle(basex+qWidth-27,basey-11,10,10);
		    if(r.contains(p))
		    { lock();
		      who.skills.addParam(name,1);
			  who.params.addValueInt("ADD:"+Beeing.skillAreas[c0],-1);
			  sendCommand(Visual.cmdParamChaged,this);
			  repaint();
			  unlock();
		    }
          }
	    }
      }
    } 
    return Visual.cmdNone;
  }
}
