/*
 * Builds a syncable/unsubscribe request whose params are {"key": key}; key a gives
 * {"key":{"name":"a"}}.
 */
package io.vellarel.common.jsonrpc.request;

import io.vellarel.common.jsonrpc.base.JsonrpcRequest;
import io.vellarel.common.jsonrpc.syncable.SyncableKey;

import java.util.Map;

public class SyncableUnsubscribeRequest extends JsonrpcRequest {

	public SyncableUnsubscribeRequest(SyncableKey<?> key) {
		super("syncable/unsubscribe", Map.of("key", key));
	}
}
