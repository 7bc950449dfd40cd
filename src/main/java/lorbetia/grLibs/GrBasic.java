/*
 * Base for loaded graphic definitions. The constructor reads mapDeep text lines of base-36 digits
 * into map, then reads the params and events sections from the same stream. Subclasses supply
 * getPath and initImages, and getImage joins that path with a param value to build a GrImage.
 * GrImage fetches its picture through a static cache keyed by name and the current MyImage dark
 * settings. sameDark lets initImages skip work until those settings change.
 */
package lorbetia.grLibs;

import lorbetia.MyImage;
import lorbetia.io.FileInputEx;
import lorbetia.io.Params;
import lorbetia.system.Map;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

public abstract class GrBasic {
	public String name;
	public Params events = new Params();

	public Params params = new Params();
	/**
	 * One row per map level, 11 entries each; an entry is 0 to 35, or -1 for a character outside
	 * digits.
	 */
	public byte[][] map;
	public int mapDeep;

	public static String digits = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
	/**
	 * Set by initSurroundingWall to the 1-based position of the wall in the map's graphicsWalls; 0
	 * means none.
	 */
	public int surroundig=0;	

	public static String lastName=null;
	public static Image lastImage=null;
	public int lastDark=-1, lastDarkColor=-1;

	
	/**
	 * An image plus an optional drawing offset, built from a spec of the form name|flags,x,y.
	 */
	public class GrImage {
		public Image image=null;
		public Point dPos=null;
		
		public GrImage(String from) {
			init(from,1,1);
		}
		
		public GrImage(String from, int size, int baseSize) {
			init(from,size,baseSize);
		}
					
		public GrImage(String from, int width, int baseWidth, int height, int baseHeight) {
			init(from,width,baseWidth,height,baseHeight);
		}		

		public void init(String from, int size, int baseSize) {
			init(from,size,baseSize,size,baseSize);
		}
		
		public void init(String from, int width, int baseWidth, int height, int baseHeight) {
			double x=0,y=0;
			double decrX=(double)width/baseWidth;
			double decrY=(double)height/baseHeight;			
			// mirror is set by an F right after any comma; mirrorPre by an M anywhere after the
			// bar.
			boolean mirror=from.indexOf(",F")>=0;		
			boolean mirrorPre=false;
			if (from.indexOf("|")>=0) mirrorPre=(from.indexOf("M",from.indexOf("|"))>=0);
			
			// an "x,y" offset may follow the first comma; it is scaled unless the F flag is set
			int pos=from.indexOf(",");
			if (pos>=0) {
				String s=from.substring(pos+1);
				pos=s.indexOf(",");
				x=MyImage.strToInt(s.substring(0,pos));
				y=MyImage.strToInt(s.substring(pos+1));
				// The offset is scaled to this size. For example, width 200 and baseWidth 400 give
				// decrX 0.5, so an x of 30 becomes 15.
				if (!mirror && decrY>0) {					
					x=Math.round(x*decrX);
					y=Math.round(y*decrY);
				}
				// Only the part before the first comma is used from here on, so specs that differ
				// only in their offset share one cached image.
				from=from.substring(0,from.indexOf(","));
			}
			if (MyImage.paintDrat) {image=null;return;}
			
			// The key adds the current dark and darkColor, so one file is loaded and kept once per
			// dark setting.
			String afrom=from+"["+MyImage.dark+","+MyImage.darkColor+"]";							
			image=(Image)cache.get(afrom);
			if (image==null) {
				image=MyImage.dImage.getImage(from,true);
				cache.put(afrom,image);
			}
			int ww=image.getWidth(null);
						
			// A pre-mirrored image has its x offset measured from the right edge: width 200, x 10
			// and an image 50 wide give x 140.
			if (mirrorPre && !mirror) x=width-x-ww;
			if (x!=0 || y!=0) dPos=new Point((int)x,(int)y);
			lastName=from;
			lastImage=image;
		}

		public void draw(Graphics2D g, int x, int y) {
			draw(g,x,y,0,false);
		}
		public void draw(Graphics2D g, int x, int y, int w, boolean mirror) {
			int px=0;
			if (dPos!=null) {px=dPos.x;y+=dPos.y;};
			// Flips around the vertical line at x+w-px, so the image extends leftward from it;
			// undoing in reverse order restores the caller's transform.
			if (mirror) {
				g.translate(x+w-px,y);
				g.scale(-1,1);
				g.drawImage(image,0,0,null);
				g.scale(-1,1);
				g.translate(-(x+w-px),-y);
			}   	  
			else g.drawImage(image,x+px,y,null);
		}
		public boolean contains(Point p) {
			return contains(p.x,p.y);
		}
		public boolean contains(int x, int y) {
			if(image==null) return false;
			if (dPos!=null) {x-=dPos.x;y-=dPos.y;};
			if (x>=0 && y>=0 && x<=image.getWidth(null) && y<=image.getHeight(null)) return true;
			return false;
		}
		
	}
	
	
    /**
     * loadFromStream runs here, before any subclass field initialisers, so it can rely only on
     * fields of this class.
     */
    public GrBasic(String n, FileInputEx file, int d) throws IOException {
    	name=n;
    	mapDeep=d;
    	map=new byte[d][11];
    	loadFromStream(file);
    }
    
