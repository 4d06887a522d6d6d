/*
 * Stand-in for the CLI framework's date helper, which no registry serves: formats JSON dates with
 * --dateFormat.
 */
package org.swift.common.cli.helpers;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateFormatHelper {

    protected final String dateFormat;

    public DateFormatHelper(String dateFormat) {
        this.dateFormat = dateFormat;
    }

    /**
     * A JSON date is ISO 8601; any other value is returned as it is when keepInvalid is set, else
     * null.
     */
    public String getJsonDateAsString(String jsonDate, boolean keepInvalid) {
        try {
            Date date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").parse(String.valueOf(jsonDate));
            return new SimpleDateFormat(dateFormat).format(date);
        } catch (ParseException e) {
            return keepInvalid ? jsonDate : null;
        }
    }
}
