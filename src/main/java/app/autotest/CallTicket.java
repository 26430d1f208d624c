/*
 * Persists the current call ticket in preferences under three keys and restores it; saving null
 * removes the keys.
 */
package app.autotest;

import app.prefs.AppPrefs;
import app.prefs.PrefsEditor;

public class CallTicket {
	public enum TicketType {
		MANUAL, AUTOMATIC
	}

	public TicketType type = TicketType.MANUAL;
	public long taskId = 0;
	public long taskInit = 0;

	public static void save(CallTicket ticket) {
		PrefsEditor editor = new PrefsEditor();
		if (ticket != null) {
			// The type is stored by ordinal, so reordering TicketType would change the meaning of
			// tickets already saved.
			editor.putInt("CALL_TICKET_TYPE", ticket.type.ordinal());
			editor.putLong("CALL_TICKET_TASK_ID", ticket.taskId);
			editor.putLong("CALL_TICKET_TASK_INIT", ticket.taskInit);
		} else {
			editor.removeKey("CALL_TICKET_TASK_ID");
			editor.removeKey("CALL_TICKET_TYPE");
			editor.removeKey("CALL_TICKET_TASK_INIT");
		}
		editor.applyChanges();
	}

	public static CallTicket load() {
		int typeOrdinal = AppPrefs.getInt2("CALL_TICKET_TYPE", -1);
		long taskId = AppPrefs.getLong2("CALL_TICKET_TASK_ID", -1L);
		long taskInit = AppPrefs.getLong2("CALL_TICKET_TASK_INIT", -1L);
		// A ticket is rebuilt only when all three keys read back as something other than -1;
		// otherwise load returns null.
		if (typeOrdinal != -1 && taskId != -1 && taskInit != -1) {
			CallTicket ticket = new CallTicket();
			ticket.type = TicketType.values()[typeOrdinal];
			ticket.taskId = taskId;
			ticket.taskInit = taskInit;
			return ticket;
		}
		return null;
	}
}
