package obvovio.calltimer;

import java.lang.reflect.Field;

/**
 * Test helper: switches AdFreeChecker to the paid edition, which nothing in the app does. Tests
 * that set it must set it back to false.
 */
public final class PaidEdition {
    private PaidEdition() {
    }

    public static void set(boolean paid) throws ReflectiveOperationException {
        Field field = AdFreeChecker.class.getDeclaredField("paidEdition");
        field.setAccessible(true);
        field.set(null, paid);
    }
}
