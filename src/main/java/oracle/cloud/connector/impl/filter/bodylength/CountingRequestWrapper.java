package oracle.cloud.connector.impl.filter.bodylength;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * Request wrapper whose body, read either as a stream or as a reader, is counted while it is
 * read; reading more than the maximum throws {@link InvalidContentLengthException}.
 * <p/>
 * As with any request, only one of {@link #getInputStream()} and {@link #getReader()} may be
 * used.
 */
class CountingRequestWrapper extends HttpServletRequestWrapper {

  private final long maxContentLength;
  /**
   * Created on first use and then reused, so repeated getInputStream() calls share one count.
   */
  private CountingInputStream inputStream;
  private BufferedReader reader;

  /**
   * @param request          the request to wrap.
   * @param maxContentLength the maximum body length in bytes; -1 or less means unlimited.
   */
  CountingRequestWrapper(HttpServletRequest request, long maxContentLength) {
    super(request);
    this.maxContentLength = maxContentLength;
  }

  @Override
  public ServletInputStream getInputStream() throws IOException {
    if (reader != null) {
      throw new IllegalStateException("getReader() has already been called for this request");
    }
    return getCountingInputStream();
  }

  @Override
  public BufferedReader getReader() throws IOException {
    if (reader == null) {
      if (inputStream != null) {
        throw new IllegalStateException("getInputStream() has already been called for this request");
      }
      // The reader reads ahead in blocks, so getLength() counts bytes taken from the stream, which
      // can exceed what the caller has consumed.
      reader = new BufferedReader(new InputStreamReader(getCountingInputStream(), getCharset()));
    }
    return reader;
  }

  /**
   * Returns the number of body bytes read so far.
   */
  long getLength() {
    // 0 until the body has been opened; both access paths share this one stream and its count.
    return inputStream == null ? 0 : inputStream.getLength();
  }

  private CountingInputStream getCountingInputStream() throws IOException {
    if (inputStream == null) {
      inputStream = new CountingInputStream(super.getInputStream(), maxContentLength);
    }
    return inputStream;
  }

  /**
   * The request's character encoding, or ISO-8859-1 (the servlet default) when none is given.
   */
  private Charset getCharset() throws UnsupportedEncodingException {
    String encoding = getCharacterEncoding();
    if (encoding == null) {
      return StandardCharsets.ISO_8859_1;
    }
    try {
      // Charset.forName throws IllegalArgumentException subclasses for bad or unknown names; they
      // become the UnsupportedEncodingException that getReader() declares.
      return Charset.forName(encoding);
    } catch (IllegalArgumentException e) {
      throw new UnsupportedEncodingException(encoding);
    }
  }
}
