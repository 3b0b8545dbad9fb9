/*
 * Checks the agent's gRPC tracing end to end: real calls go to servers in this JVM, and the tests
 * inspect the transactions collected in TxTrace.ENDED and the steps in their profiles. start
 * builds an untraced server and channel while trace_grpc_enabled is false, then a traced pair
 * after turning it on, with a probe service whose methods throw or never reply. Tests change
 * settings through setting, which records each key's earlier value; restore puts those values back
 * after each test, and clear empties ENDED before each one. Server transactions end on server
 * threads, so serverTx polls for them by name.
 */
package valvadex.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static valvadex.example.GreeterExample.COUNT;
import static valvadex.example.GreeterExample.SAY_HELLO;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import io.grpc.CallOptions;
import io.grpc.Channel;
import io.grpc.ClientCall;
import io.grpc.ClientInterceptors;
import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;
import io.grpc.Metadata;
import io.grpc.MethodDescriptor;
import io.grpc.Server;
import io.grpc.ServerBuilder;
import io.grpc.ServerServiceDefinition;
import io.grpc.Status;
import io.grpc.StatusRuntimeException;
import io.grpc.stub.ClientCalls;
import io.grpc.stub.MetadataUtils;
import io.grpc.stub.ServerCalls;
import io.grpc.stub.StreamObserver;

import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.trace.TraceContext;
import valvadex.grpc.GrpcClientInterceptor;
import valvadex.grpc.GrpcProfile;
import valvadex.lang.conf.ConfObserver;
import valvadex.lang.step.HttpcStep;
import valvadex.lang.step.MessageStep;
import valvadex.lang.step.MethodStepX;
import valvadex.lang.step.Step;

/**
 * Runs under the stand-in agent, so every call goes through the woven gRPC builders. The injection
 * flags are static, so all tests share one server and one channel.
 */
public class GrpcPluginTest {

    /**
     * FAIL's handler throws. HANG's handler never replies and only releases a permit, so a test
     * knows the server holds the call before cancelling it.
     */
    static final MethodDescriptor<String, String> FAIL = GreeterExample.method("test.Probe/Fail", MethodDescriptor.MethodType.UNARY);
    static final MethodDescriptor<String, String> HANG = GreeterExample.method("test.Probe/Hang", MethodDescriptor.MethodType.UNARY);
    /**
     * Starts with no permits; each HANG call adds one.
     */
    static final Semaphore hangs = new Semaphore(0);

    /**
     * The plain pair is built while tracing is off, and the other pair after tracing is on.
     */
    static Server plainServer, server;
    static ManagedChannel plainChannel, channel;

    /**
     * Maps each setting key a test changed to its value before the change, with null meaning the
     * key was absent. JUnit makes a new instance for each test, so the map starts empty every
     * time.
     */
    private final Map<String, String> saved = new HashMap<String, String>();

    /**
     * Lets a lambda throw checked exceptions and see the transaction it runs in.
     */
    interface Body {
        void run(TraceContext ctx) throws Exception;
    }

    @BeforeClass
    public static void start() throws Exception {
        // Read at start: builders made while tracing is off stay untouched.
        System.setProperty("trace_grpc_enabled", "false");
        plainServer = ServerBuilder.forPort(0).addService(GreeterExample.greeter()).build().start();
        plainChannel = ManagedChannelBuilder.forAddress("localhost", plainServer.getPort()).usePlaintext().build();
        // Read on change: from here on the builders inject.
        System.setProperty("trace_grpc_enabled", "true");
        // Applies the changed property at once, so the builders created below are made with
        // tracing on.
        ConfObserver.run();

        ServerServiceDefinition probe = ServerServiceDefinition.builder("test.Probe")
                .addMethod(FAIL, ServerCalls.asyncUnaryCall((String req, StreamObserver<String> reply) -> {
                    // Throwing, instead of calling onError, lets a test check that the server
                    // transaction keeps the exception's message "boom".
                    throw new IllegalStateException("boom");
                }))
                .addMethod(HANG, ServerCalls.asyncUnaryCall((String req, StreamObserver<String> reply) -> hangs.release()))
                .build();
        // Both services share one server, so the single traced channel reaches greeter and probe
        // methods.
        server = ServerBuilder.forPort(0).addService(GreeterExample.greeter()).addService(probe).build().start();
        // The application adds the agent's interceptor itself, so the woven build must not add another.
        channel = ManagedChannelBuilder.forAddress("localhost", server.getPort()).usePlaintext()
                .intercept(new GrpcClientInterceptor()).build();
    }

