package io.vellarel.common.jsonrpc.syncable;

/**
 * T is the type of the values stored under this key.
 */
public record SyncableKey<T>(String name) {
}
