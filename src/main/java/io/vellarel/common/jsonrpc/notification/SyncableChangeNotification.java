/*
 * Carries a syncable/onchange notification as both its JSON params and the decoded SyncableEntry.
 * The public constructor serializes an entry for sending, and from decodes a received
 * notification, keeping its params as they came.
 */
package io.vellarel.common.jsonrpc.notification;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import io.vellarel.common.jsonrpc.base.JsonrpcNotification;
import io.vellarel.common.jsonrpc.syncable.SyncableEntry;

import java.util.Objects;

/**
 * The params of a syncable/onchange notification are the changed entry.
 */
public class SyncableChangeNotification extends JsonrpcNotification {

	private static final Gson GSON = new Gson();

	private final SyncableEntry<?> entry;

	public SyncableChangeNotification(SyncableEntry<?> entry) {
		this(GSON.toJsonTree(entry).getAsJsonObject(), entry);
	}

	private SyncableChangeNotification(JsonObject params, SyncableEntry<?> entry) {
		super("syncable/onchange", params);
		this.entry = entry;
	}

	/**
	 * Throws if the params hold no entry with a key.
	 */
	public static SyncableChangeNotification from(JsonrpcNotification notification) {
		// The entry class is raw, so Gson fills the value without knowing T: JSON strings stay
		// String, numbers become Double and objects become maps.
		var entry = GSON.fromJson(notification.getParams(), SyncableEntry.class);
		// Params without a key decode to an entry with a null key, which this turns into a
		// NullPointerException with the message "key".
		Objects.requireNonNull(entry.key(), "key");
		return new SyncableChangeNotification(notification.getParams(), entry);
	}

	@SuppressWarnings("unchecked")
	public <T> SyncableEntry<T> getEntry() {
		// Unchecked: the caller picks T, and a wrong pick fails only where the value is used.
		return (SyncableEntry<T>) this.entry;
	}
}
