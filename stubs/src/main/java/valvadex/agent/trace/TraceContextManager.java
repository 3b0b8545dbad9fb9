// Stand-in for the monitoring agent: binds a transaction to the thread that runs it.
package valvadex.agent.trace;

public class TraceContextManager {

    private static final ThreadLocal<TraceContext> local = new ThreadLocal<TraceContext>();

    /** The current thread's transaction, or null when none is open. */
    public static TraceContext getLocalContext() {
        TraceContext ctx = local.get();
        return ctx == null || ctx.ended ? null : ctx;
    }

    public static void setLocalContext(TraceContext ctx) {
        local.set(ctx);
    }
}
