/*
 * Adds the GrpcServerInterceptor from getInstance to a Netty server builder the first time build
 * runs with WeaveConf.trace_grpc_enabled set. The static flag is set both by build after it calls
 * intercept and by intercept whenever it sees a GrpcServerInterceptor, so no later build adds the
 * interceptor a second time.
 */
package io.grpc.netty;

import io.grpc.Server;
import io.grpc.ServerInterceptor;

import valvadex.agent.Logger;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.grpc.GrpcServerInterceptor;
import valvadex.grpc.WeaveConf;

@Weaving
public final class NettyServerBuilder {

    /**
     * Static, so after one injection every later builder instance skips it.
     */
    private static boolean valvadexInterceptorAdded = false;


    public Server build() {

        if( WeaveConf.trace_grpc_enabled == true ) {
            try {
                if( !valvadexInterceptorAdded ) {
                    GrpcServerInterceptor interceptor = GrpcServerInterceptor.getInstance();
                    intercept(interceptor);
                    // This repeats what intercept already set. It also covers an intercept that
                    // recorded nothing.
                    valvadexInterceptorAdded = true;

                    Logger.println("gRPC-Server", "NettyServerBuilder inject interceptor");
                }
            }
            catch( Throwable t ) {
                Logger.println("gRPC-Server", 10, "NettyServerBuilder inject error " + t);
            }
        }


        return (Server) OriginMethod.call();
    }

    public NettyServerBuilder intercept(ServerInterceptor interceptor) {
        try {
            if( interceptor instanceof GrpcServerInterceptor ) {
                valvadexInterceptorAdded = true;
            }
        }
        catch( Throwable t ) {
            Logger.println("gRPC-Server", 10, "NettyServerBuilder intercept error " + t);
        }

        return (NettyServerBuilder) OriginMethod.call();
    }
}
