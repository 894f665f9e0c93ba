package io.vellarel.common.jsonrpc.notification;

import com.google.gson.Gson;

import io.vellarel.common.jsonrpc.base.JsonrpcNotification;
import io.vellarel.common.jsonrpc.syncable.SyncableEntry;

import java.util.Objects;

/**
 * The params of a syncable/onchange notification are the changed entry.
 */
public class SyncableChangeNotification extends JsonrpcNotification {

	private final SyncableEntry<?> entry;

	public SyncableChangeNotification(SyncableEntry<?> entry) {
		super("syncable/onchange", new Gson().toJsonTree(entry).getAsJsonObject());
		this.entry = entry;
	}

	/**
	 * Throws if the params hold no entry with a key.
	 */
	public static SyncableChangeNotification from(JsonrpcNotification notification) {
		var entry = new Gson().fromJson(notification.getParams(), SyncableEntry.class);
		Objects.requireNonNull(entry.key(), "key");
		return new SyncableChangeNotification(entry);
	}

	@SuppressWarnings("unchecked")
	public <T> SyncableEntry<T> getEntry() {
		return (SyncableEntry<T>) this.entry;
	}
}
