package lorbetia.system;

import lorbetia.MyImage;
import lorbetia.io.FileInputEx;
import lorbetia.io.Params;
import lorbetia.lang.LangRun;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.io.IOException;

/**
 * Spell definition read from a parameter block; reinit() derives the typed fields below from
 * params, so edit params and then call reinit().
 */
public class Spell
{
/**
 * Each letter's position indexes targettName, which drawInfo relies on, so keep both in the same
 * order.
 */
public static	String targets="PSRMGEIO";
public static	String targettName[]={"trPerson","trSelf","trParty","trMonster","trGroup","trEnemies","trItem","trObject"};
public static	String targetsMy="PSR";
public static	String targetsEn="MGE";
public static	String targetsIt="I"; // item targets
	public static String skills[]={"MAG","PRI"};
	
	public String name;

	public Params params=new Params();
	
    public static int efNone=0;
    public static int efMove=1;
    public static int efFall=2;
    public static int efFlash=3;
    public static String efName[]={"","MOVE","FALL","FLASH"};
    
    
// int parameters
    /** спелл level */
    public int level;
    /** цель спелла P(Person) S (Self) R(Party) M (Monster) G (Monsters Group) E (Enemies group) I (Item) O (Object of the scene)*/
    public char target;
    /** имя скилла для литья спелла, параметр "who" */
    public String skill;
    
    /**
     * Indexed in parallel with Spells.areas.
     */
    public int reqSkill[]=new int[Spells.areas.length];
    public int totalReqSkill=0;

    public int cost[]=new int[Spells.areas.length]; // MP cost per area for one point of power
    
    public int effect;



/** достает параметр спелла  */
public String getParam(String name){
    // A missing parameter reads as "" here and as 0 in getParamInt.
    String res=(String) params.get(name);
    if(res==null)return "";
    return res;
    }
public int getParamInt(String name){
    String res=(String) params.get(name);
    if(res==null)return 0;
    return MyImage.strToInt(res);
    }
    
/** проверяет энергию */
public boolean checkEnergy(Beeing who,int power){
    for(int ci=0;ci<Spells.areas.length;ci++){
        String mpname="MP:"+Spells.areas[ci];
         // Every area must hold at least cost*power MP, e.g. cost 3 at power 2 needs 6 MP in that
         // area.
         if(who.getParamInt(mpname,0)<cost[ci]*power) return false;
        }
    return true;
    }
   /** init all tables by prepared data */
void reinit(){
 skill=getParam("who");
 level=getParamInt("level");
 
 
 int acost=getParamInt("cost");
 totalReqSkill=0;
 for(int ci=0;ci<Spells.areas.length;ci++){
  reqSkill[ci]=getParamInt(Spells.areas[ci]);
  totalReqSkill+=reqSkill[ci];
  if(reqSkill[ci]>0){
  // A per-area "COST:<area>" overrides the general "cost". Areas with no required skill keep cost
  // 0, so they never limit or drain MP.
  cost[ci]=params.getValueInt("COST:"+Spells.areas[ci],acost);
  }
 }
 
 String a=getParam("target");
 if(a.length()==0){
  target=' ';
  MyImage.message("Unknown spell target for "+name,2);
 }else{
 // Only the first letter counts, uppercased, so "monster" gives 'M'.
 target=a.toUpperCase().charAt(0);
  if(targets.indexOf(""+target)==-1)MyImage.message("Unknown spell target "+target + " for "+name,2);
 }
 
 a=getParam("effect");
 // The last case-insensitive match wins; an empty or missing "effect" matches efName[0] and gives
 // efNone.
 for(int ci=0;ci<efName.length;ci++){
  if(efName[ci].equalsIgnoreCase(a))effect=ci;
 }
 
 }

void loadFromStream(FileInputEx file,String name) throws IOException{
   if(name==null)
     name=file.readTextString();
   this.name=name;
   params.loadFromStream(file);
   reinit();
 }

	public void removeMP(Beeing who,int power){
		// MP is removed as restore points scaled by Beeing.healTime, not as a direct deduction.
		for(int ci=0;ci<Spells.areas.length;ci++)who.removeRestorePoints("MP:"+Spells.areas[ci],cost[ci]*power*Beeing.healTime);	
	}
  boolean cast(){
    String onCast=params.getValue("onCast","");
    MyImage.message("cast :"+onCast);
    if(onCast.length()>0){
     MyImage.exec(onCast);
     return true;
    }
    return false;
    }
    
    public int getSkill(Beeing who){
        int skill=0;
        for(int ci=0;ci<Spells.areas.length;ci++){
            if(reqSkill[ci]==0)continue;
            skill+=who.skills.getParam(Spells.areas[ci],0)*reqSkill[ci];
        }
        
        // Skills are averaged, weighted by reqSkill, with integer division. For example, reqSkill
        // STONE 2 and WATER 1 with skills 9 and 3 give (18+3)/3 = 7. At least one area must have a
        // nonzero reqSkill.
        return skill/totalReqSkill;
    }

    public int getParam(Beeing who){
        int par=0;
        // areasCastParam is indexed in parallel with areas and reqSkill.
        for(int ci=0;ci<Spells.areasCastParam.length;ci++){
            if(reqSkill[ci]==0)continue;
            par+=who.getParamInt(Spells.areasCastParam[ci],0)*reqSkill[ci];
        }
        
        return par/totalReqSkill;
    }
    
