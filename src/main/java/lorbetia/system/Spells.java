/*
 * Loads every spell definition from one stream into two static tables, a map keyed by the
 * upper-cased name and a list kept in case-insensitive name order, so lookups work by name or by
 * position. Loading replaces both tables, so a spell found before a reload is not in the new ones.
 * The cast methods store the caster, target or item, power and might in instance fields before
 * running the spell's onCast script, so the script can read the context of the current cast from
 * this object.
 */
package lorbetia.system;

import lorbetia.io.FileInputEx;
import lorbetia.io.FileOutputEx;
import lorbetia.io.Saver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;

public class Spells extends Saver{
    
    public static Hashtable spells=new Hashtable();
    public static ArrayList spellsList=new ArrayList();
    
    public static String[] areas={  "STONE" ,"WATER" ,"WIND"    ,"FLAME"   ,"VOID"      ,"BEING"  }; 
    public static String[] areasName;
    public static String[] areasCastParam={"INT","INT","INT","INT","SPI","SPI"};
    public static String[] areasRestParam={"INT","INT","INT","INT","SPI","SPI"};
    /**
     * Upper-casing the key makes lookup case-insensitive; a null or unknown name gives null.
     */
    public static Spell get(String name){
        if(name==null)return null;
        return (Spell)spells.get(name.toUpperCase());
    }
	public static int count(){
		return spellsList.size();
	}
	public static Spell get(int pos){
		return (Spell)spellsList.get(pos);
	}
    
    public Spells(String name){
        super("Spells");
        loadFromFile(name);
     }

	public void saveToStream(FileOutputEx file)throws IOException{
	}

    /**
     * The stream is a run of name-then-parameters records ended by an empty name. A repeated name
     * replaces the map entry but adds a second list entry.
     */
    public void loadFromStream(FileInputEx file) throws IOException{
        String name;
        spells=new Hashtable();
        spellsList=new ArrayList();
        while(true){
            name=file.readTextString();
            if(name.length()==0)break;
			Spell my=new Spell();
			my.loadFromStream(file,name);
			spells.put(name.toUpperCase(),my);
			// keep the list sorted by name
			int ci=0;
			// Insertion point is the first name that sorts after the new one, so equal names go
			// after the existing ones; with [AIR, FIRE], "Earth" lands at index 1.
			for(ci=0;ci<spellsList.size();ci++){
				Spell sp2=(Spell)spellsList.get(ci);
				if(sp2.name.compareToIgnoreCase(my.name)>0)break;
			}
			spellsList.add(ci,my);
			}
   }



public int power=0;

public Spell actualSpell;
public int actualPower;
public int actualMight;

public Item actualItem;
public Beeing actualTarget;
public Beeing actualWho;

/**
 * Fields are set before exec because the onCast script runs during that call; castOnItem clears
 * actualTarget in the same way.
 */
public  void castOnBeeing(Spell sp,int power,int might,Beeing who,Beeing target){
	actualPower=power;
	actualMight=might;
	actualSpell=sp;
	actualItem=null;
	actualTarget=target;
	actualWho=who;
	sp.exec();
}

 
 public  void castOnItem(Spell sp,int power,int might,Beeing who,Item item){
	actualPower=power;
	actualMight=might;
	actualSpell=sp;
	actualItem=item;
	actualTarget=null;
	actualWho=who;
	sp.exec();
}

}
