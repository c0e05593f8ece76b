package app.support;

/**
 * Another name for {@link app.core.common.IconTinter}.
 */
public class IconTinter extends app.core.common.IconTinter {
}