    @AfterClass
    public static void stop() {
        for (ManagedChannel c : Arrays.asList(plainChannel, channel)) c.shutdownNow();
        for (Server s : Arrays.asList(plainServer, server)) s.shutdownNow();
    }

    @Before
    public void clear() {
        // Each test then sees only transactions that ended during it.
        TxTrace.ENDED.clear();
    }

    @After
    public void restore() throws InterruptedException {
        for (Map.Entry<String, String> e : saved.entrySet()) {
            // A null value means the key was absent before the test, so it is removed rather than
            // set.
            if (e.getValue() == null) System.clearProperty(e.getKey());
            else System.setProperty(e.getKey(), e.getValue());
        }
        // Re-read so that the restored values apply before the next test starts.
        ConfObserver.run();
        // Server transactions end just after the client has its answer; let them land here.
        Thread.sleep(200);
    }

    private void setting(String key, String value) {
        // Only a key's first change is recorded, so setting the same key twice still restores the
        // value from before the test.
        if (!saved.containsKey(key)) saved.put(key, System.getProperty(key));
        System.setProperty(key, value);
        // Applied at once, so the next call in the test already sees the new value.
        ConfObserver.run();
    }

    private static String hello(Channel ch, String name) {
        return ClientCalls.blockingUnaryCall(ch, SAY_HELLO, CallOptions.DEFAULT, name);
    }

    private static Channel withHeaders(String... keyValues) {
        Metadata extra = new Metadata();
        // Arguments come as key and value pairs and need an even count: ("a", "1", "b", "2")
        // attaches a=1 and b=2.
        for (int i = 0; i < keyValues.length; i += 2) {
            extra.put(Metadata.Key.of(keyValues[i], Metadata.ASCII_STRING_MARSHALLER), keyValues[i + 1]);
        }
        // Wraps the shared traced channel, so these headers go out together with whatever its
        // interceptors add.
        return ClientInterceptors.intercept(channel, MetadataUtils.newAttachHeadersInterceptor(extra));
    }

    /** Runs body inside a client transaction and returns that transaction, ended. */
    private static TraceContext inTx(Body body) throws Exception {
        // startTx makes this the current transaction of the calling thread, so calls the body
        // makes on this thread are recorded in it.
        TraceContext ctx = TxTrace.startTx("test");
        try {
            body.run(ctx);
        } finally {
            // Ended in finally, so a failing assertion inside body still closes the transaction;
            // the exception then propagates and the return is skipped.
            TxTrace.endTx(ctx, null);
        }
        return ctx;
    }

    /** The ended transaction of this name, waiting for it up to five seconds. */
    private static TraceContext serverTx(String name) throws InterruptedException {
        // 250 tries with a 20 ms sleep each make up the five seconds, and the first match ends the
        // wait.
        for (int i = 0; i < 250; i++) {
            TraceContext ctx = endedTx(name);
            if (ctx != null) return ctx;
            Thread.sleep(20);
        }
        // Listing what did end helps spot a transaction that ended under a different name.
        throw new AssertionError("no transaction " + name + " in " + TxTrace.ENDED);
    }

    private static TraceContext endedTx(String name) {
        for (TraceContext ctx : TxTrace.ENDED) {
            // The first match wins, so with two transactions of the same name the earlier one is
            // returned.
            if (ctx.name.equals(name)) return ctx;
        }
        return null;
    }

    private static <T extends Step> List<T> steps(TraceContext ctx, Class<T> type) {
        List<T> out = new ArrayList<T>();
        for (Step step : ctx.profile.steps()) {
            // Keeps profile order, so tests can index steps by the order of the calls.
            if (type.isInstance(step)) out.add(type.cast(step));
        }
        return out;
    }

    private static List<String> messages(TraceContext ctx, String text) {
        List<String> out = new ArrayList<String>();
        for (MessageStep step : steps(ctx, MessageStep.class)) {
            // A message step stores its text as a hash. DataTextAgent.MESSAGE maps the hash back
            // to text, and the desc of each matching step is collected in order.
            if (text.equals(DataTextAgent.MESSAGE.get(step.hash))) out.add(step.desc);
        }
        return out;
    }

