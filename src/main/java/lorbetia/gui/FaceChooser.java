/*
 * A modal framed layer for picking a face image from data/images/faces and editing a name. setPos
 * builds the OK and Cancel buttons, the name input and an image list filled with the .jpg, .png
 * and .gif files in that directory. getFace blocks in showModal and returns the selected file
 * name, or the old image when showModal returns false.
 */
package lorbetia.gui;

import lorbetia.MyImage;
import lorbetia.visual.ButtonGr;
import lorbetia.visual.FramedLayer;
import lorbetia.visual.InputGr;
import lorbetia.visual.ViewList;
import lorbetia.visual.Visual;

import java.awt.Rectangle;
import java.io.File;

public class FaceChooser extends FramedLayer{
   String textOk;
   String textCancel;

   String oldName;
   String oldImage;

   public ViewList list;

   public InputGr nameGr;


   public FaceChooser(Rectangle pos, String textOk, String textCancel, String oldImage, String oldName){
      super(MyImage.getName("Choose face"));

      this.textOk = textOk;
      this.textCancel = textCancel;

      this.oldImage = oldImage;
      this.oldName = oldName;

      setPos(pos);
   }
   public static void makeFacesList(ViewList list){
      list.imageDir = "data/images/faces/";
      list.paintNames = false;
      File file = new File(list.imageDir);
      // File.list returns null when the directory is missing, so the directory must exist.
      String arr[] = file.list();
      for(int i = 0; i < arr.length; i++){
	 // Upper-casing makes the extension test case-insensitive, so ".Png" matches. Each file name
	 // is added to the list as both its name and its value.
	 if(arr[i].toUpperCase().endsWith(".JPG") ||
	    arr[i].toUpperCase().endsWith(".PNG") ||
	    arr[i].toUpperCase().endsWith(".GIF")){
	    list.addItem(arr[i], arr[i], 0);
	 }
      }
      list.recount();
   }

   public void setPos(Rectangle pos){
      super.setPos(pos);
      // Controls are built only once textOk is set; while it is null, setPos only repositions the
      // layer.
      if(textOk == null) return;

      initControls();
      addBar(new ButtonGr(Visual.cmdOk, localPos.width-100, 10, 100, textOk, 10));
      addBar(new ButtonGr(Visual.cmdCancel, localPos.width-210, 10, 100, textCancel, 27));

      nameGr = new InputGr(localPos.x, 10, 200, oldName, 14); addBar(nameGr);

      // Rebuilds the list on each setPos with oldImage as the selection, and then refills it from
      // the faces directory.
      list = new ViewList("", localPos, oldImage);
      controls.add(list);

      makeFacesList(list);
   }

   public String getFace(){
      boolean b = showModal();
      if(b) return list.getSelectedName();
      else return oldImage;
   }
}
