/*
 * Traces each inbound gRPC call as one transaction. interceptCall starts the transaction, hands
 * the inbound metadata to GrpcProfile, and wraps both the server call and the listener that the
 * next handler returns. The call wrapper records extra response messages and ends the transaction
 * on close. The listener wrapper records extra request messages and ends it on cancel, on
 * completion or on a handler exception. One AtomicBoolean, shared by both wrappers, lets only the
 * first of these endings call TxTrace.endTx.
 */
package valvadex.grpc;

import io.grpc.ForwardingServerCall;
import io.grpc.ForwardingServerCallListener;
import io.grpc.Metadata;
import io.grpc.MethodDescriptor;
import io.grpc.ServerCall;
import io.grpc.ServerCallHandler;
import io.grpc.ServerInterceptor;
import io.grpc.Status;

import java.util.concurrent.atomic.AtomicBoolean;

import valvadex.agent.Logger;
import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.trace.TraceContext;
import valvadex.lang.step.MessageStep;
import valvadex.util.HashUtil;
import valvadex.util.StringUtil;

public class GrpcServerInterceptor implements ServerInterceptor {

    /**
     * One shared instance serves every call, so per-call state lives only in the wrappers created
     * for each call.
     */
    private static final GrpcServerInterceptor INSTANCE = new GrpcServerInterceptor();

    public static GrpcServerInterceptor getInstance() {
        return INSTANCE;
    }

    private GrpcServerInterceptor() {}

    @Override
    public <ReqT, RespT> ServerCall.Listener<ReqT> interceptCall(
            ServerCall<ReqT, RespT> call, Metadata headers,
            ServerCallHandler<ReqT, RespT> next) {

        MethodDescriptor<ReqT, RespT> descriptor = call.getMethodDescriptor();
        String fullMethodName = descriptor.getFullMethodName();

        // Matches the exact full name, such as grpc.health.v1.Health/Check; an ignored call gets
        // no transaction and no wrappers.
        if (WeaveConf.trace_grpc_ignored_inbound_set.contains(fullMethodName)) {
            return next.startCall(call, headers);
        }

        try {
            String serviceName = descriptor.getServiceName();
            String bareMethodName = null;
            try {
                bareMethodName = descriptor.getBareMethodName();
            } catch (NoSuchMethodError e) {
                // getBareMethodName() 메서드가 없는 버전에서는
                // fullMethodName(예: "grpc.health.v1.Health/Check")에서 bare method 를 직접 파싱.
                if (!StringUtil.isEmpty(fullMethodName)) {
                    int idx = fullMethodName.lastIndexOf('/');
                    bareMethodName = idx == -1 ? fullMethodName : fullMethodName.substring(idx + 1);
                }
            }

            // For service grpc.health.v1.Health and method Check, the name is Health/Check by
            // default and grpc.health.v1.Health/Check with the FQN flag. With the tier prefix at
            // its default value, it becomes [gRPC] Health/Check.
            String displayServiceName = WeaveConf.trace_grpc_service_fqn_enabled
                    ? serviceName : stripPackage(serviceName);
            String name = displayServiceName + "/" + bareMethodName;
            String finalName = WeaveConf.trace_grpc_service_tier_prefix_enabled
                    ? WeaveConf.trace_grpc_service_tier_prefix + name : name;

            // When startTx gives no context, the call proceeds untraced with the original
            // ServerCall.
            TraceContext ctx = TxTrace.startTx(finalName);
            if (ctx == null) {
                if (ConfTrace.debug_grpc_enabled) {
                    Logger.println("gRPC-Server", 10, "startTx returned null name=" + name);
                }
                return next.startCall(call, headers);
            }

            if (ConfTrace.debug_grpc_enabled) {
                Logger.println("gRPC-Server", "startTx txid=" + ctx.txid + " service_name=" + finalName);
            }
            // origin_url keeps the full service name whatever display name was chosen above.
            ctx.origin_url = serviceName + "/" + bareMethodName;

            GrpcProfile.recvGrpcMetadata(ctx, serviceName, bareMethodName, headers);

            // The call's authority becomes the host, and its hash is registered with its text
            // under HTTP_DOMAIN.
            if (call != null && call.getAuthority() != null) {
                ctx.http_host = call.getAuthority();
                if (ctx.http_host != null) {
                    ctx.http_host_hash = HashUtil.hash(ctx.http_host);
                    DataTextAgent.HTTP_DOMAIN.add(ctx.http_host_hash, ctx.http_host);
                }
            }

            // The wrapped call must be the one passed to next.startCall, so that the handler's
            // sendMessage and close go through TracingServerCall. The returned listener is wrapped
            // so that request events pass through TracingServerCallListener.
            AtomicBoolean completed = new AtomicBoolean();
            ServerCall<ReqT, RespT> tracingCall = new TracingServerCall<>(call, ctx, completed);
            ServerCall.Listener<ReqT> listener = next.startCall(tracingCall, headers);
            return new TracingServerCallListener<>(listener, ctx, fullMethodName, completed);
        } catch (Throwable t) {
            Logger.println("gRPC-Server", 10, "interceptCall error method=" + fullMethodName + " " + t);
            return next.startCall(call, headers);
        }
    }

