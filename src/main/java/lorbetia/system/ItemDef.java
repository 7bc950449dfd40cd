/*
 * Holds one item definition: its name, caption, main parameter set and event set, plus fields
 * derived from the parameters (kind, category, weight, mods, icon images and screen image).
 * Loading from a stream reads the name, parameters and events, then calls recalc to turn the
 * parameters into those fields. setParent links the parameters and events to another definition,
 * and recalc must run again afterwards for inherited values to reach the derived fields;
 * ItemsList.setParents does that. The static tables are indexed by kind (0 to 16) and are shared
 * by every definition.
 */
package lorbetia.system;

import lorbetia.MyImage;
import lorbetia.grLibs.ItemScreenImage;
import lorbetia.grLibs.ItemsImages;
import lorbetia.grLibs.ItemsScreenImages;
import lorbetia.io.FileInputEx;
import lorbetia.io.FileOutputEx;
import lorbetia.io.Params;

import java.awt.Image;
import java.io.IOException;

public class ItemDef{
  public static ItemsImages itemsImages=new ItemsImages();
  public static ItemsScreenImages itemsScreenImages=new ItemsScreenImages();
  public static String[] resistName={"Magic","Fire","Wind","Earth","Cold",
    "Poison","Life","Light","Death","Poison","Paralyze","Hypnotism"};
  public static String[] addAtckName={"Stone","Crytical hit","K.O.","Drain Life","Poison","Paralyse","Sleep"};
  public static String[] typeName={"Weapon for right hand","Weapon for one hand","Weapon for two hands","Missile",
                                   "Shooting weapon","Shield","Armor of Head","Armor of Chest","Armor of Arms","Armor of Legs",
                                    "Armor of Foots","Necklace","Cloak","Item","Item","Item","Food"};
  public static String[] unknownName={"Weapon","Weapon","Weapon","Missile",
                                   "Shooting","Shield","Armor","Armor","Armor","Armor",
                                    "Armor","Item","Body cover","Item","Item","Item","Food"};

  /**
   * Each character's position is a kind number, so the 17 letters line up with the ik constants
   * and with the 17 entries of typeName, unknownName and defScreenImage.
   */
  public static String validKinds="rotmsphcalfnkieqg";
  public static int ikRightHand=0;
  public static int ikOneHand=1;
  public static int ikTwoHands=2;
  public static int ikMunition=3;
  public static int ikShoot=4;
  public static int ikProtect=5;

  public static int ikHead=6;
  public static int ikChest=7;
  public static int ikArms=8;
  public static int ikLegs=9;
  public static int ikFoots=10;
  public static int ikNeck=11;
  public static int ikRobe=12;

  public static int ikItem=13;
  public static int ikExtra=14;
  public static int ikEquipment=15;  
  public static int ikFood=16;

  /**
   * A leading '*' is replaced in recalc by "weapons/" plus the lowercased skill. For example, kind
   * 3 with skill "Sword" gives "weapons/swordMun.gif"; names without '*' are looked up under
   * "default/".
   */
  public static String[] defScreenImage=
      {"*.gif","*.gif","*.gif","*Mun.gif","*.gif","shield.gif",
      "head.gif","chest.gif","arms.gif","legs.gif","foots.gif",
      "neck.gif","robe.gif","item.gif","item.gif","item.gif","food.gif"};

  /**
   * The letter's position is the category number, matching catNames and the ic constants.
   */
  public static String validCategories="waqc";
  public static String[] catNames={"Weapons","Armors","Equipment","Others"};

  public static int icWeapon=0;
  public static int icArmor=1;
  public static int icEquipment=2;
public static int icCommon=3;

  public String name;
  public String caption;

  public Params params=new Params(true);//hlavni parametry
  public Params events=new Params();
  private char type;
  public int kind;
public int category;
 public int weight;
  public String mods;

  public Image image;
  public Image imageDmg;
  public ItemScreenImage screenImage;

  public boolean parentSet=false;

  /**
   * The kind is the position of typ_ in validKinds, or -1 when the character is not listed there.
   */
  public ItemDef(String nm_,String img_,char typ_) {
    name=nm_;
    caption=MyImage.getName(nm_);
    image=setImage(img_,itemsImages);
    type=typ_;
    kind=validKinds.indexOf(typ_);
  }

  public ItemDef(FileInputEx stream,String nm) throws IOException{
    loadFromStream(stream,nm);
  }

