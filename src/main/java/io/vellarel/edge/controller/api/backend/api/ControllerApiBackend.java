/*
 * Sends JSON-RPC requests to the backend, each answered by a future of its success response, and
 * publishes connection and notification events through a Subject.
 */
package io.vellarel.edge.controller.api.backend.api;

import io.vellarel.common.jsonrpc.base.JsonrpcRequest;
import io.vellarel.common.jsonrpc.base.JsonrpcSuccessResponse;
import io.vellarel.common.utils.Subject;

import java.util.concurrent.CompletableFuture;

/**
 * The edge's connection to the backend server.
 */
public interface ControllerApiBackend {

	public Subject<BackendEvent> getEventHandler();

	public CompletableFuture<JsonrpcSuccessResponse> sendRequest(Object context, JsonrpcRequest request);
}
