/*
 * Adds the agent's gRPC client interceptor to a channel builder the first time build runs with
 * WeaveConf.trace_grpc_enabled set. build creates a new GrpcClientInterceptor, hands it to the
 * varargs intercept and sets a static flag. Both intercept overloads scan their arguments with
 * isValvadexInterceptor and set the same flag on a match, so an interceptor the application
 * already added stops build from adding another. Every method returns the result of
 * OriginMethod.call().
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
public abstract class AbstractManagedChannelImplBuilder<T extends AbstractManagedChannelImplBuilder<T>> {

    /**
     * Static, so it is shared by every builder instance and subclass. Once one injection has
     * happened, no later build call adds an interceptor.
     */
    private static boolean valvadexInterceptorAdded = false;

    public ManagedChannel build() {

        if( WeaveConf.trace_grpc_enabled == true ) {

            try {
                if( !valvadexInterceptorAdded ) {
                    GrpcClientInterceptor interceptor = new GrpcClientInterceptor();
                    // A single argument resolves to the varargs overload, which already sets the
                    // flag when it finds the match.
                    intercept(interceptor);
                    valvadexInterceptorAdded = true;

                    Logger.println("gRPC-Client", "AbstractManagedChannelImplBuilder inject interceptor");
                }
            }
            catch( Throwable t ) {
                Logger.println("gRPC-Client", 10, "AbstractManagedChannelImplBuilder inject error " + t);
            }
        }
        return (ManagedChannel) OriginMethod.call();
    }

    public final T intercept(List<ClientInterceptor> interceptors) {
        try {
            // A null list is skipped. The scan stops at the first match, since one match is enough
            // to set the flag.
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
            Logger.println("gRPC-Client", 10, "AbstractManagedChannelImplBuilder intercept(List) error " + t);
        }

        return (T) OriginMethod.call();
    }

    public final T intercept(ClientInterceptor... interceptors) {
        try {

            // A null array is skipped, and null elements are rejected inside
            // isValvadexInterceptor.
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
            Logger.println("gRPC-Client", 10, "AbstractManagedChannelImplBuilder intercept(varargs) error " + t);
        }


        return (T) OriginMethod.call();
    }

    private boolean isValvadexInterceptor(ClientInterceptor interceptor) {
        if( interceptor == null ) {
            return false;
        }

        try {
            if (interceptor instanceof GrpcClientInterceptor) {
                return true;
            }
        }
        catch( Throwable e1 ) {

        }

        // This is the fallback when instanceof is false or throws. A GrpcClientInterceptor loaded
        // by another class loader fails instanceof but still matches here by its fully qualified
        // name.
        return "valvadex.grpc.GrpcClientInterceptor".equals(interceptor.getClass().getName());
    }
}
