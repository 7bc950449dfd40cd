/*
 * Records the words a player has come across, each with a flag marking it unread or flat. The list
 * is saved as a count followed by each word and its flag byte, and loading replaces the current
 * contents. add trims the word and refuses empty words, words ending in '#', and words already
 * present regardless of case. getPlainWord drops everything up to the first '#' when that '#' is
 * not at the start, so "npc#ring" gives "ring".
 */
package lorbetia.system;

import lorbetia.io.FileInputEx;
import lorbetia.io.FileOutputEx;
import lorbetia.io.Saver;

import java.io.IOException;
import java.util.ArrayList;

public class KnownWords extends Saver{
public static byte flFlat=0;
public static byte flUnreaded=1;

 public class Word{
   public String word;
   public byte flag;// 0=flat,1=unreaded
   Word(String word_){
     word=word_;
     flag=flUnreaded;
   }

   public String getPlainWord(){
       if(word.indexOf("#")>0)return word.substring(word.indexOf("#")+1);
       else return word;
   }

   Word(FileInputEx s) throws IOException{
     loadFromStream(s);
   }

   public void loadFromStream(FileInputEx s) throws IOException{
      word=s.readString();
      flag=(byte)s.readByte();
   }

   public void saveToStr(FileOutputEx d) throws IOException{
     d.writeString(word);
     d.writeByte(flag);
   }
 };

 ArrayList knownWords=new ArrayList(); //(Word)

 public KnownWords(){
  super("KnownWords");
 }

 public void loadFromStream(FileInputEx s) throws IOException{
  knownWords.clear();
  int c1=s.readInt();
  for(int ci=0;ci<c1;ci++){
    knownWords.add(new Word(s));
  }
 }

 public void saveToStream(FileOutputEx d) throws IOException{
   d.writeInt(knownWords.size());
   for(int ci=0;ci<knownWords.size();ci++){
     ((Word)knownWords.get(ci)).saveToStr(d);
   }
 }

 /**
  * A linear search comparing trimmed, lowercased text; it returns null when nothing matches.
  */
 public Word get(String word){
  word=word.trim().toLowerCase();
  for(int ci=0;ci<knownWords.size();ci++){
    if(((Word)knownWords.get(ci)).word
       .trim()
       .toLowerCase()
       .equals(word))

       return (Word)knownWords.get(ci);
  }
  return null;
 }

 public Word get(int pos){
     return (Word)knownWords.get(pos);
 }

 public int size(){
     return knownWords.size();
 }

 /**
  * Returns true only when the word was added, and a new word starts as unread.
  */
 public boolean add(String word_){
  word_=word_.trim();

  if(
     get(word_)==null
     &&word_.length()!=0
     &&!word_.endsWith("#")){
       knownWords.add(new Word(word_));
       return true;
  }else{
     return false;
  }
 }

 public void clear(){
   knownWords.clear();
 }
}
