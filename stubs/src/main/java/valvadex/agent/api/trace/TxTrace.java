// Stand-in for the monitoring agent: opens and ends transactions; ended ones are printed and kept where the tests read them.
package valvadex.agent.api.trace;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;

public class TxTrace {

    public static final List<TraceContext> ENDED = new CopyOnWriteArrayList<TraceContext>();

    public static TraceContext startTx(String name) {
        TraceContext ctx = new TraceContext(name);
        TraceContextManager.setLocalContext(ctx);
        return ctx;
    }

    /** Ends and reports ctx; a second end of the same transaction is reported again. */
    public static void endTx(TraceContext ctx, Throwable error) {
        if (ctx == null) return;
        ctx.ended = true;
        ctx.error = error;
        ctx.elapsed = ctx.getElapsedTime();
        ENDED.add(ctx);
        System.out.println(ctx);
    }
}
