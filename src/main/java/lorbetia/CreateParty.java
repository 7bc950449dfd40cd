/*
 * Runs the full-screen party setup: a roster of stored heroes above a row of party slots. The
 * constructor loads the current party from saves/primary.party and the roster through SavePersons
 * into mainList, which is the same list the viewer shows. onCommand moves heroes between roster
 * and slots and creates, drops or edits roster heroes. After each handled command, initButtons
 * sets which buttons are enabled from the roster size and party.count. hide writes the party and
 * the roster back to disk before the layer closes.
 */
package lorbetia;

import lorbetia.gui.BasicPainter;
import lorbetia.gui.FaceChooser;
import lorbetia.io.FileInputEx;
import lorbetia.io.FileOutputEx;
import lorbetia.io.Saver;
import lorbetia.system.Beeing;
import lorbetia.system.CreatePerson;
import lorbetia.system.Person;
import lorbetia.system.Persons;
import lorbetia.visual.ButtonGr;
import lorbetia.visual.Event;
import lorbetia.visual.Layer;
import lorbetia.visual.ListGr;
import lorbetia.visual.Visual;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.IOException;
import java.util.ArrayList;

public class CreateParty extends Layer {
	
	/**
	 * Roster file, read by SavePersons in the constructor and written again in hide.
	 */
	static String charFile = "saves/persons.chars";
	
	/**
	 * Set by the PersonsViewerList constructor to the viewer's own item list, so removals here and
	 * viewer.addItem change one shared list.
	 */
	ArrayList mainList;
	Persons party;
	PersonsViewerList viewer;
	Rectangle inPos;	
	Rectangle persPos;
	Image mainBg;
	/**
	 * onClick returns a slot command only when the clicked slot index differs from this value; at
	 * -1 every slot qualifies.
	 */
	int selected=-1;
	
	public static CreateParty cp;
	public static FaceChooser fc;
	public SavePersons sp;
	
	class SavePersons extends Saver {
		
		SavePersons(String name){
			super("Heroes list");
			loadFromFile(name, true);
		}
		
		/**
		 * The stream holds a count followed by that many persons. The list is cleared first, so a
		 * load replaces the roster instead of adding to it, and each loaded hero's inventory is
		 * disarmed.
		 */
		public void loadFromStream(FileInputEx file) throws IOException {
			int count = file.readInt();
			mainList.clear();
			for(int ci=0; ci<count; ci++){
				Person person = new Person(file);
				person.inventory.disarm();				
				mainList.add(person);
			}
			viewer.recount();
		}
		
		/**
		 * Writes the same count-then-persons layout that loadFromStream reads.
		 */
		public void saveToStream(FileOutputEx file) throws IOException {
			file.writeInt(mainList.size());
			for(int ci=0; ci<mainList.size(); ci++)
				((Person)mainList.get(ci)).saveToStream(file);
		}
		
	}
	
	static class PersonsViewerList extends ListGr {
		
		final CreateParty outer;
		
		public PersonsViewerList(CreateParty party, Rectangle pos){			
			super(null, pos,pos.width,65);
			outer = party;
			alignVertical = false;
			hideScroller = false;
			// Hands the list's items to the outer screen, which is what makes mainList and the
			// viewer share state.
			party.mainList=items;
		}
		
		public void paintItem(Graphics2D g, int which, Object o, Rectangle r, boolean selected){
			if (o == null) return;
			MyImage.drawRectangle(g, r, MyImage.frmHi, MyImage.frmLo);
			BasicPainter.paintPersonInfo(g, new Point(r.x,r.y), (Beeing)o);
		}		
	}
	
	static void createParty(){
		// Layers stay locked from construction through initButtons, so the screen is never handled
		// with its buttons in their initial state.
		MyImage.layers.lock();
		cp = new CreateParty(new Rectangle(0,0,MyImage.fsizex, MyImage.fsizey));				
		cp.showModal();		
		cp.initButtons();
		MyImage.layers.unlock();
	}
	
