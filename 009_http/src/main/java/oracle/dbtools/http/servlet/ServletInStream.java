package oracle.dbtools.http.servlet;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;

/**
 * A servlet input stream over another stream, read blocking.
 */
public final class ServletInStream extends ServletInputStream {
    private final InputStream in;
    private boolean finished;

    private ServletInStream(InputStream in) {
        this.in = in;
    }

    public static ServletInputStream servletStream(InputStream in) {
        return new ServletInStream(in);
    }

    @Override
    public int read() throws IOException {
        int b = in.read();
        finished = b < 0;
        return b;
    }

    @Override
    public boolean isFinished() {
        return finished;
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public void setReadListener(ReadListener listener) {
        throw new UnsupportedOperationException("Blocking reads only");
    }
}
