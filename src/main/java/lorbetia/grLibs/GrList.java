/*
 * Keeps graphic definitions by name, building each one from the stream with the class chosen by
 * mode: 0 walls, 1 floors, 2 ceilings, anything else objects.
 */
package lorbetia.grLibs;

import lorbetia.MyImage;
import lorbetia.io.FileInputEx;
import lorbetia.io.FileOutputEx;
import lorbetia.io.Params;
import lorbetia.io.Saver;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

public class GrList extends Saver{
	public int mode;
	public Hashtable data=new Hashtable();	
		
	public void clear() {
		data.clear();
	}

	public void clearImages() {
		for (Enumeration e=data.keys();e.hasMoreElements();) {
			String key=(String)e.nextElement();			
			((GrBasic)data.get(key)).clearImages();
		}
	}

	public GrList(int m) {
		super("internall object definition");
		mode=m;
	}
	public void loadFromStream(FileInputEx file) throws IOException {
		String name=Params.trimCRLF(file.readTextString());
		// Reading stops at a null or empty name, or when a non-binary stream has nothing left; a
		// repeated name replaces the earlier definition.
		while (!(name==null || (name.length()==0)) && (file.available()>0 || file.binary)) {
    		GrBasic in=null;
    		if (mode==0) in=new GrWalls(name,file);
    			else if (mode==1) in=new GrFloor(name,file,true);
    			else if (mode==2) in=new GrFloor(name,file,false);
    			else in=new GrObjects(name, file);
    		data.put(name,in);
			name=Params.trimCRLF(file.readTextString());
		}
	}	

	/**
	 * Images are loaded by initImages, which returns early while the dark settings stay the same.
	 */
	public GrBasic getInitedBasic(String name) {
		GrBasic res=getBasic(name);
		if (res!=null) res.initImages();
		return res; 
	}
	
	public GrBasic getBasic(String name)  {
		GrBasic res=(GrBasic)data.get(name);
		// An empty name returns null without a message.
		if (res==null && name.length()>0) MyImage.message("Map object "+name+" not found!!",4);
		return res; 
	}

	public void saveToStream(FileOutputEx file) throws IOException {
	}

}
