/*
 * Shows a possibly multi-line text in a rectangle, split into lines at each newline and drawn 12
 * pixels apart. The align bit flags choose horizontal and vertical placement, with centring when
 * neither side bit is set. An optional one-pixel black shadow is drawn beneath each line.
 */
package lorbetia.visual;

import lorbetia.MyImage;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;

public class LabelGr extends Control {

	public ArrayList lines;
	int align;
	public boolean shadow;
	Color cl;
	
	public static int alCenter = 0;
	public static int alLeft = 1;
	public static int alTop = 2;
	public static int alRight = 4;
	public static int alBottom = 8;
	
	public LabelGr(String txt,Rectangle r) {
		super(r);
		lines=new ArrayList();
		shadow=false;
		setText(txt);
		cl=Color.white;
	}
	
	public LabelGr(String txt,Rectangle r,Color color,int align) {
		super(r);
		lines=new ArrayList();
		shadow=false;
		setText(txt);
		cl=color;
		this.align=align;
	}
	
	public void setText(String txt) {
		lines.clear();
		// "a\nb" gives the lines "a" and "b"; a trailing newline adds an empty last line.
		while(txt.indexOf('\n')>=0) {
			lines.add(txt.substring(0,txt.indexOf('\n')));
			txt=txt.substring(txt.indexOf('\n')+1);
		}
		lines.add(txt);
		repaint();
	}

	public void set(String s,Color cl) {
		setText(s);
		this.cl=cl;
		repaint();
	}
	
	public void setColor(Color cl) {
		// Colours are compared by reference, so an equal but distinct Color object still repaints.
		if(cl==this.cl) return;
		this.cl=cl;
		repaint();
	}
	
	public void setAlign(int al) {
		if(al==align) return;
		align=al;
		repaint();
	}
	
	public void paint(Graphics2D g) {
		if(lines.size()==0) return;
		
		g.setFont(MyImage.font);
		for(int ci=0;ci<lines.size();ci++) {
			String text=(String)lines.get(ci);
			
			int w=g.getFontMetrics().stringWidth(text);
			int h=12;
			// Starts at the right and bottom offsets. With height 40 and one line, y is
			// 40+24-12=52, or 26 when vertically centred.
			Point p=new Point(pos.width-w,pos.height+2*h-h*lines.size());

			// alLeft wins over alRight; with neither set the offset is halved to centre the text.
			if((align & alLeft)>0) p.x=0; 
			else if((align & alRight)==0) p.x/=2;
			if((align & alTop)>0) p.y=0;
			else if((align & alBottom)==0) p.y/=2;
			
			p.y+=h*ci;
			p=toGlobal(p);
			
			if(shadow) {
				g.setColor(Color.black);
				g.drawString(text,p.x+1,p.y+1);
			}
		
			g.setColor(cl);
			g.drawString(text,p.x,p.y);
		}
	}
	
}
