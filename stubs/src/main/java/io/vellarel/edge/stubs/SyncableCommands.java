/*
 * Example caller: uses the SyncableRepository service as the program's other components do. Gogo:
 * syncable:subscribe KEY, syncable:keys.
 */
package io.vellarel.edge.stubs;

import io.vellarel.common.jsonrpc.syncable.SyncableKey;
import io.vellarel.edge.common.services.syncable.SyncableRepository;
import io.vellarel.edge.common.services.syncable.SyncableSubscription;

import java.util.Set;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

@Component(service = SyncableCommands.class, immediate = true, property = { //
		"osgi.command.scope=syncable", //
		"osgi.command.function=subscribe", //
		"osgi.command.function=keys" })
public class SyncableCommands {

	@Reference
	private SyncableRepository repository;

	public SyncableSubscription<String> subscribe(String key) {
		var subscription = this.repository.subscribe(new SyncableKey<String>(key));
		subscription.getEntry().subscribe(entry -> {
			if (entry != null) {
				System.out.println("Entry: " + entry);
			}
		});
		return subscription;
	}

	public Set<SyncableKey<?>> keys() {
		return this.repository.getSubscribedSyncableKeys();
	}
}
