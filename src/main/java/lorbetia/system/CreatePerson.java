/*
 * A modal, multi-page wizard that builds a new hero step by step: face and name, race, sex,
 * profession, attributes, skills and then an optional starting spell. Each press of Next runs the
 * handler for the current pager page; that handler writes its choice into the shared person and
 * fills the next page's list, and the pager only moves on when the handler accepts. The free
 * counter carries leftover attribute points from the race step through the profession step. The
 * step methods rely on this order, because each one reads values set by the steps before it.
 */
package lorbetia.system;

import lorbetia.MyImage;
import lorbetia.gui.BasicPainter;
import lorbetia.gui.FaceChooser;
import lorbetia.gui.ItemsViewList;
import lorbetia.gui.ParamPainter;
import lorbetia.gui.SkillsPainter;
import lorbetia.visual.ButtonGr;
import lorbetia.visual.InputGr;
import lorbetia.visual.LabelGr;
import lorbetia.visual.Layer;
import lorbetia.visual.Pager;
import lorbetia.visual.ViewList;
import lorbetia.visual.Visual;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;

public class CreatePerson extends Layer{
	static String charDir="data/persons";
	String profItems[][]={
	{"Shirt","Pants","Leather helmet"},
	{"Robe (U)","Robe (L)"},
	{"Cowl (U)","Cowl (L)","Healing Potion"},
	{"Shirt","Pants","Lock Pick"}
	};
	String weapons[]={"Dagger","Short sword","Hand axe","Pole","Hammer",
			"Bullwhip","Bite Dagger","Staff","Killing Potion"};
	String primSkill[]={"","MAG","PRI","Pick locks","ALC","Bow;",
			"Music","PSI","Pole","PRI;MAG","Diplomacy","Sword","PSI","Hands;Hidding"};
	String primRaceSkill[]={"Sword;Shield","Bow;Joga","Axe;Artifacts",
	"Dagger;Hidding","Crush;Body","Throwing;Mana"};
	
	String raceResist[]={"PHYSICAL=3","VOID=5","STONE=5","WATER=5","PHYSICAL=5",
	"FLAME=12;WATER=12;WIND=12;STONE=12"};
	
	/**
	 * One row per profession and one column per attribute, in paramsNames order; each value is the
	 * minimum that attribute must reach for the profession.
	 */
	static int reqAtr[][]={
	{10,0,0,7,0,0,0,0},
	{0,0,0,0,10,0,7,0},
	{0,0,0,0,0,10,0,7},
	{0,10,7,0,0,0,0,0}
	};
	/**
	 * One row per race of base attributes, in paramsNames order; setRace rolls each one within one
	 * point of this base.
	 */
	static int raceBasic[][]={
			{7,7,7,7,7,7,7,7},
			{6,6,8,5,10,5,8,8},
			{8,7,8,10,4,8,5,6},
			{4,10,9,6,5,8,6,8},
			{10,6,9,9,5,7,6,4},
			{3,6,7,5,9,10,7,9}
	};
	static int raceSize[]={3,3,2,2,4,2};
	/**
	 * Allowed sexes per race: 'M' and 'F' become the male (hint 0) and female (hint 1) entries in
	 * prepareSex.
	 */
	static String raceSex[]={"MF","MF","M","MF","MF","F"};
	static String paramsNames[]={
		"STR","VIT","SPD","DEX","INT","SPI","WIS","PER"
	};
	/**
	 * Indexed by the pager's current page to build the prompt in paint, so there is one entry for
	 * each of the seven pages.
	 */
	static String steps[]={
		"select face and name of","select race of","select sex of",
		"select profesion of","add rest of points to","prepare your skills for",
		"select spell which you want to learn"
	};
	
	int level;
	int exp;
	int life=1;
	int age=18;
	public Person person=new Person("< none >");
	
	BasicPainter basicPainter;
	InputGr nameIn;
	ParamPainter params;
	SkillsPainter skills;
	ViewList face;
	ViewList race;
	ViewList prof;
	ViewList sex;
	ItemsViewList spells;
	Rectangle inPos;
	Image mainBg;
	
	
	Pager pager;
	/**
	 * Unspent attribute points, rolled in setRace and reduced by setProf when attributes are
	 * raised to the profession minimums.
	 */
	int free;
	
