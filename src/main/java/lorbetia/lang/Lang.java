/*
 * Interprets a small scripting language straight from its source text, moving the cursor pos
 * through code instead of building a syntax tree. intExec dispatches statements to the do*
 * handlers, and getFormula evaluates expressions from left to right into Strings (numbers and the
 * booleans "1"/"0" are kept as text) or library objects. doFunction resolves calls to built-ins,
 * to script functions (Funct) or to registered LangLib libraries. Several pieces of static state
 * are shared by every instance: globalFunct, gvars, libs and inFunction. The first error sets
 * error, and most reads then return '\0', which unwinds the parsing loops.
 */
package lorbetia.lang;

import lorbetia.MyImage;
import lorbetia.system.Item;
import lorbetia.visual.FramedLayer;

import java.util.ArrayList;
import java.util.Hashtable;

public class Lang {
    /**
     * Only space, carriage return and newline count as whitespace for isSpace; a tab is not
     * skipped.
     */
    static char[] aspaces = {' ', '\r', '\n'};
    static String spaces = new String(aspaces);
    /**
     * Each entry is one instance's functions list, added by registerFunct; doFunction searches
     * these after the calling instance's own list, in registration order.
     */
    static ArrayList globalFunct = new ArrayList();
    /**
     * Libraries are consulted in registration order by doFunction and execClass, stopping at the
     * first one that gives a result.
     */
    static LangLib[] libs = new LangLib[30];
    static int libsCount = 0;
    /**
     * Stack of variable tables that findVars searches from the newest entry back to the oldest.
     */
    static ArrayList gvars = new ArrayList();

    /**
     * Resets the shared function, variable and call state; registered libraries stay in place.
     */
    public static void clear() {
    	globalFunct.clear();
    	gvars.clear();
    	inFunction = null;
    }
    
    /**
     * A function defined in script code. Being an inner class, its unqualified pos, vars and
     * getChar refer to the defining Lang instance, whose text holds the body.
     */
    public class Funct {
    	/**
    	 * One declared parameter, with an optional kind that Funct.exec checks; the Funct
    	 * constructor always passes null for def.
    	 */
    	private class Par {
            String name, kind, def;

            Par(String aname, String akind, String adef) throws Exception {
                name = aname;
                kind = akind;
                def = adef;
            }
        }

        /**
         * res receives the value set by doReturn, and a non-null res stops intExec and the loops;
         * beg is the offset of the body's opening brace.
         */
        String name, code;
        Object res;
        Lang parent;
        int beg;
        ArrayList params = new ArrayList();

        /**
         * Runs just after `function name` has been read and parses `([kind] $name, ...)`. For
         * example, `function f(text $a, $b) {...}` gives a with kind "text" and b with no kind.
         * The body is then skipped with skipStruct, so defining a function does not run it.
         */
        public Funct(String aname, Lang par) throws Exception {
            parent = par;
            name = aname;
            char ch = '\0';
        	getChar("(");
            do {
            	String name, kind;
            	// A word starting with a letter before the $ is the parameter's kind.
            	ch = getNextChar();
                if (isFirstValueChar(ch)) 
                    kind = getValueWord();
                else
                    kind = null;
                // A kind followed directly by ) is read but adds no parameter.
                ch = getChar("$)");
                if (ch == '$') {
                    name = getValueWord();
                    params.add(new Par(name, kind, null));
                    ch = getChar(",)");
                }
            } while (ch != ')');
            // getNextChar only peeks, so pos stays on the '{'. beg records it, and intExec later
            // counts that brace to stop at the matching '}'.
            if (getNextChar() != '{')
                doError("You must enter code of the function, starting by { ");
            beg = pos;
            skipStruct();
        }

