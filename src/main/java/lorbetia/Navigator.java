/*
 * Runs a panel that holds a seven-button command bar and a message area. setMode loads one row of
 * the parallel commandMode, commandModeName and commandModeKey tables into the buttons, filtered
 * by commandModeEnabled. onCommand handles the commands this panel owns and returns the rest to
 * its caller. Text goes to one of three places: a 50-entry scrolling history, a timed single
 * centred line started by say and ended by decreaseTicker, or, in fight mode, a short fight log
 * drawn with inline colour codes. scr and the buttons exist only once setPos has run.
 */
package lorbetia;

import lorbetia.system.Main;
import lorbetia.system.Person;
import lorbetia.visual.ButtonGr;
import lorbetia.visual.Buttons;
import lorbetia.visual.Layer;
import lorbetia.visual.ScrollGr;
import lorbetia.visual.Visual;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;

public class Navigator extends Layer {

    int navButton = -1;
    /**
     * Ticker count at which the current say line started, or -1 when no such line is shown; while
     * it is set, paintMess draws only that line.
     */
    public int messLineTime = -1;
    String messText = "";
    Color messColor;
    Rectangle navigatorPos;
    Rectangle messPos;
    ScrollGr scr;
    public static int itemCount = 5;

    /**
     * Message history with parallel colours in messc; addLine shifts entries up so index 0 holds
     * the newest text and the entry at index 49 drops off.
     */
    String[] mess = new String[50];
    Color[] messc = new Color[50];
    /**
     * Scroll offset into mess, set from the scroller and reset to 0 by addLine; the drawn rows
     * show mess[messp] up to mess[messp + 4].
     */
    int messp = 0;
    /**
     * Only the first fightCount entries are drawn, and sayFight keeps fightCount below itemCount.
     */
    String[] fightLines = new String[itemCount];
    int fightCount = 0;
    /**
     * The non-negative modes index rows of commandMode, commandModeName, commandModeKey and
     * commandModeEnabled; the three negative ones are only interpreted by setMode.
     */
    public static int mdInvisible = -3;
    public static int mdReset = -2;
    public static int mdHidden = -1;
    public static int mdGame = 0;
    public static int mdFight = 1;
    public static int mdFAbility = 2;
    public static int mdFSpecial = 3;
    public static int mdFRound = 4;
    public static int mdNPC = 5;
    public static int mdNPCAbility = 6;
    public static int mdGameOver = 7;
    public int actMode = mdReset;

    /**
     * One row per mode from mdGame to mdGameOver and one column per entry of buts; 0 marks an
     * empty slot, which setMode shows but disables.
     */
    public static int commandMode[][] = {
            new int[] {
                    Visual.cmdCast, Visual.cmdSearch, Visual.cmdUse, Visual.cmdMenu, Visual.cmdRest, Visual.cmdMap, Visual.cmdNotes
            }, new int[] {
                    Visual.cmdFCast, Visual.cmdFAttack, Visual.cmdFUse, Visual.cmdFRound, Visual.cmdFWait, Visual.cmdFAbility, Visual.cmdFSpecial
            }, new int[] {
                    Visual.cmdFHide, 0, 0, Visual.cmdFBack, 0, 0, 0
            }, new int[] {
                    Visual.cmdFMove, Visual.cmdFRest, Visual.cmdFRun, Visual.cmdFBack, 0, Visual.cmdFInv, 0
            }, new int[] {
                    0, Visual.cmdFStart, 0, Visual.cmdFBack, 0, Visual.cmdFQuit, 0
            }, new int[] {
                    Visual.cmdCast, Visual.cmdNPCTalk, Visual.cmdUse, Visual.cmdCancel, Visual.cmdNPCTrade, Visual.cmdNPCAbility, Visual.cmdNPCFight
            }, new int[] {0, 0, 0, 0, 0, 0, 0}, new int[] {
                    0, Visual.cmdQLoad, 0, Visual.cmdMenu, 0, 0, 0
            }
    };

