/*
 * Keeps one shared backend subscription per syncable key and hands out lightweight subscription
 * objects that read from it. subscribe creates or reuses a SubscriptionHandler in the concurrent
 * handlers map. Backend bind and unbind update a BehaviorSubject that getBackend waits on. A
 * single-thread executor resends all subscriptions after a bind or reconnection and routes
 * "syncable/onchange" notifications to the matching handler. When the last subscription of a key
 * is disposed, a 30-second timer removes and unsubscribes that handler unless a subscription was
 * attached again meanwhile.
 */
package io.vellarel.edge.controller.api.backend.syncable;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import io.vellarel.common.jsonrpc.base.JsonrpcNotification;
import io.vellarel.common.jsonrpc.notification.SyncableChangeNotification;
import io.vellarel.common.jsonrpc.syncable.SyncableKey;
import io.vellarel.common.utils.BehaviorSubject;
import io.vellarel.edge.common.services.syncable.SyncableRepository;
import io.vellarel.edge.common.services.syncable.SyncableSubscription;
import io.vellarel.edge.controller.api.backend.api.BackendEvent;
import io.vellarel.edge.controller.api.backend.api.ControllerApiBackend;
import io.vellarel.edge.controller.api.backend.api.NoBackendAvailableException;

import java.time.Duration;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;

import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(immediate = true)
public class BackendSyncableRepository implements SyncableRepository {

	private static final int DELAY_IN_SECONDS_BEFORE_UNSUBSCRIBE = 30;

	private final Logger log = LoggerFactory.getLogger(BackendSyncableRepository.class);

	private final Map<SyncableKey<?>, SubscriptionHandler<?>> handlers = new ConcurrentHashMap<>();
	private final BehaviorSubject<ControllerApiBackend> backend = new BehaviorSubject<>(null);
	/**
	 * One stable instance is kept so unbindBackend can unsubscribe the same consumer that
	 * bindBackend subscribed; events are handed to the executor rather than handled on the
	 * caller's thread.
	 */
	private final Consumer<BackendEvent> onBackendEventFunc = //
			event -> this.runAsync(() -> this.onBackendEvent(event));

	protected ExecutorService executor;

	@Reference(//
			cardinality = ReferenceCardinality.OPTIONAL, //
			policy = ReferencePolicy.DYNAMIC, //
			target = "(&(enabled=true)(|(supportedFeatures=DATA_PROVIDER)(useDefaultFeatures=true)))")
	protected synchronized void bindBackend(ControllerApiBackend backend) {
		backend.getEventHandler().subscribe(this.onBackendEventFunc);
		this.backend.setValue(backend);
		// Each existing handler gets a new token and a fresh subscribe request, cancelling the
		// request it already had pending.
		this.runAsync(this::resendAllSubscriptions);
	}

	protected synchronized void unbindBackend(ControllerApiBackend backend) {
		if (backend != null) {
			backend.getEventHandler().unsubscribe(this.onBackendEventFunc);
		}
		// Unless a replacement was bound first, getBackend waits again until a backend is bound or
		// its timeout ends.
		if (this.backend.getValue() == backend) {
			this.backend.setValue(null);
		}
	}

	@Activate
	protected synchronized void activate() {
		// The single thread runs backend events and resends one at a time, in submission order.
		this.executor = Executors.newSingleThreadExecutor(//
				new ThreadFactoryBuilder()//
						.setNameFormat(BackendSyncableRepository.class.getSimpleName())//
						.build());
	}

	@Deactivate
	protected synchronized void deactivate() {
		if (this.executor != null) {
			this.executor.shutdownNow();
			this.executor = null;
		}
	}

	/**
	 * Before activate or after deactivate the executor is null, so the task is dropped.
	 */
	protected synchronized void runAsync(Runnable r) {
		if (this.executor != null) {
			this.executor.submit(r);
		}
	}

	protected void resendAllSubscriptions() {
		for (SubscriptionHandler<?> handler : this.handlers.values()) {
			handler.resendSubscription();
		}
	}

