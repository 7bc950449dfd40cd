/*
 * Keeps the player's automap of the current level: for each cell it records what was seen, reduced
 * by how well it was seen, and it draws the result. changeLevelTo saves the old level's map if it
 * changed, then loads or creates one for the new level. addToMap fills cells from the real Map
 * along the view direction, and recalcMin keeps minSel around every known cell. paint draws only
 * the cells inside that box.
 */
package lorbetia.system;

import lorbetia.MyImage;
import lorbetia.grLibs.GrBasic;
import lorbetia.grLibs.GrFloor;
import lorbetia.io.FileInputEx;
import lorbetia.io.FileOutputEx;
import lorbetia.io.Saver;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.io.IOException;
import java.util.ArrayList;

public class Mapping extends Saver
{
	/**
	 * Each map cell is mapHeight = 2*11 = 22 pixels square, drawn as 11 blocks of mapZoom pixels.
	 */
	public static int mapZoom=2,iHeight=11,mapHeight=mapZoom*iHeight;
	/**
	 * Palette indexed by the pixel values of floor, wall and object graphics; loadColors replaces
	 * it with a longer one.
	 */
	static Color mapColors[]={new Color(255,255,255,50),Color.black,new Color(128,0,0,255),
		new Color(0,128,0,255),new Color(128,128,0,255),new Color(0,0,128,255),new Color(128,0,128,255),
		new Color(0,128,128,255),new Color(128,128,128,255),new Color(192,192,192,255),
		new Color(255,0,0,255),new Color(0,255,0,255),new Color(255,255,0,255),new Color(0,0,255,255),
		new Color(255,0,255,255),new Color(0,255,255,255),new Color(255,255,255,255)};
	
	/**
	 * One row per direction: the side offset in units of 10*mapZoom pixels, the step along a
	 * strip, and the step between strips. Row 0 draws horizontal strips stacked downward.
	 */
	static byte oData[][]={{0,0,1,0,0,1},{1,0,0,1,-1,0},{0,1,1,0,0,-1},{0,0,0,1,1,0}};
	/**
	 * Indexed [x][y][slot]: slots 0 to 3 are walls, 4 the floor, 6 an object and 7 the object
	 * direction. 0 means unseen, and values from 120 up are markers. Other values are 1-based
	 * indexes into the level's graphics.
	 */
	public byte[][][] data=null; // Příznaky --jestly posuzna stěna
	int width,height; // Velikost mapy
	String name=null; // Jméno mapy
	public String title=null; // Jméno mapy
	ArrayList notes; // Poznámky

	boolean changed=false; // přidána poznámka, atp.
	
	public Rectangle minSel=new Rectangle(); // Nejmenší oblast vybrané části mapy

	/**
	 * Knowledge levels compared with knlvl in addToMap; below them, walls, objects or floors are
	 * stored only as markers.
	 */
	private static int ssWalls=10;
	private static int ssObjectCross=20;
	private static int ssColorWalls=30;
	private static int ssFloors=50;
	private static int ssObjectColor=60;
	
	public class MapNote
	{
		int x,y;
		String text;

		MapNote(int x,int y,String text)
		{
			this.x=x;
			this.y=y;
			this.text=text;
			// A new note marks the automap for saving.
			changed=true;
		}

		MapNote(FileInputEx st) throws IOException
		{ loadFromStream(st); }

		public void loadFromStream(FileInputEx st) throws IOException
		{ 
			x=st.readInt();
			y=st.readInt();
			text=st.readString();
		}

		public void saveToStream(FileOutputEx st) throws IOException
		{ 
			st.writeInt(x);
			st.writeInt(y);
			st.writeString(text);
		}
		public void paint(Graphics2D g)
		{                                           
			g.setColor(Color.black);
			g.drawString(text,x*mapZoom,y*mapZoom);
		}
	} 
	public Mapping()
	{
		super("Mapping");
	}
	public void clear()
	{
		name=null;
		data=null;
		changed=false;
		notes=new ArrayList();
	}
	public void save()
	{
		saveToFile(MyImage.tempSaveDir+name+".am");
	}	

