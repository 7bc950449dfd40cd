/*
 * Wires up the game's shared static objects and drives play: createVisual builds the view, party,
 * menus and dialogs and stacks them into the Layers, and each pass of the main loop then
 * dispatches queued input events and runs the timed updates. Saving writes the party first. It
 * then writes name and content pairs for the temp-dir files ending in .map or .am or named npcs,
 * an empty name as terminator, and then the NPCs. Loading reads the same order back into an
 * emptied temp dir. All state sits in public static fields, so init must run before the other
 * methods, and the gameOver and inGame flags switch between the title menu and play.
 */
package lorbetia.system;

import lorbetia.Dialog;
import lorbetia.Locks;
import lorbetia.MainMenu;
import lorbetia.MapViewer;
import lorbetia.MyImage;
import lorbetia.Navigator;
import lorbetia.Ticker;
import lorbetia.View;
import lorbetia.gui.Selector;
import lorbetia.io.FileInputEx;
import lorbetia.io.FileOutputEx;
import lorbetia.io.Params;
import lorbetia.io.Saver;
import lorbetia.lang.Lang;
import lorbetia.lang.LangBasic;
import lorbetia.lang.LangDD2;
import lorbetia.lang.LangRun;
import lorbetia.visual.Credits;
import lorbetia.visual.Event;
import lorbetia.visual.FramedLayer;
import lorbetia.visual.Layers;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.InputEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class Main {
    
    /**
     * The temporary save directory is emptied before anything is built, so map files already lying
     * there are not packed into a later save.
     */
    public static void init(Component c) {
        emptyDir(MyImage.tempSaveDir);
        createVisual(c);
    }
    
    public static void createVisual(Component c) {
        layers = new Layers(c);
        MyImage.layers = layers;
        MyImage.showAbout();
        
        // Both Dialog objects get the shared view injected after construction, and persons is
        // attached to the view below; panel is the Dialog built with the true flag.
        view = new View(0, 0);
        persons = new Persons(MyImage.personsX, MyImage.personsY, 0, 0);
        mainMenu = new MainMenu(view);
        navigator = new Navigator();
        dialog = new Dialog();
        dialog.view = view;
        panel = new Dialog(true);
        panel.view = view;
        selector = new Selector();
        view.persons = persons;
        MyImage.view = view;
        MyImage.locks = new Locks();
        // mapViewer is built from view.mapping, so it has to come after the view exists.
        mapViewer = new MapViewer(view.mapping);
        MyImage.credits = new Credits();
        
        // register visual layers
        layers.insert(MyImage.credits, false);
        layers.insert(persons.personsIcons, false);
        layers.insert(navigator, false);
        layers.insert(view.mapItemsPainter, false);
        layers.insert(view, false);
        layers.insert(persons.personsInventory, false);
        layers.insert(view.fight, false);
        layers.insert(dialog, false);
        layers.insert(panel, false);
        layers.insert(mainMenu, false);
        layers.insert(MyImage.locks, false);
        layers.insert(mapViewer, false);
        
        MyImage.navi = navigator;
        // The two language objects are created only for what their constructors do; no reference
        // to them is kept here.
        new LangBasic();
        new LangDD2();
        ticker = new Ticker();
        // startMainLoop runs mainLoop on this instance, so it fails until createVisual has reached
        // this line.
        main = new Main();
    }
    
    /**
     * Deletes the entries listed directly in dir and ignores each delete result, so a non-empty
     * subdirectory stays. listFiles gives null for a missing directory or a non-directory, and
     * that counts as nothing to delete.
     */
    public static void emptyDir(String dir) {
        File d = new File(dir);
        File [] files = d.listFiles();
        if (files == null) return;
        for(int ci = 0; ci < files.length; ci++) {
            files[ci].delete();
        }  
    }
    
    /**
     * Does nothing once the game is over; name is relative to savesDir. Pending map changes are
     * written into the temp directory first, because the scan below packs whatever files it finds
     * there.
     */
    public static void saveGame(String name) {
        if (MyImage.gameOver) return;
        MyImage.navi.say("Saving game to "+name, Color.magenta);
        try {
            name = MyImage.savesDir+name;
            FileOutputEx outa = Saver.createMultiSaver(name);
            
            // save map
            view.map.saveMapChanges(MyImage.tempSaveDir);
            
            // save mapping
            view.mapping.save();
            
            // The stream order is fixed and must match loadGame: party, then file entries, then
            // the empty-name terminator, then NPCs.
            view.persons.saveToStream(outa);
            
            // save all directory files
            File d = new File(MyImage.tempSaveDir);
            File [] files = d.listFiles();
            if (files != null) {
            for(int ci = 0; ci < files.length; ci++) {
                name = files[ci].getName();
                // Only .map, .am and npcs files are packed, each preceded by its bare name so
                // loadGame can recreate it under the same name.
                if (name.endsWith(".map") || name.endsWith(".am") || name.equalsIgnoreCase("npcs")) {
                    outa.writeString(name);
                    Saver.putToSaver(MyImage.tempSaveDir, name, outa);
                }
            }
            }
            // The empty name ends the file list; loadGame's read loop stops on it.
            outa.writeString("");
            view.npcs.saveToStream(outa);
             
            outa.close();
        } catch(Exception ex) {
            // A failure is reported through MyImage.message instead of propagating to the caller.
            MyImage.message("Error save game to file "+ex.toString(), 1);
        }        
    }
    
    /**
     * Resets in-memory map and mapping state, then makes sure the temp save directory exists and
     * is empty. The mkdir result is ignored because the directory may already exist.
     */
    static void cleanData() {
        view.mapping.clear();
        view.map.empty();
        
        // empty temp save dir
        File d = new File(MyImage.tempSaveDir);
        d.mkdir();
        emptyDir(MyImage.tempSaveDir);
    }
    
    public static void loadGame(String name) {
        if (!(new File(MyImage.savesDir+name)).exists()) {
            MyImage.navi.say("Save game "+name+" doesn't exists.", Color.red);
            // Out of a game (title menu, game over) the navigator is hidden or idle: a box tells it
            // and the title menu comes back.
            if (MyImage.gameOver) { FramedLayer.messageBox(null, "Load game", "Save game "+name+" doesn't exists.", "Ok", 250); mainMenu.showModal(); }
            return;
        }
        // The about screen covers the reload. setGame at the end hides it again, and it runs even
        // after a failed load.
        MyImage.showAbout();
        
        MyImage.navi.say("Loading game "+name, Color.magenta);
        
        try {
            name = MyImage.savesDir+name;
            
            // The temp dir is wiped before unpacking, so only files from this save end up there.
            cleanData();
            emptyDir(MyImage.tempSaveDir);
            
            FileInputEx ina = Saver.openMultiSaver(name);
            
            MyImage.navi.clearLines();

            // Reads in the order saveGame wrote: party, then name and content pairs up to an empty
            // name, then NPCs.
            view.persons.loadFromStream(ina);
            
            String fName = ina.readString();
            while(fName != null && fName.length() > 0) {
                // Each name is checked before its content is written to disk. An entry such as
                // '../x' or 'a/b' raises an IOException, and the catch below ends the load.
                checkInDir(MyImage.tempSaveDir, fName);
                Saver.getFromSaver(MyImage.tempSaveDir, fName, ina);
                fName = ina.readString();
            }
            MyImage.setGame(persons.params.getValue("GAME"));
            
            // A fresh NPCs object is built before its state is read from the stream.
            view.npcs = new NPCs(MyImage.npcsList);
            view.npcs.loadFromStream(ina);
            
            ina.close();
            
            // The view is initialised from the unpacked temp files only after the stream is
            // closed.
            view.initLoadGame(MyImage.tempSaveDir);

        } catch (Exception ex) {
            MyImage.message("Error load game from file "+name+" ("+ex.getMessage()+")", 1);
            ex.printStackTrace();
        }
        // Runs whether or not loading succeeded, so game controls are shown and inGame is set
        // either way.
        setGame();
    }
    
    /**
     * Both paths are resolved canonically, which removes '..' and follows symbolic links. The
     * file's parent must then be exactly the base directory: 'level0.map' passes, while
     * '../level0.map' or 'sub/level0.map' throws.
     */
    private static void checkInDir(String dir, String fileName) throws IOException {
        File base = new File(dir).getCanonicalFile();
        File f = new File(base, fileName).getCanonicalFile();
        if (!base.equals(f.getParentFile())) {
            throw new IOException("Invalid file name in save: " + fileName);
        }
    }
    
    public static Main main;
    public static Run run;
    public static View view;
    public static Persons persons;
    public static MainMenu mainMenu;
    public static Navigator navigator;
    public static Dialog dialog;
    public static Dialog panel;
    public static Selector selector;
    public static Layers layers;
    public static MapViewer mapViewer;
    public static Lang lang;
    public static Ticker ticker;

    /**
     * Raw list used as a FIFO queue: onEvent appends and proceedEvents removes from the front,
     * both while holding the list's monitor.
     */
    public static ArrayList events = new ArrayList();
    
    public static void onEvent(InputEvent e) {
        synchronized(events) {
            events.add(new Event(e));
        }
    }
    
    /**
     * Each event goes to the layer stack and is followed by a full repaint.
     */
    public static void doEvent(Event e) {
        layers.onEvent(e);
        
        layers.paintIt();
    }
    
    /**
     * Takes one event at a time under the lock and dispatches it outside the lock, so onEvent can
     * keep queueing while a handler runs. Events added meanwhile are handled in the same call.
     */
    public static void proceedEvents() {
        while (events.size() > 0) {
            Event i;
            synchronized(events) {
                i = (Event)events.get(0);
                events.remove(0);
            }
            doEvent(i);
        }
    }
    
    public static void clearEvents() {
        events.clear();
    }
    
    /**
     * Set by stopMainLoop and cleared by mainLoop on exit, so the loop can be started again.
     */
    private static boolean terminated = false;
    
    public static void stopMainLoop() {
        terminated = true;
    }
    
    public static void startMainLoop() {
        main.mainLoop();
    }
    
    /**
     * Sleeps the calling thread for sleep milliseconds, then runs one pass of input and timer
     * processing.
     */
    public static void proceedWithWait(int sleep)
                throws InterruptedException {
        Thread.currentThread().sleep(sleep);
        proceed();
    }
    
    /**
     * One pass handles queued input first and then the timer. An exception becomes a message and a
     * stack trace, so it does not escape to the caller.
     */
    private static void proceed() {
        try {
            proceedEvents();
            doTicker();
                   
        } catch (Exception e) {
            MyImage.message(e.getMessage(), 10);
            e.printStackTrace();
        }
    }

    /**
     * Repeats proceed with no pause until stopMainLoop sets terminated.
     */
    public void mainLoop() {
        while (!terminated) {
            try {
                proceed();     
            } catch (Exception e) {
                MyImage.message(e.getMessage(), 10);
                e.printStackTrace();
            }
        }
        terminated = false;
    }
    
    //
    //   Time function
    //
    
    public static void doTicker() throws Exception {
        // The ticked flag is consumed here, so work happens once per tick; extra calls between
        // ticks return at once without painting.
        if (!ticker.ticked) return;
        ticker.ticked = false;

        // Timed updates need a top layer; with none, only the final repaint runs.
        if (MyImage.layers.top != null) {
        
        // Layers stay locked during the timed updates. The dance callback alone runs with them
        // unlocked, and they are locked again afterwards.
        MyImage.layers.lock();
        
        if (MyImage.navi != null && navigator.messLineTime > -1) {
            // The message line decays once more than messSpeed ticks have passed since
            // messLineTime.
            if (ticker.getRelativeCnt(navigator.messLineTime) > MyImage.messSpeed) {
                if (MyImage.navi.visible) MyImage.navi.decreaseTicker();
            }
        }
        // Effect expiry and map time advance only while the view is visible and the MyImage checks
        // allow it.
        if (view != null && view.persons != null && view.visible) {
            if (MyImage.canRemoveEffects()) view.persons.removeEffects();
            if (MyImage.canOnTime()) view.onTime(false);
        }
        
        // Only a top layer whose class is exactly Locks gets the tick, since a subclass fails the
        // getClass comparison; otherwise a visible dance animation gets it.
        if (MyImage.layers.top.getClass() == Locks.class) {
            ((Locks)MyImage.layers.top).onTicker();
        } else {
            if (MyImage.dance != null && MyImage.dance.visible) {
                MyImage.layers.unlock();
                MyImage.dance.onTime();
                MyImage.layers.lock();
            }
        }
        // The tick counter wraps to 0 at Ticker.maxCnt, but only while canTicker allows it.
        if (MyImage.canTicker() && ticker.counter >= Ticker.maxCnt) ticker.counter = 0;
        MyImage.layers.unlock();
        }

        layers.paintIt();
    }
    
    public static void cancelGame() {
        MyImage.gameOver = true;
        MyImage.inGame = false;
        MyImage.setMyCursor(null);
    }
    
    /**
     * Shows the play layers and switches the flags to play mode; called after both a load and a
     * new game.
     */
    static void setGame() {
        showGameControls();
        MyImage.hideAbout();
        MyImage.inGame = true;
        MyImage.gameOver = false;
    }
    
    /**
     * The held item is returned and the finished game recorded before params and known words are
     * wiped. The party is written to saves/primary.party after that, so the next startGame loads
     * it without per-game state. The gameOver command layer then runs the game's onEnd script,
     * followed by the credits.
     */
    public static void endGame(boolean success) {
        persons.putItemBack();
        view.persons.finishedGames.add(MyImage.gameName);
        view.persons.params.clear();
        view.persons.knownWords.clear();
        cleanData();
        MyImage.inGame = false;
        view.persons.saveToFile("saves/primary.party", true);
        MyImage.gameOver = true;
        
        LangRun.ComLayer layer = MyImage.run.newLayer();
        layer.add("gameOver", 
                MyImage.gameParams.getValue("onEnd"));
        layer.add("gameOver", "dialog.wait();  showCredits();");
        layer.exec();
    }
    
    /**
     * Loads the shared party from saves/primary.party and builds NPCs from the game's
     * maps/defined.npcs. It then clears map state and enters the start map; the game folder is the
     * given name plus '.game/'.
     */
    public static void startGame(String name) {
        MyImage.showAbout();
        
        layers.lock();
        view.persons.loadFromFile("saves/primary.party", true);
        view.npcs = new NPCs(MyImage.npcsList);
        navigator.clearLines();
        MyImage.setGame(name+".game/");
        
        view.npcs.initFromDefined(MyImage.gamePath+"maps/defined.npcs");
        cleanData();
        
        Params p = MyImage.gameParams;
        
        // In debug mode the start keys get a D prefix and fall back to the plain keys, then to
        // level0 at 0,0 with direction 0. For example, with debuger set, Dstart=level3 wins over
        // start.
        String add = "";
        if (MyImage.debuger) add = "D";
        
        MyImage.view.persons.setForNewGame();
        
        setGame();
        
        view.changeMap(p.getValue(add+"start", p.getValue("start", "level0")),
                p.getValueInt(add+"startX", p.getValueInt("startX", 0)),
                p.getValueInt(add+"startY", p.getValueInt("startY", 0)),
                p.getValueInt(add+"startDir", p.getValueInt("startDir",0))
                );
        // The onStart script runs only outside debug mode.
        if (!MyImage.debuger) {
            MyImage.exec("onStart", p.getValue("onStart"), null);
        }
        MyImage.hideAbout();
    }
    
    /**
     * When true, initDialog resumes the quick save instead of showing the title menu.
     */
    public static boolean onStartLoad = false;
    
    /**
     * Chooses the first screen: a quick-save load, a direct start of gameName in debug mode, or
     * the modal title menu.
     */
    public static void initDialog() {
        if (onStartLoad) {
            // load the quick-saved game
            loadGame(MyImage.quickSave);
        } else
        if (MyImage.debuger) {
            startGame(MyImage.gameName);
        } else {
            mainMenu.showModal();
        }
    }
    
    /**
     * The four play layers are shown and the navigator switched to game mode while layers are
     * locked.
     */
    public static void showGameControls() {
        layers.lock();
                              
        persons.personsIcons.show();
        navigator.show();
        view.mapItemsPainter.show();
        view.show();
        
        navigator.setMode(Navigator.mdGame);
        layers.unlock();
    }
    
    public static void hideGameControls() {
        layers.lock();
                              
        persons.personsIcons.hide();
        navigator.hide();
        view.mapItemsPainter.hide();
        view.hide();
        
        layers.unlock();
    }
    
    public static void run() {
        run = new Run();
    }
    
}
