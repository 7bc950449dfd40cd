/*
 * Holds a map's spawn areas and picks the one that covers a tile. Lookups scan in list order and
 * return the first match, so where areas overlap, the earlier one wins. On a stream the list is a
 * count followed by each area's data.
 */
package lorbetia.system;

import lorbetia.MyImage;
import lorbetia.io.FileInputEx;
import lorbetia.io.FileOutputEx;

import java.io.IOException;
import java.util.ArrayList;

public class MapMonsters 
{
	public ArrayList list=new ArrayList();
	public MapMonster put(MapMonster location)
	{
		list.add(location);
		return location;
	}
	public void loadFromStream(FileInputEx data) throws IOException
	{
		// Appends to the areas already in the list instead of replacing them.
		int max=data.readInt();
  	while(max>0)
    {
      put(new MapMonster(data));
    	max--;
    }		
	}
	public void saveToStream(FileOutputEx data) throws IOException
	{
		data.writeInt(list.size());
  	for(int i=0;i<list.size();i++) ((MapMonster)list.get(i)).saveToStream(data);
	}
	public MapMonster trySpawn(int x,int y,boolean onlyRandom)
	{
		return spawn(x,y,onlyRandom,false);
	}
	public MapMonster get(String name)
	{
		for(int cx=0;cx<list.size();cx++)
		{
			MapMonster nx=(MapMonster)list.get(cx);
			// Matching is case-insensitive on the name param.
			if(nx.getValue("name","").equalsIgnoreCase(name)) return nx;
		}
		return null;
	}
	public MapMonster get(int x,int y,int cti)
	{
		int ct=0;
		for(int cx=0;cx<list.size();cx++)
		{
			MapMonster nx=(MapMonster)list.get(cx);
			if(nx.isIn(x,y))
			{
				// cti counts only the areas that contain the point, from 0.
				if(ct==cti) return nx;
				ct++;
			}
		}
		return null;
	}
	public MapMonster spawn(int x,int y,boolean onlyRandom,boolean langEvent)
	{
		if(MyImage.nofight) return null;
		int min=MyImage.view.persons.timerMin;
		int day=MyImage.view.persons.timerDay;
		for(int cx=0;cx<list.size();cx++)
		{
			MapMonster nx=(MapMonster)list.get(cx);
			// Times are absolute minutes, minute plus day times minInDay. A missing last spawn
			// defaults to -100.
			int spawnedTim=nx.params.getValueInt("lastSpawnOn",-100)+nx.params.getValueInt("lastSpawnOnDay",0)*MyImage.minInDay;
			int timN=nx.params.getValueInt("spawnMinTime",1)+min+day*MyImage.minInDay;
			if(nx.isIn(x,y))
			{
				int pr=nx.params.getValueInt("spawnProc",100);
				// Language events take only areas with spawnProc -1 and skip the time check.
				// Otherwise spawnProc 100 or more spawns unless onlyRandom is set, and lower
				// values spawn when the roll is below them, so 30 gives 30 in 100.
				if(langEvent)	{	if(pr==-1) return nx;	}
				else if(spawnedTim<=timN)
					if((pr>=100&&!onlyRandom)||(pr<100&&MyImage.rnd.nextInt(100)<pr)) return nx;
			}
		}
		return null;
	}
	public boolean remove(MapMonster location)
	{
		return list.remove(location);
	}
}
