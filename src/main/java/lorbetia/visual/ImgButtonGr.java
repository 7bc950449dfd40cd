/*
 * Draws a button that shows an image instead of a caption, centred in its bounds over an optional
 * tiled background, with border lines, a fill and a focus mark that follow the inherited selected,
 * enabled and focused flags.
 */
package lorbetia.visual;

import lorbetia.MyImage;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;

public class ImgButtonGr extends ButtonGr {
	
	Image img;
	
	public ImgButtonGr(int command, Rectangle r, Image img,int flags) {
		super(command,r,"",flags);
		this.img=img;
	}
	
	public void paint(Graphics2D where) {
		// Nothing is drawn when the base class forbids painting or no image was given.
		if(!canPaint()) return;
		if(img==null) return;
		Rectangle r=getGlobalPos();
		int x1=r.x;
		int y1=r.y;
		
		// Mode 1 tiles the shared button background across the button rectangle.
		if(MyImage.buttonBg!=null) FramedLayer.drawBg(where,MyImage.buttonBg,1,r);
		where.setColor(btnEmpty);
		where.drawImage(img,x1+(pos.width-img.getWidth(null))/2,y1+(pos.height-img.getHeight(null))/2,null);
		
		if (selected) {
			DrawLines(where,btnHi,btnLo);
			where.setColor(btnSelec);
		}
		else
			if (enabled) {
				DrawLines(where,btnHi,btnLo);
			}
			else {
				DrawLines(where,btnHi,btnLo);
				where.setColor(btnDis);
			}
		
		where.fillRect(x1 + 1, y1 + 1, pos.width - 2, pos.height - 2);
		
		if (selected)
			where.setColor(btnTxH);
		
		if (enabled) {
			if(single)	where.setColor(btnTxSing);
			else where.setColor(btnTx);
		}
		else where.setColor(btnTxDis);
		
		if (focused) drawFocus(where,focused);
		
	}


}
