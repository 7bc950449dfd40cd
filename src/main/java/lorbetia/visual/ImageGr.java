/*
 * Paints an image centred in the control's rectangle over a black fill, converting local positions
 * to screen ones; with no image nothing is drawn.
 */
package lorbetia.visual;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;

public class ImageGr extends Control
{public Image image;
public ImageGr(Image image, Rectangle pos)
{super(pos); this.image=image;}
public void paint(Graphics2D g)
{
if (image==null)return;
Point p=toGlobal((pos.width-image.getWidth(null))/2, (pos.height-image.getHeight(null))/2);
g.setColor(Color.black);
g.fill(toGlobal(pos));
g.drawImage(image, p.x, p.y,null);
}}
