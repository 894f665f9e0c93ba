/*
 * Decodes the result of a syncable/subscribe request into a SyncableEntry, whose value type T is
 * chosen later by the caller of getEntry.
 */
package io.vellarel.common.jsonrpc.response;

import com.google.gson.Gson;

import io.vellarel.common.jsonrpc.base.JsonrpcSuccessResponse;
import io.vellarel.common.jsonrpc.syncable.SyncableEntry;

/**
 * The result of a syncable/subscribe request is the key's current entry.
 */
public class SyncableSubscribeResponse {

	private static final Gson GSON = new Gson();

	private final SyncableEntry<?> entry;

	private SyncableSubscribeResponse(SyncableEntry<?> entry) {
		this.entry = entry;
	}

	public static SyncableSubscribeResponse from(JsonrpcSuccessResponse response) {
		// A JSON null result gives a null entry; because the class is raw, Gson picks the value's
		// Java type from the JSON alone.
		return new SyncableSubscribeResponse(GSON.fromJson(response.result(), SyncableEntry.class));
	}

	@SuppressWarnings("unchecked")
	public <T> SyncableEntry<T> getEntry() {
		return (SyncableEntry<T>) this.entry;
	}
}
