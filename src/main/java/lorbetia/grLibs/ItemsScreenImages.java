/*
 * Caches item-screen images under an upper-cased name, loading each on first request from the main
 * image directory and, failing that, from the game directory given to setGameDir. rerender calls
 * doRender on every cached image in load order, and clear drops both the map and the list so later
 * requests load again.
 */
package lorbetia.grLibs;

import lorbetia.MyImage;

import java.awt.Image;
import java.util.ArrayList;
import java.util.Hashtable;

public class ItemsScreenImages{
   Hashtable listByName = new Hashtable();
   ArrayList list = new ArrayList();
   String dirMain = "data/images/itemsScreen";
   String dirGame = "";

   public ItemsScreenImages(){}
   public void setGameDir(String dir){
      dirGame = dir;
   }
   public ItemScreenImage getImage(String name){
      // The lookup key is upper-cased, so "Sword.png" and "SWORD.PNG" share one entry, but the
      // file is loaded with the name exactly as given.
      ItemScreenImage item = (ItemScreenImage) listByName.get(name.toUpperCase());
      if(item != null) return item;
      Image image = MyImage.loadImage(dirMain+"/"+name);
      // A zero-width result is treated like a failed load, and only then is the game directory
      // tried.
      if(image == null || image.getWidth(null) == 0)
         image = MyImage.loadImage(dirGame+"/"+name);
      if(image == null || image.getWidth(null) == 0) return null;
      item = new ItemScreenImage(name, image);
      listByName.put(name.toUpperCase(), item);
      list.add(item);
      return item;
   }
   public void rerender(){
      for(int ci = 0; ci < list.size(); ci++){
         ItemScreenImage item = (ItemScreenImage) list.get(ci);
         item.doRender();
      }
   }
   public void clear(){
      listByName = new Hashtable();
      list = new ArrayList();
   }
}
