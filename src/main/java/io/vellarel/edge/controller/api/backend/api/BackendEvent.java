/*
 * Closed set of events a backend connection emits: a connection established, or an incoming
 * JSON-RPC notification.
 */
package io.vellarel.edge.controller.api.backend.api;

import io.vellarel.common.jsonrpc.base.JsonrpcNotification;

public sealed interface BackendEvent {

	public record BackendConnectionEstablishedEvent() implements BackendEvent {
	}

	public record Notification(JsonrpcNotification notification) implements BackendEvent {
	}
}
