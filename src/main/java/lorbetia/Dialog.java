package lorbetia;

import lorbetia.system.Main;
import lorbetia.visual.ButtonGr;
import lorbetia.visual.Buttons;
import lorbetia.visual.FramedLayer;
import lorbetia.visual.ListTextGr;
import lorbetia.visual.ScrollGr;
import lorbetia.visual.Visual;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.util.ArrayList;

public class Dialog extends FramedLayer{
	
	public class TextLine{
		String text;
		Color color;
		int align;
						
		public TextLine(String text,int align,Color color){
			this.text = text;
			this.align = align;
			this.color = color;
		}
		
		public void paint(Graphics2D where, int x, int y, int width){			
			where.setColor(color);
            String text = this.text;
            if (text.endsWith("\u0001"))
                    text = text.substring(0,text.length()-1);				
			if (align == 1) x += (width-where.getFontMetrics().stringWidth(text))/2;			
			if (align == 2) x += width-where.getFontMetrics().stringWidth(text);
			if (align == 3)
			{
				
				if (text.indexOf("#")>=0)
				{
					String s = text.substring(0,text.indexOf('#'));
					where.drawString(s + ":", x, y+10);
					x+= where.getFontMetrics().stringWidth(s)+10;
					where.setColor(Dialog.clDialogText);
					where.drawString(text.substring(text.indexOf("#")+1), x, y+10);
					return;
				}
				
				else
				{
				 where.setColor(clDialogText);
				 x+= 10;
				}
		    }					
			where.drawString(text,x,y+10);			
		}		
	}
	
	public boolean waiting = false;
	
	public ListTextGr choice;
	public ArrayList choiceLines = new ArrayList();
	public ArrayList choiceValues = new ArrayList();
	public static Color clDialogText = new Color(15,15,15);
	int choiceCnt=0;
	String  choiceCaption=null;
	
	public Rectangle textArea;
	public int viewLines, textBorder = 10, lineBorder = 4, scrollPos=0, added=0, bgMode=2, maxLinesCount=200,linesCount=0, selected=0;	
	public View view;
	public int resultWait = -1;
	ScrollGr scroller;
	
	public boolean centerVertical=false, hideScroller=false;
	public int clearTextMode=1;//0 - drop lines on page break, below 2 - clear on show, otherwise reformat on show
	
	public String lastChoiceValue;
	
	boolean wordMode=false;
	int oldMode=0, lineHeight=15;
	String iconName;
	Font font;

	TextLine[] lines=new TextLine[maxLinesCount];
	
	private boolean clearMode = false; // for displaying clear graphical text
	private int defAlign;
	/**
	 Constructor
	*/
	public Dialog(boolean clearMode){
		super("Dialog");
		this.clearMode = clearMode;
		if (clearMode) {
			setBorder(new Rectangle(5, 5, 5, 5));
			defAlign = 1;
			clearTextMode = 0;
			captionColor = Color.black;
			setPos(new Rectangle(0, MyImage.sizey, MyImage.sizex, MyImage.fsizey - MyImage.sizey));
		} else {
			defAlign = 0;
			setPos(new Rectangle(0,0,MyImage.sizex,MyImage.sizey+MyImage.sizeNavY-2));
		}
		centerVertical = clearMode;
		hideScroller = clearMode;
		paintCaptionDown = clearMode;		
	}
	
	public Dialog(){
		super(new Rectangle(0,0,MyImage.sizex,MyImage.sizey +MyImage.sizeNavY-2),"Dialog");		
	}
	
	public void setPos(Rectangle r) {		
		super.setPos(r);
		if (clearMode) {
			font = MyImage.panelFont;
			mainBg = MyImage.dImage.getImage("images/gui/panel.gif");
		} else font=  MyImage.panelFont;
		lineHeight = font.getSize()+2;
		super.setPos(r);
		if (iconName != null)
			caption = iconName;
		else caption = "";
		
		if (clearMode) inPos.height-=20;					
		textArea = new Rectangle(inPos);	
		textArea.grow(-3,-3);
		if (!clearMode) {
			textArea.x-=3; inPos.x -= 3;
			border.x -= 5; border.width+=4;
		}
		viewLines = textArea.height/lineHeight;	
		controls = new Buttons(this);		
		scroller = new ScrollGr(new Rectangle(pos.width-border.width+4, border.y-2, border.width-7, pos.height-border.height-border.y+4),this);
		scroller.visible = !hideScroller;
		controls.add(scroller);
	}

	/**
	 Command handler.
	*/
	public int onCommand(int cmd, Object sender){	
		if (cmd == Visual.cmdWait || cmd == Visual.cmdListClicked)
			choosed(cmd);
		if (cmd == Visual.cmdScrollerChanged) {
			scrollPos = scroller.getPosScr();
			repaint();
		} else if (controls.list.indexOf(sender) >= 0) {
			choosed(cmd);
		} else return cmd;
		return 0;
	}
	
