package lorbetia.lang;

public class LangLib 
{
    static String noRes="\u0001";
    static String nullRes="\u0002";
    
    public LangLib() 
    {
        register();
    }
    
    public void register()
    {
        Lang.addLibrary(this);
    }
    
    public Object exec(Lang l,String cmd) throws Exception
    {
        return noRes;
    }
    
    public Object execClass(Object omyself,Lang l,String cmd) throws Exception
    {
        if(cmd.equals("this"))
            return omyself;
        else if(cmd.equals("exists"))
            return l.bolToStr(omyself!=null);
        else
        //last possibility, if no rule fit return noRes
            return noRes;
    }    
    
    static boolean hasRes(Object res)    
    {  
        if(res!=null&&res.getClass()==String.class&&
            noRes.compareTo((String)res)==0) 
            return false;
        else
            return true;
    }
   
    static boolean hasStrRes(Object res)    
    {  
        if(res!=null&&res.getClass()==String.class&&
            noRes.compareTo((String)res)!=0) 
            return true;
        else
            return false;
    }   
}