    /**
     * Keeps the part after the last dot, so grpc.health.v1.Health becomes Health; a name without a
     * dot comes back unchanged.
     */
    private static String stripPackage(String fqn) {
        if (fqn == null) return null;
        int dot = fqn.lastIndexOf('.');
        return dot < 0 ? fqn : fqn.substring(dot + 1);
    }

    /**
     * Wraps the outgoing side of one call, holding the same ctx and completed objects as that
     * call's listener.
     */
    private static class TracingServerCall<ReqT, RespT> extends ForwardingServerCall.SimpleForwardingServerCall<ReqT, RespT> {
        private final TraceContext ctx;
        private final AtomicBoolean completed;
        private int messageCount = 0;

        TracingServerCall(ServerCall<ReqT, RespT> delegate, TraceContext ctx, AtomicBoolean completed) {
            super(delegate);
            this.ctx = ctx;
            this.completed = completed;
        }

        @Override
        public void sendMessage(RespT message) {
            try {
                messageCount++;
                // Only the second and later responses become steps, so a unary reply adds none;
                // with message detail on, the message's toString is appended. A recording error is
                // logged, and the message is still forwarded.
                if (WeaveConf.trace_grpc_server_step_message_enabled && ctx != null && messageCount > 1) {
                    int start_time = ctx.getElapsedTime();
                    int hash = HashUtil.hash("gRPC-ServerStream");
                    DataTextAgent.MESSAGE.add(hash, "gRPC-ServerStream");

                    MessageStep step = new MessageStep();
                    step.hash = hash;
                    step.start_time = start_time;
                    StringBuilder sb = new StringBuilder();
                    sb.append("send message #").append(messageCount).append("\n");

                    if (WeaveConf.trace_grpc_server_message_detail_enabled && message != null) {
                        sb.append(message);
                    }

                    step.desc = sb.toString();
                    ctx.profile.add(step);
                }
            } catch (Throwable t) {
                Logger.println("gRPC-Server", 10, "sendMessage step error " + t);
            }

            super.sendMessage(message);
        }

