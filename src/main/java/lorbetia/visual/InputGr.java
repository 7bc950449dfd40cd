/*
 * Provides a one-line text field that keeps the text and a caret index, and draws both into a
 * private off-screen image before copying it inside its border. A mouse press inside the field
 * gives it focus. Key events then edit the text at the caret and repaint at once, while the field
 * has focus. The caret index is kept within zero and the text length by every edit branch.
 */
package lorbetia.visual;

import lorbetia.MyImage;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;

public class InputGr extends ButtonGr {

	public static Color btnBg=Color.black;
	public static Color btnText=Color.white;
	public BufferedImage buffer;
	public int curPos;
	public int maxLength;
	
	public InputGr(int x1, int y1, int w, String caption,int maxLength) {
		this(x1,y1,w,16,caption,maxLength);
	}
	
	public InputGr(int x1, int y1, int w,int h, String caption,int maxLength) {
		super(0,x1,y1,w,h,caption,0);
		if(text==null) text="";
		curPos=text.length();
		// Two pixels smaller than the field so the image fits inside the one-pixel frame that
		// drawFocus draws.
		buffer=new BufferedImage(pos.width-2,pos.height-2,BufferedImage.TYPE_INT_RGB);		
		this.maxLength=maxLength;
	}
	
	public void paint(Graphics2D where) {
		int x1=getGlobalPos(pos).x;
		int y1=getGlobalPos(pos).y;
		int y2=y1+pos.height;
		Graphics2D g=(Graphics2D)buffer.getGraphics();
		drawFocus(where,focused);
		
		g.setColor(btnBg);
		g.fillRect(0,0,buffer.getWidth(null),buffer.getHeight(null));
		g.setColor(btnText);
		g.setFont(MyImage.bigFont);
		
		g.drawString(text,2,(y2 - y1) / 2 + 3);
		
		// Caret x is the pixel width of the text before the caret plus one; with an empty prefix
		// it is 1.
		int p=g.getFontMetrics().stringWidth(text.substring(0,curPos))+1;
		g.setColor(btnCl);
		if(focused) {
			g.drawLine(p+1,1,p+1,pos.height-4);
		}
		where.drawImage(buffer,x1+1,y1+1,null);
	}

	public int onClick(Event e) {
		// Event coordinates are turned into owner-local ones so they compare with pos.
		int x=e.getX()-owner.getPosX();
		int y=e.getY()-owner.getPosY();
		
		if(!canAct()) return 0;
		// Only a press, not a release, grants focus; an already focused field is left alone.
		if(!e.up && pos.contains(x,y) && !focused) {
			setFocus(true);
			repaint();
		} 
		return 0;
	}
	
	public void drawFocus(Graphics2D where,boolean sel) {
		Color color;
		
		if(sel)
			color=MyImage.btnHi;
		else
			color=MyImage.btnLo;
		DrawLines(where,color,color);
	}
	
	public static String validChars="-+_'`";
	
	public int onKey(Event e) {
		if(focused) {
			// Backspace removes the character before the caret: "abc" with caret 2 becomes "ac"
			// with caret 1. Delete removes the character after it and leaves the caret where it
			// is.
			if(e.getKeyCode()==KeyEvent.VK_BACK_SPACE && curPos>0) {
				text=text.substring(0,curPos-1)+text.substring(curPos);
				curPos--;
			} else if(e.getKeyCode()==KeyEvent.VK_HOME && curPos>0) {
				curPos=0;
			} else if(e.getKeyCode()==KeyEvent.VK_LEFT && curPos>0) {
				curPos--;
			} else if(e.getKeyCode()==KeyEvent.VK_END && curPos<text.length()) {
				curPos=text.length();
			} else if(e.getKeyCode()==KeyEvent.VK_RIGHT && curPos<text.length()) {
				curPos++;
			} else if(e.getKeyCode()==KeyEvent.VK_DELETE && curPos<text.length()) {
				text=text.substring(0,curPos)+text.substring(curPos+1);
			} else if(text.length()>=maxLength || 
			  ((e.getKeyChar()<'a' || e.getKeyChar()>'z') &&
			   (e.getKeyChar()<'A' || e.getKeyChar()>'Z') &&
				e.getKeyChar()!=' ' &&
			    validChars.indexOf(e.getKeyChar())<0 &&
			    (e.getKeyChar()<'0' || e.getKeyChar()>'9')
			)) 
				return 0;
			else {
				text=text.substring(0,curPos)+e.getKeyChar()+text.substring(curPos);
				curPos++;
			}
			paint(getActiveGraphics());
		}
		return 0;
	}
	
	/**
	 * The caret moves to the end of the new text.
	 */
	public void setText(String txt) {
		text=txt;
		curPos=text.length();
		paint(getActiveGraphics());
	}

	
	
}