    // Job 1
    @Test
    public void inboundCallIsServerTransaction() throws Exception {
        assertEquals("Hello Ann", hello(channel, "Ann"));
        // The server transaction is named without the service's package, while origin_url keeps
        // the full method name.
        TraceContext tx = serverTx("Greeter/SayHello");
        assertEquals("example.Greeter/SayHello", tx.origin_url);
        // http_host is the authority the client used: localhost plus the server port.
        assertEquals("localhost:" + server.getPort(), tx.http_host);
        assertNull(tx.error);
        // Ended once, by close or by the listener, not by both.
        Thread.sleep(200);
        assertEquals(Arrays.asList(tx), TxTrace.ENDED);
    }

    // Job 2, and the application's own agent interceptor is not added twice (job 7)
    @Test
    public void outboundCallIsOneStep() throws Exception {
        // The authority of a default-port target is a bare host.
        ManagedChannel bareHost = ManagedChannelBuilder.forAddress("localhost", server.getPort()).usePlaintext()
                .overrideAuthority("localhost").intercept(new GrpcClientInterceptor()).build();
        // Three calls in one client transaction: a success, a rejected call, and a call through
        // the bare-host channel.
        TraceContext tx = inTx(ctx -> {
            hello(channel, "Ann");
            assertThrows(StatusRuntimeException.class, () -> hello(channel, ""));
            hello(bareHost, "Ann");
        });
        // This channel belongs to this test only, so it is closed right after use.
        bareHost.shutdownNow();
        List<HttpcStep> calls = steps(tx, HttpcStep.class);
        // One step for each call: three, not six, shows the interceptor the application added is
        // not added a second time.
        assertEquals(3, calls.size());
        HttpcStep ok = calls.get(0);
        assertEquals("gRPC", ok.driver);
        assertEquals("127.0.0.1", ok.host);
        assertEquals(server.getPort(), ok.port);
        assertEquals("example.Greeter/SayHello", ok.url);
        assertEquals(200, ok.status);
        assertNull(ok.error);
        // INVALID_ARGUMENT maps to 400, and the status name is kept in the error text.
        assertEquals(400, calls.get(1).status);
        assertTrue(calls.get(1).error.contains("INVALID_ARGUMENT"));
        assertEquals("127.0.0.1", calls.get(2).host);
        // An authority with no port gives port 443, not the server port the call actually reached.
        assertEquals(443, calls.get(2).port);
    }

    // Job 3
    @Test
    public void callerHeadersJoinServerTransactionToCaller() throws Exception {
        // Turns on the settings under which caller ids and the custom header travel with the call.
        setting("mtrace_enabled", "true");
        setting("_custom_trace_header_enabled", "true");
        TraceContext client = inTx(ctx -> {
            // An mtid set on the client must arrive unchanged in the server transaction.
            ctx.mtid = 42;
            hello(withHeaders("x-wtap-custom", "order-7"), "Ann");
        });
        TraceContext tx = serverTx("Greeter/SayHello");
        assertEquals(TraceContext.transferPOID(), tx.caller_poid);
        assertEquals(42, tx.mtid);
        assertEquals(client.txid, tx.caller_txid);
        // The outgoing step gets a nonzero id, and the server records it as caller_step_id,
        // linking the two.
        long stepId = steps(client, HttpcStep.class).get(0).stepId;
        assertNotEquals(0, stepId);
        assertEquals(stepId, tx.caller_step_id);
        // The client transaction's name, "test" from inTx, arrives as caller_spec_url1.
        assertEquals("test", tx.caller_spec_url1);
        // The x-wtap-custom header value becomes the server's custom_trace.
        assertEquals("order-7", tx.custom_trace);
    }

    // Job 4
    @Test
    public void headersAreCapturedWithIgnoredKeysMasked() throws Exception {
        setting("trace_grpc_header_enabled", "true");
        // Header keys listed here are captured with the value "#" instead of their real value.
        setting("trace_http_header_ignore_keys", "x-secret");
        hello(withHeaders("x-plain", "visible", "x-secret", "s3cret"), "Ann");
        // All headers form a single message step with the text GRPC-HEADERS, one key=value line
        // for each header.
        List<String> headers = messages(serverTx("Greeter/SayHello"), "GRPC-HEADERS");
        assertEquals(1, headers.size());
        assertTrue(headers.get(0).contains("x-plain=visible\n"));
        assertTrue(headers.get(0).contains("x-secret=#\n"));
        assertFalse(headers.get(0).contains("s3cret"));
    }

