/*
 * A clickable rectangle with a command and shortcut key that can draw a bevelled outline around
 * itself.
 */
package lorbetia.visual;

import lorbetia.MyImage;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;

public class HotSpotGr extends Control
{
public boolean painting=true;
public HotSpotGr(int command, Rectangle r, int key)
{super(r);
this.command=command;
this.key=key;
}
public void DrawLines(Color lc, Color dc) { DrawLines(getActiveGraphics(), lc, dc); }
public  void DrawLines(Graphics2D where, Color lc, Color dc)
{
drawRectangle(where, pos, lc, dc);
}
public void DrawEffect()
{if (single){DrawLines(ButtonGr.btnLo, ButtonGr.btnHi);
DrawLines(ButtonGr.btnHi, ButtonGr.btnLo);
}
else {
DrawLines(ButtonGr.btnHi, ButtonGr.btnHi);
DrawLines(ButtonGr.btnLo, ButtonGr.btnLo);
}}
public int onClick(Event e)
{
 if (!canAct()) return 0;
// Coordinates are taken relative to the owner, as pos is; a press inside arms the spot, only a
// release while armed returns the command, and any event outside disarms it.
int x=e.getX()-owner.getPosX(), y=e.getY()-owner.getPosY();
if (pos.contains(x, y))
   {MyImage.message("clicked "+command);
    // press arms the spot, release over it fires the command
    if (!e.up)sel=true;
    else if (sel) {
     sel=false;
     return command;
    }
   }
else sel=false;
return 0;
}
}
