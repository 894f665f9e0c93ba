package io.vellarel.common.jsonrpc.syncable;

/**
 * The value is null while none is set for the key.
 */
public record SyncableEntry<T>(SyncableKey<T> key, T value) {
}
