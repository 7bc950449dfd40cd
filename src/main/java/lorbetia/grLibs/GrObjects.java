/*
 * An object definition whose images are indexed by depth and facing. Each image comes from a param
 * such as imageNorth0, else from the facing's image param, else from image, else from f1.gif. That
 * source is flagged ^depth and scaled by the front width at that depth against depth 0.
 */
package lorbetia.grLibs;

import lorbetia.MyImage;
import lorbetia.View;
import lorbetia.io.FileInputEx;

import java.awt.Graphics2D;
import java.io.IOException;

public class GrObjects extends GrBasic {


    private static String[] dirNames={"North","East","South","West"};
	public GrImage[][] images;

    
    public GrObjects(String name, FileInputEx file) throws IOException {
		super(name,file,11);
    }

    public void clearImages() {
    	super.clearImages();
		if(images!=null)
			for (int a=0;a<images.length;a++) {
				for (int b=0;b<images[a].length;b++) {
					removeFromCache(images[a][b]);
					images[a][b]=null;
				}
			}
    }
    
    private void initImageDir(int dir) {
		int s0=MyImage.getWidthFront(0);
		String d1=params.getValue("image"+dirNames[dir],params.getValue("image","f1.gif"));
    	for (int s1=0;s1<View.spaceVisibleY;s1++) {
    		String ending="^"+s1;
    		images[s1][dir]=getImage("image"+dirNames[dir]+s1,addFlag(d1,ending),MyImage.getWidthFront(s1),s0);
    	}
    }
    
    public void initImages() {	
		if (sameDark()) return;
		// Rows from spaceVisibleY up to spaceSizeY stay null, and drawImage draws nothing for
		// them.
		images=new GrImage[View.spaceSizeY][4];
		initImageDir(0);		
		initImageDir(1);
		initImageDir(2);
		initImageDir(3);
    }

    public void initDeep() {
    	mapDeep=8;    	
    }
    
    public String getPath() {
    	// An empty imageDir yields a double slash in the path.
    	return "images/objects/"+params.getValue("imageDir","")+"/";
    }
    
	public void drawImage(Graphics2D gd, int x, int y, int depth, int dir)  {
		// dir runs from 0 to 3, in the order of dirNames.
		GrImage img=images[depth][dir];
		if (img!=null) { 
			img.draw(gd,x,y);
		}		
	}
}
