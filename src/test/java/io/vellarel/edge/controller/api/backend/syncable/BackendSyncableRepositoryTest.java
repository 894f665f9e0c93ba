/*
 * Tests BackendSyncableRepository against TestBackend, an in-memory backend that records each
 * request as its method plus key JSON and echoes the key back with the value "v". Each test gets a
 * repository that is activated before and deactivated after. flush waits for the repository's
 * queued work, so asserts after it see the results of asynchronous steps. The two timed tests
 * sleep 29 s and then 3 s, which pins each delay between those bounds, and together they make the
 * class run for over a minute.
 */
package io.vellarel.edge.controller.api.backend.syncable;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import io.vellarel.common.jsonrpc.base.JsonrpcNotification;
import io.vellarel.common.jsonrpc.base.JsonrpcRequest;
import io.vellarel.common.jsonrpc.base.JsonrpcSuccessResponse;
import io.vellarel.common.jsonrpc.notification.SyncableChangeNotification;
import io.vellarel.common.jsonrpc.syncable.SyncableEntry;
import io.vellarel.common.jsonrpc.syncable.SyncableKey;
import io.vellarel.common.utils.Subject;
import io.vellarel.edge.controller.api.backend.api.BackendEvent;
import io.vellarel.edge.controller.api.backend.api.ControllerApiBackend;
import io.vellarel.edge.controller.api.backend.api.NoBackendAvailableException;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class BackendSyncableRepositoryTest {

	/**
	 * String-typed keys that serialize as {"name":"a"} and {"name":"b"}.
	 */
	private static final SyncableKey<String> A = new SyncableKey<>("a");
	private static final SyncableKey<String> B = new SyncableKey<>("b");

	/**
	 * Answers each request with the value "v" for its key, or fails while fail is set.
	 */
	private static class TestBackend implements ControllerApiBackend {

		private final Subject<BackendEvent> events = new Subject<>();
		/**
		 * Entries look like syncable/subscribe {"name":"a"}. A copy-on-write list is used because
		 * requests may be sent from the repository's executor while the test thread counts them.
		 */
		private final List<String> requests = new CopyOnWriteArrayList<>();
		/**
		 * Volatile, so a change made on the test thread is seen by whichever thread sends the next
		 * request.
		 */
		private volatile boolean fail;

		@Override
		public Subject<BackendEvent> getEventHandler() {
			return this.events;
		}

		@Override
		public CompletableFuture<JsonrpcSuccessResponse> sendRequest(Object context, JsonrpcRequest request) {
			// get("key") prints as compact JSON such as {"name":"a"}, the same text that count
			// builds with Gson, so the strings match.
			this.requests.add(request.getMethod() + " " + request.getParams().get("key"));
			if (this.fail) {
				return CompletableFuture.failedFuture(new IllegalStateException("backend failed"));
			}
			// Copying {"key":{"name":"a"}} and adding "value":"v" gives
			// {"key":{"name":"a"},"value":"v"}, the JSON of SyncableEntry(A, "v"); the copy leaves
			// the request's own params unchanged.
			var result = request.getParams().deepCopy();
			result.addProperty("value", "v");
			return CompletableFuture.completedFuture(new JsonrpcSuccessResponse(request.getId(), result));
		}

		private int count(String method, SyncableKey<?> key) {
			return Collections.frequency(this.requests, method + " " + new Gson().toJson(key));
		}

		private void emit(JsonrpcNotification notification) {
			this.events.emit(new BackendEvent.Notification(notification));
		}
	}

	/**
	 * A fresh repository in each test, since JUnit creates a new instance of the class for each
	 * test method.
	 */
	private final BackendSyncableRepository repository = new BackendSyncableRepository();
	private final TestBackend backend = new TestBackend();

	@BeforeEach
	public void activate() {
		this.repository.activate();
	}

	@AfterEach
	public void deactivate() {
		this.repository.deactivate();
	}

	/**
	 * Waits until every task queued on the repository's executor so far has run.
	 */
	private void flush() throws Exception {
		var done = new CompletableFuture<Void>();
		this.repository.runAsync(() -> done.complete(null));
		// After 5 s this throws TimeoutException and fails the test instead of hanging it.
		done.get(5, TimeUnit.SECONDS);
	}

	@Test
	public void subscribeSendsRequestAndPublishesEntry() throws Exception {
		this.repository.bindBackend(this.backend);
		this.flush();
		// No flush follows, so with a backend that answers at once the request and the entry are
		// expected by the time subscribe returns.
		var subscription = this.repository.subscribe(A);

		assertEquals(1, this.backend.count("syncable/subscribe", A));
		assertEquals(new SyncableEntry<>(A, "v"), subscription.getEntry().getValue());
	}

	@Test
	public void subscriptionsOfOneKeyShareOneBackendSubscription() throws Exception {
		this.repository.bindBackend(this.backend);
		this.flush();
		var first = this.repository.subscribe(A);
		var second = this.repository.subscribe(A);

		// Both handles must share one BehaviorSubject, behind a single backend request.
		assertSame(first.getEntry(), second.getEntry());
		assertEquals(1, this.backend.count("syncable/subscribe", A));
	}

	@Test
	public void changeNotificationsUpdateOnlySubscribedKeys() throws Exception {
		this.repository.bindBackend(this.backend);
		this.flush();
		var seen = new CopyOnWriteArrayList<Object>();
		// The entry is already set, so the replay on subscribe adds "v" first.
		this.repository.subscribe(A).getEntry().subscribe(entry -> seen.add(entry.value()));

		var changeOfA = new SyncableChangeNotification(new SyncableEntry<>(A, "x"));
		// Valid change params under a different method name must be ignored.
		this.backend.emit(new JsonrpcNotification("other", changeOfA.getParams()));
		// A change for B, which nobody subscribed, must reach neither A's subject nor the key set.
		this.backend.emit(new SyncableChangeNotification(new SyncableEntry<>(B, "b1")));
		// Params without a key, which SyncableChangeNotification.from rejects; the notification
		// after it must still be handled.
		this.backend.emit(new JsonrpcNotification("syncable/onchange", new JsonObject()));
		this.backend.emit(new SyncableChangeNotification(new SyncableEntry<>(A, "a1")));
		this.flush();

		// Only the replayed "v" and "a1" arrive: "x", "b1" and the keyless notification are all
		// dropped.
		assertEquals(List.of("v", "a1"), seen);
		assertEquals(Set.of(A), this.repository.getSubscribedSyncableKeys());
	}

	@Test
	public void lastDisposeUnsubscribesAfterDelayUnlessSubscribedAgain() throws Exception {
		this.repository.bindBackend(this.backend);
		// A is disposed and never taken again; B is disposed and then subscribed again at once.
		this.repository.subscribe(A).dispose();
		this.repository.subscribe(B).dispose();
		var again = this.repository.subscribe(B);
		Thread.sleep(29_000);
		// At 29 s no unsubscribe has yet gone out for A.
		assertEquals(0, this.backend.count("syncable/unsubscribe", A));

		Thread.sleep(3_000);
		// By 32 s, A's delayed unsubscribe has been sent and A has left the key set, while B,
		// taken again in time, is never unsubscribed.
		assertEquals(1, this.backend.count("syncable/unsubscribe", A));
		assertEquals(0, this.backend.count("syncable/unsubscribe", B));
		assertEquals(Set.of(B), this.repository.getSubscribedSyncableKeys());
		// A new subscribe to B still gets the subject that again holds.
		assertSame(again.getEntry(), this.repository.subscribe(B).getEntry());
	}

	@Test
	public void subscribedKeysAreASnapshot() {
		// No backend is bound, yet subscribing records the key.
		this.repository.subscribe(A);
		var keys = this.repository.getSubscribedSyncableKeys();
		this.repository.subscribe(B);

		// The set taken earlier does not grow when B is added afterwards.
		assertEquals(Set.of(A), keys);
		assertEquals(Set.of(A, B), this.repository.getSubscribedSyncableKeys());
	}

	@Test
	public void laterBoundBackendAndReconnectGetEverySubscription() throws Exception {
		var subscription = this.repository.subscribe(A);
		this.flush();
		// Subscribing with no backend leaves the entry null rather than failing.
		assertNull(subscription.getEntry().getValue());

		// Binding a backend later is expected to send subscribe for keys that are already held and
		// to fill their entries.
		this.repository.bindBackend(this.backend);
		this.flush();
		assertEquals(new SyncableEntry<>(A, "v"), subscription.getEntry().getValue());
		var sent = this.backend.count("syncable/subscribe", A);

		// A connection event must send subscribe for every held key once more.
		this.backend.events.emit(new BackendEvent.BackendConnectionEstablishedEvent());
		this.flush();
		assertEquals(sent + 1, this.backend.count("syncable/subscribe", A));

		// When that resubscribe fails, the last entry must stay instead of being cleared.
		this.backend.fail = true;
		this.backend.events.emit(new BackendEvent.BackendConnectionEstablishedEvent());
		this.flush();
		assertEquals(new SyncableEntry<>(A, "v"), subscription.getEntry().getValue());

		// A replacement bound before the old backend is unbound stays in use.
		var replacement = new TestBackend();
		this.repository.bindBackend(replacement);
		this.flush();
		this.repository.unbindBackend(this.backend);
		this.repository.subscribe(B);
		assertEquals(1, replacement.count("syncable/subscribe", B));
	}

	@Test
	public void failedSubscribeIsRetriedAndMissingBackendTimesOut() throws Exception {
		// A second repository that never gets a backend; its future is requested now and awaited
		// only at the end, for up to 30 s.
		var withoutBackend = new BackendSyncableRepository().getBackend();
		this.backend.fail = true;
		// fail is on while binding and subscribing A, so the first subscribe fails; it is turned
		// off before the retry.
		this.repository.bindBackend(this.backend);
		this.flush();
		var subscription = this.repository.subscribe(A);
		this.backend.fail = false;
		Thread.sleep(29_000);
		// At 29 s no retry has yet replaced the null entry.
		assertNull(subscription.getEntry().getValue());

		Thread.sleep(3_000);
		// By 32 s one retry has been answered with "v", making two requests in total.
		assertEquals(2, this.backend.count("syncable/subscribe", A));
		assertEquals(new SyncableEntry<>(A, "v"), subscription.getEntry().getValue());
		// get wraps the failure in ExecutionException, whose cause must be
		// NoBackendAvailableException.
		var ex = assertThrows(ExecutionException.class, () -> withoutBackend.get(30, TimeUnit.SECONDS));
		assertInstanceOf(NoBackendAvailableException.class, ex.getCause());
	}
}
