/*
 * Times three gRPC client call entry points as method steps in the current thread's trace. Each
 * one fetches the local TraceContext, and if one exists, createStepMethod pushes a MethodStepX
 * stamped with the context's elapsed time. The entry point then runs OriginMethod.call(), copies
 * any Throwable's message onto the step and rethrows it. In finally it computes the step's elapsed
 * time, adds it to the context's totals and pops the step. No step is recorded without a context
 * or when WeaveConf.trace_grpc_client_step_method_enabled is false.
 */
package io.grpc.stub;

import io.grpc.CallOptions;
import io.grpc.Channel;
import io.grpc.ClientCall;
import io.grpc.MethodDescriptor;

import java.util.Iterator;

import valvadex.agent.Logger;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.grpc.WeaveConf;
import valvadex.lang.step.MethodStepX;
import valvadex.util.HashUtil;

@Weaving
public abstract class ClientCalls {

    @SuppressWarnings("all")
    public static <ReqT, RespT> RespT blockingUnaryCall(Channel channel,
                                                        MethodDescriptor<ReqT, RespT> method,
                                                        CallOptions callOptions,
                                                        ReqT req) {
        TraceContext ctx = null;
        MethodStepX methodStep = null;
        // Setup failures are logged and swallowed so that tracing never stops the real call.
        // methodStep then stays null.
        try {
            ctx = TraceContextManager.getLocalContext();
            if( ctx != null ) {
                methodStep = createStepMethod(ctx, "blockingUnaryCall");
            }
        }
        catch( Throwable t ) {
            Logger.println("gRPC-Client", 10, "ClientCalls.blockingUnaryCall pre error " + t);
        }

        try {
            return (RespT) OriginMethod.call();
        }
        catch( Throwable t ) {
            // Only the message is kept, so a Throwable with no message leaves exception null.
            if( methodStep != null ) {
                methodStep.exception = t.getMessage();
            }

            // The same Throwable propagates unchanged, so the caller sees the failure it would see
            // without tracing.
            throw t;
        }
        finally {
            try {
                // Both checks are needed. A context without a step means step tracing was off or
                // setup failed, and then nothing was pushed.
                if (ctx != null && methodStep != null) {
                    // Both readings come from the same context clock. For example, a start_time of
                    // 120 and a reading of 170 give 50, which is also added to method_time.
                    methodStep.elapsed = ctx.getElapsedTime() - methodStep.start_time;

                    ctx.method_count++;
                    ctx.method_time += methodStep.elapsed;
                    // The pop runs in finally so the profile stays balanced whether the call
                    // returns or throws.
                    ctx.profile.pop(methodStep);
                }
            }
            catch( Throwable ignore ) {

            }
        }
    }


    @SuppressWarnings("all")
    public static <ReqT, RespT> void asyncUnaryCall(ClientCall<ReqT, RespT> call,
                                                    ReqT req,
                                                    StreamObserver<RespT> responseObserver) {
        TraceContext ctx = null;
        MethodStepX methodStep = null;
        try {
            ctx = TraceContextManager.getLocalContext();
            if( ctx != null ) {
                methodStep = createStepMethod(ctx, "asyncUnaryCall");
            }
        }
        catch( Throwable t ) {
            Logger.println("gRPC-Client", 10, "ClientCalls.asyncUnaryCall pre error " + t);
        }

        try {
            // The step covers only the time until OriginMethod.call() returns, not any later
            // delivery to responseObserver.
            OriginMethod.call();
        }
        catch( Throwable t ) {
            if( methodStep != null ) {
                methodStep.exception = t.getMessage();
            }

            throw t;
        }
        finally {

            try {
                if (ctx != null && methodStep != null) {
                    methodStep.elapsed = ctx.getElapsedTime() - methodStep.start_time;

                    ctx.method_count++;
                    ctx.method_time += methodStep.elapsed;
                    ctx.profile.pop(methodStep);
                }
            }
            catch( Throwable ignore ) {

            }
        }
    }


    @SuppressWarnings("all")
    public static <ReqT, RespT> Iterator<RespT> blockingServerStreamingCall(Channel channel,
                                                                            MethodDescriptor<ReqT, RespT> method,
                                                                            CallOptions callOptions,
                                                                            ReqT req) {
        TraceContext ctx = null;
        MethodStepX methodStep = null;
        try {
            ctx = TraceContextManager.getLocalContext();
            if( ctx != null ) {
                methodStep = createStepMethod(ctx, "blockingServerStreamingCall");
            }
        }
        catch( Throwable t ) {
            Logger.println("gRPC-Client", 10, "ClientCalls.blockingServerStreamingCall pre error " + t);
        }

        try {
            // The step ends when the iterator is returned, so time spent reading responses from it
            // later is not counted.
            return (Iterator<RespT>) OriginMethod.call();
        }
        catch( Throwable t ) {
            if( methodStep != null ) {
                methodStep.exception = t.getMessage();
            }

            throw t;
        }
        finally {

            try {
                if (ctx != null && methodStep != null) {
                    methodStep.elapsed = ctx.getElapsedTime() - methodStep.start_time;

                    ctx.method_count++;
                    ctx.method_time += methodStep.elapsed;
                    ctx.profile.pop(methodStep);
                }
            }
            catch( Throwable ignore ) {

            }
        }
    }


    private static MethodStepX createStepMethod(TraceContext ctx, String methodDesc) {

        try {
            // Returning null makes all three entry points skip their finally bookkeeping, so this
            // one flag turns every client step off.
            if (WeaveConf.trace_grpc_client_step_method_enabled == false) {
                return null;
            }

            // This yields names such as io.grpc.stub.ClientCalls.blockingUnaryCall, one per entry
            // point.
            String methodName = ClientCalls.class.getName() + "." + methodDesc;

            int hash = HashUtil.hash(methodName);
            // The name is registered under its hash so that the step itself carries only the int.
            DataTextAgent.METHOD.add(hash, methodName);

            MethodStepX methodStep = new MethodStepX();
            methodStep.start_time = ctx.getElapsedTime();
            methodStep.hash = hash;
            // Each push here must be matched by the pop in the caller's finally block.
            ctx.profile.push(methodStep);

            return methodStep;
        }
        catch( Throwable t ) {
            Logger.println("gRPC-Client", 10, "ClientCalls.createStepMethod error " + t);
        }

        return null;
    }
}
