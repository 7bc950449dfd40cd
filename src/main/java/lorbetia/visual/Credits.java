/*
 * Shows a modal screen that scrolls text lines and images upward, parsed from a multi-line string
 * by setText. doShow loops move, which advances the scroll 2 pixels, and doPaint, which composes
 * the frame. Buffers taken from the view by setBuffers, which must run before setText, hold the
 * composed frame, the text already scrolled and the line rising from the bottom.
 */
package lorbetia.visual;

import lorbetia.MyImage;
import lorbetia.system.Main;

import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

public class Credits extends Layer{
BufferedImage buffer, bufferView, bufferText, actObj;
ArrayList lines=new ArrayList(), heights=new ArrayList();
Color nullColor= new Color(0,0,0,0);
Point p;
int actLine=0, width, height;
int lHeight=0;
int maxHeight=0;
public static int difference=3;
public Credits()
{ super(new Rectangle(0,0, MyImage.fsizex,MyImage.fsizey));
p=new Point((MyImage.fsizex-MyImage.sizex)/2,(MyImage.fsizey-MyImage.sizey)/2);
width=MyImage.sizex;
height=MyImage.sizey;
initControls();
controls.add(new ButtonGr(cmdClose, MyImage.fsizex-50, MyImage.fsizey-20, 45, "Ok"));
}
public void addText(String text){int height=11;
  // a leading backslash followed by a digit sets the line height
  if (text.startsWith("\\")) {height=text.charAt(1)-48+9; text=text.substring(2);}
  lines.add(text);
  heights.add(new Integer(height));
}
public void addImage(String img){addImage(MyImage.loadImage(img));}
public void addImage(Image img){if (img!=null){heights.add(new Integer(img.getHeight(null))); lines.add(img);}}
public void add(String text){
 if (text==null) addText("");text=text.trim();
  if (text.startsWith("$img=")) addImage(text.substring(5)); else addText(text);
}
public void setText(String text){actLine=0;  lines.clear(); heights.clear();
 // Splits on \n or \r; a \r directly after a \n is dropped, and one left before a \n is removed by
 // the trim in add.
 while (text.length()>0)
    if (text.indexOf('\n')>text.indexOf('\r'))
    {
    add(text.substring(0, text.indexOf('\n')));
     text=text.substring(text.indexOf('\n')+1);
     if (text.startsWith("\r"))text=text.substring(1);
    }
    else
    if (text.indexOf('\r')>=0){
      add(text.substring(0, text.indexOf('\r')));
       text=text.substring(text.indexOf('\r')+1);
     }
     else {add(text); text="";}
// A blank 100-pixel line closes the list, leaving a gap before the scroll wraps back to the first
// line.
lines.add("");
heights.add(new Integer(100));
maxHeight=0;
for(int ci=0;ci<heights.size();ci++) maxHeight=Math.max(maxHeight, getHeight(ci));
// The line buffer is sized for the tallest line so any line fits when drawn.
actObj=new BufferedImage(pos.width, maxHeight+difference, BufferedImage.TYPE_INT_ARGB);
addLine(-1);
paintBuffer();
}
public Graphics2D clear(BufferedImage b){ Graphics2D g=(Graphics2D)b.getGraphics();
g.setBackground(Color.black);
g.clearRect(0,0, width, height);
return g;
}
public void setBuffers(){
 buffer=MyImage.view.buffer3;
 bufferView=MyImage.view.buffer;
 bufferText=MyImage.view.buffer2;
 clear(bufferText);
 }
public static void showCredits(String text)
{
MyImage.credits.setBuffers();
MyImage.credits.setText(text);
MyImage.credits.doShow();
 }
public void doShow(){ show(); modal=true;
 // The loop below paints only the scroll area: the whole screen, with Ok, is painted once here.
 MyImage.layers.paintIt();
 try{
      // Each 80 ms step moves 2 pixels; the loop runs until visible turns false.
      while(visible) {move(); doPaint(); Main.proceedEvents(); Thread.sleep(80); }
   }catch(InterruptedException e)
   {MyImage.message("Dialog wait exception!"); return;}
}
public boolean hide(){super.hide(); if (MyImage.gameOver&&!Main.mainMenu.visible) Main.mainMenu.showModal(); return true;}
public static void showCredits()
{String s=MyImage.gameParams.getValue("Credits");
 if (s.length()>0) s=s+"\n\n\n\n";
 showCredits(s+MyImage.getName("GeneralCredits"));
}
public static void hideCredits()
{
MyImage.credits.hide();
}
public synchronized void paintBuffer()
{Graphics2D g=(Graphics2D)buffer.getGraphics(); 
g.setColor(Color.black);
g.fillRect(0,0,width, height);
g.drawImage(bufferText,0, -lHeight,null);
// The current line sits lHeight pixels above the bottom edge while the scrolled text moves up by
// the same amount; the gradients fade 50 pixels at top and bottom.
g.drawImage(actObj, 0, height-lHeight, null);
 g.setPaint(new GradientPaint(0,height-50, nullColor, 0,height, Color.black,false));
g.fill(new Rectangle(0, height-50,width,50));
g.setPaint(new GradientPaint(0,0, Color.black, 0,50, nullColor,false));
g.fill(new Rectangle(0, 0,pos.width,50));
}
public void paint(Graphics2D g){
super.paint(g);
paintFromBuffer(g);
}
public void paintFromBuffer(Graphics2D g){
 g.drawImage(buffer,p.x,p.y, null);
}
public void doPaint(){
 paintBuffer(); 
 paintFromBuffer(getActiveGraphics());
 paint(MyImage.layers.getFinallGraphics());
}
public int getHeight(int w){ return ((Integer)heights.get(w)).intValue();}
public void move(){  lHeight+=2;
// With an 11-pixel line, lHeight goes 2, 4 and on to 12; 12 exceeds 11, so addLine runs and
// lHeight drops back to 1.
if (lHeight>getHeight(actLine)) addLine(actLine+1);
}

public void addLine(int w){
 // Past the last line the scroll wraps to the first; -1 resets the scroll without folding in the
 // current line.
 if (w>=lines.size())w=0;

if (w>-1) {Graphics2D g=clear(buffer);
g.drawImage(bufferText,0, -lHeight+1,null);
g.drawImage(actObj, 0, height-lHeight+1, null);

 g=clear(bufferText);
 g.drawImage(buffer,0,0,null);
 lHeight-=getHeight(actLine);
}
else {w=0; lHeight=0;}
Graphics2D g; g=clear(actObj);
actLine=w;

Object ob=lines.get(w); if (ob!=null)
if (ob.getClass()==String.class)
{String s=(String)ob; g.setFont(MyImage.wrotenFont.deriveFont(Font.BOLD, getHeight(w)-1));
g.setColor(Color.white);
// A # followed by a colour letter picks the colour and both characters are removed; an unknown
// letter keeps white.
if (s.startsWith("#")&&s.length()>2) {
 char c2=s.charAt(1); 
 if (c2=='r') g.setColor(Color.red);
 if (c2=='b') g.setColor(Color.blue);
 if (c2=='y') g.setColor(Color.yellow);
 if (c2=='g') g.setColor(Color.gray);
 if (c2=='m') g.setColor(MyImage.clMaroon);
 if (c2=='d') g.setColor(MyImage.clDark);
 s=s.substring(2); 
 }
g.drawString(s,(pos.width-g.getFontMetrics().stringWidth(s))/2,getHeight(w));
}
 else {Image img=(Image)ob;
  g.drawImage(img,(pos.width-img.getWidth(null))/2,0,null);
 }
}

public boolean canPaint(){return visible; }
}
