/*
 * Stand-in for the edge's connection to the backend server, which is not rebuilt here: it keeps
 * the backend's values in memory, answers syncable/subscribe and syncable/unsubscribe, and
 * notifies changes of subscribed keys. Gogo: backend:set KEY VALUE, backend:reconnect.
 */
package io.vellarel.edge.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonNull;

import io.vellarel.common.jsonrpc.base.JsonrpcRequest;
import io.vellarel.common.jsonrpc.base.JsonrpcSuccessResponse;
import io.vellarel.common.jsonrpc.notification.SyncableChangeNotification;
import io.vellarel.common.jsonrpc.syncable.SyncableEntry;
import io.vellarel.common.jsonrpc.syncable.SyncableKey;
import io.vellarel.common.utils.Subject;
import io.vellarel.edge.controller.api.backend.api.BackendEvent;
import io.vellarel.edge.controller.api.backend.api.ControllerApiBackend;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import org.osgi.service.component.annotations.Component;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(property = { //
		"enabled=true", //
		"useDefaultFeatures=true", //
		"osgi.command.scope=backend", //
		"osgi.command.function=set", //
		"osgi.command.function=reconnect" })
public class StubControllerApiBackend implements ControllerApiBackend {

	/**
	 * Static, so that the values outlive a disable and enable of the component, as a server's
	 * outlive a dropped connection.
	 */
	private static final Map<SyncableKey<?>, String> VALUES = new ConcurrentHashMap<>();
	private static final Gson GSON = new Gson();

	private final Logger log = LoggerFactory.getLogger(StubControllerApiBackend.class);
	private final Subject<BackendEvent> eventHandler = new Subject<>();
	private final Set<SyncableKey<?>> subscribedKeys = ConcurrentHashMap.newKeySet();

	@Override
	public Subject<BackendEvent> getEventHandler() {
		return this.eventHandler;
	}

	@Override
	public CompletableFuture<JsonrpcSuccessResponse> sendRequest(Object context, JsonrpcRequest request) {
		this.log.info("Backend got {} {}", request.getMethod(), request.getParams());
		var key = GSON.fromJson(request.getParams().get("key"), SyncableKey.class);
		switch (request.getMethod()) {
		case "syncable/subscribe" -> {
			this.subscribedKeys.add(key);
			var entry = new SyncableEntry<>(key, VALUES.get(key));
			return CompletableFuture.completedFuture(new JsonrpcSuccessResponse(request.getId(), //
					GSON.toJsonTree(entry)));
		}
		case "syncable/unsubscribe" -> {
			this.subscribedKeys.remove(key);
			return CompletableFuture.completedFuture(new JsonrpcSuccessResponse(request.getId(), JsonNull.INSTANCE));
		}
		default -> {
			return CompletableFuture.failedFuture(new UnsupportedOperationException(request.getMethod()));
		}
		}
	}

	public void set(String key, String value) {
		var syncableKey = new SyncableKey<String>(key);
		VALUES.put(syncableKey, value);
		if (this.subscribedKeys.contains(syncableKey)) {
			this.eventHandler.emit(new BackendEvent.Notification(//
					new SyncableChangeNotification(new SyncableEntry<>(syncableKey, value))));
		}
	}

	public void reconnect() {
		this.eventHandler.emit(new BackendEvent.BackendConnectionEstablishedEvent());
	}
}
