/*
 * Adds the agent's gRPC client interceptor to a concrete channel builder the first time build runs
 * with WeaveConf.trace_grpc_enabled set. build creates a GrpcClientInterceptor, passes it through
 * the varargs intercept and sets a static flag. The List and varargs overloads check each argument
 * with isValvadexInterceptor and set the flag on the first match, so an interceptor the
 * application supplied itself prevents a duplicate. Each overload then returns the
 * OriginMethod.call() result.
 */
package io.grpc.internal;

import io.grpc.ClientInterceptor;
import io.grpc.ManagedChannel;

import java.util.List;

import valvadex.agent.Logger;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.grpc.GrpcClientInterceptor;
import valvadex.grpc.WeaveConf;

@Weaving
public final class ManagedChannelImplBuilder {

    /**
     * Shared by all instances, so at most one build call per loaded class performs the injection.
     */
    private static boolean valvadexInterceptorAdded = false;

    public ManagedChannel build() {

        if( WeaveConf.trace_grpc_enabled == true ) {

            try {
                if( !valvadexInterceptorAdded ) {
                    GrpcClientInterceptor interceptor = new GrpcClientInterceptor();
                    // This call goes to the varargs overload, which sets the flag before build
                    // sets it again.
                    intercept(interceptor);
                    valvadexInterceptorAdded = true;

                    Logger.println("gRPC-Client", "ManagedChannelImplBuilder inject interceptor");
                }
            }
            catch( Throwable t ) {
                Logger.println("gRPC-Client", 10, "ManagedChannelImplBuilder inject error " + t);
            }
        }
        return (ManagedChannel) OriginMethod.call();
    }

    public ManagedChannelImplBuilder intercept(List<ClientInterceptor> interceptors) {
        try {
            // A null list is ignored. The loop breaks on the first agent interceptor, because one
            // match already decides the flag.
            if( interceptors != null ) {
                for( ClientInterceptor interceptor : interceptors ) {
                    if( isValvadexInterceptor(interceptor) ) {
                        valvadexInterceptorAdded = true;
                        break;
                    }
                }
            }
        }
        catch( Throwable t ) {
            Logger.println("gRPC-Client", 10, "ManagedChannelImplBuilder intercept(List) error " + t);
        }

        return (ManagedChannelImplBuilder) OriginMethod.call();
    }

    public ManagedChannelImplBuilder intercept(ClientInterceptor... interceptors) {
        try {

            // A null array leaves the flag untouched. Null entries make isValvadexInterceptor
            // return false.
            if( interceptors != null ) {
                for( ClientInterceptor interceptor : interceptors ) {
                    if( isValvadexInterceptor(interceptor) ) {
                        valvadexInterceptorAdded = true;
                        break;
                    }
                }
            }
        }
        catch( Throwable t ) {
            Logger.println("gRPC-Client", 10, "ManagedChannelImplBuilder intercept(varargs) error " + t);
        }


        return (ManagedChannelImplBuilder) OriginMethod.call();
    }

    private boolean isValvadexInterceptor(ClientInterceptor interceptor) {
        if( interceptor == null ) {
            return false;
        }

        try {
            // If the instanceof check itself throws, the error is swallowed and the name
            // comparison below still decides.
            if (interceptor instanceof GrpcClientInterceptor) {
                return true;
            }
        }
        catch( Throwable e1 ) {

        }

        // A class of the same name loaded by a different class loader is not an instance of
        // GrpcClientInterceptor, but it matches this name comparison.
        return "valvadex.grpc.GrpcClientInterceptor".equals(interceptor.getClass().getName());
    }
}
