/*
 * Holds a creature template read from a stream: a name, a params table and an events table.
 * setParents links each template's tables to its parent's tables. generateBeeingStatic builds or
 * completes a Beeing from a template: it inherits the tables, fills missing stats from LEVEL,
 * derives SP/HP and their maxima, magic points, skills and resistances, and creates items. Values
 * already set on the being are kept by setValueIfNew.
 */
package lorbetia.system;

import lorbetia.MyImage;
import lorbetia.io.FileInputEx;
import lorbetia.io.Params;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

public class BAtom 
{
    public String name;
    public Params params=new Params(true),events=new Params(false);
    public boolean parentSet=false;

    public BAtom(FileInputEx file,String name) throws IOException
    {
        loadFromStream(file,name);
        initParams();
    }

    private void initParams()
    {
    }

    public void loadFromStream(FileInputEx file,String name) throws IOException
    {
        this.name=name;
        params.loadFromStream(file);
        events.loadFromStream(file);
    }
    
    public Beeing generateBeeing(Beeing being)
    {
        return generateBeeingStatic(being,this);
    }

    public static Beeing generateBeeingStatic(Beeing being,BAtom who)
    {
        if(being==null) being=new Beeing("monster");
        
        if(being.params.hasValue("inventorySize"))
            being.inventory=new Inventory(being,Inventory.height+being.getParamInt("InventorySize"));
        
        // loadingState is forced true for the whole build and then restored, so a caller that was
        // already loading stays in that state.
        boolean wasLoading=being.loadingState;            
        being.loadingState=true;

        // The parent tables are attached before LEVEL and the stats are read, so values from the
        // template count as already set.
        if(who!=null) 
        {
            being.name=who.name;
            being.params.parent=who.params;
            being.events.parent=who.events;
        }
        
        int level=being.getParamInt("LEVEL",1);
            
        // Each base stat not yet set gets 8+level, so LEVEL 3 gives 11.
        for(int ci=0;ci<Beeing.param.length;ci++)
            being.params.setValueIfNew(Beeing.param[ci],(8+level)+"");

        // SP defaults to VIT*10 and HP to STR*5; at level 1 with stats of 9 this gives 90 and 45.
        // The maxima copy these values, and the current values are then clamped to 1..max.
        being.params.setValueIfNew("SP",(being.params.getValueInt("VIT")*10)+"");
        being.params.setValueIfNew("HP",(being.params.getValueInt("STR")*5)+"");
        being.params.setValueIfNew("SPM",being.params.getValue("SP"));
        being.params.setValueIfNew("HPM",being.params.getValue("HP"));
        being.params.setValueInt("SP",Math.max(1,Math.min(being.params.getValueInt("SPM"),being.params.getValueInt("SP"))));
        being.params.setValueInt("HP",Math.max(1,Math.min(being.params.getValueInt("HPM"),being.params.getValueInt("HP"))));
            
        int mp=being.params.getValueInt("MP",0);
        if(!being.params.hasValue("spell"))
        {
            for(int ci=0;ci<Spells.areas.length;ci++)
            {
                being.params.setValueIfNew("MP:"+Spells.areas[ci],mp+"");
                being.params.setValueIfNew("MP:"+Spells.areas[ci]+"M",mp+"");
            }
         }
        else
        {
            // Each area's MP is cost times spellCount times spellPower, but at least MP. For
            // example, cost 3, count 2, power 1 and MP 0 give 6. An unknown spell sets nothing.
            int cnt=being.getParamInt("spellCount",1)*being.getParamInt("spellPower",1);
            Spell sp=Spells.get(being.getParam("spell"));
            if(sp!=null)
            for(int ci=0;ci<Spells.areas.length;ci++)
            {
                String s="MP:"+Spells.areas[ci];
                int add=Math.max(mp,sp.cost[ci]*cnt);
                being.params.setValueIfNew(s,add+"");
                being.params.setValueIfNew(s+"M",add+"");
            }
        }

        being.params.setValueIfNew(Beeing.parts[0]+":ATF",being.params.getValue("ATF"));
        being.params.setValueIfNew(Beeing.parts[0]+":ATT",being.params.getValue("ATT"));
            
        // The default skill level is drawn once, so every skill without its own SKILL: value
        // shares it.
        int defSkillLevel=being.params.getValueInt("defSkillLevel",Beeing.rnd2((level+2)*8));
        for(int ci=0;ci<Beeing.skillsDef.length;ci++)
        {
            int val=being.params.getValueInt("SKILL:"+Beeing.skillsDef[ci][0],defSkillLevel);
            being.skills.setParam(Beeing.skillsDef[ci][0],val);
        }

        // The default resistance is (level-5)*2 and never below 0: level 8 gives 6, and level 5 or
        // lower gives 0.
        int resAll=being.getParamInt("RESIST:ALL",Math.max(0,(level-5)*2));
        for(int ci=0;ci<Beeing.resist.length;ci++)
        {
            being.params.setValueIfNew("RESIST:"+Beeing.resist[ci],resAll+"");
        }
            
        // Each body part gets its item in slot ci. The numbered entries item0, item1 and so on
        // then go into slot -1.
        for(int ci=0;ci<Beeing.parts.length;ci++) 
        {
            being.inventory.createItem(being.params.getValue(Beeing.parts[ci]+":ITEM"),ci);
        }
        for(int ci=0;ci<being.inventory.itemsCount;ci++) 
        {
            being.inventory.createItem(being.params.getValue("item"+ci),-1);
        }
            
        being.loadingState=wasLoading;
        return being;
    }

    void setParamsFromParent(BAtom parent)
    {
        params.parent=parent.params;
        events.parent=parent.events;
    }

    public void setParent(BAtom parent)
    {
        // parentSet becomes true even for a null parent, so setParents skips that template from
        // then on.
        if(parent!=null) setParamsFromParent(parent);
        parentSet=true;
    }

    // repeats until a pass links no further parents
    public static void setParents(Hashtable list)
    {
        // A template is linked only when its parent (looked up in upper case) exists and is either
        // a root or already linked, so chains resolve one level per pass. A template that is
        // skipped is reported by message in that pass.
        int addedCount;
        do
        {
            addedCount=0;
            for(Enumeration e=list.keys();e.hasMoreElements();) 
            {
                String name=(String)e.nextElement();
                BAtom value=(BAtom)list.get(name);
                if(!value.params.hasValue("parent")||value.parentSet) continue;
                BAtom parent=(BAtom)list.get(value.params.getValue("parent").toUpperCase());
                if(parent==null||(parent.params.hasValue("parent")&&!parent.parentSet)) 
                    MyImage.message("Parent "+value.params.getValue("parent")+" for monster "+name+" not found!",1);
                else
                { 
                    addedCount++;
                    value.setParent(parent);
                }
            }
        } while(addedCount>0);
    }
}
