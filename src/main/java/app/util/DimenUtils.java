package app.util;

/**
 * Another name for {@link app.core.util.DisplayUtils}.
 */
public class DimenUtils extends app.core.util.DisplayUtils {
}
