package app.util;

/**
 * The article screens' name for {@link app.core.util.ErrorLogger}.
 */
public class ErrorLogger extends app.core.util.ErrorLogger {
}
