/*
 * Callback with no arguments; SubscriptionObservable calls it when subscriptions change.
 */
package app.event.monitor;

public interface ServiceListener {
	void onUpdate();
}
