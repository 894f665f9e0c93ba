/*
 * Service for subscribing to backend-synced values by key and for listing the keys now subscribed.
 */
package io.vellarel.edge.common.services.syncable;

import io.vellarel.common.jsonrpc.syncable.SyncableKey;

import java.util.Set;

public interface SyncableRepository {

	public Set<SyncableKey<?>> getSubscribedSyncableKeys();

	public <T> SyncableSubscription<T> subscribe(SyncableKey<T> key);
}