    /**
     * Null until initEnabled runs; setEnabledCom changes the flags, but they reach the buttons
     * only at the next setMode.
     */
    public boolean commandModeEnabled[][];

    public static String[][] commandModeName = {
            {"Cast", "Search", "Use", "Menu", "Rest", "Map", "Notes"}, {"Cast", "Attack", "Use", "Round", "Wait", "Ability", "Special"}, {"Hide", "", "", "Back", "", "", ""}, {
                    "Move", "Rest", "Run", "Back", "", "Equip", ""
            }, {"", "Start", "", "Back", "", "End", ""}, {"Cast", "Talk", "Use", "Leave", "Trade", "Ability", "Attack"}, {"", "", "", "", "", "", ""}, {"", "Load", "", "Menu", "", "", ""}
    };

    public static int commandModeKey[][] = {
            new int[] {
                    KeyEvent.VK_C, KeyEvent.VK_S, KeyEvent.VK_U, KeyEvent.VK_ESCAPE, KeyEvent.VK_R, KeyEvent.VK_M, KeyEvent.VK_N
            }, new int[] {
                    KeyEvent.VK_C, KeyEvent.VK_A, KeyEvent.VK_U, KeyEvent.VK_ENTER, KeyEvent.VK_W, KeyEvent.VK_X, KeyEvent.VK_S
            }, new int[] {
                    KeyEvent.VK_H, KeyEvent.VK_B, KeyEvent.VK_S, KeyEvent.VK_ESCAPE, 0, 0, 0
            }, new int[] {
                    KeyEvent.VK_M, KeyEvent.VK_R, KeyEvent.VK_U, KeyEvent.VK_ESCAPE, 0, KeyEvent.VK_E, 0
            }, new int[] {
                    0, KeyEvent.VK_ENTER, 0, KeyEvent.VK_ESCAPE, 0, KeyEvent.VK_E, 0
            }, new int[] {
                    KeyEvent.VK_C, KeyEvent.VK_ENTER, KeyEvent.VK_U, KeyEvent.VK_ESCAPE, KeyEvent.VK_T, KeyEvent.VK_A, 0
            }, new int[] {0, 0, 0, 0, 0, 0, 0}, new int[] {
                    0, KeyEvent.VK_L, 0, KeyEvent.VK_ESCAPE, 0, 0, 0
            }
    };
    private ButtonGr[] buts;

    public Navigator() {
        super(new Rectangle(0, MyImage.sizey, MyImage.sizex, MyImage.sizeNavY));
        // scr is created only in setPos, so that must have run inside the super constructor before
        // this line; the scroller spans the 50 history slots with itemCount rows shown.
        scr.setVals(0, mess.length, itemCount);
    }

    public void setEnabledCom(int cmd, boolean enabled) {
        // Flags every slot holding cmd in every mode and needs initEnabled to have run; call
        // setMode(mdReset) afterwards to apply the change to the visible buttons.
        for(int c1 = 0; c1<commandMode.length;c1++)
            for(int c2 = 0; c2<commandMode[c1].length; c2++)
                if(commandMode[c1][c2]==cmd)
                    commandModeEnabled[c1][c2] = enabled;
    }

    public void initEnabled() {
        // Sized from row 0, as every row has seven columns; all flags start true, so calling this
        // again discards earlier setEnabledCom changes.
        commandModeEnabled = new boolean[commandMode.length][commandMode[0].length];
        for(int c1 = 0; c1<commandMode.length;c1++)
            for(int c2 = 0; c2<commandMode[0].length; c2++)
                commandModeEnabled[c1][c2] = true;
    }

