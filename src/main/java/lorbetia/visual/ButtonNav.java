/*
 * Diamond-shaped variant of the text button. Setting the position builds a four-point polygon
 * through the midpoints of the rectangle's edges; painting clips the background and fill to it,
 * and clicks are tested against it instead of the rectangle. The bevel is drawn along the
 * polygon's four edges in gray or black, picked by whether the colour passed in is the light bevel
 * colour. Text, colours and key handling follow the base button.
 */
package lorbetia.visual;

import lorbetia.MyImage;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;

public class ButtonNav extends ButtonGr {
	Polygon polPos;

	/**
	 * Points go left, top, right, bottom; a rectangle (0,0,40,20) yields (0,10), (20,0), (40,10),
	 * (20,20).
	 */
	public void setPos(Rectangle p){
		super.setPos(p);
		polPos=new Polygon();
		polPos.addPoint(p.x,p.y+p.height/2);
		polPos.addPoint(p.x+p.width/2,p.y);
		polPos.addPoint(p.x+p.width,p.y+p.height/2);
		polPos.addPoint(p.x+p.width/2,p.y+p.height);
	}
	
	/**
	 * Only whether each colour equals btnHi matters; the first two edges, left to top to right,
	 * take the first colour and the last two the second, with index 3 wrapping to 0 to close the
	 * shape.
	 */
	public void drawPolygon(Graphics2D g,Rectangle pos,Color ahc,Color alc){
		Color hc=ahc==btnHi?Color.gray:Color.black;
		Color lc=alc==btnHi?Color.gray:Color.black;
		Point p=owner.getPos();
        g.setColor(hc);
		for(int ci=0;ci<4;ci++){
			int n=ci+1;
			if(n>3)n=0;
			if(ci==2)g.setColor(lc);
			g.drawLine(p.x+polPos.xpoints[ci],p.y+polPos.ypoints[ci],p.x+polPos.xpoints[n],p.y+polPos.ypoints[n]);
		}
	}
	
	public void DrawLines(Graphics2D where,Color lc, Color dc){
		drawPolygon(where,pos,lc,dc);
	}
	public void paint(Graphics2D where) {
		if (!canPaint())
			return;
		// A translated copy keeps polPos in owner-relative coordinates for hit-testing while
		// painting happens in global coordinates.
		Polygon p=new Polygon(polPos.xpoints,polPos.ypoints,polPos.npoints);
		p.translate(owner.getPosX()+pos.x-polPos.getBounds().x,owner.getPosY()+pos.y-polPos.getBounds().y);
		Rectangle r=getGlobalPos();
        int x1=r.x;
        int y1=r.y;
        int y2=y1+pos.height;

        // The background image is drawn at the button's corner without the offset the rectangular
        // button uses.
        if(MyImage.buttonBg!=null){
         where.setClip(p);
         where.drawImage(MyImage.buttonBg,x1,y1,null);
         where.setClip(null);
        }
        
        where.setColor(btnEmpty);
        where.fill(p);
        
        if(selected)
         where.setColor(btnTxH);
        
        if(enabled)
         if(single)
          where.setColor(btnTxSing);
          else
		  where.setColor(btnTx);
         else
         where.setColor(btnTxDis);

       where.setFont(MyImage.font);
       where.drawString(text,x1+(pos.width-where.getFontMetrics().stringWidth(text))/2+1,(y2+y1)/2+4);
       
		if(focused)drawFocus(where,focused);
       
       // The bevel is drawn after the text so it stays on top; all three states use the same bevel
       // colours.
       if(selected){
	    DrawLines(where,btnHi,btnLo);
        where.setColor(btnSelec);
       }else if(enabled){
	    DrawLines(where,btnHi,btnLo);
	   } else {
	    DrawLines(where,btnHi,btnLo);
	    where.setColor(btnDis);
	   }
	}


  
  /**
   * Same press-then-release protocol as the base button, but a press in a corner outside the
   * diamond never sets sel, and the mouse-up repaint does not check the paint lock.
   */
  public int onClick(Event e) {
   Graphics2D g=getActiveGraphics();
   if(!canAct()) return 0;
   if(!e.up)playTick();
   int x=e.getX()-owner.getPosX();
   int y=e.getY()-owner.getPosY();
   if(e.up&&sel){
    paint();
   }
   if(polPos.contains(x,y)){
    if(!e.up){
     if(single)
      DrawLines(g,btnHi,btnHi);
     else
      DrawLines(g,btnLo,btnHi);
     sel=true;
    }
    else if(sel){
     sel=false;
     return command;
    }
   }else sel=false;
   return 0;
  }
  
    /**
     * Constructors mirror the base button's sizes and defaults; they call init because the
     * Rectangle super constructor does not.
     */
    public ButtonNav(int command,Rectangle r,String text,int key){
        super(r);
        init(command,text,key);
        }
    public ButtonNav(int command,int x,int y,int width,int height,String text,int key){
        super(new Rectangle(x,y,width,height));
        init(command,text,key);
        }
    public ButtonNav(int command,int x,int y,int width,int height,String text,boolean single){
        super(new Rectangle(x,y,width,height));
        init(command,text,0);
        this.single=single;
        }
    public ButtonNav(int command,int x,int y,int width,int height,String text){
        super(new Rectangle(x,y,width,height));
        init(command,text,0);
        }
    public ButtonNav(int command,int x,int y,int width,int height,String text,int key,boolean single){
        super(new Rectangle(x,y,width,height));
        init(command,text,key);
        this.single=single;
        }
    public ButtonNav(int command,int x,int y,int width,String text,int key){
        super(new Rectangle(x,y,width,16));
        init(command,text,key);
        }
    public ButtonNav(int command,int x,int y,int width,String text,boolean single){
        super(new Rectangle(x,y,width,20));
        init(command,text,0);
        this.single=single;
        }
    public ButtonNav(int command,int x,int y,int width,String text){
        super(new Rectangle(x,y,width,16));
        init(command,text,0);
        }
  
 
 }
