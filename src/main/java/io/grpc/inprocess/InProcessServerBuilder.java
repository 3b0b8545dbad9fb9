/*
 * Adds the agent's gRPC server interceptor to an in-process server builder the first time build
 * runs with WeaveConf.trace_grpc_enabled set. build passes the GrpcServerInterceptor from
 * getInstance to intercept and then sets a static flag. intercept also sets that flag whenever it
 * receives a GrpcServerInterceptor, so an interceptor the application added itself keeps build
 * from adding a second one.
 */
package io.grpc.inprocess;

import io.grpc.Server;
import io.grpc.ServerInterceptor;

import valvadex.agent.Logger;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.grpc.GrpcServerInterceptor;
import valvadex.grpc.WeaveConf;

@Weaving
public final class InProcessServerBuilder {

    /**
     * Static, so it is shared by every instance. After the first injection, later builders of this
     * class go straight to OriginMethod.call() without adding anything.
     */
    private static boolean valvadexInterceptorAdded = false;

    public Server build() {

        if( WeaveConf.trace_grpc_enabled == true ) {
            try {
                if( !valvadexInterceptorAdded ) {
                    GrpcServerInterceptor interceptor = GrpcServerInterceptor.getInstance();
                    intercept(interceptor);
                    valvadexInterceptorAdded = true;

                    Logger.println("gRPC-Server", "InProcessServerBuilder inject interceptor");
                }
            }
            catch( Throwable t ) {
                Logger.println("gRPC-Server", 10, "InProcessServerBuilder inject error " + t);
            }
        }
        return (Server) OriginMethod.call();
    }

    public InProcessServerBuilder intercept(ServerInterceptor interceptor) {
        try {

            if( interceptor instanceof GrpcServerInterceptor ) {
                valvadexInterceptorAdded = true;
            }
        }
        catch( Throwable t ) {
            Logger.println("gRPC-Server", 10, "InProcessServerBuilder intercept error " + t);
        }
        return (InProcessServerBuilder) OriginMethod.call();
    }
}
