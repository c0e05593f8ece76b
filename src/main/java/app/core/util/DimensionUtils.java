package app.core.util;

/**
 * Another name for {@link app.core.util.DisplayUtils}.
 */
public class DimensionUtils extends app.core.util.DisplayUtils {
}
