package app.core.util;

/**
 * Another name for {@link DateHelper}.
 */
public class DateUtils extends DateHelper {
}
