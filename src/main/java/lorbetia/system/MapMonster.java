/*
 * Describes a rectangular map area that can spawn up to four kinds of monster. Each kind is kept
 * under numbered keys 1 to 4 in params and looked up in MyImage.monstersDef. Changes to params go
 * through initParams, which refreshes the cached definitions and the bounds that isIn tests.
 * loadFromStream and saveToStream must handle params and events in the same order.
 */
package lorbetia.system;

import lorbetia.MyImage;
import lorbetia.io.FileInputEx;
import lorbetia.io.FileOutputEx;
import lorbetia.io.Params;
import lorbetia.lang.LangRun;

import java.io.IOException;

public class MapMonster 
{	
	public String name;
	public Params params=new Params(true); // Parametry týkající se lokace
	public Params events=new Params(); // Události spojené s touto lokací
	int fx,fy,tx,ty; // Rohy definující prostor lokace

	/**
	 * Slot i holds the definition for keys with prefix i+1, or null when that name is missing or
	 * unknown.
	 */
	public MonstersList.MonsterDef monsterDef[]=new MonstersList.MonsterDef[4];
	/**
	 * Becomes true once any slot resolves and is never cleared; until then isIn rejects every
	 * tile.
	 */
	boolean found=false;
	
	public  MapMonster(Beeing npc)
	{
		params.parent=npc.params;
		events.parent=npc.events;
		initParams();
	}
	public MapMonster(int x, int y, String name, int count)
	{					
		params.setValueInt("x",x);
		params.setValueInt("y",y);
		if(name!=null) addMonsters(name, count);
		initParams();
	}
	public boolean addMonsters(String name,int count)
	{
		// Takes the first empty slot, so a fifth kind returns false and changes nothing. A
		// negative count leaves the count key unset, so getCount falls back to the definition.
		for(int cx=1;cx<5;cx++)
		if(monsterDef[cx-1]==null)
		{
			params.setValue(cx+"monsterDef", name);
			if(count>=0) params.setValueInt(cx+"count",count);
			initParams();
			return true;
		}
		return false;
	}
	public String getValue(String name,String def)
	{
		return params.getValue(name,def);
	}
	public void setValue(String name,String value)
	{
		params.setValue(name,value);
		initParams();
	}
	public MapMonster(FileInputEx data) throws IOException
	{
		loadFromStream(data);
	}
	
	private void initParams()
	{
		for(int cx=1;cx<5;cx++)
		{
			name=params.getValue(cx+"monsterDef");
			monsterDef[cx-1]=MyImage.monstersDef.get(name);
			// A level above 0 on a resolved slot is set as LEVEL on that definition's params.
			if(monsterDef[cx-1]!=null&&params.getValueInt(cx+"level",0)>0) monsterDef[cx-1].params.setValue("LEVEL",params.getValue(cx+"level"));
			found=(monsterDef[cx-1]!=null)||found;
		}
		if(!found) MyImage.message("Monster def "+name+" doesn't found !",2);
		fx=params.getValueInt("x",0);
		fy=params.getValueInt("y",0);
		// Bounds are inclusive: x=3 with sizeX=2 covers columns 3 to 5.
		tx=params.getValueInt("sizeX",0)+fx;
		ty=params.getValueInt("sizeY",0)+fy;
	}
	public boolean addEvent(String ne,LangRun.ComLayer layer)
	{
		if(this.events.hasValue(ne))
		{
			layer.add(name+" "+ne,this.events.getValue(ne),this);
			return true;
		}
		else return false;
	}
	boolean isIn(int x,int y)
	{
		return found && x>=fx && y>=fy && x<=tx && y<=ty;
	}
	public void loadFromStream(FileInputEx data) throws IOException
	{
		params.loadFromStream(data);
		events.loadFromStream(data);
		initParams();
	}
	public void saveToStream(FileOutputEx data) throws IOException
	{
		params.saveToStream(data);
		events.saveToStream(data);
	}

	public Beeing generateBeeing(int line)
	{
		if(line>=0&&line<monsterDef.length&&monsterDef[line]!=null)
		{ 
			Beeing m=monsterDef[line].generateBeeing(null);
			// Tags the being with the 0-based slot it came from.
			m.line=line;
			return m;
		}
		else return null;
	}
	public int getCount(int line)
	{
		if(line>=0&&line<monsterDef.length&&monsterDef[line]!=null)
		{ 
			int r=params.getValueInt((line+1)+"count",-1);
			if(r<0) r=monsterDef[line].getCount();
			return r;
		}
		else return 0;
	}
}
