/*
 * Maps lowercased keyword names to KeyWord entries, each holding a code string and, when the table
 * is built with groups, a Grp restricting which groups may use it. Lookups that miss fall back to
 * one parent table. exec returns quoted code as it stands, follows '@' references to other entries
 * for at most 100 hops, and runs any other code as a script in a new LangRun layer followed by
 * meeting.doneTell(), returning null.
 */
package lorbetia.system;

import lorbetia.MyImage;
import lorbetia.io.FileInputEx;
import lorbetia.io.Params;
import lorbetia.io.Saver;
import lorbetia.lang.LangRun;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;

public class KeyWords extends Saver{
 /**
  * Holds uppercased words parsed from comma-separated text. A "*" entry empties the list and stops
  * parsing, and an empty group matches anything.
  */
 public static class Grp extends ArrayList{
  final KeyWords owner;
  public Grp(KeyWords owner_,String init){
    owner=owner_;
    init(init);
  }
  public void init(String init){
    if(init!=null)
    while(init.length()>0){
      String t;
      if(init.indexOf(',')>=0){
        t=Params.trimCRLF(init.substring(0,init.indexOf(',')));
        init=init.substring(init.indexOf(',')+1);
      }else{
        t=init;
        init="";
      }
      if(t.equals("*")){
        clear();
        return;
      }
      if(t.length()>0)
      add(t.toUpperCase());
    }
  }

  /**
   * A leading '*' asks for a suffix match, and a later '*' asks for a prefix match up to it; for
   * example, "*SMITH" matches "BLACKSMITH". For "*AB*" the second rule wins, leaving a prefix
   * match on "AB".
   */
  public boolean has(String w){
    if(size()==0) return true;
    w=w.toUpperCase();
    int mode=0;
    if(w.indexOf('*')==0){mode=1;w=w.substring(1);}
    if(w.indexOf('*')>0){mode=2;w=w.substring(0,w.indexOf('*'));}
    for(int ci=0;ci<size();ci++){
       String wh=(String)get(ci);
       boolean res=false;
       if(mode==0)res=wh.equals(w);else
       if(mode==1)res=wh.endsWith(w);else
       if(mode==2)res=wh.startsWith(w);
       if(res) return true;
    }
    return false;
  }

  /**
   * Matches if any of the given words matches; a non-empty group rejects a null or empty list.
   */
  public boolean has(ArrayList wgo){
    if(size()==0) return true;
    if(wgo==null||wgo.size()==0) return false;
    for(int ci=0;ci<wgo.size();ci++){
      if(has((String)wgo.get(ci))) return true;
    }
    return false;
  }
 }


 public class KeyWord{
  String code;
  Grp grp;

  KeyWord(FileInputEx fs,boolean hasGrp) throws IOException{
    loadFromStream(fs,hasGrp);
  }

  public void loadFromStream(FileInputEx fs,boolean hasGrp) throws IOException{
    if(hasGrp) grp=new Grp(KeyWords.this,fs.readTextString());
    else grp=null;
    code=fs.readTextString().trim();
  }

  /**
   * An entry without a group is available to every caller.
   */
  public boolean isInGrp(ArrayList grps){
    if(grp==null) return true;
    return grp.has(grps);
  }

  public String exec(String def){
    return exec(0,def);
  }

  /**
   * A reference is looked up only in this table, using the text after '@' as written. def is
   * passed along only for the message shown when the 100-hop limit stops a loop.
   */
  public String exec(int refCounter,String def){
    if(refCounter>100){
      MyImage.message("To many "+"referencess in keyWords. Ending with "+def+" !");
      return null;
    }
    if(code.startsWith("\"")||code.startsWith("\'"))
    return code;
    else if(code.startsWith("@")){
      KeyWord k=(KeyWord)keyWords.get(code.substring(1));
      if(k==null){
      MyImage.message("Bad "+"reference in keyword" +" to "+code+" in "+code.substring(1));
      return null;
      }
      return k.exec(refCounter+1,code.substring(1));
    }else{

      // The script runs for its effect, so this branch gives the caller no text.
      LangRun.ComLayer layer=MyImage.run.newLayer();
      layer.add(
        "KeyWord."+"exec("+code.substring(1)+")",
          code,
          MyImage.meeting
        );
      layer.add("KeyWord","meeting.doneTell();",MyImage.meeting);
      layer.exec();
      return null;
    }

  }
 }

 Hashtable keyWords=new Hashtable();//(KeyWord)

 boolean hasGrp=false;

 public KeyWords(boolean hasG){
  super("KeyWords");
  hasGrp=hasG;
 }

 /**
  * Each entry is stored as its name, then the group line when hasGrp is set, then the code; an
  * empty name ends the list.
  */
 public void loadFromStream(FileInputEx fs) throws IOException{
  String nm=Params.trimCRLF(fs.readTextString());
  while(nm!=null&&nm.length()!=0){
   KeyWord kw=new KeyWord(fs,hasGrp);
   keyWords.put(nm.trim().toLowerCase(),kw);
   nm=Params.trimCRLF(fs.readTextString());
  }
 }

 /**
  * An empty grps string leaves g null, so a keyword with a non-empty group then reports false.
  */
 public boolean has(String name,String grps){
  if(name==null) return false;
  name=name.trim().toLowerCase();
  KeyWord k=(KeyWord)keyWords.get(name);
  if(k==null&&parent!=null) k=(KeyWord)(parent.keyWords.get(name));
  if(k==null) return false;
  Grp g=null;
  if(grps!=null&&grps.length()>0){
    g=new Grp(this,grps);
  }
  return k.isInGrp(g);
 }

 public KeyWord get(String name){
  if(name==null) return null;
  name=name.trim().toLowerCase();
  KeyWord kw=(KeyWord)keyWords.get(name);
  if(kw==null&&parent!=null) return (KeyWord)(parent.keyWords.get(name));
  return kw;
 }

 /**
  * Only this one parent level is consulted by has and get.
  */
 public KeyWords parent=null;

 public void clear(){
   keyWords.clear();
 }
}
