/*
 * Paints a character sheet for a Beeing that must be a Person: photo, name, race, sex, profession
 * with level and an experience bar, then three columns of labelled stat bars. The static
 * drawParamBar overloads all funnel into one that draws a label and calls drawStatBar with a
 * current value, an original value, a maximum and knd. paint hands the painter's global position
 * to paintPersonInfo. paintOld lays out much of the same data as text columns at fixed x offsets
 * using drawParS, drawParB and drawParNext.
 */
package lorbetia.gui;

import lorbetia.MyImage;
import lorbetia.system.Beeing;
import lorbetia.system.Person;
import lorbetia.visual.ButtonGr;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;

public class BasicPainter extends Painter{
   public BasicPainter(Rectangle pos, Beeing who){
      super(pos, who);
   }

   /**
      Draw a countdown param, "Ready" when it reaches zero
   */
   public void drawParNext(Graphics2D g, String name, String val, int x, int y){
      name = MyImage.getName(name);
      g.setColor(Color.gray);
      g.drawString(name, x, y);

      // draw value
      int value = who.getParamInt(val);
      String s = ""+value;
      // Zero or a negative count is shown as "Ready" in yellow, and positive counts are shown in
      // white.
      if(value <= 0){
         g.setColor(Color.yellow);
         s = "Ready";
      }
      else{
         g.setColor(Color.white);
      }
      // Right-aligns the text so it ends 120 px to the right of x.
      g.drawString(s, x+120-g.getFontMetrics().stringWidth(s), y);
   }

   /**
        Paint info about the person
    */
   public void paint(Graphics2D g){
      Point p = toGlobal(); // Beeing position - where will be drawing
      paintPersonInfo(g, p, who);
   }
   static public void drawParamBar(Beeing who, Graphics2D g, int x, int y, String name, int max, int knd){
      // Looks up the current value with getParamInt and the original value with getOrigParamInt,
      // and passes both on to the bar.
      drawParamBar(g, x, y, name, who.getParamInt(name), who.getOrigParamInt(name), max, knd);
   }

   static public void drawParamBar(Graphics2D g, int x, int y, String name, int value, int max, int knd){
      // With no separate original, the value is passed as both the current and the original value.
      drawParamBar(g, x, y, name, value, value, max, knd);
   }
   static public void drawParamBar(Graphics2D g, int x, int y, String name, int value, int origValue, int max, int knd){
      g.setColor(ButtonGr.btnTx);
      g.drawString(MyImage.getName(name), x, y);
      // The bar starts 70 px right of the label and 9 px above its baseline, so a 10 px tall bar
      // lines up with text drawn at y.
      drawStatBar(x+70, y-9, 70, 10, value, origValue, max, knd, g);
   }