	protected void onBackendEvent(BackendEvent event) {
		switch (event) {
		case BackendEvent.BackendConnectionEstablishedEvent e -> {
			this.resendAllSubscriptions();
		}
		// Other notification methods are ignored; parse or handler errors are logged here, since a
		// task given to submit would otherwise keep its exception in a Future nobody reads.
		case BackendEvent.Notification(JsonrpcNotification notification) -> {
			if (notification.getMethod().equals("syncable/onchange")) {
				try {
					this.onChangeNotification(SyncableChangeNotification.from(notification));

				} catch (Exception ex) {
					this.log.warn("Failed to handle syncable change notification", ex);
				}
			}
		}
		}
	}

	protected void onChangeNotification(SyncableChangeNotification notification) {
		// Notifications for keys without a handler, never subscribed or already removed, are
		// dropped.
		var handler = this.getHandler(notification.getEntry().key());
		if (handler != null) {
			handler.handleUpdateNotification(notification);
		}
	}

	protected CompletableFuture<ControllerApiBackend> getBackend() {
		// TODO Are 60 seconds a good timeout here?
		return this.backend.waitForNonNullValue(Duration.ofSeconds(60)).exceptionally(ex -> {
			// The failure is unwrapped from CompletionException first; a timeout of the 60-second
			// wait becomes NoBackendAvailableException, and any other failure is rewrapped.
			var cause = ex instanceof CompletionException ? ex.getCause() : ex;
			if (cause instanceof TimeoutException) {
				throw new NoBackendAvailableException();
			}
			throw new CompletionException(ex);
		});
	}

	protected <T> SubscriptionHandler<T> getOrCreateHandler(SyncableKey<T> key) {
		// computeIfAbsent creates at most one handler per key even with concurrent callers, and
		// the handler's constructor already sends its subscribe request.
		@SuppressWarnings("unchecked")
		var handler = (SubscriptionHandler<T>) this.handlers.computeIfAbsent(key, //
				k -> new SubscriptionHandler<>(k, //
						this));
		return handler;
	}

	protected <T> SubscriptionHandler<T> getHandler(SyncableKey<T> key) {
		@SuppressWarnings("unchecked")
		var handler = (SubscriptionHandler<T>) this.handlers.get(key);
		return handler;
	}

	@Override
	public Set<SyncableKey<?>> getSubscribedSyncableKeys() {
		// A copy, so later map changes don't show in the returned set.
		return Set.copyOf(this.handlers.keySet());
	}

	@Override
	public <T> SyncableSubscription<T> subscribe(SyncableKey<T> key) {
		var handler = this.getOrCreateHandler(key);
		var subscription = new BackendSyncableSubscription<>( //
				handler, //
				this::onSubscriptionUnsubscribe);
		// Attaching does not cancel a running unsubscribe timer; unsubscribeHandler rechecks the
		// count, so a handler reused this way survives.
		handler.attachSubscription(subscription);
		return subscription;
	}

	protected <T> void onSubscriptionUnsubscribe(BackendSyncableSubscription<T> subscription) {
		var handler = this.getHandler(subscription.getKey());
		if (handler == null) {
			return;
		}
		handler.detachSubscription(subscription);
		// Example: with two subscriptions, disposing one leaves a count of 1 and no timer;
		// disposing the second leaves 0 and starts the timer.
		if (handler.getAttachedSubscriptionCount() == 0) {
			this.startHandlerUnsubscribeTimer(handler);
		}
	}

	protected <T> void startHandlerUnsubscribeTimer(SubscriptionHandler<T> handler) {
		CompletableFuture.delayedExecutor(DELAY_IN_SECONDS_BEFORE_UNSUBSCRIBE, TimeUnit.SECONDS)//
				.execute(() -> this.unsubscribeHandler(handler));
	}

	protected <T> void unsubscribeHandler(SubscriptionHandler<T> handler) {
		// The count may have grown again during the 30 seconds, and remove(key, handler) only
		// succeeds while this exact handler is still mapped, so two timers for one handler
		// unsubscribe it once.
		if (handler.getAttachedSubscriptionCount() == 0 //
				&& this.handlers.remove(handler.getKey(), handler)) {
			handler.unsubscribe();
		}
	}
}