        @Override
        public void close(Status status, Metadata trailers) {
            try {
                // The delegate is closed first. The finally block still ends the transaction if
                // close throws, and compareAndSet lets it do so only when the listener has not
                // ended it already.
                super.close(status, trailers);
            } finally {
                try {
                    if (ctx != null && completed.compareAndSet(false, true)) {
                        if (ConfTrace.debug_grpc_enabled) {
                            Logger.println("gRPC-Server", "endTx(close) txid=" + ctx.txid + " status=" + status.getCode().name() + " profile.length=" + (ctx.profile == null ? -1 : ctx.profile.length()));
                        }
                        // A non-OK status ends the transaction with an exception built from the
                        // status description; an OK status ends it without error.
                        if (!status.isOk()) {
                            TxTrace.endTx(ctx, new Exception("gRPC error: " + status.getDescription()));
                        } else {
                            TxTrace.endTx(ctx, null);
                        }
                    }
                } catch (Throwable t) {
                    Logger.println("gRPC-Server", 10, "close endTx error " + t);
                }
            }
        }
    }

    /**
     * Wraps the incoming side of one call. ctx is not null here, because interceptCall creates
     * this only after startTx returned a context.
     */
    private static class TracingServerCallListener<ReqT> extends ForwardingServerCallListener.SimpleForwardingServerCallListener<ReqT> {
        private final TraceContext ctx;
        private final String methodName;
        private int messageCount = 0;
        /**
         * Shared with the call: set by whichever of close or endTrace ends the transaction first, so
         * it is not ended a second time.
         */
        private final AtomicBoolean completed;

        TracingServerCallListener(ServerCall.Listener<ReqT> delegate, TraceContext ctx, String methodName, AtomicBoolean completed) {
            super(delegate);
            this.ctx = ctx;
            this.methodName = methodName;
            this.completed = completed;
        }

        @Override
        public void onMessage(ReqT message) {
            try {
                messageCount++;
                // As with responses, the first request adds no step; later ones are labelled with
                // the full method name and their count.
                if (WeaveConf.trace_grpc_server_step_message_enabled && ctx != null && messageCount > 1) {
                    int start_time = ctx.getElapsedTime();
                    int hash = HashUtil.hash("gRPC-ClientStream");
                    DataTextAgent.MESSAGE.add(hash, "gRPC-ClientStream");

                    MessageStep step = new MessageStep();
                    step.hash = hash;
                    step.start_time = start_time;
                    StringBuilder sb = new StringBuilder();
                    sb.append(methodName).append(" - received message #").append(messageCount).append("\n");

                    if (WeaveConf.trace_grpc_server_message_detail_enabled && message != null) {
                        sb.append(message);
                    }

                    step.desc = sb.toString();
                    ctx.profile.add(step);
                }
            } catch (Throwable t) {
                Logger.println("gRPC-Server", 10, "onMessage step error " + t);
            }

            try {
                // A handler exception ends the transaction with that exception, then is rethrown
                // so that gRPC still sees the failure.
                super.onMessage(message);
            } catch (Throwable t) {
                Logger.println("gRPC-Server", 10, "onMessage super error " + t);
                endTrace(t);
                throw t;
            }
        }

        @Override
        public void onHalfClose() {
            try {
                super.onHalfClose();
            } catch (Throwable t) {
                Logger.println("gRPC-Server", 10, "onHalfClose error " + t);
                endTrace(t);
                throw t;
            }
        }

        @Override
        public void onCancel() {
            try {
                // Cancellation ends the transaction with a Cancelled error after the delegate has
                // run, even if the delegate throws.
                super.onCancel();
            } finally {
                endTrace(new Exception("Cancelled"));
            }
        }

        @Override
        public void onComplete() {
            try {
                // Completion ends the transaction without error, but does nothing when close has
                // already ended it with the call's status.
                super.onComplete();
            } finally {
                endTrace(null);
            }
        }

        private void endTrace(Throwable error) {
            // Only the first compareAndSet, from the call or the listener, gets past here, so
            // endTx runs at most once per call.
            if (!completed.compareAndSet(false, true)) return;
            if (ConfTrace.debug_grpc_enabled && ctx != null) {
                Logger.println("gRPC-Server", "endTx(listener) txid=" + ctx.txid + " error=" + (error == null ? "null" : error.getClass().getSimpleName()));
            }
            TxTrace.endTx(ctx, error);
        }
    }
}
