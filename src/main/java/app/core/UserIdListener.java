package app.core;

/**
 * Told the new user id after a reset of the id.
 */
public interface UserIdListener {

    void onUserIDChanged(String userID);
}