	private String getName(String mn)
	{
		// Strips the directory and the extension, so maps/cave.map gives cave; the name needs a
		// dot after its last slash.
		if(mn==null) return "";

		String aname=mn;
		aname=aname.substring(aname.lastIndexOf("/")+1);
		aname=aname.substring(0,aname.lastIndexOf("."));
		return aname;
	}
	public void changeLevelTo(Map newMap)
	{
		// Saved under the old name, before name is replaced.
		if(name!=null&&changed) save();
		name=getName(newMap.name);
		if(loadFromFile(MyImage.tempSaveDir+name+".am")) convertTo(newMap);
		else init(newMap);
	}

	public void init(Map map)
	{
		data=initNew(map.sizeX,map.sizeY);
		width=map.sizeX;height=map.sizeY;
		notes=new ArrayList();
		name=getName(map.name);
		title=map.consts.getValue("name");
		changed=false;
	}
	
	public void convertTo(Map map)
	{
		if(width!=map.sizeX||height!=map.sizeY)
		{
			// Copies the overlapping corner. The per-cell arrays are shared rather than
			// duplicated, and new cells start unseen.
			byte my[][][]=initNew(map.sizeX,map.sizeY);
			for(int cx=0;cx<width&&cx<map.sizeX;cx++)
			for(int cy=0;cy<height&&cy<map.sizeY;cy++)
				my[cx][cy]=data[cx][cy];
			data=my;
			width=map.sizeX;height=map.sizeY;
		}
		recalcMin();
	}
	
	private byte [][][] initNew(int width,int height)
	{
		return new byte[width][height][8];
	}
	
	public void paintShadow(Graphics2D g,int xi,int yi,int dir,int cnt,int i)
	{
		// Draws cnt strips of iHeight squares; with cnt equal to iHeight and direction 0 this
		// fills the whole 22-pixel cell.
		g.setColor(new Color(0,0,0,i));
		for(int cy=0;cy<cnt;cy++)
		{
			for(int cx=0;cx<iHeight;cx++) g.fillRect(xi+oData[dir][2]*cx*mapZoom,yi+oData[dir][3]*cx*mapZoom,mapZoom,mapZoom);
			xi+=oData[dir][4]*mapZoom;
			yi+=oData[dir][5]*mapZoom;
		}		                                                                        
	}

