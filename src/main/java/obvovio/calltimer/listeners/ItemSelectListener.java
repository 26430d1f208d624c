package obvovio.calltimer.listeners;

/**
 * Reports the item (calendar day) the user tapped.
 */
public interface ItemSelectListener {
    void onItemSelected(int day);
}
