/*
 * Holds one static helper that fills a char array from a Reader despite short reads.
 */
package oracle.dbtools.json;

import java.io.IOException;
import java.io.Reader;

/**
 * Helpers for java.io.Reader.
 */
final class Readers
{
  private Readers()
  {
  }

  /**
   * Reads until buf is full or the input ends, and returns how many characters were read.
   */
  static int read(Reader r, char[] buf)
    throws IOException
  {
    int n = 0;
    while (n < buf.length)
    {
      // A Reader may return fewer characters than asked, so the loop reads again at offset n; with
      // a buf of 10, reads of 6 then 4 give 10, and input ending after 6 gives 6.
      int count = r.read(buf, n, buf.length - n);
      if (count == -1)
      {
        break;
      }
      n += count;
    }
    return n;
  }
}
