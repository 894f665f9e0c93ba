package io.vellarel.edge.controller.api.backend.syncable;

import io.vellarel.common.jsonrpc.notification.SyncableChangeNotification;
import io.vellarel.common.jsonrpc.request.SyncableSubscribeRequest;
import io.vellarel.common.jsonrpc.request.SyncableUnsubscribeRequest;
import io.vellarel.common.jsonrpc.response.SyncableSubscribeResponse;
import io.vellarel.common.jsonrpc.syncable.SyncableEntry;
import io.vellarel.common.jsonrpc.syncable.SyncableKey;
import io.vellarel.common.utils.BehaviorSubject;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SubscriptionHandler<T> {

	private final Logger log = LoggerFactory.getLogger(SubscriptionHandler.class);

	private static final int SECONDS_TO_WAIT_BEFORE_RETRY_AFTER_SUBSCRIBE_ERROR = 30;

	private final SyncableKey<T> key;
	private final BackendSyncableRepository repository;

	private final BehaviorSubject<SyncableEntry<T>> entry = new BehaviorSubject<>(null);
	/**
	 * Weak keys: a subscription that is garbage-collected without dispose stops counting as
	 * attached. WeakHashMap isn't thread-safe, so every access locks the set.
	 */
	private final Set<BackendSyncableSubscription<?>> attachedSubscriptions = Collections
			.newSetFromMap(new WeakHashMap<>());

	/**
	 * Compared by identity. Each new request or retry replaces it, so callbacks from earlier
	 * attempts can tell that they are stale.
	 */
	private Object subscribeToken;
	private CompletableFuture<SyncableEntry<T>> subscribeTask;

	/**
	 * Subscriptions on backend are made per key -- one backend subscription
	 * request is shared by all subscription objects attached to this handler.
	 *
	 * On creation, this handler automatically sends a subscribe request to the
	 * underlying backend; the received entry is published to all attached
	 * subscriptions. If the request fails or does not complete within a certain
	 * timeframe, it is resent after some time.
	 */
	public SubscriptionHandler(SyncableKey<T> key, BackendSyncableRepository repository) {
		this.key = key;
		this.repository = repository;
		this.resendSubscription();
	}

	public synchronized void resendSubscription() {
		// Set new subscribeToken to ensure that running tasks don't mess with the
		// current subscription status
		var subscribeToken = this.setNewSubscribeToken();
		if (this.subscribeTask != null) {
			this.subscribeTask.cancel(true);
		}
		this.subscribeTask = this.sendSubscribeRequest() //
				.orTimeout(60, TimeUnit.SECONDS) //
				.whenComplete((entry, ex) -> {
					// A newer request or retry has started since this one, so a stale result must
					// not set the entry, log or schedule retries.
					if (subscribeToken != this.subscribeToken) {
						return;
					}

					if (ex == null) {
						this.entry.setValue(entry);
						this.log.info("Subscribed to syncable key {}.", this.key);
					} else {
						var errorMessage = ex instanceof TimeoutException ? "Timeout" : ex.getMessage();
						this.log.warn("Failed to subscribe syncable key {}, will retry after some time: {}", this.key,
								errorMessage);
						this.resendSubscriptionAfterSomeTime();
					}
				});
	}

	private void resendSubscriptionAfterSomeTime() {
		// A new token also cancels any retry scheduled earlier. The retry runs only if nothing
		// else resent in the meantime, for example a backend reconnect.
		var subscribeToken = this.setNewSubscribeToken();
		CompletableFuture.delayedExecutor(SECONDS_TO_WAIT_BEFORE_RETRY_AFTER_SUBSCRIBE_ERROR, TimeUnit.SECONDS)
				.execute(() -> {
					if (subscribeToken != this.subscribeToken) {
						return;
					}
					this.resendSubscription();
				});
	}

	public void unsubscribe() {
		// TODO need to check if we are still subscribed?
		this.repository.getBackend().thenCompose(backend -> {
			// A new handler was registered for this key while waiting for the backend. The
			// unsubscribe is skipped, and the null result suppresses the success log.
			if (this.repository.getHandler(this.key) != null) {
				// already subscribed again, don't unsubscribe
				return CompletableFuture.completedFuture(null);
			}
			return backend.sendRequest(null, new SyncableUnsubscribeRequest(this.key));
		}).whenComplete((result, ex) -> {
			if (ex != null) {
				this.log.warn("Failed to unsubscribe syncable key {}.", this.key, ex);
			} else if (result != null) {
				this.log.info("Unsubscribed syncable key {}.", this.key);
			}
		});
	}

	private Object setNewSubscribeToken() {
		var subscribeToken = new Object();
		this.subscribeToken = subscribeToken;
		return subscribeToken;
	}

	/**
	 * Waits for a backend, sends the subscribe request, and extracts the typed entry from the
	 * response.
	 */
	private CompletableFuture<SyncableEntry<T>> sendSubscribeRequest() {
		return this.repository.getBackend() //
				.thenCompose(backend -> backend.sendRequest(null, new SyncableSubscribeRequest(this.key))) //
				.thenApply(SyncableSubscribeResponse::from) //
				.thenApply(response -> response.<T>getEntry());
	}

	public SyncableKey<T> getKey() {
		return this.key;
	}

	public BehaviorSubject<SyncableEntry<T>> getEntry() {
		return this.entry;
	}

	public void handleUpdateNotification(SyncableChangeNotification notification) {
		// TODO can we somehow make sure at compile time?
		// Will always be safe cast unless someone messes up on the backend
		var typedEntry = notification.<T>getEntry();
		this.entry.setValue(typedEntry);
	}

	public void attachSubscription(BackendSyncableSubscription<?> subscription) {
		synchronized (this.attachedSubscriptions) {
			this.attachedSubscriptions.add(subscription);
		}
	}

	public void detachSubscription(BackendSyncableSubscription<?> subscription) {
		synchronized (this.attachedSubscriptions) {
			this.attachedSubscriptions.remove(subscription);
		}
	}

	public int getAttachedSubscriptionCount() {
		synchronized (this.attachedSubscriptions) {
			return this.attachedSubscriptions.size();
		}
	}
}
