/*
 * A single callback for a main action, taking no arguments and giving no result.
 */
package app.base;

public interface MainFragmentListener {
    void onMainAction();
}
