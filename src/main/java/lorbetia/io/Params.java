/*
 * String-to-string settings table whose lookups fall back along a chain of parent tables when a
 * key is absent here. With the uppercase flag set, keys passed to the accessors are uppercased
 * first. Typed accessors store ints through MyImage.intToStr and booleans as "T"/"F", and parse
 * them back on read. Settings are persisted as alternating key and value text strings, ended by an
 * empty key.
 */
package lorbetia.io;

import lorbetia.MyImage;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

public class Params extends Hashtable
{
  private boolean uppercase = false;
  public Params parent = null;

  public Params() {
  }

  public Params (boolean up) {
    uppercase=up;
  }

  public Params (String name) {
    loadFromFile(name);
  }

  public Params (String name, boolean up) {
    uppercase=up;
    loadFromFile(name);
  }

  public boolean removeValue(String name) {
    if (uppercase) name = name.toUpperCase();
    if (hasValue(name)) {
      remove(name);
      return true;
    }
    return false;
  }

  public void setValue(String name, String value) {
    if (uppercase) name = name.toUpperCase();
    put(name,value);
  }

  /**
   * A key found only in a parent counts as present, so nothing is set.
   */
  public boolean setValueIfNew(String name,String value) {
    if (uppercase) name = name.toUpperCase();
    if (!hasValue(name)) {
      setValue(name,value);
      return true;
    }
    return false;
  }

  /**
   * Re-keys entries under uppercase names but leaves the uppercase flag unchanged.
   */
  public void toUpperCase() {
    Enumeration e = keys();
    while (e.hasMoreElements()) {
      String s=(String)e.nextElement();
      String v = (String)get(s);
      remove(s);
      put(s.toUpperCase(), v);
    }
  }

  /**
   * Copies only src's own entries, not its parents', and keeps this table's parent.
   */
  public void pumpFrom(Params src) {
    clear();
    Enumeration e = src.keys();
    while (e.hasMoreElements()) {
      String s=(String)e.nextElement();
      String v = (String)src.get(s);
      put(s, v);
    }
  }

  public boolean hasValue(String name) {
    if (uppercase) name = name.toUpperCase();
    boolean exists = ((String)get(name))!=null;
    if (!exists&&parent!=null) return parent.hasValue(name);
    return exists;
  }

  public void setValueInt(String name, int value) {
    setValue(name, MyImage.intToStr(value));
  }

  public void addValueInt(String name, int value) {
    // An unset key falls back to getValueInt's default 0 before the addition.
    setValue(name, MyImage.intToStr(value+getValueInt(name)));
  }

  public void setValueBool(String name, boolean value) {
    if (value) setValue(name,"T");
    else setValue(name,"F");
  }

  public String getValue(String name) {
    return getValue(name,"");
  }

  public String getValue(String name,String defVal) {
    if (uppercase) name = name.toUpperCase();
    String value = (String)get(name);
    if (value==null) {
      if (parent==null) return defVal;
      return parent.getValue(name,defVal);
    }
    return value;
  }

  public boolean getValueBool(String name,boolean def) {
    String s=getValue(name,"");
    // An unset or empty value gives def; only "T" in either case is true, so "yes" reads as false.
    if (s.compareTo("")==0) return def;
    if (s.toUpperCase().compareTo("T")==0) return true;
    return false;
  }

  public int getValueInt(String name) {
    return getValueInt(name,0);
  }

  public int getValueInt(String name,int def) {
    // The default passes through the same string parsing as stored values.
    String s=getValue(name,def+"");
    return MyImage.strToInt(s);
  }

  public void loadFromStream(FileInputEx f) throws IOException {
    String s = trimCRLF(f.readTextString());
    // Stops at a "#" or empty key, which saveToStream writes last, or in text mode when the stream
    // has nothing more available; each value is trimmed before storing.
    while (s.compareTo("#")!=0&&s.length()!=0&&(f.available()>0||f.binary)) {
      setValue(s,trimCRLF(f.readTextString()));
      s = trimCRLF(f.readTextString());
    }
  }

  public void saveToStream(FileOutputEx f) throws IOException {
    // Only this table's own entries are written, not inherited ones.
    Enumeration e = keys();
    while (e.hasMoreElements()) {
      String s = (String)e.nextElement();
      f.writeTextString(s);
      f.writeTextString((String)get(s));
    }
    // The empty key marks the end for loadFromStream.
    f.writeTextString("");
  }

  public static Params load(String filename) {
    return load(filename, null);
  }

  /**
   * Any I/O error, including a nonexistent file, is swallowed and h is returned with whatever was
   * read so far.
   */
  public static Params load(String filename,Params h) {
    if (h==null) h = new Params();
    try {
      FileInputEx in = new FileInputEx(filename);
      h.loadFromStream(in);
      return h;
    } catch (IOException ioe) {}
    return h;
  }

  public void loadFromFile(String filename) {
    try {
      FileInputEx in = new FileInputEx(filename);
      loadFromStream(in);
    } catch (IOException e) { };
  }

  public static String trimCRLF(String s) {
    if (s==null) return "";
    while (s.startsWith("\n")||s.startsWith("\r")||s.startsWith(" "))
     s=s.substring(1);
   while (s.endsWith("\n")||s.endsWith("\r")||s.endsWith(" "))
     s=s.substring(0,s.length()-1);
      return s;
  }

  public boolean save(String filename) {
    try {
      FileOutputEx out = new FileOutputEx(filename);
      saveToStream(out);
      out.close();
      return true;
    } catch (IOException ioe) {
      return false;
    }
  }

  /**
   * Fills in each entry of params for which this table, including its parents, has no non-empty
   * value.
   */
  public void setFromParent(Params params) {
    Enumeration e = params.keys();
    while (e.hasMoreElements()) {
      String name = (String)e.nextElement();
      String value = (String)params.get(name);
      String myValue = getValue(name,"");
      if (myValue==null || myValue.length()==0) setValue(name,value);
    }
  }
}