    public void setMode(int mode) //pri nastaveni modu se i automaticky zobrazi navigator
    {
        if (actMode == mode)
            return;
        // The same-mode check runs before this substitution, so mdReset rebuilds the current row:
        // with actMode mdFight it reloads row 1 with fresh enable flags, and with actMode mdHidden
        // it only hides the scroller again. If actMode is still mdReset, the call returns early.
        if (mode == mdReset)
            mode = actMode;
        if(commandModeEnabled == null) initEnabled();
        actMode = mode;
        scr.setVisible(mode == mdGame);
        // mdInvisible hides the seven buttons but not the layer; mdHidden leaves the buttons as
        // they were; modes 0 to 7 show the layer and load their row.
        if (mode == mdInvisible) {
            for (int ci = 0; ci < buts.length;ci++) {
                buts[ci].visible = false;
            }
        } else if (mode != mdHidden) {
            if (!visible)
                show();
            for (int ci = 0; ci < buts.length; ci++) {
                buts[ci].command = commandMode[mode][ci];
                buts[ci].text = MyImage.getName(commandModeName[mode][ci]);
                buts[ci].key = commandModeKey[mode][ci];
                buts[ci].visible = true;
                // An empty slot (command 0) stays disabled whatever its flag says.
                buts[ci].enabled = buts[ci].command != 0 && commandModeEnabled[mode][ci];
            }
        }
        repaint();
    }

    public void setPos(Rectangle r) {
        pos = r;
        controls = new Buttons(this);
        // Five rows of 12 pixels plus 2 make the message area 62 pixels high, starting 4 pixels
        // right of and 2 below the panel's corner.
        messPos = new Rectangle(r.x + 4, r.y + 2, r.width - 12, itemCount * 12 + 2);
        scr = new ScrollGr(new Rectangle(r.width - 12, 1, 10, pos.height - 4), this);
        controls.add(scr);
        // pos is the same Rectangle as r, so both end at the scroller's right edge: r.width - 12 +
        // 10, which is 2 pixels narrower.
        pos.width = scr.pos.x + scr.pos.width;
        int x = MyImage.personsX + Person.width * 6 + 2 - r.x;
        int y = MyImage.personsY - r.y + 8;
        if (MyImage.debuger) y -= 10;
        // Three columns at x, x + 41 and x + 98: the outer ones hold two 33-high buttons at y and
        // y + 34, the middle one 25, 15 and 25-high buttons at y, y + 26 and y + 42. Indexes
        // follow the table columns, and the initial commands match the mdGame row.
        buts = new ButtonGr[7];
        buts[0] = new ButtonGr(Visual.cmdCast, x, y, 40, 33, "", KeyEvent.VK_C, false);
        buts[1] = new ButtonGr(Visual.cmdSearch, x + 40 + 1, y, 56, 25, "", KeyEvent.VK_S, false);
        buts[2] = new ButtonGr(Visual.cmdUse, x + (40 + 1) * 2 + 16, y, 40, 33, "", KeyEvent.VK_U, false);
        buts[3] = new ButtonGr(Visual.cmdMenu, x + 40 + 1, y + 26, 56, 15, "", KeyEvent.VK_ESCAPE, false);
        buts[4] = new ButtonGr(Visual.cmdRest, x, y + 8 + 25 + 1, 40, 33, "", KeyEvent.VK_R, false);
        buts[5] = new ButtonGr(Visual.cmdMap, x + 40 + 1, y + 42, 56, 25, "", KeyEvent.VK_M, false);
        buts[6] = new ButtonGr(Visual.cmdNotes, x + (40 + 1) * 2 + 16, y + 8 + 25 + 1, 40, 33, "", KeyEvent.VK_N, false);
        for(int ci=0; ci<buts.length;ci++)
            controls.add(buts[ci]);
        // These debug buttons are in controls but not in buts, so setMode never relabels, hides or
        // disables them.
        if (MyImage.debuger) {
            controls.add(new ButtonGr(Visual.cmdRldMap, x, y + 68, 40, 15, MyImage.getName("Rld"), 122, false));
            controls.add(new ButtonGr(Visual.cmdUser2, x + 41, y + 68, 56, 15, MyImage.getName("Macro2"), 51, false));
            controls.add(new ButtonGr(Visual.cmdUser3, x + 98, y + 68, 40, 15, MyImage.getName("Macro1"), 50, false));
        }
    }

