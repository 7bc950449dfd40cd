/*
 * Holds an ordered list of controls inside an owner visual, paints the visible ones and tracks
 * keyboard focus by index. Events go to each item in turn, and the first item that answers with a
 * nonzero result handles it through its own onCommand. Tab moves focus by index, and a pointer
 * event over an active, focusable item moves focus there. Commands pass through every item except
 * the sender before going to the owner.
 */
package lorbetia.visual;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.util.ArrayList;

public class Buttons extends Visual
{
public ArrayList list=new ArrayList();
public int focused=-1;
public Buttons(Visual owner, Rectangle r)
{super(r);
this.owner=owner;
}
public Buttons(Visual owner)
{super(new Rectangle(0,0,0,0));
this.owner=owner;
}
public Control add(Control what){
// The first item added gets its own focus flag unless it is a ButtonGr; the focused index is left
// unchanged.
if (list.size()==0) if (what.getClass()!=ButtonGr.class) what.focused=true;
list.add(what);
what.insertTo(this);
repaint();
return what;
}
public void remove(Control what)
{list.remove(what);
repaint();
}
public void setActiveButton(int com)
{for (int ci=0;ci<list.size();ci++){
getItem(ci).setSelect(getItem(ci).command==com);}
}
public void setVisible(int com, boolean visible){
for (int ci=0;ci<list.size();ci++)
 if (getItem(ci).command==com)getItem(ci).setVisible(visible);
}
public void setEnabled(int com, boolean enabled){
for (int ci=0;ci<list.size();ci++)
 if (getItem(ci).command==com)getItem(ci).setEnabled(enabled);
 }
public Control getActiveButton()
{for (int ci=0;ci<list.size();ci++)
 if (getItem(ci).selected)return getItem(ci); 
return null;
}
public Control get(int cmd){
for (int ci=0;ci<list.size();ci++)
 if (getItem(ci).command==cmd)return getItem(ci); 
return null;
}
public Control getItem(int i){return (Control)list.get(i);}
public void focus(int wh)
{if (focused!=wh&& list.size()>wh)
  {if (focused>-1) getItem(focused).setFocus(false);
   focused=wh;
   if (focused>-1) getItem(focused).setFocus(true);
   }
}
public void paint(Graphics2D where)
{if (!visible) return;
 for (int ci=0;ci<list.size();ci++){Control l=getItem(ci);
 if (l.visible) l.paint(where);
}}
public int onEvent(Event e)
{if (!visible) return 0;
 if (list.size()==0) return 0;
 int res=0;
 // Tab / Shift+Tab cycles the focus through the items
 if (e.isKeyEvent())if (e.getKeyCode()==KeyEvent.VK_TAB)
 { if (focused>-1) getItem(focused).setFocus(false);
    if (e.isShiftDown()) focused--; 
    else focused++; 
    // Wraps at both ends: with three items, Tab from index 2 gives 3 and wraps to 0, and Shift+Tab
    // from 0 gives -1 and wraps to 2.
    if (focused==list.size())focused=0;
    if (focused<0)focused=list.size()-1;
    getItem(focused).setFocus(true);
    repaint();
   return cmdNone;
}
 for (int ci=0;ci<list.size();ci++){Control c=getItem(ci); 
   res=c.onEvent(e);
     if (res!=0) return c.onCommand(res, c);
 if (ci!=focused) if (!e.isKeyEvent()) 
 {  int  x=e.getX()-getPosX(), 
         y=e.getY()-getPosY(); 
  if (getItem(ci).pos.contains(x, y)&&getItem(ci).canAct()&&getItem(ci).canFocus())
  {
     if (focused>-1) getItem(focused).setFocus(false);
     focused=ci;
     getItem(focused).setFocus(true);
  }}}
  return 0;
}

public void setSingle(boolean s)
{ for (int ci=0;ci<list.size();ci++) getItem(ci).single=s; }
public boolean canFocus(){ return true;} 
public int onCommand(int cmd, Object sender){
 for (int ci=0;ci<list.size()&&cmd!=cmdNone;ci++)
  if (sender!=list.get(ci)) cmd=getItem(ci).onCommand(cmd, sender);
 return cmd; 
 }
public int sendCommand(int cmd, Object sender) {
cmd=onCommand(cmd, sender);
if (cmd!=0) 
{
if (sender==null) sender=this;
cmd=owner.sendCommand(cmd, sender);
}
return cmd;
}
}
