package com.ixvoza.netperform.event;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;

import app.core.CoreMediator;

import com.tm.tasks.ActionDescription;

import org.json.JSONObject;

/**
 * Event that carries either notification data or a questionnaire payload.
 */
public class NetPerformEvent implements Parcelable {

	/**
	 * Parcel creator; it delegates to NetPerformEvent(Parcel), so its read order must stay in step
	 * with writeToParcel.
	 */
	public static final Parcelable.Creator<NetPerformEvent> CREATOR = new Parcelable.Creator<NetPerformEvent>() {

		@Override
		public NetPerformEvent createFromParcel(Parcel source) {

			return new NetPerformEvent(source);
		}

		@Override
		public NetPerformEvent[] newArray(int size) {

			return new NetPerformEvent[size];
		}
	};

	/**
	 * Represents supported NetPerformEvent types.
	 */
	public enum Type {
		NOTIFICATION,
		QUESTIONNAIRE
	}

	private String tickerText;
	private String title;
	private String summary;
	private String content;
	private Type type;
	private boolean toneEnabled;

	private ActionDescription actionDescription;

	public NetPerformEvent() {
		// default
	}

	/**
	 * True only when content parses as a JSON object with a top-level "qnn" key. Any parse
	 * exception, such as from invalid JSON, yields false instead of propagating.
	 */
	private boolean containsQnnKey(String content) {
		boolean extractedFromQt = false;
		try {
			JSONObject document = new JSONObject(content);
			if(document.has("qnn")) {
				extractedFromQt = true;
			}
		} catch (Exception ignored) {}

		return extractedFromQt;
	}

	/**
	 * Gets the payload, if this event is a {@link Type#NOTIFICATION notification}.
	 *
	 * @return notification payload; empty String otherwise
	 */
	public String getEventContent() {

		// The notification getters check the type first. Until setType is called the type is null,
		// so they return "" (or null for the action) even if the fields are set.
		return (type != Type.NOTIFICATION) ? "" : this.content;
	}

	/**
	 * Returns action that is associated to the notification, if this event is a
	 * {@link com.ixvoza.netperform.event.NetPerformEvent.Type#NOTIFICATION notification}.
	 *
	 * @return action; null otherwise
	 */
	public ActionDescription getNotificationActionDescription() {

		return (type != Type.NOTIFICATION) ? null : this.actionDescription;
	}

	/**
	 * Returns the notifications summary text, if this event is a
	 * {@link com.ixvoza.netperform.event.NetPerformEvent.Type#NOTIFICATION notification}
	 *
	 * @return summary text; empty String otherwise
	 */
	public String getNotificationSummary() {

		return (type != Type.NOTIFICATION) ? "" : this.summary;
	}

	/**
	 * Returns the ticker text for the notification, if this event is a
	 * {@link com.ixvoza.netperform.event.NetPerformEvent.Type#NOTIFICATION notification}
	 *
	 * @return ticker text; empty String otherwise
	 */
	public String getNotificationTickerText() {

		return (type != Type.NOTIFICATION) ? "" : this.tickerText;
	}

	/**
	 * Returns the notifications title, if this event is a
	 * {@link com.ixvoza.netperform.event.NetPerformEvent.Type#NOTIFICATION notification}
	 *
	 * @return notification title; empty String otherwise
	 */
	public String getNotificationTitle() {

		return (type != Type.NOTIFICATION) ? "" : this.title;
	}

	/**
	 * Gets the type of this event.
	 * @return event type
	 */
	public Type getType() {

		return type;
	}

	/**
	 * Returns true if the notifications tone should be played if this event is a
	 * {@link com.ixvoza.netperform.event.NetPerformEvent.Type#NOTIFICATION notification}.
	 *
	 * @return true if tone should be played; false otherwise
	 */
	public boolean isNotificationToneEnabled() {

		// A stored true flag is still reported as false for any type other than NOTIFICATION.
		return (type == Type.NOTIFICATION) && toneEnabled;
	}

