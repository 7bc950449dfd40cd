/*
 * Starts the game: main reads command-line flags into MyImage and Main, opens an AWT frame,
 * forwards its mouse and key input to Main.onEvent and finally hands control to Main.run. The
 * frame paints by asking Main.layers to draw on it. Closing the window goes through end, which
 * stops the loops, empties the temporary save directory and exits the JVM.
 */
package lorbetia;

import lorbetia.system.Main;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Rectangle;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

public class dd2 implements MouseListener, KeyListener, FocusListener {
   static Frame f;

   static public class MyFrame extends Frame {
      final dd2 owner;

      public MyFrame(dd2 owner, String title) {
         super(title);
         this.owner = owner;
      }

      public void paint(Graphics g) {
         // Draws nothing until Main.layers exists, since the frame can be painted before the
         // engine is set up.
         if (Main.layers != null) Main.layers.paintOnScreen((Graphics2D) g);
      }
   }

   public void init(Frame f) {
      f.addMouseListener(this);
      f.addKeyListener(this);
      Main.init(f);
   }

   public void focusGained(FocusEvent e) {

   }

   public void focusLost(FocusEvent e) {

   }

   /**
    * Only key presses and mouse presses and releases reach Main.onEvent; the other listener
    * methods ignore their events.
    */
   public void keyPressed(KeyEvent e) {
      Main.onEvent(e);
   }

   public void keyTyped(KeyEvent e) {

   }

   public void keyReleased(KeyEvent e) {

   }

   public void mouseClicked(MouseEvent e) {

   }

   public void mousePressed(MouseEvent e) {
      Main.onEvent(e);
   }

   public void mouseReleased(MouseEvent e) {
      Main.onEvent(e);
   }

   public void mouseEntered(MouseEvent e) {

   }

   public void mouseExited(MouseEvent e) {

   }

   static class MyAdapter extends WindowAdapter {
      public void windowClosing(WindowEvent e) {
         end();
      }
   }

   public static void end() {
      if (Main.run != null) Main.run.thread = null;
      Main.stopMainLoop();
      Main.emptyDir(MyImage.tempSaveDir);
      MyImage.message("The END", 0);
      System.out.println("...LostHero has gone");
      System.exit(0);

   }
   static int zoom = 1, sizex = 600, sizey = 623;

   public static void setArgs(String[] args) {
      // Only an argument starting exactly with /GAME= (case-sensitive) sets the game name;
      // /GAME=demo gives demo for both gameName and defaultGameName. The other flags must match a
      // whole argument in any case, so debug or Debug sets debuger, and unrecognised arguments are
      // ignored.
      String gamePre = "/GAME=";
      for (int ci = 0; ci < args.length; ci++) {
         if (args[ci].startsWith(gamePre))
            MyImage.gameName = MyImage.defaultGameName =
                    args[ci].substring(gamePre.length());

         if (args[ci].compareToIgnoreCase("DEBUG") == 0)
            MyImage.debuger = true;
         if (args[ci].compareToIgnoreCase("LOAD") == 0)
            Main.onStartLoad = true;
         if (args[ci].compareToIgnoreCase("LOG") == 0)
            MyImage.log = true;
         if (args[ci].compareToIgnoreCase("NOSOUND") == 0)
            MyImage.nosound = true;
         if (args[ci].compareToIgnoreCase("FREEWALK") == 0)
            MyImage.freewalk = true;
         if (args[ci].compareToIgnoreCase("FULLSCREEN") == 0)
            MyImage.isFullScreen = true;
         if (args[ci].compareToIgnoreCase("NOFIGHT") == 0)
            MyImage.nofight = true;
         if (args[ci].compareToIgnoreCase("DEBUGFIGHT") == 0)
            MyImage.debugFight = true;
      }
   }

   public Frame startFrame() {
      Frame fa = new MyFrame(this, "Lost Hero - loading");
      MyImage.fa = fa;
      GraphicsConfiguration gc = fa.getGraphicsConfiguration();
      Rectangle bounds = gc.getBounds();

      fa.setSize(MyImage.fsizex + 6, MyImage.fsizey + 25);
      fa.setBackground(Color.black);
      fa.setResizable(false);
      MyImage.setMyCursor(null);
      // setFull is tried only when FULLSCREEN was passed; if it is not tried or returns false, the
      // frame is centred on its screen and shown as a window.
      if (!MyImage.isFullScreen || !MyImage.setFull()) {
          fa.setLocation((bounds.width - MyImage.fsizex) / 2, (bounds.height - MyImage.fsizey) / 2);
          fa.show();
      }
      return fa;
   }

   public static void main(String[] args) {
      System.out.println("Starting LostHero...");
      // Flags are parsed first because startFrame reads isFullScreen and the debug flag decides
      // which start-up messages appear.
      setArgs(args);
      dd2 app = new dd2();
      MyImage.initNames();
      f = app.startFrame();//init frame
      f.addWindowListener(new dd2.MyAdapter());
      if (!MyImage.debuger) MyImage.message("Initializing engine .. ", 0);
      MyImage.printMemory();
      // Needs the frame from startFrame, since it attaches the listeners to it and passes it to
      // Main.init.
      app.init(f);
      MyImage.initMain();
      f.repaint();

      f.setTitle("Lost hero  v " + MyImage.vers);
      if (!MyImage.isFullScreen) f.show();
      Main.initDialog();
      if (!MyImage.debuger) System.out.println("Game started successfully");
      MyImage.hideAbout();
      Main.run();
   }
}
