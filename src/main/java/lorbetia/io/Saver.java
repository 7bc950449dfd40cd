/*
 * Base for objects that persist themselves through FileInputEx and FileOutputEx: subclasses
 * implement loadFromStream, saveToStream defaults to writing nothing, and the file methods open,
 * delegate and close. The coded path writes a header string and four key bytes from MyImage.rnd,
 * then routes everything through EnhOutputEx in binary mode, and openMultiSaver reverses that. The
 * file methods report I/O errors through MyImage.message with the kind name instead of throwing.
 */
package lorbetia.io;

import lorbetia.MyImage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class Saver {
  String kndName;

  public Saver (String kndName) {
    this.kndName = kndName;
  }

  public abstract void loadFromStream (FileInputEx f) throws IOException;
  public void saveToStream (FileOutputEx file) throws IOException { }

  public void saveToFile(String name) {
    saveToFile(name, false);
  }

  public void saveToFile(String name, boolean coded) {
    try {
      FileOutputEx file;
      if (coded) file = createMultiSaver(name);
      else file=new FileOutputEx(name);
      saveToStream(file);
      file.close();
    } catch (IOException ioe) {
      MyImage.message("Error save "+kndName+" to file "+name,1);
    }
  }

  public boolean loadFromFile(String name) {
    File f = new File(name);
    if (f.exists()) return loadFromFile(name,false);
    return false;
  }

  public boolean loadFromFile(String name, boolean coded) {
    // A nonexistent file returns false without reporting an error.
    if (!new File(name).exists()) return false;
    try {
      FileInputEx file;
      if (coded) file = openMultiSaver(name);
      else file = new FileInputEx(name);
      loadFromStream(file);
      file.close();
      return true;
    } catch (IOException ioe) {
      MyImage.message("Error load "+kndName+" from file "+name,1);
      return false;
    }
  }

  public static String header = "LostHero^$";

  public static FileInputEx openMultiSaver(String filename) throws IOException {
    InputStream file;
    file = new FileInputStream(filename);
    byte []b = new byte[header.length()];
    file.read(b);
    // Without a matching header the stream is read as is, after the header-length bytes already
    // consumed, still in binary mode.
    if (header.equalsIgnoreCase(new String(b))) {
      byte []cod = new byte[]{(byte)file.read(),(byte)file.read(),(byte)file.read(),(byte)file.read()};
      file = new EnhInputEx(file,cod);
    }
    FileInputEx input = new FileInputEx(file);
    input.binary = true;
    return input;
  }

  public static FileOutputEx createMultiSaver(String filename) throws IOException {
    OutputStream file = new FileOutputStream(filename);
    file.write(header.getBytes());
    // Key bytes range from 0 to 126.
    byte []cod = new byte[]{(byte)MyImage.rnd.nextInt(127),(byte)MyImage.rnd.nextInt(127),(byte)MyImage.rnd.nextInt(127),(byte)MyImage.rnd.nextInt(127)};
    file.write(cod);
    file = new EnhOutputEx(file,cod);
    FileOutputEx output = new FileOutputEx(file);
    output.binary = true;
    return output;
  }

  /**
   * dir is joined directly to filename, so it must end with a separator. The content is preceded
   * by its length as a writeLong, so getFromSaver knows where the file ends inside a larger
   * stream.
   */
  public static void putToSaver(String dir, String filename, FileOutputEx out) throws IOException {
    File f = new File(dir+filename);
    FileInputStream in = new FileInputStream(dir+filename);
    byte []buffer = new byte[4096];
    long done = 0;
    long size = f.length();
    out.writeLong(size);
    while (done<size) {
      int cnt = in.read(buffer);
      done+=cnt;
      out.write(buffer,0,cnt);
    }
    in.close();
  }

  public static void getFromSaver(String dir, String filename, FileInputEx in) throws IOException {
    FileOutputStream out = new FileOutputStream(dir+filename);
    byte []buffer = new byte[4096];
    long done = 0;
    long size = in.readLong();
    while (done<size) {
      // Each read is capped at the bytes remaining, so data after this file in the stream is left
      // unread.
      int cnt = in.read(buffer,0,(int)Math.min(buffer.length,size-done));
      done+=cnt;
      out.write(buffer,0,cnt);
    }
    out.close();
  }
}
