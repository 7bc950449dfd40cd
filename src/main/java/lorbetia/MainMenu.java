/*
 * Shows a centered framed menu with two button sets: a main menu while MyImage.gameOver is set and
 * an in-game menu otherwise. makeMenu builds both sets in the constructor, and show() puts the
 * matching set into controls, resizes the frame to fit it and shows it. Clicks arrive in
 * onCommand, which hides the menu and hands off to Main to start, load, save or cancel a game, or
 * opens credits or party creation; party creation reports back through a modal-closed command.
 */
package lorbetia;

import lorbetia.system.Main;
import lorbetia.visual.ButtonGr;
import lorbetia.visual.Buttons;
import lorbetia.visual.Control;
import lorbetia.visual.Credits;
import lorbetia.visual.FramedLayer;
import lorbetia.visual.LabelGr;
import lorbetia.visual.Layer;
import lorbetia.visual.Visual;

import java.awt.Rectangle;

public class MainMenu extends FramedLayer {
	static String[] names = {
		"Main menu", 
		"Go back to the dungeon", "Save game", "New game","Load game", "Configuration", "Exit game",
		"Scrolling move: ", "Save", "off", "Back", "Build group", "Quick load", 
		"<- new save ->",
		""
	};
	// constants and variables
	static int cmdBack = 1900, cmdExit = 1901, cmdGoBack = 1902, cmdSave = 1903, cmdLoad = 1904, cmdBuildParty = 1905, cmdStartGame = 1906, cmdMainMenu = 1907, cmdNew = 1908, cmdDoSave = 1909, cmdDoLoad = 1910, cmdCredits = 1911, cmdMCredits = 1912;
	/**
	 * Indexed by mode: slot 0 holds the main menu set and slot 1 the in-game set.
	 */
	Buttons[] buttons = new Buttons[2];
	/**
	 * After show() this is 0 or 1, and hide() closes the about image only when it is 0.
	 */
	int mode = 2;
	Rectangle r;
	public MainMenu(View view) {
		super(Layer.getCentered(250, 200), "");
		border.y = 10; border.height = 10;
		mode = 3;
		makeMenu();
	}
	public boolean hide() {
		if(mode == 0) MyImage.hideAbout();
		return super.hide();
	}
	public boolean show() {
		int amode = 1;
		if(MyImage.gameOver) amode = 0;
		lock();
		// Calling super.hide() here skips this class's hide(), so switching sets does not close
		// the about image.
		super.hide();
		mode = amode;
		if(mode == 0) {
			MyImage.showAbout(false);
			Main.hideGameControls();
		}
		controls = buttons[mode];
		// The height fits the active set: with border.y and border.height at 10 and the last
		// control at y 90, the frame is 10 + 10 + 90 + 20 = 130 pixels tall.
		setPos(Layer.getCentered(pos.width, border.y + border.height + controls.getItem(controls.list.size() - 1).pos.y + 20));
		super.show();
		unlock();
		return super.show();
	}
	void startAdd(int mode) {
		this.mode = mode;
		buttons[mode] = new Buttons(this);
		r = new Rectangle(border.x + 30, border.y + 0, localPos.width - 60, 15);
	}
	void addButton(Control c) {
		// Moves the cursor 20 pixels down so the next control lands below this one.
		buttons[mode].add(c); r.setLocation(r.x, r.y + 20);
	}
	void makeMenu() {
		//mode 0
		startAdd(0);
		addButton(new LabelGr("Main menu", r));
		addButton(new ButtonGr(cmdBuildParty, r, "Start new game", 10));
		addButton(new ButtonGr(Visual.cmdQLoad, r, "Load game", 76));
		addButton(new ButtonGr(cmdMCredits, r, "Game credits", 67));
		addButton(new ButtonGr(cmdExit, r, "Quit game", 81));
		//mode 1
		startAdd(1);
		addButton(new LabelGr("Game menu", r));
		addButton(new ButtonGr(cmdBack, r, "Back to dungeon", 27));
		addButton(new ButtonGr(cmdCredits, r, "Game credits", 67));
		addButton(new ButtonGr(Visual.cmdQLoad, r, "Load game", 76));
		addButton(new ButtonGr(Visual.cmdQSave, r, "Save game", 83));
		addButton(new ButtonGr(Visual.cmdMenu, r, "Quit game", 81));
	}

	public int onCommand(int cmd, Object sender) {
		if(cmd == cmdBack) {hide(); Main.showGameControls();}
		if(cmd == cmdLoad) {}
		if(cmd == cmdCredits) { Credits.showCredits(); }
		if(cmd == cmdMCredits) { Credits.showCredits(MyImage.getName("GeneralCredits")); }
		if(cmd == cmdSave) {}
		if(cmd == Visual.cmdModalClosed && sender == CreateParty.cp) {
			if(CreateParty.cp.modalResult == Visual.cmdOk) {
				hide(); Main.startGame(MyImage.defaultGameName);
			}
			// Cleared whether or not party creation was confirmed; only an OK result starts the
			// default game.
			CreateParty.cp = null;
		}
		if(cmd == cmdBuildParty) {
			CreateParty.createParty();
		}
		if(cmd == cmdNew) { hide(); repaint(); Main.startGame(MyImage.defaultGameName);}
		if(cmd == Visual.cmdQLoad) {hide(); Main.loadGame(MyImage.quickSave);}
		if(cmd == Visual.cmdQSave) {hide(); Main.saveGame(MyImage.quickSave);}
		if(cmd == cmdExit) { dd2.end();}
		// Cancels the running game and reopens the menu, which then picks its set from
		// MyImage.gameOver.
		if(cmd == Visual.cmdMenu) {Main.cancelGame();show();repaint();}
		return 0;
	}
}
