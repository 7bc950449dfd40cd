/*
 * Implements built-in script functions, picked by name: integer aggregates, random-number helpers,
 * string helpers, and running a string as a nested script. Each branch first calls lang.getParams
 * with a minimum and maximum argument count, which fills par with argument strings (res, null
 * where absent) and their numbers (num). A name that matches no branch, or whose argument check
 * fails, ends in LangLib.noRes.
 */
package lorbetia.lang;

import lorbetia.MyImage;
import lorbetia.system.Beeing;

import java.util.Random;

public class LangBasic extends LangLib
{
    public Object exec(Lang lang,String fname) throws Exception
    {
        Lang.Param par=lang.newParam();
        int resi=0;
        
        // Only non-null slots are counted, because res is scanned to its full length and unused
        // trailing slots stay null; sum(3,4) gives 7.
        if(fname.compareTo("sum")==0&&lang.getParams(2,20,par))
        {
            for(int ci=0;ci<par.res.length;ci++)
                if(par.res[ci]!=null)
                    resi+=par.num[ci];
            
            return lang.intToStr(resi);
        }
        else if(fname.compareTo("min")==0&&lang.getParams(2,20,par))
        {
            boolean first=true;
            for(int ci=0;ci<par.res.length;ci++)
                if(par.res[ci]!=null)
                {
                    // The first present argument seeds resi, so the starting 0 cannot win;
                    // min(5,9) gives 5, not 0.
                    resi=first?par.num[ci]:Math.min(resi,par.num[ci]);
                    first=false;
                }
            
            return lang.intToStr(resi);
        }
        else if(fname.compareTo("max")==0&&lang.getParams(2,20,par))
        {
            boolean first=true;
            for(int ci=0;ci<par.res.length;ci++)
                if(par.res[ci]!=null)
                {
                    resi=first?par.num[ci]:Math.max(resi,par.num[ci]);
                    first=false;
                }
            
            return lang.intToStr(resi);
        }
        else if(fname.compareTo("avg")==0&&lang.getParams(2,20,par))
        {
            int cnt=0;
            
            for(int ci=0;ci<par.res.length;ci++)
                if(par.res[ci]!=null)
                {
                    cnt++;
                    resi+=par.num[ci];
                }
                
                // Integer division truncates: avg(3,4) is 7/2, which gives 3.
                return lang.intToStr(resi/cnt);
        }
        else if(fname.compareTo("rnd")==0&&lang.getParams(1,4,par))
        {
            // With one argument the result is 0 to n-1; with two it is from a up to b-1.
            if(par.res[1]==null)
                return lang.intToStr(new Random().nextInt(par.num[0]));
            else if(par.res[2]==null)
                return lang.intToStr(new Random().nextInt(par.num[1]-par.num[0])+
                    par.num[0]);
            else
            {
                // In the three- or four-argument form, per is a percent position in the range and
                // d is a spread, 40 by default.
                int d=40;
                if(par.res[3]!=null)
                    d=par.num[3];
                int per=Math.min(100,Math.max(0,par.num[2]));
                int dif=par.num[1]-par.num[0];
                int upper=(dif)*(per+d)/100;
                int lower=(dif)*(per-d)/100;
                // Example: rnd(0,100,50) gives upper 100*90/100=90 and lower 100*10/100=10, so r
                // is in 10..89, and the result is then clamped to a..b.
                int r=MyImage.rnd.nextInt(upper-lower)+lower+par.num[0];
                return ""+Math.min(par.num[1],Math.max(par.num[0],r));
            }
        }
        else if(fname.compareTo("to10")==0&&lang.getParams(1,1,par))
        {
            // Maps a value to a bucket from 1 to 10: 0..9 gives 1, 45 gives 5, and 90 or more
            // gives 10.
            return ""+Math.min(10,(par.num[0]/10)+1);
        }
        else if(fname.compareTo("rnd2")==0&&lang.getParams(1,1,par))
        {
            return ""+Beeing.rnd2(par.num[0]);
        }
        else if(fname.compareTo("indexOf")==0&&lang.getParams(2,2,par))
        {
            return lang.intToStr(par.res[0].indexOf(par.res[1]));
        }
        else if(fname.compareTo("length")==0&&lang.getParams(1,1,par))
            return lang.intToStr(par.res[0].length());
        else if(fname.compareTo("uc")==0&&lang.getParams(1,1,par))
            return par.res[0].toUpperCase();
        else if(fname.compareTo("lc")==0&&lang.getParams(1,1,par))
            return par.res[0].toLowerCase();
        else if(fname.compareTo("trim")==0&&lang.getParams(1,1,par))
            return par.res[0].trim();
        else if((fname.compareTo("charAt")==0||fname.compareTo("at")==0)&&
            lang.getParams(2,2,par))
            return par.res[0].charAt(par.num[1])+"";
        else if(fname.compareTo("substr")==0&&lang.getParams(2,3,par))
        {
            // The third argument is a length, not an end index: substr("abcdef",1,3) gives "bcd".
            if(par.res[2]==null)
                return par.res[0].substring(par.num[1]);
            else
                return par.res[0].substring(par.num[1],par.num[1]+par.num[2]);
        }
        else if(fname.compareTo("exec")==0&&lang.getParams(1,1,par))
        {
            // The braces make the argument one block. The nested script runs under the caller's
            // codeName plus ":exec", and its result is dropped in favour of an empty string.
            Lang l=new Lang("{ "+par.res[0]+" }");
            l.exec(lang.codeName+":exec");
            return "";
        }
        else
            return LangLib.noRes;
    }
}