    /**
     * Returns cmdNone when the command was handled here and the command itself otherwise, so the
     * caller can pass it on.
     */
    public int onCommand(int cmd, Object sender) {
        if (cmd == Visual.cmdQSave) {//ukladani
            Main.saveGame(MyImage.quickSave);
        } else if (cmd == Visual.cmdQLoad) {//nacitani
            Main.loadGame(MyImage.quickSave);
        } else if (cmd == Visual.cmdMap) {//mapa
            Main.mapViewer.showModal();
        } else if (cmd == Visual.cmdMenu) {//menu
            Main.mainMenu.showModal();

        } else if (cmd == Visual.cmdUser3) {//macro1
            MyImage.exec("NAVIGATOR", "macro1();", null);
        } else if (cmd == Visual.cmdUser2) {//macro2
            MyImage.exec("NAVIGATOR", "macro2();", null);
        } else if (cmd == Visual.cmdScrollerChanged && sender == scr) {
            messp = scr.getPosScr();
            repaint();
        } else
            return cmd;
        return Visual.cmdNone;
    }

    public void paint(Graphics2D g) {
        g.setColor(Color.black);
        // In fight mode only the message area is cleared, leaving the rest of the panel untouched.
        if (MyImage.fightMode()) g.fill(messPos);
        else g.fill(pos);
        controls.paint(g);
        paintMess(g);
    }

    public boolean decreaseTicker() {
        // Measured with getRelativeCnt so a mark taken before the counter wrapped still gives the
        // right span; returns true only on the call that ends the line.
        if (messLineTime > -1 && Main.ticker.getRelativeCnt(messLineTime) > MyImage.messSpeed) {
            repaint();
            messLineTime = -1;
            return true;
        }
        return false;
    }

    public void paintMess(Graphics2D g) {
        // A pending say line replaces the history and the fight log until it expires or is
        // stopped.
        if (messLineTime > -1) {
            paintAsLine(g);
            return;
        }
        if (MyImage.fightMode()) {
            g.setFont(MyImage.font);//font a barva 1
            for (int ci = 0; ci < fightCount; ci++) {
                if (fightLines[ci] != null) {
                    String pS = "";
                    int pos[] = new int[30];
                    Color cl[] = new Color[30];
                    pos[0] = 0;
                    cl[0] = Color.gray;
                    // Each '/' plus the next character starts a new colour segment: pS gathers the
                    // text without codes, pos the segment starts and cl their colours, with
                    // segment 0 gray from offset 0. E.g. "Hit /rOrc/s!" gives pS "Hit Orc!", pos
                    // 0, 4, 7, 8 and colours gray, red, gray. The 30-entry arrays bound the
                    // segments one line can have.
                    int c2, c, p = 1;
                    for (c2 = 0; c2 < fightLines[ci].length(); c2++)
                        if (fightLines[ci].charAt(c2) == '/') {
                            c2++;
                            c = fightLines[ci].charAt(c2);
                            // Reusing the slot of an empty previous segment means a line opening
                            // with "/r" colours its first text red instead of keeping a
                            // zero-length gray segment.
                            if (p > 0 && pos[p-1] == pS.length()) p--;//kvuli te chybe, kdy po sobe jdou dve casti a ta druha je prazdna
                            pos[p] = pS.length();
                            if (c == 'r') cl[p] = Color.red;
                            else if (c == 'b') cl[p] = Color.blue;
                            else if (c == 'w') cl[p] = Color.white;
                            else if (c == 'm') cl[p] = Color.magenta;
                            else if (c == 'g') cl[p] = Color.green;
                            else if (c == 's') cl[p] = Color.gray;
                            else if (c == 'y') cl[p] = Color.yellow;
                            else if (c == '1') cl[p] = Color.white;
                            else if (c == '2') cl[p] = Color.cyan;
                            else cl[p] = Color.gray;
                            p++;
                        } else
                            pS += fightLines[ci].charAt(c2);
                    pos[p] = pS.length();
                    // Centred on the width of the text without codes; each segment is then drawn
                    // and x advanced by its width.
                    int x = messPos.x+(messPos.width-g.getFontMetrics().stringWidth(pS))/2;
                    for(c2=0;c2<p;c2++) {
                        g.setColor(cl[c2]);
                        String s = pS.substring(pos[c2], pos[c2+1]);
                        g.drawString(s, x, messPos.y + 18 + ci * 12);
                        x += g.getFontMetrics().stringWidth(s);
                    }
                }
            }
        } else {
            g.setFont(MyImage.font);//font a barva 1
            for (int ci = 0; ci < itemCount; ci++)
                if (mess[itemCount - 1 - ci + messp] != null) {
                    g.setColor(messc[itemCount - 1 - ci + messp]);
                    g.drawString(mess[itemCount - 1 - ci + messp], messPos.x, messPos.y + 10 + ci * 12);
                }
        }
    }

