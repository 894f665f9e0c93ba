/*
 * A caller's handle on one key: it exposes the subject holding that key's entry, and dispose ends
 * this handle.
 */
package io.vellarel.edge.common.services.syncable;

import io.vellarel.common.jsonrpc.syncable.SyncableEntry;
import io.vellarel.common.jsonrpc.syncable.SyncableKey;
import io.vellarel.common.utils.BehaviorSubject;

public interface SyncableSubscription<T> {

	public SyncableKey<T> getKey();

	/**
	 * The entry is null until the backend has answered the subscribe request.
	 */
	public BehaviorSubject<SyncableEntry<T>> getEntry();

	public void dispose();
}
