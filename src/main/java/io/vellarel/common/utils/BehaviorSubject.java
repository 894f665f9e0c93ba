/*
 * Adds a stored latest value to Subject: setValue stores and then emits, and subscribe registers
 * and then replays the stored value. waitForNonNullValue is built on these two as a one-shot
 * future.
 */
package io.vellarel.common.utils;

import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * A subject that keeps its latest value and hands it to each new subscriber at once.
 */
public class BehaviorSubject<T> extends Subject<T> {

	private volatile T value;

	public BehaviorSubject(T value) {
		this.value = value;
	}

	public T getValue() {
		return this.value;
	}

	public void setValue(T value) {
		this.value = value;
		this.emit(value);
	}

	@Override
	public void subscribe(Consumer<T> subscriber) {
		super.subscribe(subscriber);
		// The stored value is replayed even when it is null, so subscribers must handle null.
		subscriber.accept(this.value);
	}

	/**
	 * Completes with the first non-null value, or fails with a TimeoutException when the timeout
	 * ends first.
	 */
	public CompletableFuture<T> waitForNonNullValue(Duration timeout) {
		var future = new CompletableFuture<T>();
		Consumer<T> waiter = value -> {
			if (value != null) {
				future.complete(value);
			}
		};
		// If a non-null value is already stored, the replay completes the future here, before
		// whenComplete is attached; that callback then runs at once and unsubscribes.
		this.subscribe(waiter);
		// orTimeout completes this same future exceptionally, so this unsubscribe also runs on
		// timeout and the waiter is never left registered.
		future.whenComplete((value, ex) -> this.unsubscribe(waiter));
		return future.orTimeout(timeout.toMillis(), TimeUnit.MILLISECONDS);
	}
}
