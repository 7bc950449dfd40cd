/*
 * Writes the fields FileInputEx reads, to a buffered file or to any given stream. writeTextString
 * uses the binary flag to choose between a length-prefixed string and ISO-8859-1 text ended by a
 * 0xab byte.
 */
package lorbetia.io;

import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public class FileOutputEx 
{
   OutputStream os;
   public boolean binary = false;

   public FileOutputEx(String name, boolean binary) throws FileNotFoundException {
     os=new BufferedOutputStream(new FileOutputStream(name));
     this.binary = binary;
   }

   public FileOutputEx(String name) throws FileNotFoundException {
     os=new BufferedOutputStream(new FileOutputStream(name));
   }


   public FileOutputEx(OutputStream os) throws FileNotFoundException {
     this.os=os;
   }

   public void writeString(String s) throws IOException {
     // A single zero byte stands for null; readString also turns a zero length into null.
     if (s==null) os.write(0x00);
     else {
       // Uses the platform default charset, unlike the text form.
       byte []b = s.getBytes();
       // Lengths from 255 up escape with 0xff plus a 16-bit length, so strings longer than 65535
       // bytes do not round-trip.
       if (b.length>=0xff) {
         os.write(0xff);
         writeInt(b.length);
       }
       else os.write(b.length);
       os.write(b);
     }
   }

   public void writeTextString(String s) throws IOException {
     if (binary) {
       writeString(s);
       return;
     }
     writeTextString(s,(char)0xab);
   }

   private void writeTextString(String s,char endc) throws IOException {
     // Null writes only the terminator. A 0xab byte inside s would end the field early when read
     // back.
     if (s!=null) os.write(s.getBytes(StandardCharsets.ISO_8859_1));
     os.write(endc);
   }

   public void writeInt(int s) throws IOException {
     // Low byte first; 300 becomes 44 then 1.
     os.write(s%256);
     os.write(s/256);
   }

   public void writeLong(long s) throws IOException {
      int []r = new int[4];
      // r[0] ends up most significant and r[3] least; 0x01020304 is written as 04 02 01 03.
      for (int ci=3;ci>=0;ci--) {
        r[ci] = (int)(s%256);
        s = s/256;
      }
      os.write(r[3]);
      os.write(r[1]);
      os.write(r[0]);
      os.write(r[2]);
   }

   public void writeByte(int s) throws IOException {
      os.write(s);
   }

   public void write(int s) throws IOException {
      os.write(s);
   }

   public void write(byte[] s) throws IOException {
     os.write(s);
   }

   public void write(byte[] s, int off, int len) throws IOException {
     os.write(s, off, len);
   }

   public void close() throws IOException {
    os.close();
   }

   public void writeArray(ArrayList r) throws IOException {
     // Each element is cast to String, so other element types throw ClassCastException.
     writeInt(r.size());
     for (int ci=0;ci<r.size();ci++) {
       String name = (String) r.get(ci);
       writeString(name);
     }
   }
}
