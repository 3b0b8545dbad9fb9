// Stand-in for the monitoring agent: multi-transaction trace settings, loaded from Configure at start and on each change.
package valvadex.agent.conf;

import valvadex.agent.Configure;
import valvadex.lang.conf.ConfObserver;

public class ConfMTrace {

    public static boolean mtrace_enabled;
    public static boolean mtid_mtrace_enabled;
    public static boolean stat_mtrace_enabled;
    public static boolean _custom_trace_header_enabled;
    public static int mtrace_rate;
    public static boolean mtrace_alltx_enabled;
    public static String _trace_mtrace_poid_key;
    public static String _trace_mtrace_caller_key;
    public static String _trace_mtrace_spec_key1;
    public static String custom_trace_header_key;

    static {
        load();
        ConfObserver.add("ConfMTrace", ConfMTrace::load);
    }

    static void load() {
        Configure conf = Configure.getInstance();
        mtrace_enabled = conf.getBoolean("mtrace_enabled", false);
        mtid_mtrace_enabled = conf.getBoolean("mtid_mtrace_enabled", true);
        stat_mtrace_enabled = conf.getBoolean("stat_mtrace_enabled", true);
        _custom_trace_header_enabled = conf.getBoolean("_custom_trace_header_enabled", false);
        mtrace_rate = conf.getInt("mtrace_rate", 10);
        mtrace_alltx_enabled = conf.getBoolean("mtrace_alltx_enabled", false);
        // Empty key names let the plug-in's own defaults apply.
        _trace_mtrace_poid_key = conf.getValue("_trace_mtrace_poid_key", "");
        _trace_mtrace_caller_key = conf.getValue("_trace_mtrace_caller_key", "");
        _trace_mtrace_spec_key1 = conf.getValue("_trace_mtrace_spec_key1", "");
        custom_trace_header_key = conf.getValue("custom_trace_header_key", "");
    }
}
