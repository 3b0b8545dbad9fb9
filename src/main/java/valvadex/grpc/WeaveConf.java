/*
 * Holds the gRPC tracing switches as static fields. They are loaded from Configure when the class
 * is first used and reloaded whenever the observer registered below fires. GrpcServerInterceptor
 * reads them on each call, so a reload applies to the calls after it.
 */
package valvadex.grpc;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import valvadex.agent.Configure;
import valvadex.lang.conf.ConfObserver;

public class WeaveConf {

    /**
     * Name under which the reload callback is registered with ConfObserver.
     */
    public static String weaving_plugin_title = "weaving@grpc";

    public static boolean trace_grpc_enabled = true;

    public static boolean trace_grpc_client_step_message_enabled = false;
    public static boolean trace_grpc_client_message_detail_enabled = false;

    public static boolean trace_grpc_server_message_detail_enabled = false;

    public static boolean trace_grpc_server_step_message_enabled = false;

    public static boolean trace_grpc_service_tier_prefix_enabled = false;
    public static boolean trace_grpc_service_fqn_enabled = false;
    public static String trace_grpc_service_tier_prefix = "[gRPC] ";

    /**
     * These are empty until config() runs and hold exact full method names. Each reload replaces a
     * set with a new unmodifiable one rather than changing it in place.
     */
    public static Set<String> trace_grpc_ignored_inbound_set = Collections.emptySet();
    public static Set<String> trace_grpc_ignored_outbound_set = Collections.emptySet();

    public static boolean trace_grpc_client_step_method_enabled = false;

    static {
        // Loading here gives the fields their configured values before anything reads them, and
        // the observer keeps them current after changes.
        config();

        ConfObserver.add(weaving_plugin_title, new Runnable() {
            @Override
            public void run() {
                config();
            }
        });
    }

    /**
     * An option that is not configured falls back to the same default as its field initializer.
     */
    protected static void config() {
        Configure conf = Configure.getInstance();

        trace_grpc_enabled = conf.getBoolean("trace_grpc_enabled", true);
        trace_grpc_service_tier_prefix_enabled = conf.getBoolean("trace_grpc_service_tier_prefix_enabled", false);
        trace_grpc_service_fqn_enabled = conf.getBoolean("trace_grpc_service_fqn_enabled", false);
        trace_grpc_service_tier_prefix = conf.getValue("trace_grpc_service_tier_prefix", "[gRPC] ");

        trace_grpc_server_step_message_enabled = conf.getBoolean("trace_grpc_server_step_message_enabled", false);
        trace_grpc_client_step_message_enabled = conf.getBoolean("trace_grpc_client_step_message_enabled", false);

        trace_grpc_server_message_detail_enabled = conf.getBoolean("trace_grpc_server_message_detail_enabled", false);
        trace_grpc_client_message_detail_enabled = conf.getBoolean("trace_grpc_client_message_detail_enabled", false);

        trace_grpc_ignored_inbound_set = parseIgnoredMethods(conf.getValue("trace_grpc_ignored_inbound_methods", ""));
        trace_grpc_ignored_outbound_set = parseIgnoredMethods(conf.getValue("trace_grpc_ignored_outbound_methods", ""));

        trace_grpc_client_step_method_enabled = conf.getBoolean("trace_grpc_client_step_method_enabled", false);
    }

    /**
     * Splits on commas, trims each part and drops empty ones, so "a/B, ,c/D" gives a/B and c/D.
     * Null or empty input gives the shared empty set.
     */
    static Set<String> parseIgnoredMethods(String csv) {
        if (csv == null || csv.length() == 0) return Collections.emptySet();
        Set<String> out = new HashSet<String>();
        String[] parts = csv.split(",");
        for (int i = 0; i < parts.length; i++) {
            String p = parts[i].trim();
            if (p.length() > 0) out.add(p);
        }
        return Collections.unmodifiableSet(out);
    }
}