  /**
   * A 4-character ".gif" or ".png" suffix is removed in any case, so "Sword.PNG" is looked up as
   * "Sword". Lookup only happens when MyImage.testing is 0; otherwise the result is null. A
   * missing image with a non-blank name is reported at level 2.
   */
  public Image setImage(String imgName, ItemsImages itImgs){
    Image img=null;
    if(imgName.toUpperCase().endsWith(".GIF")||imgName.toUpperCase().endsWith(".PNG"))
      imgName=imgName.substring(0,imgName.length()-4);
    if(MyImage.testing==0){
        if(imgName=="") img=itImgs.getImage("none");else
        img=itImgs.getImage(imgName);
        if(img==null&&imgName!=null&&imgName.trim().length()>0)
           MyImage.message("Missing item "+name+" image "+imgName,2);
    }
    return img;
  }

  /**
   * Derives fields in a fixed order: kind first, because the category fallback and the default
   * screen image both index by it. A missing "kind" gives "I", whose lowercase 'i' sits at
   * position 13 (ikItem). RECLEVEL is stored only when absent, as level*11-8 capped at 80; for
   * example, level 5 gives 47 and level 8 gives 80.
   */
  void recalc(){
      weight=params.getValueInt("weight",10);
    mods=params.getValue("mods","");
//int kind
    String kndS=params.getValue("kind","I");
    kind=ikItem;
    if(kndS!=null&&kndS.length()>0){
      type=kndS.toLowerCase().charAt(0);
      kind=validKinds.indexOf(type);
    }
//category
    category=-1;

    if(params.hasValue("category"))
         category=validCategories.indexOf(params.getValue("category").charAt(0));


    // An absent or unlisted category letter ends up here. Kinds 0-5 become weapons, 6-12 armor, 15
    // and 16 equipment, and 13 and 14 common.
    if(category==-1){
    // No explicit category: it follows the kind.

    if(kind<=ikProtect) category=icWeapon;else
    if(kind<=ikRobe) category=icArmor;else
    if(kind==ikEquipment) category=icEquipment;else
    if(kind==ikFood) category=icEquipment;else category=icCommon;
    }

    //vypocet implicitniho stupne rozeznani
    params.setValueIfNew("RECLEVEL",(Math.min(80,params.getValueInt("level")*11-8))+"");

    String defName=defScreenImage[kind];
    if(defName.charAt(0)=='*'){
      defName="weapons/"+
          params.getValue("skill").toLowerCase()+
          defName.substring(1);
    }else defName="default/"+defName;
    screenImage=itemsScreenImages.getImage(
      params.getValue("screenImage",defName));
    // If neither the named nor the default screen image exists, "none.gif" is used.
    if(screenImage==null)
      screenImage=itemsScreenImages.getImage("none.gif");


    // With no icon the blank name is looked up as "none".
    image=setImage(params.getValue("icon",""),itemsImages);
    imageDmg=setImage(params.getValue("iconDmg"),itemsImages);
  }

  /**
   * parentSet is set even when parent is null; ItemsList.setParents uses the flag to treat this
   * definition as a resolved ancestor.
   */
  public void setParent(ItemDef parent){
    parentSet=true;
    if(parent!=null){
      params.setFromParent(parent.params);
      events.parent=parent.events;
    }
  }

  /**
   * Writes the name, parameters and events in the order loadFromStream reads them when called
   * without a name.
   */
  public void saveToStream(FileOutputEx stream) throws IOException{
    stream.writeTextString(name);
    params.saveToStream(stream);
    events.saveToStream(stream);
  }

  public void loadFromStream(FileInputEx stream) throws IOException{
    loadFromStream(stream,null);
  }
  /**
   * When nm is given, the name is not read from the stream, because ItemsList has already read it.
   * recalc here runs before any parent is linked.
   */
  public void loadFromStream(FileInputEx stream,String nm) throws IOException{
      if(nm==null) name=stream.readTextString();
      else name=nm;
      caption=MyImage.getName(name);
      params.loadFromStream(stream);
      events.loadFromStream(stream);
      MyImage.message("loaded item "+name,0);
      recalc();
  }

/**
 * A null or empty code is ignored, so an existing event of that type is kept.
 */
void addEvent(String typ,String code){
 if(code!=null&&code.length()>0) events.put(typ,code);
}

    String getMods(){
        return mods;
    }

}
