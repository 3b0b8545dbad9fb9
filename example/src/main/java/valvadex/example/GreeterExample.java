/*
 * Defines a two-method gRPC service whose messages are plain UTF-8 strings, using hand-built
 * method descriptors, and calls it from a client in the same JVM. main starts a server on a free
 * port and opens a plaintext channel to it. Inside one agent transaction it then makes a blocking
 * unary call, an asynchronous unary call, a unary call the server rejects, and a server-streaming
 * call. The descriptors, the method factory and the service definition are public, so the tests
 * can build servers and extra methods from the same parts.
 */
package valvadex.example;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import io.grpc.CallOptions;
import io.grpc.Channel;
import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;
import io.grpc.MethodDescriptor;
import io.grpc.Server;
import io.grpc.ServerBuilder;
import io.grpc.ServerServiceDefinition;
import io.grpc.Status;
import io.grpc.StatusRuntimeException;
import io.grpc.stub.ClientCalls;
import io.grpc.stub.ServerCalls;
import io.grpc.stub.StreamObserver;

import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.trace.TraceContext;

/**
 * A gRPC server and client in one JVM, run under the agent: a unary greeting and a server-streaming
 * count, called inside one client transaction.
 */
public class GreeterExample {

    /**
     * Turns a string into its UTF-8 bytes and back. Both descriptors use it for requests and
     * responses, so every message on this service is raw text.
     */
    private static final MethodDescriptor.Marshaller<String> STRING = new MethodDescriptor.Marshaller<String>() {
        @Override
        public InputStream stream(String value) {
            return new ByteArrayInputStream(value.getBytes(StandardCharsets.UTF_8));
        }

        @Override
        public String parse(InputStream stream) {
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // Reads in 4 KB chunks until read returns -1, so a message longer than the buffer
                // is joined first. Decoding once at the end keeps a multi-byte character that is
                // split across chunks intact.
                for (int n; (n = stream.read(buffer)) != -1;) out.write(buffer, 0, n);
                return new String(out.toByteArray(), StandardCharsets.UTF_8);
            } catch (IOException e) {
                // parse cannot throw a checked IOException, so a read failure leaves as an
                // INTERNAL status exception.
                throw Status.INTERNAL.withCause(e).asRuntimeException();
            }
        }
    };

    /**
     * The part before the slash must equal the service name given to
     * ServerServiceDefinition.builder, or gRPC rejects the method when it is added to that
     * service.
     */
    public static final MethodDescriptor<String, String> SAY_HELLO = method("example.Greeter/SayHello", MethodDescriptor.MethodType.UNARY);
    public static final MethodDescriptor<String, String> COUNT = method("example.Greeter/Count", MethodDescriptor.MethodType.SERVER_STREAMING);

    /**
     * Both directions use the string marshaller, so any name and method type works with the same
     * message format.
     */
    public static MethodDescriptor<String, String> method(String fullName, MethodDescriptor.MethodType type) {
        return MethodDescriptor.<String, String>newBuilder().setFullMethodName(fullName).setType(type)
                .setRequestMarshaller(STRING).setResponseMarshaller(STRING).build();
    }

    public static ServerServiceDefinition greeter() {
        // SayHello answers "Hello " plus the name. Count streams three messages and completes: for
        // "Ann" it sends "Ann #1", "Ann #2" and "Ann #3".
        return ServerServiceDefinition.builder("example.Greeter")
                .addMethod(SAY_HELLO, ServerCalls.asyncUnaryCall((String name, StreamObserver<String> reply) -> {
                    if (name.isEmpty()) {
                        // An empty name ends the call with INVALID_ARGUMENT and the description
                        // "name is empty", which a blocking client sees as a
                        // StatusRuntimeException. The return keeps onNext and onCompleted from
                        // running after onError.
                        reply.onError(Status.INVALID_ARGUMENT.withDescription("name is empty").asRuntimeException());
                        return;
                    }
                    reply.onNext("Hello " + name);
                    reply.onCompleted();
                }))
                .addMethod(COUNT, ServerCalls.asyncServerStreamingCall((String name, StreamObserver<String> reply) -> {
                    for (int i = 1; i <= 3; i++) reply.onNext(name + " #" + i);
                    reply.onCompleted();
                }))
                .build();
    }

    /** Calls the greeting through ClientCalls.asyncUnaryCall. */
    public static CompletableFuture<String> asyncHello(Channel channel, String name) {
        // The future completes with the single reply, or fails with the call's error. onCompleted
        // has nothing to add, because a successful unary call delivers its one message before
        // completing.
        CompletableFuture<String> reply = new CompletableFuture<String>();
        ClientCalls.asyncUnaryCall(channel.newCall(SAY_HELLO, CallOptions.DEFAULT), name, new StreamObserver<String>() {
            public void onNext(String value) { reply.complete(value); }
            public void onError(Throwable t) { reply.completeExceptionally(t); }
            public void onCompleted() { }
        });
        return reply;
    }

    public static void main(String[] args) throws Exception {
        // Port 0 lets the system pick a free port; getPort then gives the real port for the
        // channel.
        Server server = ServerBuilder.forPort(0).addService(greeter()).build().start();
        ManagedChannel channel = ManagedChannelBuilder.forAddress("localhost", server.getPort()).usePlaintext().build();

        // Opened where a web plug-in of the agent would open it.
        TraceContext ctx = TxTrace.startTx("example/main");
        try {
            // The calls run in order on this thread while the transaction is open.
            System.out.println(ClientCalls.blockingUnaryCall(channel, SAY_HELLO, CallOptions.DEFAULT, "Alice"));

            // get waits at most ten seconds for the asynchronous reply, so a lost reply fails main
            // instead of hanging it.
            System.out.println(asyncHello(channel, "Bob").get(10, TimeUnit.SECONDS));

            try {
                // The empty name makes the server fail the call. The status is printed, and main
                // carries on to the streaming call.
                ClientCalls.blockingUnaryCall(channel, SAY_HELLO, CallOptions.DEFAULT, "");
            } catch (StatusRuntimeException e) {
                System.out.println("empty name: " + e.getStatus());
            }

            // Each hasNext blocks until the next streamed message or the end of the stream.
            // Reading to the end lets the call finish before the transaction ends.
            Iterator<String> counts = ClientCalls.blockingServerStreamingCall(channel, COUNT, CallOptions.DEFAULT, "Carol");
            while (counts.hasNext()) System.out.println(counts.next());
        } finally {
            // Ending in finally closes the transaction even when one of the calls throws.
            TxTrace.endTx(ctx, null);
        }

        // The channel is shut down first, so client calls stop before the server goes away. Each
        // shutdown waits up to five seconds.
        channel.shutdown().awaitTermination(5, TimeUnit.SECONDS);
        server.shutdown().awaitTermination(5, TimeUnit.SECONDS);
    }
}
