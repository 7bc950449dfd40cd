/*
 * Decodes bytes produced by EnhOutputEx by XORing each with the cycling key byte and the previous
 * plain byte; end of stream still returns -1.
 */
package lorbetia.io;

import java.io.IOException;
import java.io.InputStream;

public class EnhInputEx extends InputStream {
  byte[] code;
  int cnt;
  /**
   * Same seed as the writer uses.
   */
  int prev = 241; 
  InputStream is;

  public EnhInputEx(InputStream is,byte[] key) throws IOException {
    this.is=is;
    cnt=0;
    code=key;
  }

  public int read() throws IOException {
    int b;
    b=is.read();
    if (b==-1) return -1;
    // decode with the rolling key byte and the previous decoded byte
    b=b^code[cnt]^prev;
    cnt=(cnt+1)%code.length;
    prev=b;
    return b;
  }

  public void close() throws IOException {
    is.close();
  }

}
