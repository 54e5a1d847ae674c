/*
 * Parses text in the yyyy/MM/dd HH:mm:ss. pattern, trailing dot included, leniently in the default
 * locale.
 */
package com.lenovo.diagnostics.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateParser {

  public static Date parseDate(String date) throws ParseException {
    SimpleDateFormat parser = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.", Locale.getDefault());
    parser.setLenient(true);
    return parser.parse(date);
  }
}
