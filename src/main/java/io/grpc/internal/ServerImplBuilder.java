/*
 * Adds the GrpcServerInterceptor from getInstance to a server builder once, on the first build
 * made while WeaveConf.trace_grpc_enabled is set. intercept sets the same static flag whenever it
 * is given a GrpcServerInterceptor, so one that was already added, by build or by the application,
 * keeps build from adding it again.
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
public class ServerImplBuilder {
    /**
     * Static, so every instance shares one injection.
     */
    private static boolean valvadexInterceptorAdded = false;

    public Server build() {

        if( WeaveConf.trace_grpc_enabled == true ) {
            try {
                if( !valvadexInterceptorAdded ) {
                    GrpcServerInterceptor interceptor = GrpcServerInterceptor.getInstance();
                    intercept(interceptor);
                    valvadexInterceptorAdded = true;

                    Logger.println("gRPC-Server", "ServerImplBuilder inject interceptor");
                }
            }
            catch( Throwable t ) {
                Logger.println("gRPC-Server", 10, "ServerImplBuilder inject error " + t);
            }
        }

        return (Server) OriginMethod.call();
    }

    public ServerImplBuilder intercept(ServerInterceptor interceptor) {
        try {
            if( interceptor instanceof GrpcServerInterceptor ) {
                valvadexInterceptorAdded = true;
            }
        }
        catch( Throwable t ) {
            Logger.println("gRPC-Server", 10, "ServerImplBuilder intercept error " + t);
        }

        return (ServerImplBuilder) OriginMethod.call();
    }
}
