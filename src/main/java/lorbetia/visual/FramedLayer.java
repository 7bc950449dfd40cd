/*
 * Draws a framed window: a background, a darkened inner area inset by a border, a caption, an
 * optional icon in a left column and the layer's controls. The border rectangle stores insets
 * rather than a position: x is left, y top, width right and height bottom. setPos and setBorder
 * recompute inPos, the inner area on screen, and localPos, the same area relative to the frame.
 */
package lorbetia.visual;

import lorbetia.MyImage;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;

public class FramedLayer extends Layer
{
public Rectangle inPos, border, localPos;
public String caption; 
public boolean paintCaptionDown=false;
public int maxIconWidth=400, maxIconHeight=300;
public Image icon=null;
public void setIcon(String image, String name){Image icon=null; if (image!=null&&image.length()>0) icon=MyImage.dImage.getImage(image, false); setIcon(icon, name);}
public void setIcon(Image image, String name){ lock(); caption=name; icon=image;  setPos(pos); repaint(); unlock();}
public Image mainBg;
public Image areaBg;
public int mainBgMode=1, areaBgMode=1;
public Color captionColor=MyImage.frmCl;
public FramedLayer(Rectangle pos, String title, Point brd)
{super(pos);
caption=title;
mainBg=MyImage.layerBg;
border.x=brd.x; border.width=brd.x;
border.y=brd.y; border.height=brd.y;
setPos(pos);
}
public FramedLayer(Rectangle pos, String title)
{
super(pos);
caption=title;
mainBg=MyImage.layerBg;
}
public FramedLayer(String title)
{
caption=title;
mainBg=MyImage.layerBg;
}
public void setPos(Rectangle r){
super.setPos(r);
if (border==null) border=new Rectangle(10,22,10,22); 
setBorder(border);
}
/**
 * The icon column includes the left inset and is capped at maxIconWidth.
 */
public int getIconWidth(){int w=0;  if (icon!=null) w=Math.min(maxIconWidth,icon.getWidth(null)+border.x);  return w;}
public int getIconHeight(){int w=0;  if (icon!=null) w=Math.min(maxIconHeight,icon.getHeight(null));  return w;}
public void setBorder(Rectangle r)
{  border=new Rectangle(r);
   int w=getIconWidth();
   // For a frame at (100,100) sized 300 by 200 with the default border and no icon, inPos is
   // (110,122,280,156) and localPos is (10,22,280,156); a 64-pixel icon shifts both right by 74
   // and narrows them by 74.
   inPos=new Rectangle(pos.x+border.x+w, pos.y+border.y, pos.width-border.x-border.width-w,pos.height-border.y-border.height);
   localPos=new Rectangle(border.x+w, border.y, inPos.width, inPos.height);
}
public Rectangle getAddBorder(Rectangle r){
// Inverse of the inset: grows an inner rectangle back to the frame that would contain it.
return new Rectangle(r.x-border.x, r.y-border.y, r.width+border.x+border.width, r.height+border.y+border.height);
}
/**
 * Kind 0 sets the frame background; any other kind sets the inner-area background.
 */
public void setBg(int knd, Image img, int mode){if (knd==0) {mainBgMode=mode; mainBg=img;} else{areaBgMode=mode; areaBg=img;} repaint();}
public void setBg(int knd, String name, int mode){setBg(knd,getPict(name),mode);}
public Image getPict(String name){Image img; if (name!=null && name.length()!=0)
  img=MyImage.dImage.getImage(name, false); else img=null;
  return img;
  }
public void paintMainBack(Graphics2D g){
paintFramedBackground(g,mainBg,mainBgMode);
}
public void paint(Graphics2D g)
{paintMainBack(g);
 g.setColor(new Color(0,0,0,80));
 g.fill(inPos);
 drawBg(g, areaBg, areaBgMode, inPos);
 g.setFont(MyImage.bigFont);
 g.setColor(captionColor);
 // With paintCaptionDown and an icon, the caption is centred in the icon column just below the
 // icon; otherwise it sits at the top left.
 if (caption!=null)
  if (paintCaptionDown&&icon!=null)
      g.drawString(caption,pos.x+(localPos.x-g.getFontMetrics().stringWidth(caption))/2,pos.y+16+icon.getHeight(null));
  else  g.drawString(caption,pos.x+border.x, pos.y+14);
 if (icon!=null) {
   // The clip keeps a wide icon inside its column, 4 pixels in from each side.
   g.setClip(new Rectangle(pos.x+4, pos.y, localPos.x-8, localPos.y+localPos.height));
   g.drawImage(icon, pos.x+(localPos.x-icon.getWidth(null))/2, pos.y+border.y, null);
   g.setClip(null);
   }
 Rectangle bound=new Rectangle(inPos);
 bound.grow(2,2);
 MyImage.drawRectangle(g,bound, MyImage.frmLo, MyImage.frmHi);
 if (controls!=null)controls.paint(g);
}
public Control addBar(Control c)
{c.setPos(new Rectangle(c.pos.x,this.pos.height-c.pos.height-3, c.pos.width, c.pos.height));
 c.anchor=acRight+acBottom;
 controls.add(c);
return c;}

    public static Image getMessPict(String imgName)
    { Image img=null; if (imgName!=null&&imgName.length()>0) img=MyImage.dImage.getImage(imgName); return img;}
    public static void messageBox(Image img, String caption, String text, String button, int width)
    {MyImage.layers.lock();
     FramedLayer l=getDialog(img, caption, text, button, width);
     MyImage.layers.unlock();
     l.doModal(); MyImage.layers.remove(l);
    }
    public static boolean askBox(Image img, String caption, String text, String button2, String button, int width)
    {MyImage.layers.lock();
     FramedLayer l=getDialog(img, caption, text, button, width);
     l.addBar(new ButtonGr(cmdOk,l.localPos.x, 10, 100, button2));
     l.controls.get(cmdCancel).command=cmdCancel;
     MyImage.layers.unlock();
     // Only the added confirm button, which sends cmdOk, makes this return true; the dialog's
     // default button keeps cmdCancel.
     boolean res=l.doModal()==cmdOk;
     MyImage.layers.remove(l);
    return res;}
    public static FramedLayer getDialog(String img, String caption, String text, String button, int width)
    {return getDialog(MyImage.dImage.getImage(img), caption, text, button, width);}
    public static FramedLayer getDialog(Image img, String caption, String text, String button, int width)
    {return getDialog(img, caption, text, cmdCancel, button, width);}
    public static FramedLayer getDialog(Image img, String caption, String text, int cmd, String button, int width)
    {LabelGr lab=new LabelGr(text,null);
    // Allows 80 pixels plus 12 per label line: three lines give 116, and a 100-pixel-tall image
    // raises it to 144 and widens the box by the image width plus 10.
    int height=80+lab.lines.size()*12;
     if (img!=null) {height=Math.max(height, img.getHeight(null)+44);
             width+=img.getWidth(null)+10;}
     FramedLayer l=new FramedLayer(Layer.getCentered(width, height), caption);
     l.setIcon(img, caption);
     l.initControls();
     l.controls.add(lab);
     lab.setPos(l.localPos);
     l.addBar(new ButtonGr(cmd,width-100-l.border.width, 10, 100, button, 10));
     // The dialog is inserted into the layer list here; messageBox and askBox remove it after the
     // modal run.
     MyImage.layers.insert(l, false);
    return l;}
}