	public void setBgMode(int value){	
		if (bgMode == value) return;
		bgMode=value;
		repaint();
	}
	
	public void setIcon(Image image, String tile){
		iconName = tile;
		if (iconName != null)
			caption = iconName;
		else caption = "";
		super.setIcon(image, tile);		
		if (visible) reformat();
	}
	
	public void setIcon(String image, String tile){
		// An empty name stays empty, so the dialog shows no icon.
		super.setIcon(image.length() > 0 ? "images/"+image : image, tile);		
	}
	
	public void paint(Graphics2D g){ 	
		if (clearMode) {
			paintMainBack(g);
			controls.paint(g);
		} else super.paint(g);
		g.setFont(font);	
		int mov = Math.min(viewLines-choiceCnt, linesCount);
		int posY=textArea.y;
		if (centerVertical) {	
			int cnt = mov-1;
			if (choiceCnt>0) cnt += choiceCnt+1;
			posY+=Math.max(0,(textArea.height-(cnt*lineHeight))/2);
		}
		for(int ci=0; ci<mov; ci++){
			int wh = mov-ci-1+scrollPos;
			if (wh >=0 && lines[wh] != null)
				lines[wh].paint(g,textArea.x,posY, textArea.width);
			posY+=lineHeight;
		}
		if (choice != null && choiceCaption != null) {
			g.setColor(MyImage.txtHi);
			g.drawString(choiceCaption, pos.x + choice.pos.x, pos.y + choice.pos.y - 2);
		}
	}
	
	String doBlock(String text, int width, int textW, int spaceW){
		int[] beg = new int[200];
		int count=0;
		char prev = '\000';
		if (textW+spaceW >= width) return text;
		for(int ci=0; ci< text.length(); ci++){
			if (text.charAt(ci) ==' ' && prev != ' ') {	
				beg[count++] = ci;
			}
			prev = text.charAt(ci);
		}
		while (count>0 && width > textW ) {
			int how = (width-textW)/(count*spaceW);
			textW += spaceW*how;
			count--;
			for(int ci=0;ci< how; ci++)
				text = text.substring(0, beg[count])+' '+text.substring(beg[count]);		
		}
		return text;
	}
	
	public void add(){
		add("",defAlign,getColor(0, clearMode));
	}
	
	public void add(String text, int align, int color){
		add(text, align, getColor(color, clearMode));
	}
	
	
	public void add(String text, int align, Color color){			
		lock();
		scrollToEnd();			
		if (align == -1) align = defAlign;
		inAdd(text, align, color);
		unlock();
	}
	
	private void doMore(){

		doMore(defAlign, getColor(0, clearMode));
	}
	
	private void doMore(int align, Color color){
		scrollToEnd();
		wait("more ...");		
		if (clearTextMode == 0) linesCount = 0;
		else {
			added=0;
			inAdd("...", align, color);			
			added=0;
		}		
	}
	
	
	public String inAddNewLine(String text, String divider, int align, Color color){
		int i;
		while (text.indexOf(divider)!=-1){
			i = text.indexOf(divider);
			inAdd(text.substring(0,i),align,color);
			text = text.substring(i+divider.length());
		}    		
		return text;
	}
	
	public void inAdd(String text, int align, Color color){	
		Graphics2D g = owner.getGraphics();
		g.setFont(font);	
		String rest="";
		while (text.length()>0 && (text.charAt(text.length()-1) == '\n' || text.charAt(text.length()-1) == '\r') )
			text = text.substring(0,text.length()-1);		
		int i,p;
		while ((i=text.indexOf("\\p"))!=-1){
			inAdd(text.substring(0,i),align,color);
			text = text.substring(i+2);
			doMore();
		}
		text = inAddNewLine(text,"\\n\n",align,color);
		text = inAddNewLine(text,"\\n\r\n",align,color);
		text = inAddNewLine(text,"\n\\n",align,color);
		text = inAddNewLine(text,"\n\r\\n",align,color);
		text = inAddNewLine(text,"\n",align,color);
		text = inAddNewLine(text,"\\n",align,color);
		
		int width = textArea.width;
		if (align == 3) width -= 10;        
		if (width <20) return;
		while (g.getFontMetrics().stringWidth(text) > width){
				p=text.lastIndexOf(' ');			
				if (p<1) p = text.length()-1;
				rest = text.substring(p)+rest;
				text = text.substring(0,p);					
		}
		for(int ci=maxLinesCount -1; ci>0; ci--)
			lines[ci] = lines[ci-1];
		if (rest.compareTo("")!=0) {
			if (align == 0) text = doBlock(text, textArea.width, g.getFontMetrics().stringWidth(text), g.getFontMetrics().stringWidth(" "));
			text +='\u0001';
		}
		lines[0] = new TextLine(text,align,color);
		linesCount = Math.min(linesCount+1, maxLinesCount);
		scroller.setVals(0, linesCount, viewLines);
		added++;			
		if (added >= viewLines && rest.trim().length()>0) doMore();
		if (rest.compareTo("")!=0) {			
			if (rest.charAt(0) == ' ') rest = rest.substring(1);
			inAdd(rest,align,color);
		}
	}
	
