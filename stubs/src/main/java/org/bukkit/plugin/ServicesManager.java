// Stand-in for Paper's API, written for CustomSounds' stand-in server: only the members the plug-in calls.
package org.bukkit.plugin;

import java.util.HashMap;
import java.util.Map;

public class ServicesManager {
    private final Map<Class<?>, Object> services = new HashMap<>();

    /**
     * One provider per service, replaced on re-register; Bukkit keeps each, picking by priority.
     */
    public <T> void register(Class<T> service, T provider) {
        services.put(service, provider);
    }

    /** Null when nothing provides the service. */
    public <T> T load(Class<T> service) {
        return service.cast(services.get(service));
    }
}