	public static CreatePerson cp;
	public static void createPerson(){
		// Covers the whole screen; the instance is kept in the static cp so other code can reach
		// it.
		cp=new CreatePerson(new Rectangle(0,0,MyImage.fsizex,MyImage.fsizey));
		cp.showModal();
	}
	
	CreatePerson(Rectangle r){
		super(r);
		// -1 marks race and profession as not yet chosen until the wizard steps set them.
		person.race=-1;
		person.prof=-1;
		mainBg=MyImage.layerBg;
		basicPainter=new BasicPainter(new Rectangle(3,r.height-75,r.width-4,67),person);
		controls.add(basicPainter);
		
		inPos=new Rectangle(3,18,596,r.height-101);
		Rectangle listPos=new Rectangle(1,1,593,r.height-125);
		pager=new Pager(inPos,this);
		pager.pagesVisible=false;
		
		// Pages are added in wizard order, so their indices 0 to 6 match the actPage values tested
		// in onCommand.
		pager.addPage("Face");
		face=new ViewList("",listPos,"");
		pager.addControl(face);
		FaceChooser.makeFacesList(face);
		
		// Centres a 100-wide field in the input area, for example (596-100)/2 = 248, placed just
		// below the list.
		nameIn=new InputGr((inPos.width-100)/2,listPos.y+listPos.height+5,
		100,"",14);
		pager.addControl(nameIn);
		pager.addControl(new LabelGr("Hero's name : ",new Rectangle(
			nameIn.pos.x-200,nameIn.pos.y,200,15),Color.white,LabelGr.alRight));
		
		
		pager.addPage("Race");
		race=new ViewList("data/images/races/",listPos,"");
		for(int ci=0;ci<Person.races.length;ci++)
			race.addItem(Person.races[ci].toLowerCase()+".gif",Person.raceName[ci],ci);
		pager.addControl(race);
		
		pager.addPage("Sex");
		sex=new ViewList("data/images/races/",listPos,"");
		pager.addControl(sex);
		
		pager.addPage("Prof");
		prof=new ViewList("data/images/profs/",listPos,"");
		pager.addControl(prof);
		
		pager.addPage("Attr");
		params=new ParamPainter(listPos,person,true);
		pager.addControl(params);
		
		pager.addPage("Skills");
		skills=new SkillsPainter(listPos,person,true);
		pager.addControl(skills);
		
		pager.addPage("Spells");
		spells=new ItemsViewList(listPos);
		pager.addControl(spells);
		
		
		
		pager.setPage(0);
		controls.add(pager);
		
		controls.add(new ButtonGr(Visual.cmdNext,500,inPos.y+inPos.height-18,90,
			MyImage.getName("Next"),KeyEvent.VK_ENTER));
		controls.add(new ButtonGr(Visual.cmdCancel,400,inPos.y+inPos.height-18,90,
			MyImage.getName("Cancel"),KeyEvent.VK_ESCAPE));
	}
	
	public int onCommand(int cmd,Object sender){
		boolean contine=true;
		if(cmd==Visual.cmdParamChaged)
			repaint();
		if(cmd==Visual.cmdNext){
			// The step runs between lock and unlock; returning 0 means Next is handled here and is
			// not passed to the superclass.
			lock();
			
			if(pager.actPage==0)//$Item please select face and name for your hero
				contine=setIcon();
			else if(pager.actPage==1){//$Item please select race for your hero
				setRace(race.getSelectedHint());
				prepareSex();
			}else if(pager.actPage==2){//$Item please select sex for your hero
				setSex(sex.getSelectedHint());
				prepareProf();
			}else if(pager.actPage==3)//$Item please select profesion for your hero
				setProf(prof.getSelectedHint());
			else if(pager.actPage==4)//$Item please add your initial rest points
				contine=paramsSeted();
			else if(pager.actPage==5)//$Item please rest of your skill's points
				contine= skillsSeted();
			else if(pager.actPage==6)//$Item please select spell which you want to learn
				contine= spellsSeted();
			else contine=false;
			// A step that returns false, such as an empty name or unspent points, leaves the
			// wizard on its current page.
			if(contine)
				pager.next();
			unlock();
			return 0;
		}
		return super.onCommand(cmd,sender);
	}
	