	public void clear(){	
		lines = new TextLine[maxLinesCount];
		linesCount=0;
		added=0;
		repaint();		
	}
	
	public boolean show(String name, String tile){
		setBg(0,MyImage.layerBg,1);
		if (name != null) setIcon(name, tile);
		else setIcon("", "");
		return showModal();		
	}
	
	public void scrollToEnd(){
		scrollPos = 0;
	}
	
	public boolean show(){
		boolean res = super.show();		
		if (res) {
			if (clearTextMode < 2) clear();
			else reformat();
			scrollToEnd();
		}
		return res;
	}
	
	public void hide(boolean await){		
		if (!visible) return;		
		if (await) wait("Close");		
		hide();
	}
	
	public boolean hide(){
		if (waiting) System.out.println("Dialog shity error: closing from different thread!");
		return super.hide();
	}
	
	public void wait(String text){
		if (text == null) text = MyImage.getName("OK");
		added=0;
		controls.add(new ButtonGr(Visual.cmdWait, pos.width-border.width-120,  pos.height-17, 120, 14, text, KeyEvent.VK_ENTER, true));
		doChoose();
		controls.remove(controls.get(Visual.cmdWait));
	}
	
	public void reformat(){		
		TextLine[] tLines = new TextLine[maxLinesCount];
		int tCount=0;
		lock();
		for(int ci=linesCount-1; ci>=0; ci--) {				
			if (tCount > 0 && tLines[tCount-1].text.endsWith("\u0001")) {
				tLines[tCount-1].text = tLines[tCount-1].text.substring(0,tLines[tCount-1].text.length()-1);
				tLines[tCount-1].text += " " + lines[ci].text;					
			} else tLines[tCount++] = lines[ci];
			lines[ci] = null;				
		}		
		linesCount=0;
		for(int ci=0; ci<tCount; ci++)
			add(tLines[ci].text, tLines[ci].align, tLines[ci].color);
		unlock();
	}
	
	private synchronized void choosed(int value){
		resultWait = value;
		notify();
	}
	
	private int doChoose() {
		resultWait = 0;
		repaint();
		if (!visible) System.out.println("Error! DIALOG:You call modal wait from nonvisible window.");				
		waiting=true;
		Main.clearEvents();	
		try {			
			synchronized(this){
				while (resultWait == 0) Main.proceedWithWait(1);
			}
		}
		catch(InterruptedException e) {
			MyImage.message("Dialog wait exception!");			
		}			
		waiting=false;
		return resultWait;	
	}

	
	public String choose(String title, int columns){
		lock();	
		if (choiceLines.size() == 0) {
			MyImage.message("Error in choose, no lines set!");
			unlock();
			return "";
		}		
		choiceCnt = Math.min(choiceLines.size(), viewLines-5);
		int choiceHeight = choiceCnt*ListTextGr.lineHeight;
		int py = localPos.y + localPos.height - choiceHeight-2;
		if (viewLines-choiceCnt > linesCount) py = localPos.y + (linesCount+1)*lineHeight;
		if (centerVertical) py += Math.max(0, (textArea.height-((linesCount+choiceCnt)*lineHeight))/2);

		choice = new ListTextGr(choiceLines,new Rectangle(localPos.x+2, py, localPos.width-4, choiceHeight), columns);
		if (title != null && title.length()>0){
		 choiceCaption = title+" :";
		 choiceCnt++;
		}
		controls.add(choice);
		choice.setFocus(true);
		scroller.setVals(0,linesCount, viewLines-choiceCnt);
		repaint();	
		unlock();
		doChoose();

		lock();
		String res = (String)choiceValues.get(choice.selected);
        lastChoiceValue = choice.getSelectedValue();
		choiceLines.clear();
		choiceValues.clear();
	    choiceCnt = 0;
		choiceCaption = null;
		controls.remove(choice);
		repaint();
		scroller.setVals(0,linesCount, viewLines);
		choice = null;
		unlock();
		return res;
	}
	
	public void addChoice(String value, String text){
		if (text == null || text.length() == 0) text = value;		
		choiceLines.add(text);
		choiceValues.add(value);			
	}

	public static Color getColor(int color, boolean clearMode){
		if (color == 0) return Color.black;
		if (color == 1) return Color.blue;
		if (color == 2) return Color.cyan;
		if (color == 3) return Color.orange;
		if (color == 4) return Color.red;		
		if (color == 5) return Color.white;
		if (clearMode) return clDialogText;
		return Color.white;	
	}

}
