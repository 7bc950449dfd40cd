/*
 * Base for interactive widgets: holds a command code, an optional shortcut key and selection,
 * enabled and focus flags, and ignores events and keys unless it is both visible and enabled.
 */
package lorbetia.visual;

import java.awt.Rectangle;

public class Control extends Visual
{
public int command=0;
public boolean sel;
public boolean focused;
public int key=0;
public boolean selected, enabled=true;
public boolean single = false;
public Control(){}
public Control(Rectangle p)
{
super(p);
}
public boolean setSelect(boolean select)
{
if (select!=selected) 
{  
 selected=select;
 if (visible && (getLock() == 0))repaint();
 return true;
}
return false;
}
public int onEvent(Event e)
{
if (!canAct()) return 0;
return super.onEvent(e);
}
public boolean canAct(){ if (visible&&enabled) return true; return false; }
public boolean canFocus(){ return false;}
public void setEnabled(boolean enabled){
if (enabled!=this.enabled) {this.enabled=enabled; repaint();}
}
public boolean setFocus(boolean focus){
if (canAct()&&focused!=focus) { focused=focus; return true;} return false;
}
public int onKey(Event e){
if (!canAct())return 0;
// A key of 0 means no shortcut; a matching key code yields the command directly.
if (key!=0&&key==e.getKeyCode())return command;
return super.onKey(e);
}
}