	CreateParty(Rectangle r){
		super(r);
		mainBg = MyImage.layerBg;
		
		party = MyImage.view.persons; 
		party.clear();
		party.loadFromFile("saves/primary.party", true);		
		party.knownWords.clear();
		party.params.clear();
		party.disarm();		
		
		inPos = new Rectangle(4, 18, 590,327);
		// Slots sit 22 px below the roster, at y = 18 + 327 + 22 = 367, and are centred in a 420
		// px strip; for example, a width of 800 gives x = 190.
		persPos = new Rectangle((MyImage.fsizex-420)/2,inPos.y+inPos.height+22 , 420, 69);
		
		viewer = new PersonsViewerList(this, inPos);		
		controls.add(viewer);
		
		controls.add(new ButtonGr(Visual.cmdCast, 10, inPos.y + inPos.height + 2, 70, MyImage.getName("Create"), 155));
		controls.add(new ButtonGr(Visual.cmdNo, 90, inPos.y + inPos.height + 2, 70, MyImage.getName("Drop"), 127));
		controls.add(new ButtonGr(Visual.cmdSearch, 170, inPos.y + inPos.height + 2, 70, MyImage.getName("Edit"), 69));				
		// Slot buttons are 70 px apart, the same spacing that paint uses to draw portraits and
		// onClick uses to divide click positions.
		for(int ci=0; ci<party.person.length; ci++)
			controls.add(new ButtonGr(Visual.cmdFirst+ci, persPos.x + ci * 70-3, persPos.y + persPos.height+5, 65, MyImage.getName("Add"), 50+ci));
		controls.add(new ButtonGr(Visual.cmdCancel, 400, inPos.y + inPos.height + 2, 90, MyImage.getName("Cancel"), 27));
		controls.add(new ButtonGr(Visual.cmdOk, 500, inPos.y + inPos.height + 2, 90, MyImage.getName("Start game"), 10));
		
		// Must follow the viewer's creation, because loading clears mainList and calls
		// viewer.recount.
		sp = new SavePersons(charFile);
		
	}
	
	public int onCommand(int cmd, Object sender){			
		lock();
		boolean changed=true;
		
		if (cmd == Visual.cmdCast ){
			CreatePerson.createPerson();				
			
		} else if (cmd >= Visual.cmdFirst && cmd <= Visual.cmdFirst+party.person.length){ //add to party
			// An empty slot takes the selected roster hero, while an occupied slot sends its hero
			// back to the roster and selects it there.
			int w = cmd-Visual.cmdFirst;
			if (party.person[w] == null) {			
				if (mainList.size()>0 && party.count<party.person.length) {				
					party.person[w] = (Person)viewer.getSelected();
					mainList.remove(viewer.getSelected());
					viewer.recount();
				}
			} else 
			if (party.person[w] != null) {
				viewer.addItem(party.person[w]);
				viewer.select(party.person[w]);
				party.person[w] = null;				
			}
			// Refreshes party.count, which initButtons reads to enable the slots and the start
			// button.
			party.recount();
			
		} else if (cmd == Visual.cmdSearch ){
			// Opens the face chooser for the hero at viewer.selected; changes are applied only
			// when the chooser closes with cmdOk.
			Person p = (Person)mainList.get(viewer.selected);						
			fc = new FaceChooser(pos, "Ok", "Cancel", p.getParam("ICON"), p.name);	
			fc.showModal();						
			
		} else if (cmd == Visual.cmdNo ){
			if (mainList.size()>0) {
				mainList.remove(viewer.getSelected());				
				viewer.recount();
			}

		} else if (cmd == Visual.cmdUse ){		
			// Round-trips the packed party through saves/secondary.party, then clears known words
			// and params again.
			party.pack();			
			party.saveToFile("saves/secondary.party", true);
			party.clear();			
			party.loadFromFile("saves/secondary.party",true);	
			party.knownWords.clear();
			party.params.clear();

		} else if (cmd == Visual.cmdModalClosed) {
			// sender tells which modal dialog closed; its static reference is cleared whatever its
			// result.
			if (sender == CreatePerson.cp) {
				if (CreatePerson.cp.modalResult == Visual.cmdOk ) viewer.addItem( CreatePerson.cp.person );
				CreatePerson.cp = null;
				
			} else if (sender == fc) {
				if (fc.modalResult == Visual.cmdOk)
				{
					Person p = (Person)mainList.get(viewer.selected);						
					p.pict = fc.list.getSelectedImage();
					p.setParam( "ICON" , fc.list.getSelectedName());
					// An empty name field keeps the hero's current name.
					if (fc.nameGr.text.length()>0) {
							p.name = fc.nameGr.text;
							p.setParam( "NAME", fc.nameGr.text);
					}
					repaint();
					
				}
				fc = null;
				
			}
		} else changed=false;
		// Handled commands refresh the buttons and return 0; any other command reaches
		// Layer.onCommand.
		if (changed) initButtons();
		
		unlock();
		if (changed) return 0;
		return super.onCommand(cmd, sender);
	}
	
