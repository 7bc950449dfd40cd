/*
 * A layer that shows up to maxLines rows of Beeings, each row an ArrayList of which at most
 * maxCount are drawn. paintBuffer builds a frame in view.buffer3 from buffer2, the view's main
 * object, the rows from back (highest index) to front, and the light filter, and paint only copies
 * buffer3 to the screen. onTime repaints on each tick while this layer is on top, or while the top
 * layer lies wholly below the view. Clicks are checked pixel by pixel against the drawPos each
 * dancer stored while being painted. The arrival and departure animations repaint with a
 * decreasing or increasing dif that pushes dancers sideways off screen.
 */
package lorbetia.gui;

import lorbetia.MyImage;
import lorbetia.View;
import lorbetia.grLibs.PosImage;
import lorbetia.system.Beeing;
import lorbetia.system.Main;
import lorbetia.visual.Event;
import lorbetia.visual.Layer;
import lorbetia.visual.Visual;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Random;

public class Dance extends Layer{
   public static int maxLines = 4;
   public static int maxCount = 6;
   public static int commingSpeed = 20;

   public static int mdFast = 1;
   /**
    * danceMode is used as a divisor for the random jitter step in paintLine.
    */
   public static int mdSlow = 2;

   View view;
   int danceMode;
   /**
    * One slot per row: null means free, and getFreeLine hands out the lowest null index.
    */
   ArrayList dancers[] = new ArrayList[maxLines];
   boolean paused = false;

   public Dance(View view, int mode){
      super(view.pos);
      this.view = view;
      this.danceMode = mode;
      clear();
   }
   public void clear(){
      for(int ci = 0; ci < maxLines; ci ++) dancers[ci] = null;
   }
   public void swap(int l1, int l2){
      ArrayList tmp = dancers[l1];
      dancers[l1] = dancers[l2];
      dancers[l2] = tmp;
   }
   public boolean addOneDancer(Beeing who){
      ArrayList al = new ArrayList();
      al.add(who);
      // getFreeLine returns -1 when all rows are taken; then nothing is added.
      int fl = getFreeLine();
      if(fl == -1) return false;
      dancers[fl] = al;
      repaint();
      return true;
   }
   public int getFreeLine(){
      for(int ci = 0; ci < maxLines; ci ++){
         if(dancers[ci] == null) return ci;
      }
      return -1;
   }

   public boolean show(){
      paintBuffer();
      return super.show();
   }

   public boolean addDancers(ArrayList line){
      int fl = getFreeLine();
      if(fl != -1){
         setDancers(line, fl);
         return true;
      }
      else return false;
   }

   public void setDancers(ArrayList line, int ci){
      dancers[ci] = line;
      repaint();
   }

   public int onClickDancers(Point pos, ArrayList dancers){
      // Scans from the last drawn dancer back to the first, so where images overlap the one
      // painted on top wins. Only living dancers with an image can be hit, and the result is the
      // index or -1.
      int mCount = Math.min(dancers.size(), maxCount);
      for(int ci = mCount-1; ci >= 0; ci --){
         Beeing b = (Beeing) dancers.get(ci);
         PosImage image = b.getImage(false);
         if(image.hasImage() && b.isAlive()){
            int ih = image.getHeight();
            int iw = image.getWidth();
            Rectangle r = new Rectangle(b.drawPos.x+image.dPos.x, b.drawPos.y+image.dPos.y, iw, ih);
            if(MyImage.isClickedPixel(image.image, pos, r)){
               return ci;
            }
         }
      }
      return -1;
   }
   public int onClick(Event e){
      // Ignores button release and acts only on press.
      if(e.up) return 0;
      Point pos = toGlobal(e.getPoint());
      // Row 0 is painted last and so is in front, which is why it is checked first.
      for(int ci = 0; ci < maxLines; ci++){
         if(this.dancers[ci] != null && dancers[ci].size() > 0){
            int a = onClickDancers(pos, dancers[ci]);
            if(a > -1){
               sendCommand(Visual.cmdClickedDancer, dancers[ci].get(a));
               return Visual.cmdClickedDancer;
            }
         }
      }

      return 0;
   }