	public void paintSide(Graphics2D g,int xi,int yi,int dir,GrBasic fl)
	{              
		for(int cy=0;cy<fl.mapDeep;cy++)
		{
			for(int cx=0;cx<iHeight;cx++) 
			{	 
			 	// Only positive palette indexes are drawn; zero leaves the pixel clear.
			 	if(fl.map[cy][cx]>0) 
				{
					if(fl.map[cy][cx]==-1) g.setColor(mapColors[0]);
					else g.setColor(mapColors[fl.map[cy][cx]]);
					g.fillRect(xi+oData[dir][2]*cx*mapZoom,yi+oData[dir][3]*cx*mapZoom,mapZoom,mapZoom);
				}	
			}
			xi+=oData[dir][4]*mapZoom;
			yi+=oData[dir][5]*mapZoom;
		}
	}
	public void paint(Graphics2D g,int startX,int startY,Rectangle maxSize)
	{
		if(title==null) title=name;
		// Centres the known box when it fits. Width 300 with minSel.width 9 gives (300-220)/2 = 40
		// pixels of margin; otherwise the max keeps a 1-pixel margin.
		int addx=maxSize.x+Math.max(1+startX*mapHeight,(startX*mapHeight)+((maxSize.width-((minSel.width+1)*mapHeight))/2));
		int addy=maxSize.y+Math.max(1+startY*mapHeight,(startY*mapHeight)+((maxSize.height-((minSel.height+1)*mapHeight))/2));
		
		for(int cx=minSel.x;cx<minSel.x+minSel.width;cx++)
		for(int cy=minSel.y;cy<minSel.y+minSel.height;cy++)
		{                                            
			int xi=(cx-minSel.x)*mapHeight+addx;
			// Rows are flipped so that a larger y is drawn higher; the top screen row is
			// minSel.y+minSel.height-1.
			int yi=(minSel.height+minSel.y-cy-1)*mapHeight+addy; 
    	if(data[cx][cy][4]>0) 
			{ 
				// 127 (alpha 60) is a floor recorded in the first addToMap call, and 126 (alpha
				// 30) is one met only farther along the view.
				if(data[cx][cy][4]==0x7f) paintShadow(g,xi,yi,0,iHeight,60); 
				else if(data[cx][cy][4]==0x7e) paintShadow(g,xi,yi,0,iHeight,30); 
				else 
				{
					// Other values index the level's floors from 1; a floor without paintOnMap
					// draws as a plain shadow.
					GrFloor fl=MyImage.view.map.graphicsFloor[data[cx][cy][4]-1]; 
					if(fl.paintOnMap) paintSide(g,xi,yi,0,fl); 
					else paintShadow(g,xi,yi,0,iHeight,60);
				}
			}
    	if(data[cx][cy][6]>0) 
			{
				int dir=data[cx][cy][7];
				if(data[cx][cy][6]==0x7f) 
					paintCross(g,xi,yi);
				else paintSide(g,xi+oData[dir][0]*10*mapZoom,yi+oData[dir][1]*10*mapZoom,dir,MyImage.view.map.graphicsObjects[data[cx][cy][6]-1]); 
			}
		}
		// Walls and the position arrow are drawn in a second pass, so they cover every floor and
		// object.
		for(int cx=minSel.x;cx<minSel.x+minSel.width;cx++)
		for(int cy=minSel.y;cy<minSel.y+minSel.height;cy++)                                              
		{
			int xi=(cx-minSel.x)*mapHeight+addx;
			int yi=(minSel.height+minSel.y-cy-1)*mapHeight+addy; 
			for(int cx2=0;cx2<4;cx2++)
			{
				int dir=Map.dirWall[cx2][2];
				int mpx=xi-oData[dir][4]*(mapZoom/2)+oData[dir][0]*(10*mapZoom);
				int mpy=yi-oData[dir][5]*(mapZoom/2)+oData[dir][1]*(10*mapZoom);
				{
					if(data[cx][cy][cx2]==0x7f) paintShadow(g,mpx,mpy,dir,1,80);
					else if(data[cx][cy][cx2]>0) paintSide(g,mpx,mpy,dir,MyImage.view.map.graphicsWalls[data[cx][cy][cx2]-1]);

					if(MyImage.view.posX==cx&&MyImage.view.posY==cy)
					{
						dir=MyImage.view.dir;
						// Four black copies shifted one pixel around a white one give the arrow an
						// outline.
						paintArrow(g,xi-1,yi,dir,Color.black);
						paintArrow(g,xi,yi-1,dir,Color.black);
						paintArrow(g,xi,yi+1,dir,Color.black);
						paintArrow(g,xi+1,yi,dir,Color.black);
						paintArrow(g,xi,yi,dir,Color.white);
					}
				}
			}
		}
		g.setClip(null);
	}
	public void paintCross(Graphics2D g,int xi,int yi)
	{
		xi+=3;yi+=3;
		g.setColor(Color.black);
		// With mapHeight 22, each diagonal runs 15 pixels, starting 3 pixels inside the cell.
		g.drawLine(xi,yi,xi+mapHeight-7,yi+mapHeight-7);
		g.drawLine(xi+mapHeight-7,yi,xi,yi+mapHeight-7);
	}
	public void paintArrow(Graphics2D g,int xi,int yi,int dir,Color c)
	{                                           
		dir=Map.dirWall[dir][2];
		g.setColor(c);
		int xS=3*mapZoom,yS=3*mapZoom;
		// All three lines start at one shared point and are scaled by 3*mapZoom = 6 pixels.
		xi=xi+4+xS;yi=yi+4+yS;
		g.drawLine(xi-xS*Map.dirCalc[dir][1],yi+yS*Map.dirCalc[dir][0],xi-xS*Map.dirCalc[dir][0],yi-yS*Map.dirCalc[dir][1]);
		g.drawLine(xi-xS*Map.dirCalc[dir][1],yi+yS*Map.dirCalc[dir][0],xi+xS*Map.dirCalc[dir][0],yi+yS*Map.dirCalc[dir][1]);
		g.drawLine(xi-xS*Map.dirCalc[dir][1],yi+yS*Map.dirCalc[dir][0],xi+xS*Map.dirCalc[dir][1],yi-yS*Map.dirCalc[dir][0]);
	}

