/*
 * A wall definition with 3 map rows, front images per depth, and side images per depth and
 * sideways offset. initImages builds them scaled against depth 0 and sets the passability flags
 * and darkHeight. drawFront and drawSide draw them, and a missing right image falls back to the
 * left one mirrored.
 */
package lorbetia.grLibs;

import lorbetia.MyImage;
import lorbetia.View;
import lorbetia.io.FileInputEx;

import java.awt.Graphics2D;
import java.io.IOException;

public class GrWalls extends GrBasic {
	public GrImage[] images=new GrImage[4];
	public GrImage[][][] imagesb1=null;
	/**
	 * Static: filled once by the first initImages of any wall and shared by all, giving the
	 * mirroring width used by drawSide.
	 */
	public static int[][] width=null;
	public boolean canGoThrough,canSeeThrough;
	public int darkHeight=0;
	public static int leftDeep=4;
	
	public void clearImages() {
		super.clearImages();
		if (images!=null) {		
			for (int i=0;i<images.length;i++) {			
				removeFromCache(images[i]);
				images[i]=null;
			}
		}
		if (imagesb1!=null) {		
			for (int i=0;i<imagesb1.length;i++) {
				for (int a=0;a<imagesb1[i].length;a++) {
					for (int b=0;b<imagesb1[i][a].length;b++) {
						removeFromCache(imagesb1[i][a][b]);
						imagesb1[i][a][b]=null;
					}
				}
			}
		}
	}

	public GrWalls(String name, FileInputEx file) throws IOException {
		super(name,file,3);
		
    }

    public void initImages() {
		if (sameDark()) return;
		String wd=params.getValue("imageFront","f1.gif");		
		String sd=params.getValue("imageLeft","s0.gif");
		String sdr=params.getValue("imageRight",addFlag(sd,"M"));
		boolean free=params.getValueBool("deformX",true);
		images=new GrImage[View.spaceSizeY];
		imagesb1=new GrImage[2][View.spaceSizeY][leftDeep];
		int s0=MyImage.getWidthFront(0);

		for (int s1=0;s1<View.spaceVisibleY;s1++) {			
			String ending="^"+s1;
    		images[s1]=getImage("imageFront"+(s1+1),addFlag(wd,ending),MyImage.getWidthFront(s1),s0);
		}
		if(width==null) {
			width=new int[View.spaceSizeY][leftDeep];
			for (int s1=0;s1<View.spaceVisibleY;s1++) {
				for (int s2=0;s2<leftDeep;s2++) {
						width[s1][s2]=MyImage.getWidthRight(s1,s2);
				}
			}
		}	
		int s3=MyImage.getWidthRight(0,0);
		int s4=MyImage.getHeightRight(0,0);
		// True when imageRight is unset or equal to imageLeft; then no right images are built.
		boolean sameRight=(params.getValue("imageRight",sd).equals(sd));
    	for (int s1=0;s1<View.spaceVisibleY;s1++) {
			for (int s2=0;s2<leftDeep;s2++) {
				// Side images exist only where that View.space cell has entry 0 above 1; other
				// slots stay null.
				if (View.space[1+s1][View.spaceMiddle-s2][0]>1) {
					String ending="<"+s1;
					if (free) ending+=s2; else ending+="0";
		    		imagesb1[0][s1][s2]=getImage("imageLeft"+s1+s2,addFlag(sd,ending),MyImage.getWidthRight(s1,s2),s3,MyImage.getHeightRight(s1,s2),s4);
					if (!sameRight) imagesb1[1][s1][s2]=getImage("imageRight"+s1+s2,addFlag(sdr,ending),MyImage.getWidthRight(s1,s2),s3,MyImage.getHeightRight(s1,s2),s4);
		    	}
			}
		}
		canGoThrough=(params.getValueBool("canGoThr",true) || MyImage.freewalk);
		// canSeeThrough defaults to the raw canGoThr param, so freewalk does not affect it.
		canSeeThrough=params.getValueBool("canSeeThr",params.getValueBool("canGoThr",true));
		int dY=0;
		if (images[0].dPos!=null) dY-=images[0].dPos.y;
		// Integer scaling of the front offset: a dPos.y of -20, shadowHeightMlt 100 and a cell
		// value of 200 give dY 20, then 10.
		dY=(dY*View.shadowHeightMlt)/View.space[1][View.spaceMiddle][3];
		if (images[0].image.getWidth(null)<100 || !free) dY=0;
		// A darkHeight param overrides the derived value, and the result is never below
		// -shadowHeightMlt.
		darkHeight=Math.max(-View.shadowHeightMlt,params.getValueInt("darkHeight",dY)); 		
	}

	public String getPath() {		
    	return "images/walls/"+params.getValue("imageDir","")+"/";
    }
		
	public void drawFront(Graphics2D gd, int x, int y, int depth)  {
		GrImage img=images[depth];
		if (img!=null) {
			img.draw(gd,x,y);
		}
	}

	public void drawSide(Graphics2D gd, int x, int y, int depth, int side, int kind)  {
		// Offsets on either side share images; offsets of leftDeep or more draw nothing.
		side=Math.abs(side);
		if (side>=leftDeep) return;
		GrImage img=imagesb1[kind][depth][side];
		// without an own image for this side, the left one is drawn mirrored
		if (img==null) {
			img=imagesb1[0][depth][side];
			if(img!=null) {
				img.draw(gd,x,y,width[depth][side],kind==1);
			}
		} else img.draw(gd,x,y);
	}
}