        /**
         * The arguments are parsed from the caller's text, which may belong to another instance.
         * The body then runs on the defining instance by swapping in a fresh variable table and
         * moving pos to beg. Everything is restored afterwards, so the caller's parsing carries on
         * where it stopped.
         */
        public Object exec(Lang caller) throws Exception {
            // The defining instance's current table, restored in finally.
            Hashtable avars = vars;
            Hashtable myVars = new Hashtable();
            res = null;
            int ci;
            char ch = '\0';
            caller.getChar("(");
            Object arg;
            // Each pass reads one argument; an empty list `()` takes the else branch, which
            // consumes the ')'.
            for (ci = 0; ; ) {
            	ch = caller.getNextChar();
                if (ch != ')') {
                	if (ci >= params.size()) {
                		caller.doError("Too much parameters!");
                		return "";
                	}
                    arg = caller.getFormula(",)");
                    Par p = (Par) params.get(ci);
                    // A null argument skips the check. The kinds "var" and "text" accept any
                    // String; any other kind must equal what the libraries answer for the "class"
                    // member of the argument.
                    if (p.kind != null && arg != null)
                        if (!((p.kind.equals("var") || p.kind.equals("text")) && isString(arg)) &&
                                !p.kind.equals(execClass(arg, "class"))) {
                            caller.doError("Required "+p.kind+" kind of parameter");
                            return LangLib.noRes;
                        }
                    myVars.put(p.name, arg);
                    ci++;
                    ch = caller.getChar(",)");
                } else {
                    caller.getChar();
                    break;
                }
                // Stops after the closing ')' or as soon as an error is set.
                if (ch == ')' || !caller.isNotError())
                    break;
            }
            if (caller.hasError())
            	return LangLib.noRes;
            // Every parameter needs an argument, because no default values are applied.
            if (ci != params.size()) {
            	caller.doError("Missing parameter(s) for calling function "+name+" !");
            	return LangLib.noRes;
            }
            Funct prev = inFunction;
            inFunction = this;
            // Only for an outermost call made from the defining instance, its top-level table is
            // pushed so that findVars inside the body can still reach those variables. Nested
            // calls already have it pushed.
            if (prev == null && caller == parent)
            	gvars.add(avars);
            Lang.this.vars = myVars;
            int apos = pos;
            pos = beg;
            // Each call starts clean; an error in the body stops the caller too.
            error = 0;
            try {
            	intExec();
            	// The error is copied to the caller, so the caller's parsing loop also stops.
            	if (hasError()) caller.error = error;
            } finally {
            	pos = apos;
            	inFunction = prev;
            	Lang.this.vars = avars;
            	// By identity: remove would drop the first table with equal contents.
            	if (prev == null && caller == parent)
            		for (ci = gvars.size()-1; ci >= 0; ci--)
            			if (gvars.get(ci) == avars) { gvars.remove(ci); break; }
            }
            // A call whose body never ran return, and one that returned null, both give null.
            return this.res == LangLib.nullRes ? null : this.res;
        }
    }

    static void addLibrary(LangLib lib) {
        libs[libsCount++] = lib;
    }

    /**
     * code is the text being interpreted; codeName is shown at the top of error messages.
     */
    String code, codeName;
    Object th;
    /**
     * The script function currently running, shared across instances; a non-null res on it means a
     * return has happened.
     */
    static Funct inFunction = null;
    /**
     * pos is the cursor into code; error is 0 until the first error and 1 afterwards.
     */
    int pos = 0, error = 0, storeLevel;

    public Lang(String code, Object th) {
        setCode(code);
        this.th = th;
    }

    public Lang(String code) {
    	setCode(code);
    }

    public Lang() {
    }

    public void setCode(String acode) {
        code = acode;
    }
    
    /**
     * Pushes the table only if that same object is not already on the stack; returns false for
     * null or a duplicate.
     */
    public boolean addVars(Hashtable vars) {
    	if (vars == null) return false;
    	for (int ci = 0; ci < gvars.size(); ci++) 
    		if (gvars.get(ci) == vars) return false;
    	gvars.add(vars);
    	return true;
    }

    /**
     * The current table wins if it holds the name. Otherwise the newest gvars table holding it is
     * used; failing that, the current table is returned, so new names are created locally. Inside
     * a function, `$x = 1` updates a top-level x that was pushed on gvars, but a fresh name goes
     * into the function's table.
     */
    Hashtable findVars(String name) throws Exception {
    	if (vars.get(name) == null)
	    	for (int ci = gvars.size()-1; ci >= 0; ci--) {
	    		Hashtable g = (Hashtable) gvars.get(ci);
				if (g.get(name) != null) 
					return g;
	    	}
	    return vars;
	}

    public void setVar(String name, Object value) throws Exception {
    	setVar(name, value, false);
    }
    
    public void setVar(String name, Object value, boolean local) throws Exception {
    	// Hashtable rejects null values, and findVars treats a null lookup as absent, so null is
    	// stored as the nullRes marker to keep the variable findable.
    	if (value == null) value = LangLib.nullRes;
    	if (local)
    		vars.put(name, value);
    	else
    		findVars(name).put(name, value);
    }

    /**
     * Returns null both for an undefined name and for a variable set to null.
     */
    public Object getVar(String name) throws Exception {
    	Object o = findVars(name).get(name);
        if (o == LangLib.nullRes) return null;
        return o;
    }

    /**
     * The returned copy starts with a newline so reportError can join several lines into the
     * dialog text.
     */
    static String print(String What) {
        System.out.println(What);
        return "\n" + What;
    }

    void doError(String Kind) throws Exception {
    	reportError(Kind, false);
    }

