/*
 * Runs an encounter between the party and one NPC: this layer names who was met, an answer dialog
 * shows the exchange, and a talk frame lets the player type or pick words. Mode changes go through
 * initMode, which queues the NPC's script events around the switch made in intSetMode. Lines
 * spoken by the NPC pass through doAnswer, which learns marked words into the party's known words.
 * The talk frame lists only those known words that this NPC's keywords accept. hide() ends the
 * dancer animation, clears MyImage.meeting and returns the navigator to game mode.
 */
package lorbetia;

import lorbetia.gui.Dance;
import lorbetia.gui.Trade;
import lorbetia.lang.LangRun;
import lorbetia.system.KeyWords;
import lorbetia.system.KnownWords;
import lorbetia.system.Main;
import lorbetia.system.NPC;
import lorbetia.system.NPCs;
import lorbetia.system.Person;
import lorbetia.visual.ButtonGr;
import lorbetia.visual.Buttons;
import lorbetia.visual.Event;
import lorbetia.visual.FramedLayer;
import lorbetia.visual.InputGr;
import lorbetia.visual.Layer;
import lorbetia.visual.ListTextGr;
import lorbetia.visual.Visual;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;

public class Meeting extends Layer {
	public static class WordTextGr extends ListTextGr {
		final Meeting meeting;
		public WordTextGr(Meeting meeting, ArrayList lines, Rectangle pos, int columns) {
			super(lines, pos, columns); this.meeting = meeting;
		}
		/**
		 * Returns the plain word of the selected entry; cmdListClicked copies it into the input
		 * field.
		 */
		public String getSelectedValue() { return ((KnownWords.Word)getSelected()).getPlainWord(); }
		public void paintItem(Graphics2D g, int which, Object o, Rectangle r, boolean selected) {
			KnownWords.Word w = (KnownWords.Word)o;
			g.drawString(w.getPlainWord(), r.x + 4, r.y + lineHeight - 2);
		}
	}
	static class TalkFrame extends FramedLayer {
		WordTextGr listBox;
		InputGr input;
		ArrayList words;
		boolean disabled;
		final Meeting meeting;
		TalkFrame(Meeting meeting, Rectangle rect) {
			super(rect, MyImage.getName("Talk"), new Point(5, 20)); this.meeting = meeting;
			words = new ArrayList();
			disabled = false;
			setBorder(new Rectangle(5, 20, 5, 5));
			paintCaptionDown = true;
			setIcon(meeting.talker.pict, meeting.talker.name);
			int ax = localPos.x + 5, ay = 2;
			input = new InputGr(ax, ay, localPos.width - 45 - 20 - 150 - 10, "", 50);
			controls.add(input);
			controls.add(new ButtonGr(Visual.cmdNPCSay, ax += input.pos.width + 5, ay, 70, MyImage.getName("Say"), 10));
			controls.add(new ButtonGr(Visual.cmdNPCGive, ax += 75, ay, 70, MyImage.getName("Give"), 113));
			controls.add(new ButtonGr(Visual.cmdNPCFlat, ax += 75, ay, 70, MyImage.getName("Cancel"), 27));
			listBox = new WordTextGr(meeting, words, localPos, 5);
			controls.add(listBox);
			initTalkWords();
		}
		public void initTalkWords() {
			lock();
			words.clear();
			String grp = meeting.npc.getParam("keyWordsGrp");
			String kwId = meeting.npc.getParam("kwId") + "#";
			// Walks the known words newest first. A word with '#' after its first character
			// belongs to one NPC and is listed only when its prefix up to and including '#' equals
			// this NPC's kwId plus '#'. Any other word is listed when the NPC's keywords hold it
			// in the keyWordsGrp group.
			for(int ci = meeting.knownWords.size() - 1; ci >= 0; ci--) {
				String word = meeting.knownWords.get(ci).word;
				if(word.indexOf("#") > 0) {
					if(word.substring(0, word.indexOf("#") + 1).equals(kwId)) {
						words.add(meeting.knownWords.get(ci));
					}
				} else
					if(meeting.npc.keyWords.has(word, grp)) words.add(meeting.knownWords.get(ci));
			}
			listBox.recount();
			unlock();
		}
		public int say() {
			meeting.answer.added = 0;
			String text = input.text.trim(); input.setText("");
			// Empty input stops here once the field is cleared. Otherwise the question is echoed
			// and the reply is txtUknownWord, unless a keyword matches: then its exec result is
			// the reply and the word is learned under this NPC's kwId.
			if(text.length() == 0) return 0;
			meeting.ask(text);
			String ans = meeting.npc.params.getValue("txtUknownWord");
			KeyWords.KeyWord wrd = meeting.npc.keyWords.get(text);
			if(wrd != null) {
				ans = wrd.exec(text);
				if(meeting.knownWords.get(text) == null)
					meeting.addKnownWord(meeting.npc.getKwId() + "#" + text);
			}
			meeting.answer(ans);
			return 0;
		}
		public int onEvent(Event e) {
			int res = 0;
			// While the frame is disabled it skips its own controls, and anything left unhandled
			// goes on to the meeting layer.
			if(!disabled) res = super.onEvent(e);
			if(res == 0) res = MyImage.meeting.onEvent(e);
			return res;
		}
		public int onCommand(int cmd, Object sender) {
			if(cmd == Visual.cmdNPCSay) {
				say();
			} else if(cmd == Visual.cmdNPCGive) {
				LangRun.ComLayer layer = MyImage.run.newLayer();
				// An item already in the selected person's hand is given directly. Otherwise the
				// script first asks for an item and cancels if none exists, before the NPC's
				// onGive handlers and meeting.give run.
				if(Main.persons.sel.inventory.inHand != null)
					MyImage.selectedItem = Main.persons.sel.inventory.inHand;
				else
					layer.add("internal", "if (!exists(selectItem())) { cancelAction; }", MyImage.view.persons.sel);
				meeting.npc.addEvent("onGive", layer);
				layer.add("internal", "meeting.give(item);");
				layer.exec();
				meeting.doneTell();
			} else if(cmd == Visual.cmdListClicked) {
				input.setText(listBox.getSelectedValue().trim());
			} else return cmd;
			return 0;
		}
	}
	/**
	 * Starts at -1 and becomes mdFlat in show(); initMode indexes modeName with it, so show() must
	 * run first.
	 */
	int mode = -1;
	TalkFrame tlk;
	Person talker;
	public Dialog answer;
	KnownWords knownWords;
	public static int mdFlat = 0, mdTalk = 1, mdTrade = 2, mdFight = 3, mdGuild = 4, mdGive = 5;
	public static Color clSay = new Color(0, 0, 190), clAnswer = new Color(190, 0, 0);
	/**
	 * Indexed by the md constants and appended to event names, so flat mode yields the bare names
	 * such as onBeforeEnd.
	 */
	public static String[] modeName = {"", "Talk", "Trade", "Fight", "Guild", "Give"};
	public NPC npc;
	private NPCs list;
	public Meeting(NPC npc) {
		super(MyImage.navi.pos);
		this.npc = npc;
		answer = new Dialog(true);
		answer.setBorder(new Rectangle(8, 8, 17, 15));
		answer.hideScroller = false;
		answer.centerVertical = false; answer.clearTextMode = 1;
		answer.setPos(answer.pos);
		knownWords = MyImage.view.persons.knownWords;
		MyImage.dance = new Dance(MyImage.view, Dance.mdSlow);
		MyImage.dance.addOneDancer(npc);
		MyImage.dance.showComming();
	}
	
