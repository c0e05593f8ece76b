package app.support;

/**
 * Another name for {@link app.core.util.DisplayUtils}.
 */
public class DensityUtils extends app.core.util.DisplayUtils {
}
