/*
 * Runs queued script commands in layers. A ComLayer is filled with Com entries through add or
 * addEvent, then exec runs them in order, each one compiled into its own Lang. The loop stops
 * early once MyImage.terminate is nonzero. Nested layers share the owning LangRun's execLevel, so
 * the cleanup that resets selection and termination and hides the panel and dialog happens only
 * when the outermost layer returns.
 */
package lorbetia.lang;

import lorbetia.MyImage;
import lorbetia.system.Main;

import java.util.ArrayList;
import java.util.Hashtable;

public class LangRun 
{
    /**
     * th is compared with == against this exact instance, so only passing this very object asks
     * the script to register its functions.
     */
    public static String regFunct="REGISTER FUNCTIONS";
    
    class Com 
    {
        String name,code;
        Object th=null;
        Com(String name,String code)
        {
            this.name=name;
            this.code=code;
        }

        Com(String name,String code,Object th)
        {
            this.name=name;
            this.code=code;
            this.th=th;
        }
        
        int exec()
        {
            // Code without a leading brace is wrapped so that Lang always receives a single block.
            if(!code.startsWith("{"))
                code="{\n"+code+"\n}";
            
            // The marker is saved in reg and cleared from th before the Lang is built, so the
            // marker is never passed to the script as its object.
            Object reg=th;
            if(th==regFunct) th=null;
            Lang script=new Lang(code,th);
            if(reg==regFunct)
                script.registerFunct();
            return script.exec(name);
        }
    }
    
    public static class ComLayer extends ArrayList
    {
        int pos;
        boolean finished;
        boolean running;
        final LangRun run;
        
        public ComLayer(LangRun run)
        {
            this.run=run;
            pos=0;
            finished=false;
            running=false;
        }

        public void exec()
        {
            // execLevel counts nested layers; cleanup at the end runs only when the outermost
            // one returns. It rises before the check below, as the end lowers it in any case.
            run.execLevel++;                
            try
            {
                // running is set to true and never cleared in this code, so a layer can run only
                // once; a second call throws into the catch below.
                if(running)
                {
                    MyImage.traceMsg("DD2LANG:Internal missmatch! Double call to run same code "+run.execLevel,0);
                    throw new Exception("double call of "+run.execLevel);
                }
                
                running=true;
                
                for(int ci=0; (MyImage.terminate==0)&&(ci<size()); ci++)
                {
                    Com c=(Com)get(ci);
                    c.exec();
                }

                finished=true;
                // A terminate value of 1 stops only this layer and is reset here; any other
                // nonzero value stays set until the outermost cleanup.
                if(MyImage.terminate==1)
                    MyImage.terminate=0;
            } catch(Exception e)
            {
                Lang.print(e.getMessage());
                e.printStackTrace();
            }
            
            run.execLevel--;
            if(run.execLevel==0)
            {
                MyImage.selectedItem=null;
                MyImage.terminate=0;
                // Closers are shown only when the game is not over, a game is running and the view
                // is visible.
                boolean showClosers=!(MyImage.gameOver||!MyImage.inGame||
                    !MyImage.view.visible);
                // The one shown later lies on top and takes the events, so it is closed first.
                boolean panelOnTop=MyImage.layers.top()==Main.panel;
                (panelOnTop?Main.panel:Main.dialog).hide(showClosers);
                (panelOnTop?Main.dialog:Main.panel).hide(showClosers);
            }
        }

        public String getCode(int ci)
        {
            return ((Com)get(ci)).code;
        }        
        
        public void add(String name,String com)
        {
            add(name,com,null);
        }
            
        public void add(String name,String com,Object th)
        {
            // Null or empty code is ignored. A layer that is already running only traces the
            // attempt and does not grow.
            if(com!=null&&com.compareTo("")!=0)
            if(running)
                MyImage.traceMsg("DD2LANG: Internal error! Trying add commands to running layer! "+name+" "+com,0);
            else
                add(run.new Com(name,com,th));
        }
    
        /**
         * The "on" prefix is added when missing, so "Click" looks up "onClick" and is queued as
         * "event:caller:onClick". The method returns whether a handler was found.
         */
        public boolean addEvent(String caller,String name,Hashtable events,
            Object wh)
        {
            if(!name.startsWith("on"))
                name="on"+name;
            
            if(events!=null)
            {
                String s=(String)events.get(name);
                
                if(s!=null) 
                {
                    add("event:"+caller+":"+name,s,wh);
                    return true;
                }
            }
            return false;
        }
    }
    public int execLevel=0;

    public ComLayer newLayer()
    {
        return new ComLayer(this);
    }
}
