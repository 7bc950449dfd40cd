/*
 * Pairs an image with a drawing offset parsed from a name of the form "file,x,y". Drawing and hit
 * testing both shift by that offset, and the mirrored draw flips the image horizontally inside a
 * box of the given width.
 */
package lorbetia.grLibs;

import lorbetia.MyImage;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;

public class PosImage{
   public Image image = null;
   public Point dPos = null;

   public PosImage(String name){
      init( name );
   }
   
   public void init( String name ){
      int x = 0;
      int y = 0;
      // For "a.png,3,-2" the image is loaded as "a.png" and the offset becomes (3,-2). Once a
      // first comma is present, the rest must hold a second comma, or substring(0, -1) throws.
      int idx = name.indexOf(",");
      if( idx >= 0 ){
         String dp = name.substring( idx+1 );
         int idx2 = dp.indexOf(",");
         x = MyImage.strToInt( dp.substring(0, idx2) );
         y = MyImage.strToInt( dp.substring(idx2+1) );
         
         name = name.substring(0, idx);
      }
         
      image = MyImage.dImage.getImage( name, true );
      image.getWidth( null );
      
      dPos = new Point(x, y);
   }

   public boolean hasImage(){
      if( image == null || image.getWidth( null ) <= 0  ) return false;
      else return true;
   }

   public void draw( Graphics2D g, int x, int y ){
      draw( g, x, y, 0, false );
   }

   public void draw( Graphics2D g, int x, int y, int width, boolean mirror ){
      int px = 0;
      if( dPos != null ){
         px = dPos.x;
         y += dPos.y;
      }

      if(mirror){
         // Moves the origin to the right edge x+width-px and negates the x axis, then undoes both
         // in reverse order so later drawing on g is unaffected.
         g.translate(x+width-px, y);
         g.scale(-1, 1);
         g.drawImage(image, 0, 0, null);
         g.scale(-1, 1);
         g.translate(-(x+width-px), -y);
      }
      else g.drawImage(image, x+px, y, null);
   }

   public boolean contains( Point p ){
      return contains( p.x, p.y );
   }
   
   public boolean contains( int x, int y ){
      if( image == null ) return false;
      if( dPos != null ){
         x -= dPos.x;
         y -= dPos.y;
      }
      // Bounds are inclusive, so a point at exactly width or height still counts as inside.
      if( x >= 0 && y >= 0 && x <= image.getWidth( null ) && y <= image.getHeight( null )) return true;
      else return false;
   }
   
   public int getWidth(){
      return image.getWidth( null );
   }
   public int getHeight(){
      return image.getHeight( null );
   }
}
