/*
 * Builds an outgoing JSON-RPC request: each instance draws a fresh random UUID as its id, and the
 * params are turned into a Gson JsonObject once, in the constructor.
 */
package io.vellarel.common.jsonrpc.base;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.UUID;

public class JsonrpcRequest {

	private static final Gson GSON = new Gson();

	private final UUID id = UUID.randomUUID();
	private final String method;
	private final JsonObject params;

	/**
	 * The params object is serialized to a JSON object.
	 */
	public JsonrpcRequest(String method, Object params) {
		this.method = method;
		// Params that do not serialize to a JSON object, such as null, a string or a list, make
		// getAsJsonObject throw IllegalStateException, so construction fails.
		this.params = GSON.toJsonTree(params).getAsJsonObject();
	}

	public UUID getId() {
		return this.id;
	}

	public String getMethod() {
		return this.method;
	}

	public JsonObject getParams() {
		return this.params;
	}
}
