// Stand-in for the monitoring agent: trace settings, loaded from Configure at start and on each change.
package valvadex.agent.conf;

import java.util.HashSet;
import java.util.Set;

import valvadex.agent.Configure;
import valvadex.lang.conf.ConfObserver;

public class ConfTrace {

    public static boolean debug_grpc_enabled;
    public static KeySet trace_http_header_ignore_keys;

    static {
        load();
        ConfObserver.add("ConfTrace", ConfTrace::load);
    }

    static void load() {
        Configure conf = Configure.getInstance();
        debug_grpc_enabled = conf.getBoolean("debug_grpc_enabled", false);
        trace_http_header_ignore_keys = new KeySet(conf.getValue("trace_http_header_ignore_keys", ""));
    }

    /** A comma list of header keys, matched without regard to case. */
    public static class KeySet {
        private final Set<String> keys = new HashSet<String>();

        KeySet(String csv) {
            for (String key : csv.split(",")) {
                if (key.trim().length() > 0) keys.add(key.trim().toLowerCase());
            }
        }

        public boolean hasKey(String key) {
            return key != null && keys.contains(key.toLowerCase());
        }
    }
}
