/*
 * Calls every subscribed consumer with each emitted value. The copy-on-write set lets subscribe
 * and unsubscribe run during an emit, which iterates the set as it was when it began; a consumer
 * added twice is held once.
 */
package io.vellarel.common.utils;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.function.Consumer;

/**
 * Hands each emitted value to every subscriber, on the emitting thread.
 */
public class Subject<T> {

	private final Set<Consumer<T>> subscribers = new CopyOnWriteArraySet<>();

	public void subscribe(Consumer<T> subscriber) {
		this.subscribers.add(subscriber);
	}

	public void unsubscribe(Consumer<T> subscriber) {
		this.subscribers.remove(subscriber);
	}

	public void emit(T value) {
		for (var subscriber : this.subscribers) {
			subscriber.accept(value);
		}
	}
}