	public void initButtons(){
		lock();
	for(int ci=0; ci<party.person.length; ci++){
		if (party.person[ci] == null) {
			// An empty slot is usable only with a non-empty roster and a party that is not full;
			// an occupied slot stays enabled so its hero can be removed.
			controls.setEnabled(Visual.cmdFirst+ci, mainList.size()>0 && party.count<party.person.length);
			controls.setEnabled(Visual.cmdNo, mainList.size()>0 );			
			((ButtonGr)controls.get(Visual.cmdFirst+ci)).text = MyImage.getName("Add");
		} else {
			controls.setEnabled(Visual.cmdFirst+ci, party.person[ci] != null );
			controls.setEnabled(Visual.cmdNo, party.count>0 );
			((ButtonGr)controls.get(Visual.cmdFirst+ci)).text = MyImage.getName("Remove");
		}
	}
	// Starting needs at least three members, and creating stops once the roster holds 30 heroes.
	controls.setEnabled(Visual.cmdOk, party.count>2 );
	controls.setEnabled(Visual.cmdSearch, mainList.size()>0 );
	controls.setEnabled(Visual.cmdCast, mainList.size()<30 );
	unlock();
	}
	
	public boolean hide(){
		party.pack();
		party.saveToFile("saves/primary.party", true);
		sp.saveToFile(charFile, true);
		return super.hide();
	}	
	
	
	public void paint(Graphics2D g){		
		paintFramedBackground(g,mainBg,1);	
		MyImage.drawRectangle(g, toGlobal(inPos), MyImage.frmLo, MyImage.frmHi);
		
		g.setFont(MyImage.font);
		g.setColor(Color.black);		
		// Drawing the caption in black one pixel down and right, then in white, gives it a shadow.
		g.drawString("Please setup your party : ", 11, 14);
		g.setColor(Color.white);		
		g.drawString("Please setup your party : ", 10, 13);
		
		for(int ci=0; ci<party.person.length; ci++){
			if (party.person[ci] != null)
			{
				g.drawImage(party.person[ci].pict, pos.x + persPos.x + ci*70, pos.y + persPos.y,null);
			    g.setColor(Color.white);
				
			    g.setFont(MyImage.infoFont);
				g.drawString(party.person[ci].name, pos.x + persPos.x + ci*70, pos.y + persPos.y+70);
				g.setColor(Color.gray);
				String s = Person.works[party.person[ci].prof];
				// The profession is right-aligned to end 60 px from the slot's left edge.
				g.drawString( s , pos.x + persPos.x + ci*70+60-g.getFontMetrics().stringWidth(s), pos.y + persPos.y+70);
			}
		}
		super.paint(g);
	}
	
	public int onClick(Event e) {
		Point p = toLocal(e.getPoint());
		if (e.up && persPos.contains(p)){
			// For example, a click 150 px into the strip gives 150 / 70 = slot 2.
			int wh = (p.x-persPos.x)/70;
			if (selected != wh) return Visual.cmdFirst + wh;			
		}
		return 0;		
	}
	
	
}
