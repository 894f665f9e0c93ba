/*
 * Pairs the id of the answered request with its result, kept as raw JSON.
 */
package io.vellarel.common.jsonrpc.base;

import com.google.gson.JsonElement;

import java.util.UUID;

public record JsonrpcSuccessResponse(UUID id, JsonElement result) {
}
