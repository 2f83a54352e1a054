/*
 * One-method interface for running a parameterless action with no result.
 */
package anim.spring;

public interface Callback {
    void run();
}
