/*
 * Registers item definitions under their trimmed, uppercased names and selects items by trade
 * criteria. loadFromStream reads name-prefixed definitions until it meets an empty or null name,
 * then setParents resolves parent links and recalculates each definition. generateList filters the
 * registered definitions by price, level, category, skill, race and profession.
 */
package lorbetia.system;

import lorbetia.MyImage;
import lorbetia.io.FileInputEx;
import lorbetia.io.Saver;

import java.awt.Image;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

public class ItemsList extends Saver{
  /**
   * The table is static, so constructing any ItemsList replaces the table seen by all instances.
   */
  private static Hashtable list;

  public ItemsList() {
    super("item's definition");
    init();
  }
  public ItemsList(String fn){
    super("item's definition");
    init();
    loadFromFile(fn);
  }
  private void init(){
    list = new Hashtable(100);
  }
  public void clear(){
    list.clear();
  }
  public Image getImage(String nm){
    ItemDef i=getItem(nm);
    if(i!=null) return i.image;
    else return null;
  }
  public ItemDef getItem(String nm){
    return ((ItemDef)list.get(nm.trim().toUpperCase()));
  }
  /**
   * A duplicate name is reported, and the new definition then replaces the old one.
   */
  public void add(ItemDef i){
    if(list.get(i.name.trim().toUpperCase())!=null)
      MyImage.message(i.name+" is duplicited!");
    list.put(i.name.trim().toUpperCase(),i);
  }
  public void loadFromStream(FileInputEx stream) throws IOException{
    String s=stream.readNotedTextString();
    while(s!=null&&s.length()!=0){
      add(new ItemDef(stream,s));
      s=stream.readNotedTextString();
    }
    setParents();
  }

  /**
   * Works in passes: an item is linked only once its parent has no parent of its own or is already
   * linked. A chain three deep therefore needs four passes, the last one linking nothing. Every
   * item is recalculated in each pass, so inherited values reach the derived fields. Items whose
   * parent is missing, or that sit in a cycle, stay unlinked. The "parent" value is used as the
   * key exactly as written.
   */
  public void setParents(){
    int addedCount;
    do{
      addedCount=0;
      Enumeration e=list.keys();
      while(e.hasMoreElements()){
        String name=(String)e.nextElement();
        ItemDef value=(ItemDef)list.get(name);
        if(value.params.hasValue("parent")&&!value.parentSet){
          ItemDef parent=(ItemDef)list.get(value.params.getValue("parent"));
          if(parent!=null&&(!parent.params.hasValue("parent")||parent.parentSet)){
            addedCount++;
            value.setParent(parent);
          }
        }
        value.recalc();
      }
    }while(addedCount>0);
  }

  /**
   * An empty list, empty value or "all" accepts. A value starting with '-' starts as accepted and
   * is rejected when any list entry occurs in it; otherwise it starts rejected and is accepted on
   * a match. For example, with list {"elf"}: "-elf" gives false, "human" false and "elf" true.
   */
  private boolean isListed(String[]list,String val){
    if(list==null||list.length==0||(list.length==1&&list[0].length()==0)
       ||val.length()==0)return true;
    if(val.equalsIgnoreCase("all")) return true;
    boolean neg=false;
    if(val.startsWith("-")){
        neg=true;
    }
    boolean res=neg;
    for(int ci=0;ci<list.length;ci++){
       if(list[ci].length()>0){
         if(val.indexOf(list[ci])>=0) res=!neg;
      }
    }
    return res;
  }

  /**
   * priceMax -1 means no price cap, and a level bound below 1 is ignored. kinds holds category
   * letters from validCategories, and skills is matched by substring. Items without a positive
   * price and level are never listed.
   */
  public ArrayList generateList(
    int priceMax,
    int levelMin,
    int levelMax,
    String kinds,
    String races,
    String profs,
    String skills){
    ArrayList out=new ArrayList();
    skills=skills.toLowerCase();
    kinds=kinds.toLowerCase();

    String[] profsL=MyImage.split(profs);

    String[] racesL=MyImage.split(races);


    Enumeration e=list.keys();
    while(e.hasMoreElements()){
      String s=(String)e.nextElement();
      ItemDef i=getItem(s);
      int price=i.params.getValueInt("price",-1);
      int level=i.params.getValueInt("level",0);
      String skill=i.params.getValue("skill").toLowerCase();
      char cat=ItemDef.validCategories.charAt(i.category);
      if(
        price>0&&level>0&&
        (levelMax<1||level<=levelMax)&&
        (levelMin<1||level>=levelMin)&&
        (priceMax==-1||priceMax>=price)&&
        (kinds.length()==0||
          kinds.indexOf(cat)>=0)&&
        (skills.length()==0||skill.length()==0||
          skills.indexOf(skill)>=0)&&
          isListed(racesL,i.params.getValue("race"))&&
          isListed(profsL,i.params.getValue("prof")))
           out.add(i);

    }
    return out;
  }
}
