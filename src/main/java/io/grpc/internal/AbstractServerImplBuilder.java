/*
 * Adds the GrpcServerInterceptor from getInstance to a generic server builder the first time build
 * runs with WeaveConf.trace_grpc_enabled set, guarded by a static flag. intercept sets that flag
 * whenever it receives a GrpcServerInterceptor, whether it comes from build or from application
 * code. As a result, build adds the interceptor only while no such interceptor has been seen.
 */
package io.grpc.internal;

import io.grpc.Server;
import io.grpc.ServerInterceptor;

import valvadex.agent.Logger;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.grpc.GrpcServerInterceptor;
import valvadex.grpc.WeaveConf;

@Weaving
public abstract class AbstractServerImplBuilder<T extends AbstractServerImplBuilder<T>> {
    /**
     * Static, so the flag belongs to the class, not to one builder.
     */
    private static boolean valvadexInterceptorAdded = false;

    public Server build() {

        if( WeaveConf.trace_grpc_enabled == true ) {

            try {
                if( !valvadexInterceptorAdded ) {
                    GrpcServerInterceptor interceptor = GrpcServerInterceptor.getInstance();
                    intercept(interceptor);
                    valvadexInterceptorAdded = true;

                    Logger.println("gRPC-Server", "AbstractServerImplBuilder inject interceptor");
                }
            }
            catch( Throwable t ) {
                Logger.println("gRPC-Server", 10, "AbstractServerImplBuilder inject error " + t);
            }
        }

        return (Server) OriginMethod.call();
    }

    public final T intercept(ServerInterceptor interceptor) {
        try {
            // instanceof is false for null, so a null argument leaves the flag as it was.
            if( interceptor instanceof GrpcServerInterceptor ) {
                valvadexInterceptorAdded = true;
            }
        }
        catch( Throwable t ) {
            Logger.println("gRPC-Server", 10, "AbstractServerImplBuilder intercept error " + t);
        }

        return (T) OriginMethod.call();
    }
}
