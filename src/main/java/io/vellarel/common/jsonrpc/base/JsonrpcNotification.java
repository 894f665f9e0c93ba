/*
 * Holds a JSON-RPC notification as a method name plus a params object; it has no id, so no
 * response is ever matched to it.
 */
package io.vellarel.common.jsonrpc.base;

import com.google.gson.JsonObject;

public class JsonrpcNotification {

	private final String method;
	private final JsonObject params;

	public JsonrpcNotification(String method, JsonObject params) {
		this.method = method;
		this.params = params;
	}

	public String getMethod() {
		return this.method;
	}

	public JsonObject getParams() {
		return this.params;
	}
}