	public void addToMap(Map realMap,int xi,int yi,int dir,int knlvl)
	{
		addToMap(realMap,xi,yi,dir,knlvl,true);
	}

	/**
	 * Records the cell at xi, yi and the facing walls of its four neighbours. It then follows dir
	 * through missing or see-through walls, losing 26 knowledge per step. For example, knlvl 80
	 * maps cells at 80, 54, 28 and 2, then stops because -24 is below 1.
	 */
	private void addToMap(Map realMap,int xi,int yi,int dir,int knlvl,boolean hl)	// Zda jde o první příchod
	{                                                                           
		if(data==null) return;                                               
		if(dir!=-1&&knlvl>=1&&realMap.isIn(xi,yi))
		{
			for(int cd=0;cd<8;cd++)
			{                               
				byte tp=0; // Zaznamenaná hodnota
				if(cd<7)
				{
					GrBasic bs=realMap.getSide(xi, yi,cd);
					// A side is copied exactly only when its mapLevel is no more than knlvl;
					// otherwise tp stays 0.
					if(bs!=null&& bs.params.getValueInt("mapLevel",0)<=knlvl)
						tp=realMap.data[xi][yi][cd];

					// Only cells that are unset or hold a marker from 120 up are reduced to
					// markers; a detailed record is replaced by tp as is.
					if(data[xi][yi][cd]>=120||data[xi][yi][cd]==0) 
					{
						// Floors get 127 in the first call; farther along they get 126, unless 127
						// is already stored.
						if(cd==4&&(tp==0||knlvl<ssFloors))
								tp=(!hl&&data[xi][yi][cd]!=127)?(byte)126:(byte)127;
						if(cd==5&&(tp==0||knlvl<ssFloors)) tp=127;
						// At knlvl 20 or less an unrecorded object stays unseen; up to 60 it is
						// stored as a cross.
						if(cd==6&&tp>0)
							if(knlvl<=ssObjectCross&&data[xi][yi][cd]==0)
								tp=0;
							else if(knlvl<=ssObjectColor) tp=127;
		
						// Below knlvl 30 walls become markers. Below 10 an unrecorded wall stays
						// unseen, and a see-through wall is always stored as 0.
						if(cd<4&&knlvl<ssColorWalls&&tp>0)
						{
							if(knlvl<ssWalls&&data[xi][yi][cd]==0||realMap.graphicsWalls[realMap.data[xi][yi][cd]-1].canSeeThrough) tp=0;
							else tp=127;
						}
					}
				}
				data[xi][yi][cd]=tp;
			}
			for(int cd=0;cd<4;cd++)
			{
				int tx=xi+Map.dirCalc[cd][1];
				int ty=yi+Map.dirCalc[cd][0];
				int td=cd;
				// A neighbour's wall is recorded only if this cell's stored wall on that side does
				// not block the view.
				if(realMap.isIn(tx,ty)) 
				if(data[xi][yi][Map.dirWall[2][cd]]==0||data[xi][yi][Map.dirWall[2][cd]]>=120||realMap.graphicsWalls[data[xi][yi][Map.dirWall[2][cd]]-1].canSeeThrough)
				{
					GrBasic bs=realMap.getSide(tx,ty,td);
					byte tp=0;
					if(bs!=null&& bs.params.getValueInt("mapLevel",0)<=knlvl)
						tp=realMap.data[tx][ty][td];

					if(cd<4&&knlvl<ssColorWalls&&tp>0&&(data[tx][ty][td]>=120||data[tx][ty][td]==0))
					{
						if(knlvl<ssWalls&&data[tx][ty][td]==0||realMap.graphicsWalls[realMap.data[tx][ty][td]-1].canSeeThrough) tp=0;
						else tp=127;
					}
					data[tx][ty][td]=tp;
					
					// Pohled pokračuje dál ve směru, pokud obě stěny jsou průhledné nebo chybí
					if(cd==dir&&(realMap.data[xi][yi][Map.dirWall[2][cd]]==0||realMap.graphicsWalls[realMap.data[xi][yi][Map.dirWall[2][cd]]-1].canSeeThrough)&&
					(realMap.data[tx][ty][td]==0||realMap.graphicsWalls[realMap.data[tx][ty][td]-1].canSeeThrough))
					
						addToMap(realMap,tx,ty,dir,knlvl-26,false);
				}
			}

			recalcMin();
			changed=true;
			return;
		}
	}
	
