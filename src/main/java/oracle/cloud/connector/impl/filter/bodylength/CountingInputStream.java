package oracle.cloud.connector.impl.filter.bodylength;

import java.io.IOException;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;

/**
 * Servlet input stream that counts the body bytes read from the wrapped stream and throws
 * {@link InvalidContentLengthException} as soon as more than the maximum has been read.
 */
public class CountingInputStream extends ServletInputStream {

  private final ServletInputStream delegate;
  private final ContentLengthCounter counter;

  /**
   * @param delegate         the request's own input stream.
   * @param maxContentLength the maximum number of bytes; -1 or less means unlimited.
   */
  CountingInputStream(ServletInputStream delegate, long maxContentLength) {
    this.delegate = delegate;
    this.counter = new ContentLengthCounter(maxContentLength);
  }

  @Override
  public int read() throws IOException {
    int b = delegate.read();
    // End of stream (-1) is passed on as -1 rather than counted as one byte.
    counter.increaseWithIgnoreNegative(b == -1 ? -1 : 1);
    return b;
  }

  @Override
  public int read(byte[] b) throws IOException {
    // Goes through the three-argument read of this class so the bytes are counted exactly once.
    return read(b, 0, b.length);
  }

  @Override
  public int read(byte[] b, int off, int len) throws IOException {
    int read = delegate.read(b, off, len);
    // Counted after the delegate has read, so bytes over the maximum are already in b when the
    // exception is thrown.
    counter.increaseWithIgnoreNegative(read);
    return read;
  }

  @Override
  public int readLine(byte[] b, int off, int len) throws IOException {
    int read = delegate.readLine(b, off, len);
    counter.increaseWithIgnoreNegative(read);
    return read;
  }

  @Override
  public long skip(long n) throws IOException {
    long skipped = delegate.skip(n);
    // Skipped bytes are counted too, so skip() cannot get past the limit.
    counter.increaseWithIgnoreNegative(skipped);
    return skipped;
  }

  @Override
  public int available() throws IOException {
    // available, close and the non-blocking methods pass straight through without counting.
    return delegate.available();
  }

  @Override
  public void close() throws IOException {
    delegate.close();
  }

  /**
   * Mark and reset are not supported, since a reset would make bytes be counted twice.
   */
  @Override
  public boolean markSupported() {
    return false;
  }

  @Override
  public boolean isFinished() {
    return delegate.isFinished();
  }

  @Override
  public boolean isReady() {
    return delegate.isReady();
  }

  @Override
  public void setReadListener(ReadListener readListener) {
    delegate.setReadListener(readListener);
  }

  /**
   * Returns the number of body bytes read so far.
   */
  public long getLength() {
    return counter.getLength();
  }
}