	void prepareSex(){
		sex.clear();
		int race=person.race;
		// Rebuilt on every race choice, so returning to this page after changing race does not
		// keep stale entries.
		for(int ci=0;ci<raceSex[race].length();ci++){
			char sexChar=raceSex[race].charAt(ci);
			if(sexChar=='M')
				sex.addItem("male.gif",MyImage.getName("Male"),0);
			if(sexChar=='F')
				sex.addItem("female.gif",MyImage.getName("Female"),1);
			
		}
	}
	void prepareProf(){
		prof.clear();
		// Lists only the professions whose minimums can be paid from free; for example, with STR 8
		// and DEX 7 the first row needs 10-8 = 2 points, so it appears only when free is at least
		// 2.
		for(int ci=0;ci<reqAtr.length;ci++){
			int need=0;
			for(int c2=0;c2<reqAtr[ci].length;c2++){
				int oldV=person.getParamInt(paramsNames[c2]);
				int newV=reqAtr[ci][c2];
				if(oldV<newV)
					need+=newV-oldV;
			}
			if(free>=need)
				prof.addItem(Person.works[ci].toLowerCase()+".gif",Person.workName[ci],ci);
		}
		prof.recount();
	}
	boolean setIcon(){
		// An empty name blocks the first step; the face and name are stored only once a name
		// exists.
		if(nameIn.text.length()==0)
			return false;
		person.pict=face.getSelectedImage();
		person.params.setValue("ICON",face.getSelectedName());
		person.name=nameIn.text;
		return true;
	}
	
	void setProf(int prof){
		person.prof=prof;
		person.params.setValue("PROF",Person.works[prof]);
		// Spends free points to lift each attribute to the profession minimum; prepareProf listed
		// only affordable professions, so free should not go below zero here.
		for(int ci=0;ci<paramsNames.length;ci++){
			int oldV=person.getParamInt(paramsNames[ci]);
			int newV=reqAtr[person.prof][ci];
			if(oldV<newV){
				free-=(newV-oldV);
				person.params.setValueInt(paramsNames[ci],newV);
			}
		}
		String resists[]=MyImage.split(raceResist[person.race]);
		for(int ci=0;ci<resists.length;ci++){
			String pair[]=MyImage.split(resists[ci],"=");
			// Each NAME=value pair becomes a RESIST:NAME parameter, with its value passed through
			// Beeing.rnd2.
			person.params.setValueInt("RESIST:"+pair[0],Beeing.rnd2(MyImage.strToInt(pair[1])));
		}
		for(int ci=0;ci<Person.skillsDef.length;ci++){
			if(Person.listContains(Person.skillsDef[ci][2],Person.works[prof]))
				person.skills.setParam(Person.skillsDef[ci][0],
					MyImage.getBadRand(2,5));
		}
		// skill lists are ';'-separated
		String s=primSkill[prof];
		while(s.length()>0){
			String sk;
			// Each pass takes the text after the first ';' as the skill and keeps the text before
			// it, so "PRI;MAG" adds MAG first and then PRI.
			if(s.indexOf(";")>0){
				sk=s.substring(s.indexOf(";")+1);
				s=s.substring(0,s.indexOf(";"));
			}else{
				sk=s;
				s="";
			}
			person.skills.addParam(sk,Beeing.rnd2(10));
		}
		s=primRaceSkill[person.race];
		while(s.length()>0){
			String sk;
			if(s.indexOf(";")>0){
				sk=s.substring(s.indexOf(";")+1);
				s=s.substring(0,s.indexOf(";"));
			}else{
				sk=s;
				s="";
			}
			person.skills.addParam(sk,Beeing.rnd2(6));
		}
		
		// The level is reset to 0 before addLevel, and the remaining free points are stored for
		// the attribute page to hand out.
		person.params.setValueInt("LEVEL",0);
		person.addLevel();
		person.params.setValueInt("ADD:ATTRIBUTES",free);
		person.params.addValueInt("SPM",8);person.params.addValueInt("SP",8);
		int addHP=4;
		person.params.addValueInt("HPM",addHP);person.params.addValueInt("HP",addHP);
	}
	