    // Job 5
    @Test
    public void streamMessagesAreSteps() throws Exception {
        setting("trace_grpc_server_step_message_enabled", "true");
        setting("trace_grpc_server_message_detail_enabled", "true");
        setting("trace_grpc_client_step_message_enabled", "true");
        setting("trace_grpc_client_message_detail_enabled", "true");
        Iterator<String> it = ClientCalls.blockingServerStreamingCall(channel, COUNT, CallOptions.DEFAULT, "Ann");
        while (it.hasNext()) it.next();
        // Of Count's three messages, only #2 and #3 appear as server steps. Each desc is a label,
        // a newline, then the message.
        assertEquals(Arrays.asList("send message #2\nAnn #2", "send message #3\nAnn #3"),
                messages(serverTx("Greeter/Count"), "gRPC-ServerStream"));
        // The client reads the transaction of the thread that delivers the message: the blocking
        // unary call delivers it on the calling thread.
        TraceContext client = inTx(ctx -> hello(channel, "Ann"));
        // On the client, the unary reply is recorded as received message #1.
        assertEquals(Arrays.asList("received message #1\nHello Ann"), messages(client, "gRPC-Stream"));
    }

    // Job 6
    @Test
    public void clientCallsAreMethodSteps() throws Exception {
        setting("trace_grpc_client_step_method_enabled", "true");
        TraceContext tx = inTx(ctx -> {
            hello(channel, "Ann");
            assertThrows(StatusRuntimeException.class, () -> hello(channel, ""));
            // The future is awaited, so its step is recorded before the transaction ends.
            GreeterExample.asyncHello(channel, "Bob").get(5, TimeUnit.SECONDS);
            // The iterator is never read, yet the call still counts as one method step.
            ClientCalls.blockingServerStreamingCall(channel, COUNT, CallOptions.DEFAULT, "Ann");
        });
        List<String> names = new ArrayList<String>();
        long time = 0;
        // Method names come back from hashes through DataTextAgent.METHOD, and the elapsed times
        // are summed to check method_time.
        for (MethodStepX step : steps(tx, MethodStepX.class)) {
            names.add(DataTextAgent.METHOD.get(step.hash));
            time += step.elapsed;
        }
        String calls = "io.grpc.stub.ClientCalls.";
        assertEquals(Arrays.asList(calls + "blockingUnaryCall", calls + "blockingUnaryCall", calls + "asyncUnaryCall",
                calls + "blockingServerStreamingCall"), names);
        assertNull(steps(tx, MethodStepX.class).get(0).exception);
        // The rejected call's exception text is the status code, a colon and the description.
        assertEquals("INVALID_ARGUMENT: name is empty", steps(tx, MethodStepX.class).get(1).exception);
        // method_count and method_time total the four steps.
        assertEquals(4, tx.method_count);
        assertEquals(time, tx.method_time);
    }

    // Job 7
    @Test
    public void buildersMadeWhileTracingIsOffStayUntouched() throws Exception {
        // plainChannel was built while tracing was off, so the call leaves no outbound step.
        TraceContext tx = inTx(ctx -> assertEquals("Hello Ann", hello(plainChannel, "Ann")));
        assertTrue(steps(tx, HttpcStep.class).isEmpty());
        Thread.sleep(200);
        // plainServer adds no server transaction either, so ENDED holds only this client
        // transaction.
        assertEquals(Arrays.asList(tx), TxTrace.ENDED);
    }

    @Test
    public void serviceNameForms() throws Exception {
        // With the fully qualified name on, the name keeps the package. With it off and the tier
        // prefix on, the name becomes "[gRPC] Greeter/SayHello".
        setting("trace_grpc_service_fqn_enabled", "true");
        hello(channel, "Ann");
        serverTx("example.Greeter/SayHello");
        setting("trace_grpc_service_fqn_enabled", "false");
        setting("trace_grpc_service_tier_prefix_enabled", "true");
        hello(channel, "Ann");
        serverTx("[gRPC] Greeter/SayHello");
    }

