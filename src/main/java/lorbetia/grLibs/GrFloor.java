/*
 * A floor or ceiling definition with 11 map rows and four images. Each image comes from param
 * imageN, defaulting to param image plus a shadow flag: % for floors and ] for ceilings.
 */
package lorbetia.grLibs;

import lorbetia.io.FileInputEx;

import java.io.IOException;

public class GrFloor extends GrBasic {
	public GrImage[] image=new GrImage[4];
	public boolean floor=true;
	private String shadowFlag;
	public boolean paintOnMap=false; 	
	
	public void clearImages() {
		super.clearImages();
		// Dropping the cache entries makes the next load read the files again.
		for (int a=0;a<image.length;a++) {
			removeFromCache(image[a]);
			image[a]=null;
		}
	}
	
	public GrFloor(String name, FileInputEx file, boolean floor) throws IOException {
		super(name,file,11);
		this.floor=floor;
		if (floor) shadowFlag="%"; else shadowFlag="]";
	}
    
	public void initImages() {	
		if (sameDark()) return;
		paintOnMap=(params.getValueBool("paintOnMap",false));
		for(int a=0;a<image.length;a++) {
			image[a]=getImage("image"+a,addFlag(params.getValue("image"),shadowFlag));					
		}				
	}

	public String getPath() {
		if (floor) return "images/floors/";
		else return "images/ceilings/";
	}
}