	/**
	 * Reports the questionnaire payload of this event, if reporting is enabled and the payload holds a "qnn" key.
	 */
	public void sendEventToServer() {

		if(CoreMediator.getFeatureFlags().isGeneralDisplayEnabled()) {
			// Only questionnaire events whose payload holds a "qnn" key are reported. Other types
			// and non-JSON payloads are dropped without notice.
			if (getType() == Type.QUESTIONNAIRE && containsQnnKey(content)) {
				StringBuilder msg = new StringBuilder();
				msg.append("QuestionaireTickets{");
				// NO_WRAP keeps the Base64 text on one line inside the braces. For example,
				// content "ab" becomes "QuestionaireTickets{YWI=}".
				msg.append(new String(Base64.encode(content.getBytes(), Base64.NO_WRAP)));
				msg.append("}");
				CoreMediator.getInstance().sendReportWithBuffer(msg);
			}
		}
	}

	/**
	 * Sets the payload of this event.
	 *
	 * @param content event payload
	 */
	public void setEventContent(String content) {

		this.content = content;
	}

	/**
	 * Sets the notification action.
	 *
	 * @param actionDescription action to perform
	 */
	public void setNotificationActionDescription(ActionDescription actionDescription) {

		this.actionDescription = actionDescription;
	}

	/**
	 * Sets the summary text for this event. Applicable only for
	 * {@link com.ixvoza.netperform.event.NetPerformEvent.Type#NOTIFICATION notifications}.
	 *
	 * @param summary summary text
	 */
	public void setNotificationSummary(String summary) {

		this.summary = summary;
	}

	/**
	 * Sets the ticker text for this event. Applicable only for
	 * {@link com.ixvoza.netperform.event.NetPerformEvent.Type#NOTIFICATION notifications}.
	 *
	 * @param tickerText ticker text
	 */
	public void setNotificationTickerText(String tickerText) {

		this.tickerText = tickerText;
	}

	/**
	 * Sets the title for this event. Applicable only for
	 * {@link com.ixvoza.netperform.event.NetPerformEvent.Type#NOTIFICATION notifications}.
	 *
	 * @param title title
	 */
	public void setNotificationTitle(String title) {

		this.title = title;
	}

	/**
	 * Determines whether the tone for this notification should be played or not.
	 * Applicable only for {@link com.ixvoza.netperform.event.NetPerformEvent.Type#NOTIFICATION notifications}
	 *
	 * @param toneEnabled true if tone should be played; false otherwise
	 */
	public void setNotificationToneEnabled(boolean toneEnabled) {

		this.toneEnabled = toneEnabled;
	}

	/**
	 * Sets the type of this event.
	 *
	 * @param type event type
	 */
	public void setType(Type type) {

		this.type = type;
	}

	@Override
	public int describeContents() {

		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {

		// Write order must match the read order in NetPerformEvent(Parcel). Reordering or
		// inserting a field here without doing the same there corrupts every later field.
		dest.writeString(this.tickerText);
		dest.writeString(this.title);
		dest.writeString(this.summary);
		dest.writeString(this.content);
		dest.writeValue(this.type);
		// Written as 1 or 0; the reader treats any nonzero byte as true.
		dest.writeByte(this.toneEnabled ? (byte) 1 : 0);
		dest.writeParcelable(this.actionDescription, flags);
	}

	public NetPerformEvent(Parcel in) {

		this.tickerText = in.readString();
		this.title = in.readString();
		this.summary = in.readString();
		this.content = in.readString();
		// Reads back what writeValue stored, so a null type round-trips as null.
		this.type = (Type) in.readValue(Type.class.getClassLoader());
		this.toneEnabled = in.readByte() != 0;
		this.actionDescription = in.readParcelable(ActionDescription.class.getClassLoader());
	}
}