   /**
   draw big info about a person
    */
   static public void paintPersonInfo(Graphics2D g, Point p, Beeing who){
      // Shifts the caller's Point in place by 2 px, so a Point that is reused afterwards is left
      // moved.
      p.x += 2;
      p.y += 2;
      int basex = p.x;
      int basey = p.y;

      g.setFont(MyImage.font);

      // photo

      if(((Person)who).pict != null) g.drawImage(((Person)who).pict, p.x, p.y, null);
      // The text column starts 65 px to the right of the photo.
      basex = p.x+65;
      basey = p.y+10;
      g.setColor(Color.white);

      // name

      if(who.name != null) g.drawString(who.name, basex, basey);

      // race

      g.setColor(Color.yellow);
      // A negative race skips both the race line and the whole stat-column block below.
      if(((Person)who).race >= 0){
         String s = Person.raceName[((Person)who).race];
         basey += 12;
         g.drawString(s, basex, basey);
      }

      // sex

      if(who.params.hasValue("SEX")){
         g.setColor(ButtonGr.btnTx);
         String s = who.getParam("SEX");
         // Drawn on the race row, because basey is not advanced, and right-aligned to end at
         // basex+70.
         g.drawString(s, basex+70-g.getFontMetrics().stringWidth(s), basey);
      }

      // profession

      g.setColor(Color.green);
      if(((Person)who).prof >= 0){
         String s = Person.workName[((Person)who).prof];
         basey += 12;
         g.drawString(s, basex, basey);

         // level
         String s1 = who.getParam("LEVEL");
         g.drawString(s1, basex+70-g.getFontMetrics().stringWidth(s1), basey);

         // experience
         g.setColor(Painter.skillColor[8]);
         int prev = who.getParamInt("PREVEXP");
         // Experience is measured from the previous threshold: with PREVEXP 100, EXP 150 and
         // NEXTEXP 300, the text shows 50 and the bar fills 50 of 200. Math.min stops the fill
         // from going past the bar's end.
         int exp = who.getParamInt("EXP")-prev;
         int next = who.getParamInt("NEXTEXP")-prev;
         s1 = ""+exp;
         basey += 12;
         g.drawString("Exp", basex, basey);
         g.drawString(s1, basex+70-g.getFontMetrics().stringWidth(s1), basey);
         drawStatBar(basex, basey+3, 70, 10, Math.min(exp, next), next, 8, g);
      }

      // big params
      if(((Person)who).race >= 0){
         // Each stat column resets basey to p.y+10: the first starts 75 px right of the text
         // column, and the next two 145 px further each.
         basex += 75;
         basey = p.y;
         basey += 10;
         drawParamBar(who, g, basex, basey, "HP", who.getParamInt("HPM"), 5);
         basey += 12; drawParamBar(who, g, basex, basey, "SP", who.getParamInt("SPM"), 6);
         basey += 12; drawParamBar(who, g, basex, basey, "MP", who.getParamInt("MPM"), 7);
         basey += 12;
         // AC goes through the overload without an original value, against a fixed maximum of 30.
         drawParamBar(g, basex, basey, "AC", who.getParamInt("AC"), 30, 4);
         // The CARRY values are integer-divided by 10 before drawing, so 455 is shown as 45.
         basey += 12; drawParamBar(g, basex, basey, "CARRY", who.getParamInt("CARRY")/10, who.getOrigParamInt("CARRY")/10, who.getParamInt("CARRYM")/10, 4);

         basex += 145;
         basey = p.y;
         basey += 10;
         drawParamBar(who, g, basex, basey, "STR", 30, 4);
         basey += 12; drawParamBar(who, g, basex, basey, "VIT", 30, 4);
         basey += 12; drawParamBar(who, g, basex, basey, "DEX", 30, 4);
         basey += 12; drawParamBar(who, g, basex, basey, "SPD", 30, 4);

         basex += 145;
         basey = p.y;
         basey += 10;
         drawParamBar(who, g, basex, basey, "INT", 30, 4);
         basey += 12; drawParamBar(who, g, basex, basey, "SPI", 30, 4);
         basey += 12; drawParamBar(who, g, basex, basey, "WIS", 30, 4);
         basey += 12; drawParamBar(who, g, basex, basey, "PER", 30, 4);

         int attrPoints = who.getParamInt("ADD:ATTRIBUTES");
         // The free-points row appears under PER only while the count is positive.
         if(attrPoints > 0){
            basey += 12;
            drawParamBar(g, basex, basey, "FREEPOINTS", attrPoints, 10, 5);
         }
      }
   }

   public void paintOld(Graphics2D g){
      int basex = toGlobal().x;
      int basey = toGlobal().y;
      // cy keeps the top row, so each of the three columns below restarts at cy+14 through the
      // assignment inside its first call.
      int cy = basey;

      g.setFont(MyImage.font);
      // photo

      g.setColor(Color.white);
      if(((Person)who).pict != null) g.drawImage(((Person)who).pict, basex+2, basey+2, null);
      String name = who.name;
      basey += 14;
      g.drawString(name, basex+70, basey);
      g.setColor(MyImage.clDark);

      // race
      g.setColor(Color.yellow);
      String s = Person.raceName[((Person)who).race];
      basey += 14;
      g.drawString(s, basex+70, basey);

      String s1 = Person.workName[((Person)who).prof];
      basey += 14;
      g.drawString(s1, basex+70, basey);

      // 1

      drawParS(g, "HP", "HP", "HPM", 150, basey = cy+14);
      basey += 14;
      drawParS(g, "MP", "MP", "MPM", 150, basey);
      basey += 14;
      drawParS(g, "SP", "SP", "SPM", 150, basey);
      basey += 14;
      drawParSC(g, "CARRY", "CARRY", "CARRYM", 150, basey);

      // 2

      drawParB(g, "LEVEL", "LEVEL", 320, basey = cy+14);
      basey += 14;
      drawParB(g, "EXP", "EXP", 320, basey);
      basey += 14;
      drawParNext(g, "NEXTEXP", "NEXTEXP", 320, basey);
      int prev = who.getParamInt("PREVEXP");
      int exp = who.getParamInt("EXP")-prev;
      int next = who.getParamInt("NEXTEXP")-prev;
      // Uses the same relative-experience calculation as paintPersonInfo, drawn as a 120 px bar
      // under the NEXTEXP row.
      drawStatBar(320, basey+5, 120, 10, Math.min(exp, next), next, 0, g);

      // 3
      drawParB(g, "KILLS", "KILLS", 460, basey = cy+14);
      basey += 14;
      drawParB(g, "AGE", "AGE", 460, basey);
      basey += 14;
      drawParB(g, "GOLD", "GOLD", 460, basey);
      basey += 14;
      drawParB(g, "TIME", "TIME", 460, basey);

      g.setColor(Color.white);
      g.setColor(MyImage.clDark);
   };
}
