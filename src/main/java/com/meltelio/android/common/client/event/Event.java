package com.meltelio.android.common.client.event;

import com.google.common.base.Optional;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import org.joda.time.Instant;

public class Event {
	// Static, so Gson leaves it out of the serialized event.
	private static final Gson gson = new Gson();

	// A serializable event.
	public enum EventType {
		RoamingStarted(5),
		RoamingStopped(6),
		ServiceActive(10),
		UserAware(11),
		ExtendMarketClick(12),
		WidgetActive(14),
		UserPing(40);

		public final int id;
		private EventType(int id) {
			this.id = id;
		}
	};
	/**
	 * Transient fields are skipped by Gson, so serialized events carry the numeric id in event and
	 * not the enum name or the instant.
	 */
	public final transient EventType type;
	public final int event;
	public final int id;
	public final int event_time; // epoch seconds
	public final String udid;
	public final Map<String, ? extends Object> extras;

	// package-local to encourage using EventFactory which generates a unique
	// id.
	Event(EventType type, int id, String udid, Optional<? extends Map<String, ? extends Object>> extras) {
		this.type = type;
		this.event = type.id;
		this.id = id;
		// Field initializers run before this body, so instant is already set although it is
		// declared below. Example: 1500 ms gives 1.
		this.event_time = (int) (this.instant.getMillis() / 1000);
		this.udid = udid;
		this.extras = extras.isPresent() ? extras.get() : new HashMap<String, Object>();
	}

	public transient final Instant instant = new Instant();

	/**
	 * The event as JSON text, in the form notify_events carries each notification: event, id,
	 * event_time, udid and extras.
	 */
	public String getJson() {
		return gson.toJson(this);
	}
}
