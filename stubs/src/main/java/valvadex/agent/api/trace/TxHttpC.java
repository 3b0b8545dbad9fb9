// Stand-in for the monitoring agent: records outgoing calls as steps of their transaction.
package valvadex.agent.api.trace;

import valvadex.agent.trace.HttpcContext;
import valvadex.agent.trace.TraceContext;
import valvadex.lang.step.HttpcStep;

public class TxHttpC {

    public static HttpcContext startHttpCall(HttpCallSpec spec, TraceContext ctx) {
        return ctx == null ? null : new HttpcContext(ctx, spec);
    }

    public static void endHttpCall(HttpcContext httpCtx, int status, String message, Throwable error) {
        if (httpCtx == null) return;
        HttpCallSpec spec = httpCtx.spec;
        HttpcStep step = new HttpcStep();
        step.start_time = httpCtx.start_time;
        step.elapsed = httpCtx.ctx.getElapsedTime() - httpCtx.start_time;
        step.driver = spec.driver;
        step.url = spec.url;
        step.host = spec.host;
        step.port = spec.port;
        step.stepId = spec.stepId;
        step.status = status;
        step.error = error != null ? error.toString() : message;
        httpCtx.ctx.profile.add(step);
    }
}
