/*
 * Reads the formats FileOutputEx writes, from a buffered file or from any given stream. Binary
 * fields are length-prefixed strings, 16-bit little-endian ints and 32-bit longs in a shuffled
 * byte order. Text fields are ISO-8859-1 bytes ended by 0xab. The binary flag decides which form
 * readTextString and readNotedTextString expect, so it must match the flag the writer used.
 */
package lorbetia.io;

import lorbetia.MyImage;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class FileInputEx 
{

   InputStream is;
   public boolean binary = false;

   public FileInputEx(String name) throws FileNotFoundException {
     is=new BufferedInputStream(new FileInputStream(name));
   }

   public FileInputEx(String name, boolean binary) throws FileNotFoundException {
     is=new BufferedInputStream(new FileInputStream(name));
     this.binary = binary;
   }

   public FileInputEx(InputStream is) throws FileNotFoundException {
     this.is=is;
   }

   /**
    * Repeatedly drops leading '#' comment lines and leading and trailing CR, LF and spaces; e.g.
    * "# note\nkey " becomes "key", and a comment with no line break empties the string.
    */
   static String trimNoteCRLF(String s) {
     while (s.startsWith("#")||s.startsWith("\n")||s.startsWith("\r")||s.startsWith(" ")) {
       while (s.startsWith("#")) {
         int i = s.indexOf("\n");
         if (i==-1) i = s.indexOf("\r");
         if (i==-1) s="";
         else
           s = s.substring(i);
       }
       while (s.startsWith("\n")||s.startsWith("\r")||s.startsWith(" "))
         s=s.substring(1);
       while (s.endsWith("\n")||s.endsWith("\r")||s.endsWith(" "))
         s=s.substring(0,s.length()-1);
     }
     return s;
   }

   static String trimCRLF(String s) {
     while (s.startsWith("\n")||s.startsWith("\r")||s.startsWith(" "))
         s=s.substring(1);
       while (s.endsWith("\n")||s.endsWith("\r")||s.endsWith(" "))
         s=s.substring(0,s.length()-1);
     return s;
   }

   public String readTextString() throws IOException {
     if (binary) return readString();
     return trimCRLF(readTextString((char)0xab));
   }

   public String readNotedTextString() throws IOException {
     if (binary) return readString();
     return trimNoteCRLF(readTextString((char)0xab));
   }

   private String readTextString(char endc) throws IOException {
     String s="";
     char c=(char)is.read();
     // Outside binary mode the loop also ends when available() reports nothing more to read.
     while (c!=endc&&(available()>0||binary)) {
       s=s+c;
       c=(char)is.read();
     }
     return s;
   }

   public String readString() throws IOException {
     int count = 0;
     int pos = 0;
     // A length byte of 0, or -1 at end of stream, yields null, so an empty string written by
     // writeString reads back as null; 0xff means a 16-bit length follows.
     int size = is.read();
     if (size<=0) return null;
     if (size==0xff) size = readInt();
     byte []s = new byte[size];
     // Long strings loop until the buffer is full, since one read may return fewer bytes.
     if (size>=0xff) {
       while (size>0) {
         count = is.read(s,pos,size);
         if (count==-1) break;
         pos+=count;
         size-=count;
         if (size!=0) MyImage.message("not full size for "+s);
       }
     } else
       is.read(s);
     return new String(s);
   }

   public int readInt() throws IOException {
     int []s = new int[2];
     s[0]=is.read();
     s[1]=is.read();
     // Low byte first: bytes 0x2C, 0x01 give 44 + 256 = 300.
     return s[0]+s[1]*256;
   }

   public long readLong() throws IOException {
      // Stored bytes go to s[3], s[1], s[0], s[2], then s[0] is taken as most significant; bytes
      // 04 02 01 03 give 0x01020304.
      int []s = new int[4];
      s[3]=is.read();
      s[1]=is.read();
      s[0]=is.read();
      s[2]=is.read();
      long g=0;
      for (int ci=0;ci<4;ci++)
        g=g*256+s[ci];
      return g;
   }

   public int readByte() throws IOException {
      return is.read();
   }
   public int readBool() throws IOException {
      int s=is.read();
      if (s=='T' || s=='t') return 1;
      else return 0;
   }

   public int read(byte []b) throws IOException {
     return is.read(b);
   }

   public int read() throws IOException {
     return is.read();
   }

   public void close() throws IOException {
    is.close();
   }

   public int available() throws IOException {
     return is.available();
   }

   public int read(byte []b,int off,int len) throws IOException {
     return is.read(b,off,len);
   }

   public ArrayList readArray() throws IOException {
     // A 16-bit count followed by that many length-prefixed strings, as writeArray writes them.
     int count = readInt();
     ArrayList r = new ArrayList();
     for (int ci=0;ci<count;ci++) {
       r.add(readString());
     }
     return r;
   }

}