    @Test
    public void ignoredMethodsAreNotTraced() throws Exception {
        // Entries are comma-separated; blanks around names and empty entries are tolerated, so the
        // full method name still matches.
        setting("trace_grpc_ignored_inbound_methods", " a, ,example.Greeter/SayHello ");
        setting("trace_grpc_ignored_outbound_methods", " a, ,example.Greeter/SayHello ");
        TraceContext tx = inTx(ctx -> assertEquals("Hello Ann", hello(channel, "Ann")));
        assertTrue(steps(tx, HttpcStep.class).isEmpty());
        Thread.sleep(200);
        // After the wait there is no server transaction, matching the missing client step.
        assertNull(endedTx("Greeter/SayHello"));
    }

    @Test
    public void grpcStatusMapsToHttpStatus() {
        // Each row pairs a gRPC status with the HTTP status expected; null maps to 500, the same
        // as INTERNAL.
        Object[][] map = { { Status.OK, 200 }, { Status.CANCELLED, 499 }, { Status.INVALID_ARGUMENT, 400 },
                { Status.NOT_FOUND, 404 }, { Status.ALREADY_EXISTS, 409 }, { Status.PERMISSION_DENIED, 403 },
                { Status.RESOURCE_EXHAUSTED, 429 }, { Status.DEADLINE_EXCEEDED, 504 }, { Status.UNIMPLEMENTED, 501 },
                { Status.UNAVAILABLE, 503 }, { Status.UNAUTHENTICATED, 401 }, { Status.INTERNAL, 500 }, { null, 500 } };
        for (Object[] row : map) {
            // String.valueOf labels a failing row, including the null one.
            assertEquals(String.valueOf(row[0]), row[1], GrpcProfile.mapGrpcStatusToHttp((Status) row[0]));
        }
    }

    @Test
    public void cancelEndsBothSidesWithAnError() throws Exception {
        TraceContext tx = inTx(ctx -> {
            // The call is driven by hand, so it can be cancelled after the server handler has run.
            ClientCall<String, String> call = channel.newCall(HANG, CallOptions.DEFAULT);
            call.start(new ClientCall.Listener<String>() {}, new Metadata());
            call.sendMessage("Ann");
            call.halfClose();
            // A permit means the server handler ran and is holding the call without replying.
            assertTrue(hangs.tryAcquire(5, TimeUnit.SECONDS));
            // The client step gets 499 and an error built from the cancel message, and the server
            // transaction ends with the error "Cancelled".
            call.cancel("stop", null);
        });
        HttpcStep step = steps(tx, HttpcStep.class).get(0);
        assertEquals(499, step.status);
        assertEquals("java.lang.Exception: Cancelled: stop", step.error);
        assertEquals("Cancelled", serverTx("Probe/Hang").error.getMessage());
    }

    @Test
    public void errorsEndTheServerTransactionWithAnError() throws Exception {
        assertThrows(StatusRuntimeException.class, () -> hello(channel, ""));
        // A status passed to onError gives "gRPC error: " plus its description, while a thrown
        // exception keeps its own message.
        assertEquals("gRPC error: name is empty", serverTx("Greeter/SayHello").error.getMessage());
        assertThrows(StatusRuntimeException.class, () -> ClientCalls.blockingUnaryCall(channel, FAIL, CallOptions.DEFAULT, "Ann"));
        assertEquals("boom", serverTx("Probe/Fail").error.getMessage());
    }

    @Test
    public void serverTransactionWithoutCallerIsSampled() throws Exception {
        setting("mtrace_enabled", "true");
        setting("mtrace_alltx_enabled", "true");
        // With no caller ids arriving, mtrace_rate decides the server transaction's mtid: at 0 it
        // stays 0, and at 1 it is nonzero.
        setting("mtrace_rate", "0");
        hello(channel, "Ann");
        assertEquals(0, serverTx("Greeter/SayHello").mtid);
        // Cleared so serverTx finds the second transaction, not the earlier one with the same
        // name.
        TxTrace.ENDED.clear();
        setting("mtrace_rate", "1");
        hello(channel, "Ann");
        assertNotEquals(0, serverTx("Greeter/SayHello").mtid);
    }
}