    public void loadFromStream(FileInputEx f) throws IOException {
    	MyImage.message("loading defs of "+name,0);
    	for (int i=0;i<mapDeep;i++) {
    		String s=f.readTextString();
        	// With fewer than 11 rows, one extra line is read and dropped first; every row line
        	// needs at least 12 characters.
        	if(mapDeep<11 && i==0) s=f.readTextString();    					
			for (int a=0;a<11;a++){
				// Characters 1 to 11 are read as base-36 digits. Character 0 is
				// ignored, and an unknown character yields -1.
				map[i][a]=(byte)digits.indexOf(s.substring(1+a,2+a));
			}
    	}
    	params.loadFromStream(f);
		events.loadFromStream(f);	
    }
    
    public void drawOnMap(java.awt.Graphics2D gr, int x, int y, int knd, int mapLevel) {
    	
    }

	public GrImage getImage(String name, String defVal) {
		return new GrImage(getPath()+params.getValue(name,defVal));
	}
	
	public GrImage getImage(String name, String defVal,int width,int baseWidth, int height, int baseHeight) {
		return new GrImage(getPath()+params.getValue(name,defVal),width,baseWidth,height,baseHeight);
	}

	public GrImage getImage(String name, String defVal,int width,int baseWidth) {
		return new GrImage(getPath()+params.getValue(name,defVal),width,baseWidth);
	}

	public abstract void initImages();
	public void clearImages() {
		lastDark=-1;
		lastDarkColor=-1;
	}

	public abstract String getPath();
	
	public int posInList(GrBasic[] list) {
		if(list!=null) {
			for (int a=0;a<list.length;a++) {
				if(list[a]==this) return a;
			}
			return -1;
		}
		return -1;
	}
	
	public String addFlag(String s, String add) {
		return addFlag(s,add,false);
	}
	
	/**
	 * The flag goes before the first comma, or at the end if there is none, with a bar prefixed
	 * when the spec has none. For example, f1.gif,3,4 with ^2 gives f1.gif|^2,3,4, and w.gif|M
	 * with ^1 gives w.gif|M^1. With begin set, it goes right after the bar.
	 */
	public String addFlag(String s, String add, boolean begin) {
		if (add==null || add.length()==0) return s;
		int a=s.indexOf(",");
		if (s.indexOf("|")>=0) {		
			if (begin) a=s.indexOf("|")+1;
		} else add="|"+add;		
		if(a==-1) a=s.length();
		s= s.substring(0,a)+add+s.substring(a);
		return s;
	}
	
	public static int indexOf(GrBasic[] s, String a) {
		if (s!=null) {
			for (int b=0;b<s.length;b++) {
				if (s[b].name.toUpperCase().equals(a.toUpperCase())) return b;
			}
			return -1;
		}
		return -1;
	}
		
	/**
	 * Returns true when the settings match the last call; otherwise records them and returns
	 * false.
	 */
	public boolean sameDark() {
		if(lastDarkColor==MyImage.darkColor && lastDark==MyImage.dark) return true;
		lastDark=MyImage.dark;
		lastDarkColor=MyImage.darkColor;
		return false;
	}
		
	public static Hashtable cache=new Hashtable();

	public static boolean removeFromCache(GrImage g) {
		if (g==null) return false;
		for(Enumeration e=cache.keys();e.hasMoreElements();) {
			String key=(String)e.nextElement();
			Image c=(Image)cache.get(key);
			if(c.equals(g.image)) {
				cache.remove(key);
				return true;
			}
		}
		return false;
	}
	public void initSurroundingWall(Map m) {
		String sw=params.getValue("surroundingWall","");
		if (sw.length()>0) {
			for (int b=0;b<m.graphicsWalls.length;b++) {
				if (m.graphicsWalls[b].name.equalsIgnoreCase(sw)) {
					surroundig=b+1;return;
				}
			}
			// A name not yet listed is added, and on success surroundig becomes the list length,
			// the 1-based position of its last entry.
			if (m.addWall(sw)) {
				surroundig=m.graphicsWalls.length;
			}
		}
	}
}