	public void saveToStream(FileOutputEx st) throws IOException
	{ 
		// Writes width, height and title, then 8 bytes per cell with x as the outer loop, then the
		// note count and the notes; loadFromStream reads the same order.
		st.writeInt(width);
		st.writeInt(height);
		st.writeString(title);
		for(int cx=0;cx<width;cx++)
			for(int cy=0;cy<height;cy++)
				st.write(data[cx][cy]);
		st.writeInt(notes.size());
		for(int i=0;i<notes.size();i++) ((MapNote)notes.get(i)).saveToStream(st);
		
		changed=false;
	}     

	public void loadFromStream(FileInputEx st) throws IOException
	{ 
		width=st.readInt();
		height=st.readInt();
		title=st.readString();
		data=initNew(width,height);
		for(int cx=0;cx<width;cx++)
		for(int cy=0;cy<height;cy++) st.read(data[cx][cy]);
		int n=st.readInt();
		notes=new ArrayList();
		for(int i=0;i<n;i++)
			notes.add(new MapNote(st));

		recalcMin();
		changed=false; 
	}
    
    public void recalcMin()
    {
    	// -1 means no known cell yet. During the scan, width and height hold the largest x and y,
    	// and they become sizes afterwards.
    	minSel.x=-1;
    	minSel.y=-1;
    	minSel.width=-1;
    	minSel.height=-1;
    	for(int cx=0;cx<width;cx++)
			for(int cy=0;cy<height;cy++)
			{
				boolean has=false;
				// Slot 7 is ignored, so a direction alone does not make a cell known.
				for(int ci=0;ci<7&&!has;ci++) has|=data[cx][cy][ci]!=0; 
				if(has)
				{
		    	if(minSel.x==-1)
		    	{
		    		minSel.x=cx;minSel.y=cy;
		    		minSel.width=cx;minSel.height=cy;
		    	}
		    	else
		    	{
		    		minSel.x=Math.min(minSel.x,cx);
		    		minSel.y=Math.min(minSel.y,cy);
		    		minSel.width=Math.max(minSel.width,cx);
		    		minSel.height=Math.max(minSel.height,cy);
	   			}
				}
   		}
   	if(minSel.width==-1)
   	{
    	// With no known cell the box is empty, so paint draws no cells.
    	minSel=new Rectangle();
   	}
  	else
    {
    	// Known cells at (2,3) and (5,4) give x 2, y 3, width 4 and height 2.
    	minSel.width=minSel.width-minSel.x+1;
	   	minSel.height=minSel.height-minSel.y+1;
   	}
    }

	public void loadColors(String fn)
	{
		//poslední barva - uklázná jako 3 číselné oddělené hodnoty 
		int i=17;
		// Keeps the 17 built-in colours and reads RGB triples into slots 17 to 39.
		Color ncolors[]=new Color[40];
		for(int x=0;x<i;x++) ncolors[x]=mapColors[x];

		try{
			FileInputEx f=new FileInputEx(fn);
			do
			{
				String r=f.readTextString();
				String g=f.readTextString();
				String b=f.readTextString();
				ncolors[i++]=new Color(MyImage.strToInt(r),MyImage.strToInt(g),MyImage.strToInt(b));
			}while(i<ncolors.length);
			f.close();
		}
		catch(IOException e)
		{
			MyImage.message("Error load map color settings from file "+fn,1);
		}
		// Installed whether or not the file was read to the end.
		mapColors=ncolors;
	}
}
