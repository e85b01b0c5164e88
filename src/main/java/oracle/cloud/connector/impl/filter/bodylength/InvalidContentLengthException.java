/*
 * Unchecked exception carrying both the allowed maximum and the counted length of an oversized
 * body.
 */
package oracle.cloud.connector.impl.filter.bodylength;

public class InvalidContentLengthException extends RuntimeException {

  long _maxLength;
  long _actualLength;

  public
  InvalidContentLengthException(long maxLength,
                                long actualLength) {
    // The message reports only the maximum; the counted length is available from getLength.
    super(String.format("Content length is larger than maximum, %d bytes, allowed", maxLength));
    _maxLength    = maxLength;
    _actualLength = actualLength;
  }

  public long getLength() { return _actualLength; }
  public long getThreshold() { return _maxLength; }
}
