/*
 * Holds the stack of layers for one frame, with the last list entry on top. Layers are composited
 * bottom-up into an off-screen buffer, and the buffer is copied to the frame shifted by its
 * insets. repaint only raises a flag, and paintIt does the actual painting. Events go from the top
 * layer down; a modal top layer receives them alone. A command a layer returns can then be passed
 * on to the other visible layers through sendCommand.
 */
package lorbetia.visual;

import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

public class Layers extends Visual{

	ArrayList layers;
	/**
	 * Static, so every Layers instance shares the same buffer graphics.
	 */
	static Graphics2D bufferG,screenG;
    public Layer top;
    public BufferedImage buffer;
    public BufferedImage screenBuffer;
    
    public static Component frame;
    public boolean tracker;
    public int lock;
    protected volatile boolean shouldPaint,painting;
    
    public static Point screenMove=new Point();
    
    public Layers(Component frame) {
    	super(new Rectangle(0,0,frame.getWidth(),frame.getHeight()));
    	layers=new ArrayList();
    	top=null;
    	// The frame is cast to Frame; insets shrink the drawable size and become the screen
    	// offset.
    	Insets i=((Frame)frame).getInsets();

    	screenMove.x=i.left;
    	screenMove.y=i.top;
    	
    	pos.width-=(i.right+i.left);
    	pos.height-=(i.bottom+i.top);

		buffer = new BufferedImage(pos.width, pos.height, BufferedImage.TYPE_INT_RGB);

		// The screen buffer is the same image as the composition buffer.
		screenBuffer=buffer;
    	
    	this.frame=frame;
    	bufferG = (Graphics2D)buffer.getGraphics();
    	screenG = (Graphics2D)screenBuffer.getGraphics();
    }
    
    public int count() {
    	return layers.size();
    }

    private static Graphics2D getDirectGraphics() {
    	return (Graphics2D)frame.getGraphics();
    }
    
    public static Graphics2D getDirectGraphicsTranslated() {
    	Graphics2D g=getDirectGraphics();
    	g.translate(screenMove.x, screenMove.y);
    	return g;
    }
    
    public Graphics2D getGraphics() {
    	return Layers.bufferG;
    }

    public Graphics2D getFinallGraphics() {
    	return Layers.screenG;
    }

    public Graphics2D getActiveGraphics() {
    	return getDirectGraphicsTranslated();
    }
    
    public void paintOnScreen(Graphics2D where) {
    	if(where!=null) {
    		while(painting);
	    	synchronized (this) {
	    		where.drawImage(screenBuffer,screenMove.x,screenMove.y,null);
	    	}    		
    	}
    }
    
    private synchronized void paintLayers() {
    	painting=true;
    	Graphics2D g=getGraphics();
    	g.setColor(Color.black);
    	// Cleared to black each pass, so uncovered areas stay black.
    	g.fillRect(0, 0, buffer.getWidth(), buffer.getHeight());
        
    	for(int ci=0;ci<layers.size();ci++) {
    		// Layers fully covered by a visible layer above are skipped.
    		if(isVisible(ci)) get(ci).paint(g);
    	}   	
    	painting=false;
    }
    
    public Layer top() {
    	return top;
    }
    
    public void setTop() {
    	top=getTop();
    }
    
    public Layer getTop() {
    	if (layers.size()==0) return null;
    	for(int ci=layers.size()-1;ci>=0;ci--) {
    		Layer l=get(ci);
    		if(l.visible) return l;
    	}
    	return null;
    }
    
    public boolean isVisible(Layer l) {
    	int i=layers.indexOf(l);
    	
		if (i==-1) return false;
		return isVisible(i);
    }
    
    public boolean isVisible(int index) {
	// An index past the end counts as visible.
	if (index>layers.size()-1) return true; 
    	Layer act=get(index);
    	Rectangle pos=act.pos;
    	
    	if(!act.visible) return false;
    	
    	// hidden when a visible layer above fully covers it
    	for(int ci=index+1;ci<layers.size();ci++) {
    		Layer l=get(ci);
    		if(!l.visible) continue;
    		Rectangle a=l.pos;
    		// Covering means containing the whole rectangle: a layer at (0,0,100,100) hides one at
    		// (10,10,50,50).
    		if(a.x<=pos.x && a.y<=pos.y &&
    		   ((a.x+a.width)>=(pos.x+pos.width))&& 
    		   ((a.y+a.height)>=(pos.y+pos.height))) return false;
    	}
    	return true;
    }
    
    public Layer get(int index) {
    	return (Layer)layers.get(index);
    }
    
    public void repaint() {
    	repaint(null);
    }
    public void lock() {
    	
    }
    
    public void unlock() {
    	
    }
    
    public int getLock() {
    	return 0;
    }
        
    public void repaint(Graphics2D where) {
    	// The argument is ignored; painting waits for the next paintIt call.
    	shouldPaint=true;
    }
    
    public void paintFreshMeat() {
    	paintLayers();
        paintOnScreen(getDirectGraphics());   	
    }
    
    public void paintIt() {
    	// The flag is cleared before painting, so a repaint requested meanwhile triggers another
    	// pass.
    	if(shouldPaint) {
    	  shouldPaint=false;
    	  paintFreshMeat();
    	}
    }
    
    public boolean insert(Layer l) {
    	return insert(l,true);
    }
    
    public boolean remove(Layer l) {
    	if(layers.contains(l)) {
    		// Hidden first so the top layer and repaint state are updated.
    		if(l.visible) l.hide();
    		layers.remove(l);
    		l.owner=null;
    		return true;
    	} else return false;
    }
    
    
    public boolean insert(Layer l,boolean doShow) {
    	// A layer already in the list is neither re-inserted nor shown.
    	if(layers.contains(l)) return false;
    	l.insertTo(this);    	
    	if(doShow) {
    		l.show();
    	}
    	return true;
    }

    public int sendCommand(int cmd,Object sender) {
    	return sendCommand(cmd,sender,null);
    }

    public int sendCommand(int cmd,Object sender,Visual who) {
    	// The sender layer handles the command first and may consume it by returning cmdNone or
    	// less.
    	if(who!=null) cmd=who.onCommand(cmd,sender);
    	if(cmd>Layer.cmdInternal) {
    		// Offered top-down to each other visible layer until one returns cmdNone or less.
    		for (int ci = layers.size()-1; ci >= 0 && cmd>Layer.cmdNone; ci--) {
				Visual v=get(ci);
    	    	if(v!=who && v.visible) cmd=v.onCommand(cmd, sender);
    		}
    	}
    	return cmd;
    }

    public int onEvent(Event e) {
    	if(layers.size()==0) return Layer.cmdNone;
    	
    	// a modal top layer receives events exclusively
    	int to=0;
    	// Only the last list entry is tried. A nested loop run by a layer may shrink the list.
    	if(top().modal())	to=layers.size()-1; 
    	for (int ci = layers.size()-1; ci >= to && ci < layers.size(); ci--) {
    		Layer l=get(ci);
    		if(l.visible) {
    			int res=l.onEvent(e);
    			// The first layer that returns a command above cmdNone gets it routed through
    			// sendCommand, and no lower layer sees the event.
    			if(res>Layer.cmdNone) return sendCommand(res,null,l);
    		}
    	}
    	return Layer.cmdNone;
    }
    
    public Point toGlobal(int x,int y) {
    	return new Point(pos.x+x,pos.y+y);
    }

    public boolean canPaintDirectly() {
    	return true;
    }

	public void resized() {
		if(layers!=null)
			for(int ci=0;ci<layers.size();ci++) get(ci).visibleFlag=isVisible(ci);
	}
}
