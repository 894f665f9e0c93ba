/*
 * Per-caller view of a shared SubscriptionHandler: key and entry come straight from the handler.
 * dispose passes this object to the repository callback, which detaches it and may start the
 * delayed unsubscribe.
 */
package io.vellarel.edge.controller.api.backend.syncable;

import io.vellarel.common.jsonrpc.syncable.SyncableEntry;
import io.vellarel.common.jsonrpc.syncable.SyncableKey;
import io.vellarel.common.utils.BehaviorSubject;
import io.vellarel.edge.common.services.syncable.SyncableSubscription;

import java.util.function.Consumer;

public class BackendSyncableSubscription<T> implements SyncableSubscription<T> {

	private final SubscriptionHandler<T> handler;
	/**
	 * The repository sets this to its onSubscriptionUnsubscribe.
	 */
	private final Consumer<BackendSyncableSubscription<T>> onDispose;

	protected BackendSyncableSubscription(//
			SubscriptionHandler<T> handler, //
			Consumer<BackendSyncableSubscription<T>> onDispose) {
		this.handler = handler;
		this.onDispose = onDispose;
	}

	@Override
	public SyncableKey<T> getKey() {
		return this.handler.getKey();
	}

	@Override
	public BehaviorSubject<SyncableEntry<T>> getEntry() {
		return this.handler.getEntry();
	}

	@Override
	public void dispose() {
		this.onDispose.accept(this);
	}
}