   public void paintLine(Graphics2D g2d, int x, int y, int w, int h, ArrayList dancers, int dif){
      Random rnd = MyImage.rnd;

      int mCount = Math.min(dancers.size(), maxCount);
      // Slot width: with w 450 and 6 dancers, ix = 75+25 = 100. An empty row would divide by zero,
      // so callers pass only non-empty rows.
      int ix = w/mCount + 25;
      int paintSpace = Math.max(ix-30, 30);
      for(int ci = 0; ci < mCount; ci++){
         Beeing b = (Beeing) dancers.get(ci);
         PosImage image = b.getImage(dif%40 == 0);
         if(b.image.getWidth() > 0) paintSpace = Math.max(ix-b.image.getWidth()/2, 30);

         if(image.hasImage()){
            int ih = image.getHeight();
            int iw = image.getWidth()+image.dPos.x;
            if(dif == 0 && b.canAct()){
               // Jitter runs only on still frames (dif 0) for dancers that canAct. paintX moves by
               // -4..4 divided by danceMode, clamped to ±paintSpace, and paintY by -1..1, clamped
               // to ±5. With danceMode 2, integer division turns the x step into -2..2 and the y
               // step into 0.
               b.paintX = Math.max(Math.min(paintSpace, b.paintX+(-4+rnd.nextInt(9))/danceMode), -paintSpace);
               b.paintY = Math.max(Math.min(5, b.paintY+(-1+rnd.nextInt(3))/danceMode), -5);
            }
            int drx = x+(ix-iw)/2+ix*ci+b.paintX;
            int dry = h-ih+b.paintY;
            // While dancers arrive or leave, those right of the centre are pushed right and the
            // rest left. With sizex 640, drx 400 and dif 320, drx becomes 400+160+120 = 680.
            if(dif > 0){
               int half = MyImage.sizex/2;
               if(drx > half){
                  drx += dif/2+dif*(MyImage.sizex-drx)/MyImage.sizex;
               }
               else{
                  drx -= dif/2+dif*drx/MyImage.sizex;
               }
            }

            // Stores the drawn position that onClickDancers uses for hit testing.
            b.drawPos.x = drx; b.drawPos.y = dry;
            image.draw(g2d, drx, dry);
            if(b.currentSelected){
               // HP bar width is HPM+2 px, capped at the image width minus 5. With HPM 40, dWidth
               // is 42, and HP 20 fills 20*42/40 = 21 px.
               int dWidth = Math.min(b.image.getWidth()-5, b.getParamInt("HPM", 1)+2);
               // Keeps the bar at least 10 px above the bottom of the screen height.
               int py = Math.min(MyImage.sizey-10, dry+ih+3);
               int px = x+(ix-b.image.getWidth())/2+ix*ci+b.paintX-dWidth/2+b.image.getWidth()/2;
               g2d.setColor(Color.black);
               g2d.fillRect(px, py, dWidth, 5);
               int p = 0;
               if(b.getParamInt("HP", 0) > 0){
                  p = b.getParamInt("HP", 0)*dWidth/b.getParamInt("HPM", 1);
                  g2d.setColor(Color.red);
                  g2d.fillRect(px, py, p, 5);
               }

               g2d.setColor(Color.white);
               g2d.drawRect(px, py, dWidth, 5);
            }
            // effect duration
            b.checkEffectDuration();
            if(b.veActual > 0){
               g2d.setFont(MyImage.font);
               if(b.veImage != null) g2d.drawImage(b.veImage, drx+(iw-b.veImage.getWidth(null))/2, dry+(ih-b.veImage.getHeight(null))/2, null);
               if(b.veText != null) g2d.drawString(b.veText, drx+(iw-g2d.getFontMetrics().stringWidth(b.veText))/2, dry+ih/2);
            }
         }
      }
   }
   public void paint(Graphics2D g){
      Point p = getGlobal();
      g.drawImage(view.buffer3, p.x, p.y, null);
   }
   public void paintBuffer(){
      paintBuffer(0);
   }

   public void paintBuffer(int dif){
      // Integer division gives divx 11 and divy 14, so row 3 is drawn at x 83 with width 384 and
      // height 258. Dancers stand on h, so rows further back stand higher and narrower.
      int divx = 100/(maxLines*2+1);
      int divy = 130/(maxLines*2+1);
      Graphics2D g2d = (Graphics2D) view.buffer3.getGraphics();
      int x = 50; int y = 0; int w = 450; int h = 300;
      g2d.drawImage(view.buffer2, 0, 0, null);
      view.painMainObject(g2d);
      for(int ci = maxLines-1; ci >= 0; ci--){
         if(dancers[ci] != null && dancers[ci].size() > 0){
            paintLine(g2d, x+divx*ci, y+divy*ci, w-divx*(ci)*2, h-divy*(ci), dancers[ci], dif);
         }
      }
      view.drawLightFilter(g2d);
   }
   public void onTime(){
      // paint if main layer or under me
      if( paused == false  && (MyImage.layers.top == this  ||  MyImage.layers.top.pos.y >= MyImage.view.pos.y+MyImage.view.pos.height )){
         doPaint();
      }
   }
   public void doPaint(){
      // Paints only when the layer stack allows it, and unlocks after copying to both the active
      // and the final graphics.
      if(MyImage.layers.canPaintDirectly()){
         paintBuffer();

         paint(getActiveGraphics());
         paint(MyImage.layers.getFinallGraphics());
         MyImage.layers.unlock();
      }
   }
   public void paintOnEffect(){
      if(MyImage.layers.canPaintDirectly()){
         paint(getActiveGraphics());
         paint(MyImage.layers.getFinallGraphics());
         MyImage.layers.unlock();
      }
   }

   public void doPaintComming(){
      int cnt = 30;
      int w = MyImage.sizex/2;
      // With sizex 640, w is 320 and step 10, so the 30 frames use dif 320 down to 30; show() then
      // paints the still frame with dif 0.
      int step = w/cnt;
      for(int ci = 0; ci < cnt; ci ++){
         paintBuffer(w-step*ci);
         paint(getActiveGraphics());
         Main.ticker.waitMilSec(commingSpeed);
      }
      show();
   }
   public void doPaintLeave(){
      int cnt = 30;
      int w = MyImage.sizex/2;
      int step = w/cnt;
      // Runs the same dif values in reverse, from 30 up to 320, and then hides the layer.
      for(int ci = cnt-1; ci >= 0; ci --){
         paintBuffer(w-step*ci);
         paint(getActiveGraphics());
         Main.ticker.waitMilSec(commingSpeed);
      }
      hide();
   }

   public void showComming(){
      // Holds the layer lock for the whole arrival animation, and repaints navi first so it sits
      // under the frames.
      MyImage.layers.lock();
      MyImage.navi.paint(getActiveGraphics());
      MyImage.navi.paint(MyImage.layers.getFinallGraphics());
      doPaintComming();
      MyImage.layers.unlock();
   }
}