    /**
     * Works out the line of pos: lc is the 1-based line number and lb the index of the last
     * newline before pos. The second loop moves ci to the end of that line. For code "a\nbc;" with
     * pos 4, lc is 2, lb is 1, the printed line is "\nbc;", and two spaces put the caret under
     * ';'.
     */
    void reportError(String Kind, boolean java) {
        int lc = 1, lb = 0;
        String g = new String();
        String text = "";
        int ci;
        for (ci = 0; ci < pos ; ci++) {
            if (code.charAt(ci) == '\n') {
                lc++;
                lb = ci;
            }
        }
        for (ci = lb + 1; ci < code.length() && code.charAt(ci) != '\n'; ci++) {
            if (code.charAt(ci) == '\n') {
                lc++;
                lb = ci;
            }
        }
        // Only the first error is shown; later calls just keep error at 1.
        if (error == 0) {
            if (codeName != null)
                text = text + print("In " + codeName);
            text += print("ERROR: "+Kind+"! line " + lc + ".");
            text += print(code.substring(lb, ci));
            for (ci = lb + 1; ci < pos; ci++)
                g = g + ' ';
            print(g + "^");
        	String s1 = "There is an error in game code.\n";
        	if (java) 
            	s1 +=  "It seams as internal error.\n Please report it to bugs@support.example.\nIf game doesn't react, restart it, but it should work correctly.";
        	else 
        		s1 += "It's not an error of LostHero engine, but misstake in game code.\n" +
            	"Please report it to game creator.\nFrom this moment can game run wrongly.\n" +
            	"We recomend you to don't save and wait for game patch.\n\n";
        	// The message, the location and the source line are shown in a dialog as well as on
        	// standard output.
        	FramedLayer.messageBox(null, "Error in code", s1 + text, "Ok", 500);
        }
        error = 1;
    }

    boolean isNotError() {
    	if (error == 0)
    		return true;
    	else 
    		return false;
    }

    boolean hasError() {
    	if (error != 0)
    		return true;
    	else 
    		return false;
    }

    boolean isNumber(char c) {
        if (c >= '0' && c <= '9') return true;
        return false;
    }

    boolean isSpace(char c) {
        if (spaces.indexOf(c) != -1) return true;
        return false;
    }