    public void paintAsLine(Graphics2D g) {
        g.setColor(Color.black);
        g.fill(pos);
        g.setFont(MyImage.font);//font a barva 2
        g.setColor(messColor);
        String s = messText;
        // Row 2 is the middle of the five message rows.
        g.drawString(s, messPos.x + (messPos.width - g.getFontMetrics().stringWidth(s)) / 2, messPos.y + 10 + 2 * 12);
    }

    public void addEcho(String s) {
        addEcho(s, MyImage.txtHi);
    }

    public void addMessage(String s) {
        addEcho(s, Color.red);
    }

    public void say(String s) {
        say(s, Color.white);
    }

    public void sayFight(String s) {
        // fightCount never passes itemCount - 1, the rows paintMess draws. The shift starts at
        // index 1, so fightLines[0] keeps the first line of the fight, and the newest line takes
        // the last drawn row.
        if (fightCount == itemCount - 1) {
            // E.g. with A, B, C, D stored, adding E leaves A, C, D, E.
            for (int ci = itemCount - 4; ci < itemCount - 2; ci++)
                fightLines[ci] = fightLines[ci + 1];
            fightCount--;
        }
        fightLines[fightCount] = s;
        if (fightCount < itemCount - 1) fightCount++;
        // The fight log is drawn by the fight view, so that view is repainted rather than this
        // layer.
        MyImage.view.fight.paintItIfVisible();
    }

    public void say(String s, Color c) {
        // messLineTime is set before addLine, so addLine skips its own repaint; the text also
        // enters the history, where it stays after the line expires.
        messLineTime = Main.ticker.counter;
        messText = s;
        messColor = c;
        addLine(s, c);
        paintItIfVisible();
    }

    public void addEcho(String s, Color cl) {
        addLine(s, cl);
    }

    private void addLine(String s, Color cl) {
        // Copying from the top down overwrites index 49 first and frees index 0 for the new text.
        for (int ci = mess.length - 1; ci > 0; ci--) {
            messc[ci] = messc[ci - 1];
            mess[ci] = mess[ci - 1];
        }
        messp = 0;
        scr.setPosScr(messp);
        mess[0] = s;
        messc[0] = cl;
        // While the inventory view is visible the text goes to its label instead; otherwise the
        // history is repainted unless a say line covers it.
        if (MyImage.view.persons.personsInventory.visible) {
            MyImage.view.persons.personsInventory.textLb.set(s, cl);
        } else {
            if (messLineTime == -1) repaint();
        }
    }

    public void clearFightLines() {
        // Old strings stay in fightLines but are not drawn, and sayFight overwrites them from
        // index 0.
        fightCount = 0;
        repaint();
    }

    public void clearLines() {
        // messc is kept; colours are read only for non-null entries of mess.
        mess = new String[50];
        repaint();
    }

    public void clearMessage() {
        if (messLineTime >= 0) messLineTime = -1;
        repaint();
    }

    public void drawClickedNav(Graphics g, BufferedImage which) {
    }

    public void stopMessage() {
        messLineTime = -1;
        repaint();
    }
}
