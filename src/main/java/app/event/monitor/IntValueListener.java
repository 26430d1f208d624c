/*
 * Single-method callback for listeners that receive a changed int value.
 */
package app.event.monitor;

public interface IntValueListener {

    void onValueChanged(int value);

}