    /**
     * Function and keyword names may also start with '@' and contain '_' and digits, while value
     * words (variable names, kinds, types after new) take only letters and digits.
     */
    boolean isFirstNameChar(char c) {
        if (c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z' || c == '@') return true;
        return false;
    }

    boolean isNameChar(char c) {
        if (c >= '0' && c <= '9' || c == '_' || isFirstNameChar(c)) return true;
        return false;
    }

    boolean isFirstValueChar(char c) {
        if (c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z') return true;
        return false;
    }

    boolean isValueChar(char c) {
        if (c >= '0' && c <= '9' || isFirstValueChar(c)) return true;
        return false;
    }


    void skipSpaces() throws Exception {
        while (pos < code.length() && isSpace(code.charAt(pos))) pos++;
        if (pos < code.length() - 1 && code.charAt(pos) == '/' && code.charAt(pos + 1) == '/') {
            while (pos < code.length() && code.charAt(pos) != '\n') pos++;
            skipSpaces(); 
        }
        if (pos < code.length() - 1 && code.charAt(pos) == '/' && code.charAt(pos + 1) == '*') {
            while (pos-1 < code.length() && (code.charAt(pos) != '*' || code.charAt(pos+1) != '/')) pos++;
            pos+=2;
            skipSpaces(); 
        }
    }

    /**
     * Consumes one character after skipping spaces. At the end of the text, or once an error is
     * set, it returns '\0' without moving.
     */
    char getChar() throws Exception {
    	skipSpaces();
        return getCharNoSkip();
    }

    char getCharNoSkip() throws Exception {
    	if (isNotError() && pos < code.length()) return code.charAt(pos++);
    	return '\0';
    }
    
    char getNextChar() throws Exception {
    	return getNextChar(1);
    }

    /**
     * Peeks without consuming, but does move pos past whitespace and comments. With wh 2 it looks
     * one character further, with no skipping in between; getFormula uses this to tell a negative
     * literal from a minus sign.
     */
    char getNextChar(int wh) throws Exception {
    	wh--;
        skipSpaces();
        if (pos + wh < code.length())
            return code.charAt(pos + wh);
        return '\0';
    }

    /**
     * Steps back over the one character that the word and number readers read past their token.
     */
    void undo() {
        pos--;
    }

    /**
     * Consumes one character and sets an error unless it is in chars; '\0' at the end of the text
     * is never accepted.
     */
    char getChar(String chars) throws Exception {
    	skipSpaces();
        char ch = getChar();
        if (chars.indexOf(ch) == -1) {
            doError("Expecting chars "+chars);
            return '\0';
        }
        return ch;
    }

    char getChar(char chars) throws Exception {
    	skipSpaces();
    	char ch = getChar();
        if (chars != ch) {
            doError("Expecting char "+chars);
            return '\0';
        }
        return ch;
    }

    /**
     * Reads a name and leaves the cursor on the first character after it. If no name starts here,
     * it returns "" with the cursor back on that character.
     */
    String getWord() throws Exception {
        char ch = getChar();
        String res = new String();
        if (isFirstNameChar(ch))
            while (isNameChar(ch) && error == 0) {
                res = res + ch;
                ch = getCharNoSkip();
            }
        undo();
        return res;
    }

    String getValueWord() throws Exception {
        char ch = getChar();
        String res = new String();
        if (isFirstValueChar(ch))
            while (isValueChar(ch) && error == 0) {
                res = res + ch;
                ch = getCharNoSkip();
            }
        undo();
        return res;
    }
    
    boolean isString(Object s) throws Exception {
        if (s != null && s.getClass() == String.class)
            return true;
        return false;
    }

    String toStr(Object s) throws Exception {
    	if (isString(s))
    		return (String) s;
    	doError("Here can't be use class!");
    	return null;
    }
    
    /**
     * Integer.decode reads "0x1F" as hex and a leading 0 as octal, so "010" gives 8. Objects and
     * text that is not a number give 0.
     */
    int objToInt(Object res) throws Exception {
    	if (!isString(res)) return 0;
    	try {
    		return Integer.decode((String) res);
    	} catch (Exception ex) {
    		return 0;
    	}
    }
    
    int strToInt(String res) throws Exception {
    	try {
    		return Integer.decode(res);
    	} catch (Exception ex) {
    		return 0;
    	}
    }

    String bolToStr(boolean b) throws Exception {
        if (b)
            return "1";
        return "0";
    }

    String intToStr(int n) throws Exception {
        return Integer.toString(n);
    }

    /**
     * Reads an optional '-' and digits; the number stays as text.
     */
    String getInt() throws Exception {
        char ch = getChar();
        String res = new String();
        if (ch == '-') {
            res = "-";
            ch = getCharNoSkip();
        }
        while (isNumber(ch) && error == 0) {
            res = res + ch;
            ch = getCharNoSkip();
        }
        undo();
        return res;
    }

    /**
     * Reads up to the next matching quote, with no escape sequences. Characters inside are taken
     * with getCharNoSkip, so spaces and comment markers are kept verbatim, and the closing quote
     * is consumed.
     */
    String getString(char first) throws Exception {
        String res = new String();
        getChar(first);
        char ch = getCharNoSkip();
        while (ch != first && error == 0) {
            res = res + ch;
            ch = getCharNoSkip();
        }
        return res;
    }

    /**
     * Passes over one statement without running it: either a braced block, by counting braces
     * outside quotes, or plain text up to a ';' at parenthesis depth 1. In the plain case, a '{'
     * found at depth 1 is rewound to and skipped as a block, which ends the statement. For `$a =
     * "}"; b();`, the brace inside quotes is ignored and the scan stops at the first ';'.
     */
    void skipStruct() throws Exception {
        int level = 1, prev = pos;
        char ins = '\0';
        char ch = getChar();
        if (ch == '{') {
            while (level > 0 && pos<code.length() && isNotError()) {
            	prev = pos;
                ch = getChar();
                if (ch == '{' && ins == '\0') level++;
                if (ch == '}' && ins == '\0') level--;
                if (ch == '\'')
                    if (ins != ch) {
                        if (ins == '\0')
                            ins = ch;
                    } else
                        ins = '\0';
                if (ch == '"')
                    if (ins != ch) {
                        if (ins == '\0')
                            ins = ch;
                    } else
                        ins = '\0';
            }
        } else {
            while (ch != ';' || level != 1 || ins != '\0') {
            	if (pos >= code.length() || hasError()) {break;}
                if (ch == '\'')
                    if (ins != ch) {
                        if (ins == '\0')
                            ins = ch;
                    } else
                        ins = '\0';
                
                if (ch == '"')
                    if (ins != ch) {
                        if (ins == '\0')
                            ins = ch;
                    } else
                        ins = '\0';                
                
                if (ch == '(') level++;
                if (ch == ')') level--;
                
                if (ch == '{' && ins == '\0' && level == 1) {
	                pos = prev;
	                skipStruct();
	                ch = ';';
	            }
                prev = pos;
                ch = getChar();
            }
        }
    }

    /**
     * Skips to the ')' matching one that has already been consumed, ignoring parentheses inside
     * quotes; doFor uses it to step over the step part of the header.
     */
    void skipZavorka() throws Exception {
        int level = 1;
        char ins = '\0';
        while (level > 0 && pos<code.length()) {
            char ch = getChar();
            if (ch == '(' && ins == '\0') level++;
            if (ch == ')' && ins == '\0') level--;
            if (ch == '\'')
                if (ins != ch)
                    ins = ch;
                else
                    ins = '\0';
            if (ch == '"')
                if (ins != ch)
                    ins = ch;
                else
                    ins = '\0';
        }
    }
    
    /**
     * Parallel arrays filled by getParams: obj holds the raw values, res the Strings (null for
     * objects) and num their decoded ints (0 when not a number).
     */
    class Param {
    	String res[];
    	Object obj[];
    	int num[];
    }
    
    Param newParam() throws Exception {
    	return new Param();
    }
    
    boolean getParams(int min, int max, Param par) throws Exception {
    	return getParams(min, max, par, true);
    }
    
    /**
     * With reqText, any non-null argument that is not a String is an error. The arrays have length
     * max, and unused slots stay null or 0. Returns true only when no error is set.
     */
    boolean getParams(int min, int max, Param par, boolean reqText) throws Exception {
    	par.obj = getParams(min, max);
    	par.num = new int[par.obj.length];
    	par.res = new String[par.obj.length];
    	for (int ci = 0; ci < par.obj.length; ci++)
    		if (isString(par.obj[ci])) {
    			par.res[ci] = (String)par.obj[ci];
    			par.num[ci] = strToInt(par.res[ci]);
    		} else if (reqText && par.obj[ci] != null)
    			doError("This parameter can't be class!");
    	return isNotError();
    }

    Object[] getParams(int min, int max) throws Exception {
        int count = 0;
        char act;
        Object res[] = new Object[max];
        // With min 0 and no '(' following, nothing is consumed, which lets `new list` be written
        // without parentheses.
        if (getNextChar()!='(' && min==0)
            return res;
        act = getChar("(");
        if (getNextChar() == ')') {
            act = getChar(")");
        } else
            for (; act != ')' && count < max && isNotError(); act = getChar(",)")) {
                res[count++] = getFormula(",)");
            }
        if (count < min)
            doError("Expected at least " + min + " parameters "+count+".");
        else if (act != ')')
            doError("Too much parameters. Max " + max + " parameter(s) ");
        return res;
    }

    /**
     * Name lookup order: the built-ins print, exists and new; then this instance's functions; then
     * each registered list in globalFunct; then the libraries in order until one returns something
     * other than noRes. print yields the empty String.
     */
    public Object doFunction(String name) throws Exception {
        Object res = new String();
        if (name.compareTo("print") == 0) {
            Object w[] = getParams(1, 1);
            if (isNotError())
                print(toStr(w[0]));
        } else if (name.equals("exists")) {
            // Gives "1" when the parenthesised formula is not null; for `exists($x)` with x
            // undefined, getVar returns null and the result is "0".
            return bolToStr(getFormula('(', ")") != null);
        } else if (name.equals("new")) {
            String s = getValueWord();
            Param par = new Param();
            if (s.equals("list") && getParams(0, 0, par))
                return new ArrayList();
            if (s.equals("hash") && getParams(0, 0, par))
            	return new Hashtable();
            if (s.equals("item") && getParams(1, 1, par))
                return new Item(par.res[0]);
            doError("Unknown typ to create "+s+" !");
        } else {
            ArrayList func;
            // Index -1 stands for this instance's own list, so local definitions are found first.
            for (int cf = -1; cf < globalFunct.size(); cf++) {
	            if (cf == -1)
	            	func = functions;
	            else
	            	func = (ArrayList) globalFunct.get(cf);
	            for (int ci = 0; ci < func.size(); ci++) {
	                Funct f = (Funct) func.get(ci);
	                if (f.name.equals(name))
	                    return f.exec(this);
	            }
            }
            res = LangLib.noRes;
            for (int ci = 0; ci < libsCount && !LangLib.hasRes(res); ci++)
                res = libs[ci].exec(this, name);
        }
        // The unknown-function error is raised only if nothing else has failed first.
        if (isNotError() && !LangLib.hasRes(res)) {
            doError("Unknown function " + name);
            return "";
        }
        return res;
    }

    /**
     * Consumes the opening character, evaluates the formula and then consumes one of the end
     * characters.
     */
    Object getFormula(char begin, String endChar) throws Exception {
    	getChar(begin);
        Object res = getFormula(endChar);
        getChar(endChar);
        return res;
    }
    
    /**
     * Asks each library in turn to evaluate member name on object wh. Funct.exec also uses it with
     * "class" to get a value's kind.
     */
    Object execClass(Object wh, String name) throws Exception {
        Object resa = LangLib.noRes;
        for (int ci = 0; ci < libsCount && !LangLib.hasRes(resa); ci++)
            resa = libs[ci].execClass(wh, this, name);
        if (resa == LangLib.noRes)
        	doError("Unknow class or missing part of "+wh);
        return resa;
    }
    
    /**
     * After a value, ':' always means member access and is an error on a String. '.' means member
     * access only on an object; on a String it is left for getFormula's concatenation. The
     * function recurses, so chains such as `$o:a:b` are followed link by link.
     */
    Object tryClass(Object act) throws Exception {
    	if (getNextChar() == ':') {
    		if (isString(act)) {
    			doError("It's not a class");
    			return act;
    		}
    	} else if (getNextChar() == '.') {
    		if (isString(act)) return act;
    	} else
    		return act;
	    getChar();    	    	    	
        String s = getWord();
        Object resa = execClass(act, s);
        if (resa == LangLib.noRes)
        	doError("Undefined class "+act+".");
        else 
        	act = resa;
        act = tryClass(act);
        return act;
    }

    /**
     * Evaluates strictly left to right, with no operator precedence: `1+2*3` gives "3" after the
     * '+', then "9". Comparisons and the logical operators yield "1" or "0".
     */
    Object getFormula(String endChar) throws Exception {
        Object res = new String(), act = new String();
        char com = '\0', ch = getNextChar();
        boolean negateres = false;
        while (endChar.indexOf(ch) == -1 && isNotError()) {
        	// The negation is applied to the running result just after the operand that follows
        	// the '!' has been combined. `0 | !1` gives "1" from 0|1, which is then flipped to
        	// "0".
        	if (ch == '!') {
        		negateres = true;
        		getChar("!");
        		ch = getNextChar();
        	}
            if (ch == '"')
                act = getString('"');
            else if (ch == '\'')
                act = getString('\'');
            else if (isNumber(ch))
                act = getInt();
            else if (isFirstNameChar(ch)) {
                act = tryClass(doFunction(getWord()));
            }  else if (ch == '-' && isNumber(getNextChar(2))) 
            	act = getInt();
            else if (ch == '$') {
                getChar();String mName = getValueWord();                
                act = tryClass(getVar(mName));
            } else if (ch == '(') 
                act = getFormula('(', ")");
            else 
            	doError("Unknown char ("+ch+") in formula !");
            
            // '=' compares text when the left side is a String and identity otherwise, while "!="
            // always compares as text. '|' and '&' count only a value decoding to 1 as true.
            if (com == '\0')
                res = act;
            else if (com == '=')
                if (isString(res)) 
                    res = bolToStr(((Comparable) toStr(res)).compareTo(act) == 0);
                else 
                    res = bolToStr(res == act);
            else if (com == '!')
                res = bolToStr(((Comparable) toStr(res)).compareTo(act) != 0);
             else if (com == '|')
                res = bolToStr(objToInt(res) == 1 || objToInt(act) == 1);
            else if (com == '&')
                res = bolToStr(objToInt(res) == 1 && objToInt(act) == 1);
            else if (com == '<')
                res = bolToStr(objToInt(res) < objToInt(act));
            else if (com == '>')
                res = bolToStr(objToInt(res) > objToInt(act));
            else if (com == 'L')
                res = bolToStr(objToInt(res) <= objToInt(act));
            else if (com == 'H')
                res = bolToStr(objToInt(res) >= objToInt(act));
            else if (com == '.') 
                res = toStr(res) + toStr(act);
            else if (com == '+')
                res = intToStr(objToInt(res) + objToInt(act));
            else if (com == '-')
                res = intToStr(objToInt(res) - objToInt(act));
            else if (com == '*')
                res = intToStr(objToInt(res) * objToInt(act));
            else if (com == '/') {
            	if (objToInt(act) == 0) {
            		res = "0";
            		doError("Divide by zero!");
            	} else
            		res = intToStr(objToInt(res) / objToInt(act));
            } else if (com == '%')
                res = intToStr(objToInt(res) % objToInt(act));

            // Any character that is neither an operator nor an end character is an error. The
            // second character of ==, ||, && and != is consumed below, and <= and >= become 'L'
            // and 'H'.
            com = getChar(".+-*/&|=<>!"+endChar);
            if ((com == '<' || com == '>') && getNextChar() == '=') {
            	getChar('=');
            	if (com == '<')
            		com = 'L';
            	else
            		com = 'H';
            }
            if ((com == '|' || com == '&' || com == '=') && getNextChar() == com)
                getChar(""+com);
            if (com == '!')
                getChar("=");
                
            
            // Reading an end character finishes the loop. The final undo then returns it to the
            // text, so the caller consumes it again.
            if (endChar.indexOf(com) == -1)
                ch = getNextChar();
            else
                ch = com;

            if (ch != '!' && negateres) {
            	if (toStr(res).equals("1"))
            		res = "0";
            	else
            		res = "1";
            	negateres = false;
            }
        }
        undo();
        return res;
    }

    /**
     * Handles the statements that start with $name: `= expr;`, member calls with ':' (or '.' on an
     * object), `++`, `--`, compound assignments such as `.=` and `+=`, and a bare `$name;`, which
     * creates an empty String in the current table. With s = "ab", `$s .= "x";` gives "abx". The
     * ';' after a member call or ++ is left for intExec to skip.
     */
    void doDefine() throws Exception {
        getChar('$');String name = getValueWord();
        if (getNextChar() == '=') {
            Object value = getFormula('=', ";");
            setVar(name, value);
        } else if (getNextChar() == ':' ||
                getNextChar() == '.' && getVar(name) != null && getVar(name).getClass()!=String.class) {
        	tryClass(getVar(name));
        } else if ("+-*/.|&%".indexOf(getNextChar()) >= 0) {
        	Object o = getVar(name);        	
        	if (o == null || o.getClass() != String.class) 
        	{doError("You can't do this operation over class or undefined value");return;}
        	String val = toStr(o);
        	int vali = strToInt(val);
            char prev = getNextChar();
            getChar(prev);            
            if (getNextChar() == prev) {
            	getChar(prev);
            	int i = vali;
            	if (prev == '+') i++; else if (prev == '-') i--; else {doError("Unknow operation "+prev);return;}
            	setVar(name, i+"");
            } else if (getNextChar() == '=') {
            	Object value = getFormula('=', ";");
            	if (prev == '+')
            		value = vali+objToInt(value)+"";
            	else if (prev == '-')
            		value = vali-objToInt(value)+"";
            	else if (prev == '|')
            		value = (vali | objToInt(value))+"";
            	else if (prev == '&')
            		value = (vali & objToInt(value))+"";
            	else if (prev == '%')
            		value = (vali % objToInt(value))+"";
            	else if (prev == '*')
            		value = (vali * objToInt(value))+"";
            	else if (prev == '/') {
            		if (objToInt(value) == 0) 
            			doError("Divide by zero!");
            		else
            			value = (vali / objToInt(value))+"";
            	} else if (prev == '.') 
            		value = val + (String) value;
            	setVar(name, value);
            }
        } else {
        	getChar(';');
        	vars.put(name, new String());
        }
    }

    /**
     * A true condition ("1") runs the branch through intExec, which runs a whole braced block or a
     * single statement; a false one is skipped. If the next word is not else, pos moves back by
     * that word's length so the word is read again.
     */
    void doIf() throws Exception {
        String word;
        boolean cond;
        cond = toStr(getFormula('(', ")")).compareTo("1") == 0;
        if (cond) {
            intExec();
        } else
            skipStruct();
        word = getWord();
        if (word.compareTo("else") == 0 && isNotError()) {
            if (cond)
                skipStruct();
            else
                intExec();
        } else
            pos -= word.length();
    }

    /**
     * tmppos sits before the condition, so each pass re-evaluates it, runs the body and rewinds.
     * When the condition fails, the cursor is just past it, so the body is skipped.
     */
    void doWhile() throws Exception {
        int tmppos = pos;
        while ((inFunction == null || inFunction.res == null) && toStr(getFormula('(', ")")).compareTo("1") == 0 && isNotError()) {
            intExec();
            pos = tmppos;
        }
        if (isNotError())
            skipStruct();
    }

    /**
     * For `for ($i=0; $i<3; $i++) {...}`, the first intExec runs the initialiser once. On the
     * first pass the step text is copied as "$i++;" and forpos records the body start. Each pass
     * runs the body, then swaps code to the copied step and runs it from 0, then restores code and
     * rewinds to the condition. When the condition fails, the step, the ')' and the body are
     * skipped.
     */
    void doFor() throws Exception {
        String oldCode = code, runCode = null;
        getChar('(');
        intExec();
        int tmppos = pos, forpos=0;
        while ((inFunction == null || inFunction.res == null) && toStr(getFormula(";")).compareTo("1") == 0 && isNotError()) {
            getChar(';');
 	        int apos = pos;
            if (runCode == null) {
	            skipZavorka();
	            runCode = code.substring(apos, pos - 1)+';';
	            forpos = pos;
            } else pos=forpos;
            intExec();
            code = runCode;
            pos = 0;
            intExec();
            code = oldCode;
            pos = tmppos;            
        }
        if (isNotError()){
            skipZavorka();skipStruct();}
    }

    /**
     * Loops like while, with the condition in parentheses before the body.
     */
    void doDo() throws Exception {
        int tmppos = pos;
        while ((inFunction == null || inFunction.res == null) && toStr(getFormula('(', ")")).compareTo("1") == 0) {
            intExec();
            pos = tmppos;
        }
        skipStruct();
    }

    /**
     * Parses `local $a, $b = expr;` and writes each name into the current table, even if an outer
     * table already holds it. A name with no initialiser gets the empty String.
     */
    void doLocal() throws Exception {
        String s;
        Object res;
        char ch = '\0';
        do {
            ch = getChar("$;");
            if (ch == '$') {
                s = getValueWord();res = "";
                ch = getChar(",;=");
                if (ch == '=') {
                    res = getFormula(";,");
                    ch = getChar(";,");
                }
				setVar(s, res, true);
            }
        } while (ch != ';');
    }

    /**
     * Consumes the rest of the statement with skipStruct; no flag is set for the loop handlers.
     */
    void doBreak() throws Exception {
        skipStruct();
    }

    /**
     * This instance's script functions in definition order; registerFunct makes them visible to
     * other instances.
     */
    ArrayList functions = new ArrayList();

    void doGetFunction() throws Exception {
        String s = getValueWord();
        Funct f = new Funct(s, this);
        functions.add(f);
    }

    Hashtable vars = new Hashtable();

    /**
     * Accepts `return(expr)`, `return;` (which gives the empty String) and `return expr;`. Setting
     * res stops the running loops, and Funct.exec restores pos afterwards, so any text left after
     * the return is never parsed.
     */
    void doReturn() throws Exception {
        if (inFunction == null)
            doError("You can't call return, outside of function!");
        else {
            char ch = getNextChar();
            if (ch == '(') {
            	getChar("(");
                inFunction.res = getFormula(")");
            } else if (ch == ';') {
            	inFunction.res = "";
            } else {
            	inFunction.res = getFormula(";");
            	undo();
            }
            // A null result is kept as the nullRes marker, so that it also stops intExec.
            if (inFunction.res == null) inFunction.res = LangLib.nullRes;
        }
    }
    
    /**
     * Publishes this instance's functions and its top-level variable table to all instances.
     */
    public void registerFunct() {
    	globalFunct.add(functions);
    	addVars(vars);	
    }
    
    /**
     * Moves the cursor to the end so intExec stops. Inside a function, Funct.exec restores pos
     * afterwards, so exit ends only that body.
     */
    public void doExit() {    	
    	pos = code.length();
    }

    /**
     * Entry point that resets the cursor and the error, runs the script and requires all remaining
     * text to be consumed. Java exceptions are reported as internal errors. Returns 0 on success
     * or 1.
     */
    public int exec(String acodeName) {
        pos = 0;error = 0;
        codeName = acodeName;try {
        intExec();
        if (isNotError()) {
            skipSpaces();
            if (pos != code.length())
            	doError("There is some more code");
        }} catch (Exception ex) {
        	reportError("Java error "+ex.getMessage(), true);  
        	ex.printStackTrace();
        }
        return error;
    }

    public int intExec() throws Exception {
        char ch;
        String word;
        int coms = 0, level = 0;
        ch = getNextChar();
        // Runs while text remains, no error is set and no return is pending, and either inside a
        // block or before the first statement. A call starting at '{' therefore runs up to the
        // matching '}', and any other call runs exactly one statement, so exec's end check accepts
        // a script only if it forms one braced block.
        while (pos < code.length() && isNotError() && (inFunction == null || inFunction.res == null) && (level > 0 || coms == 0)) {
            if (ch == '$')
                doDefine();
            else if (ch == ';')
                getChar();
            else if (ch == '{') {
                getChar();level++;
            } else if (ch == '}') {
                getChar();level--;
            } else if (isFirstNameChar(ch)) {
                word = getWord();
                if (word.compareTo("if") == 0)
                    doIf();
                else if (word.compareTo("while") == 0)
                    doWhile();
                else if (word.compareTo("for") == 0)
                    doFor();
                else if (word.compareTo("local") == 0)
                    doLocal();
                else if (word.compareTo("function") == 0)
                    doGetFunction();
                else if (word.compareTo("return") == 0)
                    doReturn();
                else if (word.compareTo("break") == 0)
                    doBreak();
                else if (word.compareTo("exit") == 0) {
                	doExit();level = 0;
                } else if (word.compareTo("do") == 0)
                	doDo();
                else {
                    tryClass(doFunction(word));
                    getChar(';');
                }
            } else
                doError("Unexpected char " + ch + " in middle of code");
            ch = getNextChar();
       		coms++;
       		// A non-zero MyImage.terminate moves the cursor to the end and zeroes level, so the
       		// loop ends without a missing-brace error.
       		if (MyImage.terminate!=0) {
       			level = 0;
       			doExit();	
       		}
        }
        // Unclosed braces are reported only when the code was not ended by a return.
        if (level != 0 && (inFunction == null || inFunction.res == null))
            doError("Missing " + level + " } at end of code !");
        return error;
    }
}