	void createItems(){
		for(int ci=0;ci<profItems[person.prof].length;ci++)
			person.inventory.createItem(profItems[person.prof][ci]);
		Item item=null;
		int max=0;
		// Chooses the usable weapon with the highest skill; the comparison is strict and max
		// starts at 0, so a weapon needs skill above 0, and on a tie the earlier weapon in the
		// list wins.
		for(int ci=0;ci<weapons.length;ci++){
			Item weapon=new Item(weapons[ci],true);
			String skill=weapon.getParam("skill");
			int sk=person.skills.getParam(skill);
			if((sk>max)&&(person.inventory.checkItemUse(weapon))){
				item=weapon;
				max=sk;
			}
		}
		if(item!=null)
			person.inventory.placeItem(item);
	}
	
	int rnd(int w){
		// Returns a value from 0 to w-1, so rnd(3) yields 0, 1 or 2.
		return MyImage.rnd.nextInt(w);
	}
	
	void setRace(int arace){
		person.race=arace;
		person.params.setValue("RACE",Person.races[arace]);
		for(int ci=0;ci<paramsNames.length;ci++)
			person.params.setValueInt(
				paramsNames[ci],raceBasic[person.race][ci]-1+rnd(3) );
		// Rolls 3 to 5 free points, which setProf later spends on the profession minimums.
		free=3+rnd(3);
		person.params.setValueInt("ADD:ATTRIBUTES",free);
		person.params.setValueInt("SIZE",raceSize[arace]);
	}
	
	public void setSex(int asex){	
		person.params.setValue("SEX",Person.sexs[asex]);
		// Hint 1 is the female entry from prepareSex; it moves one point each from STR and VIT to
		// SPI and INT.
		if(asex==1){
			person.params.addValueInt("STR",-1);
			person.params.addValueInt("VIT",-1);
			person.params.addValueInt("SPI",1);
			person.params.addValueInt("INT",1);
		}
	}
	boolean paramsSeted(){
		if(
			(person.getParamInt("ADD:ATTRIBUTES")==0)&&
			(person.getParamInt("ADD:RESISTS")==0)
		) return true;
		return false;
	}
	
	boolean skillsSeted(){
		// Only the first four skill areas are checked; any unspent ADD: points there keep the
		// wizard on the skills page.
		for(int ci=0;ci<4;ci++)
			if(person.getParamInt("ADD:"+Beeing.skillAreas[ci])>0)
				return false;
		createItems();
		// Professions with spell book text go on to the spell page; the others finish here with
		// cmdOk, and this step returns false so the pager does not advance.
		if(Person.profBooks[person.prof].length()>0){
			buildSpellsList();
			return true;
		}
		sendCommand(Visual.cmdOk);
		return false;
	}
	void buildSpellsList(){
		for(int ci=0;ci<Spells.count();ci++){
			Spell sp=Spells.get(ci);
			// Only level 1 spells that the person can use at level 1 are offered, each wrapped in
			// a recognized spell book item.
			if(sp.isValid(person,1)&&(sp.level==1)){
				Item book=new Item("SpellBook",true);
				book.setParam("name","Book of "+sp.name);
				book.setParam("spellName",sp.name);
				book.params.setValueBool("recognized",true);
				spells.addItem(book);
			}
		}
	}
	
	boolean spellsSeted(){
		// The wizard finishes only if the selected book can be placed in the inventory; otherwise
		// it stays on the spell page.
		if(person.inventory.placeItem((Item)spells.getSelected())){
			sendCommand(Visual.cmdOk);
			return true;
		}
		return false;
	}
	
	
	public void paint(Graphics2D g){
		paintFramedBackground(g,mainBg,1);
		MyImage.drawRectangle(g, toGlobal(inPos),MyImage.frmLo,MyImage.frmHi);
		MyImage.drawRectangle(g, toGlobal(basicPainter.pos),MyImage.frmLo,MyImage.frmHi);
		g.setFont(MyImage.font);
		g.setColor(Color.black);
		// The prompt is drawn in black, then in white one pixel up and left, which gives the text
		// a shadow.
		g.drawString("Please "+steps[pager.actPage]+" your new hero : ",11,14);
		g.setColor(Color.white);
		g.drawString("Please "+steps[pager.actPage]+" your new hero : ",10,13);
		
		super.paint(g);
	}
}
