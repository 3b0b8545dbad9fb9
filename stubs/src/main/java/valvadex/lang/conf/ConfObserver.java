// Stand-in for the monitoring agent: observers of the settings, run on each change.
package valvadex.lang.conf;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ConfObserver {

    private static final Map<String, Runnable> observers = new ConcurrentHashMap<String, Runnable>();

    public static void add(String name, Runnable observer) {
        observers.put(name, observer);
    }

    /** The settings have changed: every observer reloads them. */
    public static void run() {
        for (Runnable observer : observers.values()) {
            observer.run();
        }
    }
}
