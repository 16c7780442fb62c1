/*
 * Wraps JSONParserImpl with a one-token lookahead so callers can test hasNext before calling next.
 * The next field holds a token fetched but not yet returned. The done field records that the
 * parser has signalled the end, so it is not called again.
 */
package oracle.dbtools.json;

import java.io.IOException;
import java.io.Reader;
import java.util.NoSuchElementException;

import oracle.dbtools.plugin.api.json.JSONReader;
import oracle.dbtools.plugin.api.json.JSONToken;

/**
 * Pulls the tokens of one JSON document from a Reader. Malformed text raises JSONParserException.
 */
public final class JSONReaderImpl implements JSONReader
{
  public JSONReaderImpl(Reader r)
  {
    this.r = r;
    this.parser = new JSONParserImpl(r);
  }

  @Override
  public boolean hasNext()
  {
    if (next == null && !done)
    {
      next = parser.next();
      // The parser answers null once, at the end of the document.
      done = next == null;
    }
    return next != null;
  }

  @Override
  public JSONToken next()
  {
    // Asking for a token past the end throws NoSuchElementException instead of returning null.
    if (!hasNext())
    {
      throw new NoSuchElementException();
    }
    JSONToken token = next;
    // Clearing the slot makes the following hasNext fetch a new token.
    next = null;
    return token;
  }

  @Override
  public void close()
    throws IOException
  {
    // Closing also closes the Reader passed to the constructor.
    r.close();
  }

  private final Reader r;
  private final JSONParserImpl parser;
  private JSONToken next;
  private boolean done;
}
