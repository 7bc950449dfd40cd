/*
 * Encodes each written byte by XORing it with the next key byte, cycling through the key, and with
 * the previous unencoded byte.
 */
package lorbetia.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class EnhOutputEx extends FilterOutputStream {
  byte[] code;
  int cnt = 0;
  int prev = 241;

  public EnhOutputEx(OutputStream os,byte[] key) throws IOException {
    super(os);
    cnt=0;
    code=key;
  }

  public void write(int b) throws IOException {
    int t=b;
    b=b^code[cnt]^prev;
    cnt=(cnt+1)%code.length;
    // Chains on the plain byte, which is the same value the reader keeps after decoding.
    prev=t;
    super.write(b);
  }

}