	public void initMode(int newMode) {
		if(newMode != mode) {
			LangRun.ComLayer layer = MyImage.run.newLayer();
			// Queued order: handlers for leaving the old mode and entering the new one, then the
			// switch itself, then the after-handlers, then doneTell to wait on any shown answer.
			npc.addEvent("onBeforeEnd" + modeName[mode], layer);
			npc.addEvent("onBeforeStart" + modeName[newMode], layer);
			layer.add("internalNPC " + npc.name + ".intMode", "meeting.intSetMode(" + newMode + ");");
			npc.addEvent("onAfterEnd" + modeName[mode], layer);
			npc.addEvent("onAfterStart" + modeName[newMode], layer);
			layer.add("Meeting", "meeting.doneTell();");
			layer.exec();
		}
	}
	public Person getWho() {
		return MyImage.view.persons.sel;
	}
	public void intSetMode(int newMode) {
		lock();
		if(newMode == mdFlat) {
			if(mode == mdTalk) {tlk.hide(); tlk = null;}
			talker = null;
		} else {
			// Every mode other than flat records the selected party member as talker; flat mode
			// clears it and closes any open talk frame.
			talker = getWho();
			if(newMode == mdTalk) {
				tlk = new TalkFrame(this, answer.pos);
				tlk.showModal();
			} else if(newMode == mdTrade) {
				Trade.doTrade(npc, talker);
			} else if(newMode == mdFight) {
				hide();
			}
		}
		mode = newMode;
		unlock();
	}
	public int guild() {
		return 0;
	}
	public int onEvent(Event e) {
		int res = super.onEvent(e);
		if(!visible) return res;
		// While the answer dialog waits and no talk frame is open, unhandled events go to the
		// party icons and then to the navigator.
		if(tlk == null && answer.resultWait != 0) {
			if(res == 0) res = MyImage.view.persons.personsIcons.onEvent(e);
			if(res == 0) res = MyImage.navi.onEvent(e);
			return res;
		}
		return res;
	}
	public int onCommand(int cmd, Object sender) {
		if(cmd == Visual.cmdModalClosed) {
			// Closing the trade dialog returns to flat mode.
			if(sender.getClass() == Trade.class) {
				initMode(mdFlat);
				return 0;
			}
		}
		if(cmd == Visual.cmdNPCTalk || cmd == Visual.cmdClickedDancer) {
			initMode(mdTalk);
		} else if(cmd == Visual.cmdNPCTrade) {
			initMode(mdTrade);
		} else if(cmd == Visual.cmdNPCGuild) {
			guild();
		} else if(cmd == Visual.cmdNPCFight) {
			npc.initFight();
		} else if(cmd == Visual.cmdNPCFlat) {
			initMode(mdFlat);
		} else if(cmd >= Visual.cmdPersFirst && cmd <= Visual.cmdPersLast) {
			MyImage.view.persons.select(cmd - Visual.cmdPersFirst);
		} else if(cmd >= Visual.cmdPersLeftFirst && cmd <= Visual.cmdPersLeftLast) {
			MyImage.view.persons.personsInventory.show(0);
		} else if(cmd == Visual.cmdCancel) {
			hide();
		} else
			return super.onCommand(cmd, sender);
		return 0;
	}
	public void paint(Graphics2D g) {
		Rectangle r = getGlobalPos();
		MyImage.navi.paint(g);
		g.setColor(Color.black); g.fill(r);
		g.setColor(Color.white);
		g.setFont(MyImage.font);
		String s = "Party meets ";
		// Centers the whole two-part line, then draws the name in clAnswer just past the width of
		// the prefix.
		int l = (r.width - g.getFontMetrics().stringWidth(s + npc.name)) / 2;
		g.drawString(s, r.x + l, r.y + (r.height + 15) / 2);
		g.setColor(clAnswer);
		g.drawString(npc.name, r.x + l + g.getFontMetrics().stringWidth(s), r.y + (r.height + 15) / 2);
	}
	public boolean hide() {
		MyImage.dance.doPaintLeave();
		MyImage.dance = null;
		npc.freeImages();
		MyImage.meeting = null; MyImage.navi.setMode(Navigator.mdGame);
		return super.hide();
	}
	public boolean show() {
		boolean res = super.show();
		// A negative affinity skips the greeting and starts a fight at once.
		if(npc.getParamInt("affinity") >= 0) {
			mode = mdFlat; MyImage.navi.setMode(Navigator.mdNPC);
			answer(npc.getParam("txtOnStart"));
		} else {
			npc.initFight();
		}
		return res;
	}
	public void answer(String text) {
		if(text == null || text.length() == 0) return;
		String s = "";
		// Double quotes and carriage returns are dropped and newlines become spaces, because the
		// text is placed inside a quoted script string. For example, two words on separate lines
		// come out joined by one space.
		for(int ci = 0; ci < text.length(); ci++) {
			char c = text.charAt(ci);
			if(c == '\"' || c == '\r') continue;
			else if(c == '\n') s += " ";
			else s += c;
		}
		LangRun.ComLayer layer = MyImage.run.newLayer();
		layer.add("Meeting", "meeting.tell(\"" + s + "\");");
		layer.add("Meeting", "meeting.doneTell();");
		layer.exec();
	}
	public boolean addKnownWord(String s) {
		// Refreshes the talk frame's word list so a newly learned word shows up at once.
		boolean res = knownWords.add(s); if(tlk != null) tlk.initTalkWords(); return res;
	}
	public void showAnswer() {
		if(!answer.visible) {
			lock();
			if(tlk != null) tlk.hide();
			answer.showModal();
			unlock();
		}
	}
	public void doneTell() {
		if(answer.visible) {
			// Blocks on an Ok button, then hides the answer and reopens the talk frame.
			answer.wait("Ok");
			hideAnswer();
		}
	}
	public void hideAnswer() {
		lock();
		answer.hide();
		if(tlk != null) tlk.showModal();
		unlock();
	}
	public void ask(String text) {
		showAnswer(); answer.add(talker.name + "#" + text + "\n", 3, clSay);
	}
	public void doAnswer(String text) {
		showAnswer();
		String s = "";
		for(int ci = 0; ci < text.length(); ci++) {
			char c = text.charAt(ci);
			// A [word] is shown and learned, while a {word} is only learned; a leading '#' files
			// it under the NPC's kwId and drops the '#' from the shown text. In "See the
			// [#tower].", '[' is at index 8 and ']' is 6 characters into the rest. So ci jumps to
			// 15 and the loop resumes at the final '.', giving "See the tower.".
			if(c == '[' || c == '{') {
				String sub = text.substring(ci + 1);
				int to = sub.indexOf("]");
				if(c == '{') to = sub.indexOf("}");
				// A missing closing bracket takes the rest of the text as the word and reports a
				// message.
				if(to == -1) {to = sub.length(); MyImage.message("Unfinished known word in " + text + " !");}
				sub = sub.substring(0, to);
				String add = sub;
				if(sub.length() > 0 && sub.charAt(0) == '#') {add = npc.getKwId() + sub; sub = sub.substring(1);}
				if(c == '[') s += sub;
				addKnownWord(add);
				ci += to + 1;
			} else
				s += c;
		}
		s = s.trim();
		// The talk frame ignores its own controls while the line is added.
		if(tlk != null) tlk.disabled = true;
		if(text != null) answer.add(npc.name + "#" + s + "\n", 3, clAnswer);
		if(tlk != null) tlk.disabled = false;
	}
}
