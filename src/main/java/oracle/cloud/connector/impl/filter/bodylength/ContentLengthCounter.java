/*
 * Running byte total for a request body that throws once it passes a maximum, with a negative
 * maximum meaning no limit.
 */
package oracle.cloud.connector.impl.filter.bodylength;

class ContentLengthCounter {

  private final long maxContentLength;
  private long actualLength;

  public ContentLengthCounter(long maxContentLength) {
    this.maxContentLength = maxContentLength;
  }

  /**
   * With max 100, adding 60 then 50 throws at 110; zero or negative amounts leave the total
   * unchanged.
   */
  public void increaseWithIgnoreNegative(long amount) {
    if (amount > 0) {
      actualLength += amount;
    }
    validateActualLength();
  }

  private void validateActualLength() {
    if (maxContentLength > -1 && actualLength > maxContentLength) {
      throw new InvalidContentLengthException(maxContentLength, actualLength);
    }
  }

  public long getLength() {
    return actualLength;
  }
}
