/*
 * Supplies one integer total from whatever counts it.
 */
package app.system.api;

public interface CounterSource {

    int getTotal();
}
