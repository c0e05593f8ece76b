package app.support;

/**
 * The article screens' name for {@link app.core.common.BaseTask}.
 */
public abstract class BaseTask<Params, Progress, Result> extends app.core.common.BaseTask<Params, Progress, Result> {
}
