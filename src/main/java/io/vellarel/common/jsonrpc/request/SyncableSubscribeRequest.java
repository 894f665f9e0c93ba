/*
 * Builds a syncable/subscribe request whose params are {"key": key}; key a gives
 * {"key":{"name":"a"}}.
 */
package io.vellarel.common.jsonrpc.request;

import io.vellarel.common.jsonrpc.base.JsonrpcRequest;
import io.vellarel.common.jsonrpc.syncable.SyncableKey;

import java.util.Map;

public class SyncableSubscribeRequest extends JsonrpcRequest {

	public SyncableSubscribeRequest(SyncableKey<?> key) {
		super("syncable/subscribe", Map.of("key", key));
	}
}
