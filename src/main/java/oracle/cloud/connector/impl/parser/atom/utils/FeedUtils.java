package oracle.cloud.connector.impl.parser.atom.utils;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Date;
import java.util.Locale;

/**
 * Helpers for atom feeds.
 */
public final class FeedUtils {

  private FeedUtils() {
  }

  /**
   * Converts an atom date construct (RFC 3339, e.g. "2003-12-13T18:30:02Z" or
   * "2003-12-13T18:30:02.25+01:00") to a Date. The "T" and "Z" may be lower case. As a lenient
   * fallback, a date-time without offset is taken as UTC and a plain date as midnight UTC.
   *
   * @param date the date text.
   * @return the date, or null when the text is null or not a date.
   */
  public static Date convertAtomDate(String date) {
    if (date == null) {
      return null;
    }
    // Upper-casing lets a lower-case "t" or "z" parse, since the ISO formatters expect upper case;
    // Locale.ROOT keeps this independent of the default locale.
    String text = date.trim().toUpperCase(Locale.ROOT);
    if (text.isEmpty()) {
      return null;
    }
    try {
      // ISO_OFFSET_DATE_TIME accepts fractional seconds, so ".25" is kept as 250 ms.
      return Date.from(OffsetDateTime.parse(text, DateTimeFormatter.ISO_OFFSET_DATE_TIME).toInstant());
    } catch (DateTimeParseException e) {
      // try the lenient forms below
    }
    try {
      return Date.from(LocalDateTime.parse(text, DateTimeFormatter.ISO_LOCAL_DATE_TIME).toInstant(ZoneOffset.UTC));
    } catch (DateTimeParseException e) {
      // try a plain date
    }
    try {
      // A plain date becomes midnight UTC of that day.
      return Date.from(LocalDate.parse(text, DateTimeFormatter.ISO_LOCAL_DATE).atStartOfDay().toInstant(ZoneOffset.UTC));
    } catch (DateTimeParseException e) {
      return null;
    }
  }
}
