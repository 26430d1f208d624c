/*
 * Exposes a count and an update that takes three int values.
 */
package app.system.api;

public interface ResourceCounter {

    int getCount();

    void update(int first, int second, int third);
}