    /** increases skill of areas with own skill values. Pwr - skill that you use to cast the spell */
    public void increaseSkills(Beeing who,int pwr,boolean half){
        float element=1;
        float skill=pwr;
        float idx=(10+level*2+skill) * 3;
        for(int ci=0;ci<Spells.areas.length;ci++){
            if(reqSkill[ci]==0)continue;
            int sa=who.skills.getParam(Spells.areas[ci]);
            // The gain follows the area's share of the requirement and shrinks as the area skill
            // grows. For example, level 2 and pwr 6 give idx (10+4+6)*3 = 60; a share of 1/2 at
            // skill 10 adds round(0.5*60/10) = 3. A skill of 0 counts as 1.
            int a=Math.round((element*reqSkill[ci]/totalReqSkill)*idx/Math.max(1,sa));
            if(half)a/=2;
            who.skills.addParam(Spells.areas[ci],2,a);
        }
        // The casting skill itself also grows, randomised through rnd2.
        int a=Beeing.rnd2(Math.round(idx/who.getCastSkill()));
        if(half)a/=2;
        who.skills.addParam(who.getCastSkillName(),2,a);
    }
    
    public void exec(){
        LangRun.ComLayer la=MyImage.run.newLayer();
        la.add("spell",params.getValue("onCast"),this);
		la.exec();
	}
	 
	/**
	 * Only an object whose class is exactly Person is checked; every other Beeing class, Person
	 * subclasses included, passes. Each area needs half its requirement, rounded down (reqSkill 5
	 * needs 2).
	 */
	public boolean hasSkill(Beeing who){
	 if(who.getClass()!=Person.class)return true;
     for(int ci=0;ci<Spells.areas.length;ci++){
		if(who.skills.getParam(Spells.areas[ci])<(reqSkill[ci]/2))return false;
	 }
	 return true;
	}
	/**
	* Returns is this spell valid to this team leader
	* @ mode  0 having , 1 can be leaned without trainer , 2 can be leaned with trainer
	  */
    public boolean isValid(Beeing who,int mode){
	 // Mode 1 also requires LEVEL (default 1) to be at least the spell level; mode 2 skips that
	 // check. Any other mode returns true.
	 if(mode==0){
		return who.hasSpell(name);
	 }
	 if(mode==1){
		if (who.getParamInt("LEVEL", 1) < level)
			return false;
		if(who.hasSpell(name))return false;
		if(hasSkill(who))return true;
		return false;
	 }
	 if(mode==2){
		if(who.hasSpell(name))return false;
		if(hasSkill(who))return true;
		return false;
	 }
	 return true;
	}
	
	public int getCapacity(){
		return level;
	}
	
    public void addSpellPoints(Beeing who){
        for(int ci=0;ci<Spells.areas.length;ci++){
        if(cost[ci]>0){
        String aName="MP:"+Spells.areas[ci]+"M";
		int old=who.params.getValueInt(aName);
		int area=who.skills.getParam(Spells.areas[ci]);
		// The area maximum becomes max(old, area skill - 5) + cost. For example, old 4, skill 12
		// and cost 3 give 10.
		int added=Math.max(old,(area-5))+cost[ci];
		who.params.setValueInt(aName,added);
		}
       }
    }

	public int reduceEffectByResistance(int dmg, Beeing tgt) {
		return dmg;
	}
 public void drawInfo(Graphics2D g,Rectangle rect){
  g.setFont(MyImage.font);
  int px=rect.x;
  int py=rect.y;
  g.setColor(Color.white);
  g.drawString(MyImage.getName(name),px,py);
  g.setColor(Color.gray);
  g.setFont(MyImage.infoFont);
  py+=13;
  int t=targets.indexOf(target);
  g.drawString(MyImage.getName("Spell target")+" : "+(t<0?""+target:MyImage.getName(targettName[t])),px,py);
  String st="Affects: ";
  // -1 means no limit ("All"); limit 2 with multiplier 3 shows "2 + 3x power".
  int af=params.getValueInt("limitPwrMlt",-1);
  if(af!=-1){
    int am=params.getValueInt("limit",0);
	if(am>0)st+=am+ " + ";
    st+=af + "x power ";
  }else{
    st+="All";
  }
  g.drawString(st,px+200,py);
  py+=14;
  
  g.setColor(MyImage.txtCl);
  g.setFont(MyImage.infoFont);
  MyImage.drawStringBox(g,params.getValue("info"),px,py,rect.width);
 }
 
	public int getSuccess(Beeing caster,int pwr){
		int cSkill=getSkill(caster);
		int cPar=getParam(caster);
		int cLevel=caster.getCastLevel();
        // No chance when level+pwr exceeds caster level+2.
        if(cLevel+2<(level+pwr))return 0;
        // Example: cSkill 20, level 2, pwr 1, cLevel 4, cPar 10 give 40 + 20 + 10 = 70, then
        // clamped to 0..100. A spell without a level divides by 1.
        int res=(cSkill/Math.max(1,level))*4  +  (1+cLevel-level-pwr)*cPar+cPar;
        return Math.max(0,Math.min(100,res));
    }
    
}
