/*
 * Implements a window-like layer that starts hidden and is shown and hidden by joining and leaving
 * the Layers list that owns it. A layer shown without an owner inserts itself into the global
 * layer list and takes itself out again on hide. Modal use runs a nested event loop in doModal
 * until a close command, or a low command while modal, hides the layer. The command that ended the
 * loop is then returned from modalResult. Static helpers compute centred rectangles and paint
 * tiled or centred backgrounds.
 */
package lorbetia.visual;

import lorbetia.MyImage;
import lorbetia.system.Main;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;

public class Layer extends Visual {
	
	public Rectangle intArea;
	public String title;
	protected boolean modal;
	public boolean focused;
	public int modalResult;
	private boolean autoRemove;
	
	public Layer(Rectangle pos) {
		super(pos);
		modal=false;
		focused=false;
		modalResult=Visual.cmdNone;
		autoRemove=false;
		visible=false;
		initControls();
	}
	
	public Layer() {
		super(new Rectangle(0,0,MyImage.sizex,MyImage.sizey));
		modal=false;
		focused=false;
		modalResult=Visual.cmdNone;
		autoRemove=false;
		visible=false;
		initControls();
	}
	
	public boolean modal() {
		return modal;
	}
	
	public void repaint() {
		if(visible && owner!=null) owner.repaint();
	}
	
	public void paintBorder(Graphics2D gr) {
	}
	
	public int doModal() {
		return doModal(1);
	}
	
	/**
	 * Processes events until the layer is hidden or no longer modal, without showing or hiding it.
	 */
	public void doModalLoopWOTicker(int waitMilSec) {
		try {
			while(visible && modal) {
				Thread.sleep(waitMilSec);
				Main.proceedEvents();
			}
		} catch(InterruptedException e) {
			MyImage.message("Dialog wait exception!");
		}
	}
	
	/**
	 * Loops while visible and modal. onCommand is what normally ends it by hiding the layer. After
	 * the loop the layer is hidden again and the stored result is returned.
	 */
	public int doModal(int waitMilSec) {
		showModal();
		try {
			synchronized(this) {
				while(visible && modal) Main.proceedWithWait(waitMilSec);				
			}
		} catch (InterruptedException e) {
			MyImage.message("Dialog wait exception!");
		}
		hide();
		return modalResult;
	}
	
	public boolean showModal() {
		modal=true;
		return show();
	}
	
	public boolean show() {
		// Inserted without showing, because show continues below and marks the layer visible
		// itself.
		if(owner==null) {
			autoRemove=true;
			MyImage.layers.insert(this,false);
		}
		
		// Returns false without any change when the layer is already shown.
		if(visible) return false;
		visible=true;
		focused=true;
		if(!((Layers)owner).layers.contains(this)) ((Layers)owner).layers.add(this);
		((Layers)owner).setTop();
		
		((Layers)owner).repaint();
		return true;
	}
	
	/**
	 * Synchronized because notify requires holding this object's monitor.
	 */
	public synchronized void hideModal() {
		notify();
	}
	
	public boolean hide() {
		if(!visible) return false;
		visible=false;
		// Wakes any thread waiting on this layer before the modal flag is cleared.
		if(modal) hideModal();
		modal=false;
		((Layers)owner).layers.remove(this);
		((Layers)owner).setTop();
		((Layers)owner).repaint();
		if(autoRemove) MyImage.layers.remove(this);
		return true;
	}
	
	public int onCommand(int cmd,Object sender) {
		// close commands, and low-numbered commands while modal, end the layer
		if(cmd==cmdClose || (cmd < 10 && modal)) {
			// The owner is told of the close after the layer has left the visible list.
			modalResult=cmd;
			hide();
			owner.sendCommand(Visual.cmdModalClosed,this);
			return cmdNone;
		} else {
			if (controls!=null) return controls.onCommand(cmd,sender);
			else return cmd;
		}
	}
	
	public static Rectangle getCentered(int szx,int szy) {
			// The vertical centre is shifted down by 35 pixels: with a 600 pixel height and a 100
			// pixel layer, y is (670-100)/2=285. Both coordinates are clamped at 0.
			return new Rectangle(Math.max(0, (MyImage.sizex - szx) / 2),
					Math.max(0, (MyImage.sizey + 70 - szy) / 2), szx, szy);
	}

	public static Rectangle getScreenCentered(int szx,int szy) {
		return new Rectangle(Math.max(0, (MyImage.fsizex - szx) / 2),
				Math.max(0, (MyImage.fsizey - szy) / 2), szx, szy);
	}
	
	public static void drawBg(Graphics2D g,Image bg,int mode,Rectangle pos) {
		// Null image or mode zero or below draws nothing; mode 1 tiles and any other mode centres.
		if(bg==null || mode<=0) return;
		
		int w=bg.getWidth(null); int h=bg.getHeight(null);
		
		g.setClip(pos);
			if (mode == 1)  {
				// One extra column and row cover any remainder; the clip cuts off the overflow.
				for (int c1 = 0; c1 < pos.width/w+1; c1++) 
					for (int c2 = 0; c2 < pos.height/h+1;c2++)
						g.drawImage(bg, pos.x+c1*w, pos.y+c2*h, null);			 
			}
			else
				g.drawImage(bg, pos.x+(pos.width-w)/2, pos.y+(pos.height-h)/2, null);			 
		// Resets the clip so later painting is not confined to this rectangle.
		g.setClip(null);
	}

	public void paintFramedBackground(Graphics2D g,Image mainBg,int mainBgMode) {
		g.setFont(MyImage.font);
        g.setColor(Color.black);
        g.fill(pos);
        
		drawBg(g,mainBg,mainBgMode,pos);
		
        MyImage.drawRectangle(g,pos,MyImage.frmHi,MyImage.frmLo);
	}
	
	public void paintItIfVisible() {
		if(Main.layers.isVisible(this)) {
			repaint();
			Main.layers.paintIt();
		}		
	}
}
