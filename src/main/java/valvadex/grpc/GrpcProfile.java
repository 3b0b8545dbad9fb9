/*
 * Carries trace identifiers across services through gRPC metadata and records inbound headers on a
 * trace context. recvGrpcMetadata runs for an inbound call: it can write the text headers as one
 * message step, copies caller identifiers from the headers into the context, and then assigns the
 * context's mtid once. sendGrpcMetadata runs for an outgoing call and writes the current thread's
 * identifiers into its headers. Both directions use the same four header keys, which are built
 * lazily from ConfMTrace.
 */
package valvadex.grpc;

import io.grpc.Metadata;
import io.grpc.Status;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.step.MessageStep;
import valvadex.util.HashUtil;
import valvadex.util.KeyGen;
import valvadex.util.StringUtil;

public class GrpcProfile {

    /**
     * The getters below create these keys on first use with double-checked locking; volatile lets
     * a thread that skips the lock see a key another thread has fully built.
     */
    private static volatile Metadata.Key<String> POID_KEY;
    private static volatile Metadata.Key<String> CALLER_KEY;
    private static volatile Metadata.Key<String> SPEC_KEY1;

    private static volatile Metadata.Key<String> CUSTOM_KEY;

    /**
     * Builds the key once from the configured name, or from a fixed default when that name is null
     * or empty, so later changes to the configured name do not reach a key already built. The
     * other three getters follow the same pattern.
     */
    private static Metadata.Key<String> getPoidKey() {
        if (POID_KEY == null) {
            synchronized (GrpcProfile.class) {
                if (POID_KEY == null) {
                    String keyName = ConfMTrace._trace_mtrace_poid_key;
                    if (keyName == null || keyName.isEmpty()) {
                        keyName = "x-wtap-po";
                    }
                    POID_KEY = Metadata.Key.of(keyName, Metadata.ASCII_STRING_MARSHALLER);
                }
            }
        }
        return POID_KEY;
    }

    private static Metadata.Key<String> getCallerKey() {
        if (CALLER_KEY == null) {
            synchronized (GrpcProfile.class) {
                if (CALLER_KEY == null) {
                    String keyName = ConfMTrace._trace_mtrace_caller_key;
                    if (keyName == null || keyName.isEmpty()) {
                        keyName = "x-wtap-mst";
                    }
                    CALLER_KEY = Metadata.Key.of(keyName, Metadata.ASCII_STRING_MARSHALLER);
                }
            }
        }
        return CALLER_KEY;
    }

    private static Metadata.Key<String> getSpecKey1() {
        if (SPEC_KEY1 == null) {
            synchronized (GrpcProfile.class) {
                if (SPEC_KEY1 == null) {
                    String keyName = ConfMTrace._trace_mtrace_spec_key1;
                    if (keyName == null || keyName.isEmpty()) {
                        keyName = "x-wtap-spec";
                    }
                    SPEC_KEY1 = Metadata.Key.of(keyName, Metadata.ASCII_STRING_MARSHALLER);
                }
            }
        }
        return SPEC_KEY1;
    }

    private static Metadata.Key<String> getCustomKey() {
        if (CUSTOM_KEY == null) {
            synchronized (GrpcProfile.class) {
                if (CUSTOM_KEY == null) {
                    String keyName = ConfMTrace.custom_trace_header_key;
                    if (keyName == null || keyName.isEmpty()) {
                        keyName = "x-wtap-custom";
                    }
                    CUSTOM_KEY = Metadata.Key.of(keyName, Metadata.ASCII_STRING_MARSHALLER);
                }
            }
        }
        return CUSTOM_KEY;
    }

    /**
     * Header recording is read from Configure on every call, while mtrace comes from ConfMTrace;
     * when both are off, nothing is recorded and the mtid is not assigned.
     */
    public static void recvGrpcMetadata(TraceContext ctx, String serviceName, String methodName, Metadata headers) {
        if (ctx == null) return;

        Configure conf = Configure.getInstance();
        boolean trace_grpc_header_enabled = conf.getBoolean("trace_grpc_header_enabled", false);

        if (!trace_grpc_header_enabled && !ConfMTrace.mtrace_enabled) return;

        if (trace_grpc_header_enabled) {
            int start_time = ctx.getElapsedTime();
            int hash = HashUtil.hash("GRPC-HEADERS");
            DataTextAgent.MESSAGE.add(hash, "GRPC-HEADERS");

            MessageStep step = new MessageStep();
            step.hash = hash;
            step.start_time = start_time;
            StringBuilder vb = new StringBuilder();
            // Adds one key=value line per text header, e.g. content-type=application/grpc. Keys
            // ending in -bin are gRPC binary headers, which cannot be read through an ASCII string
            // marshaller.
            for (String key : headers.keys()) {
                if (!key.endsWith("-bin")) {
                    try {
                        vb.append(key).append("=");
                        String value = headers.get(Metadata.Key.of(key, Metadata.ASCII_STRING_MARSHALLER));
                        // Keys in trace_http_header_ignore_keys keep their name, but their value
                        // is replaced by #. Other values pass through StringUtil.limiting with
                        // 1024, and an error on one key is logged before the loop moves on.
                        if (!ConfTrace.trace_http_header_ignore_keys.hasKey(key)) {
                            vb.append(StringUtil.limiting(value, 1024)).append("\n");
                        } else {
                            vb.append("#\n");
                        }
                    } catch (Exception e) {
                        Logger.println("gRPC-Profile", 10, "recvGrpcMetadata header extract error key=" + key + " " + e);
                    }
                }
            }
            step.desc = vb.toString();
            ctx.profile.add(step);
        }

        if (!ConfMTrace.mtrace_enabled || headers == null) {
            return;
        }

        try {
            // The caller POID gates the rest: when it is absent, the caller, spec and custom
            // headers are not read. Each of those three is also switched by its own ConfMTrace
            // flag.
            String poidValue = headers.get(getPoidKey());

            if (poidValue != null) {
                ctx.setCallerPOID(poidValue);

                if (ConfMTrace.mtid_mtrace_enabled) {
                    String callerValue = headers.get(getCallerKey());
                    if (callerValue != null) {
                        ctx.setTransferMTID_CALLERTX(callerValue);
                    }
                }

                if (ConfMTrace.stat_mtrace_enabled) {
                    String specValue = headers.get(getSpecKey1());
                    if (specValue != null) {
                        ctx.setTransferSPEC_URL1(specValue);
                    }
                }

                if (ConfMTrace._custom_trace_header_enabled) {
                    String customValue = headers.get(getCustomKey());
                    if (customValue != null) {
                        ctx.customTrace(customValue);
                    }
                }
            }
        } catch (Throwable t) {
            Logger.println("gRPC-Profile", 10, "recvGrpcMetadata mtrace error " + t);
        }

        // mtid_build_checked makes the mtid assigned once per context, whatever the headers held.
        // createId can return 0, and sendGrpcMetadata then sends no caller header.
        if (!ctx.mtid_build_checked) {
            ctx.mtid = createId();
            ctx.mtid_build_checked = true;
            if (ConfTrace.debug_grpc_enabled) {
                Logger.println("gRPC-Profile", "recvGrpcMetadata new mtid=" + ctx.mtid);
            }
        }
    }

    /**
     * Returns the caller step id used for the caller header. It is 0 when mtrace is off, no
     * context is bound to the thread, the mtid feature is off or the mtid is 0. Errors are logged,
     * and the id reached so far is returned.
     */
    public static long sendGrpcMetadata(Metadata headers, String serviceName, String methodName) {
        long stepId = 0;
        try {
            if (!ConfMTrace.mtrace_enabled) {
                return 0;
            }
            TraceContext ctx = TraceContextManager.getLocalContext();
            if (ctx == null) {
                return 0;
            }

            String poid = TraceContext.transferPOID();
            if (poid != null) {
                headers.put(getPoidKey(), poid);
            }

            if (ConfMTrace.stat_mtrace_enabled) {
                String specUrl = ctx.transferSPEC_URL1();
                if (specUrl != null) {
                    headers.put(getSpecKey1(), specUrl);
                }
            }

            // The same step id is passed into transferMTID_CALLERTX and returned from this method.
            if (ConfMTrace.mtid_mtrace_enabled && ctx.mtid != 0) {
                stepId = TraceContext.getNextCallerStepId();
                String callerMtid = ctx.transferMTID_CALLERTX(stepId);
                if (callerMtid != null) {
                    headers.put(getCallerKey(), callerMtid);
                }
            }

            if (ConfTrace.debug_grpc_enabled) {
                Logger.println("gRPC-Profile", "sendGrpcMetadata serviceName=" + serviceName + " methodName=" + methodName + " stepId=" + stepId);
            }
        } catch (Throwable t) {
            Logger.println("gRPC-Profile", 10, "sendGrpcMetadata error " + t);
        }
        return stepId;
    }

    /**
     * Returns a new key, or 0 when the key is not sampled. With mtrace_rate 30 and key 123456789,
     * (next / 100) % 100 is 67, which is not below 30, so 0 is returned. For key -12345 the result
     * is -23, which Math.abs turns into 23. A rate of 100 or more keeps every key.
     */
    static long createId() {
        if (ConfMTrace.mtrace_rate <= 0) {
            return 0;
        }
        if (ConfMTrace.mtrace_alltx_enabled) {
            return KeyGen.next();
        }
        long next = KeyGen.next();
        if (Math.abs((next / 100) % 100) < ConfMTrace.mtrace_rate) {
            return next;
        }
        return 0;
    }

    /**
     * A null status and any code not listed give 500, and several codes share a result; for
     * example, FAILED_PRECONDITION and OUT_OF_RANGE both give 400.
     */
    public static int mapGrpcStatusToHttp(Status status) {
        if (status == null) return 500;
        switch (status.getCode()) {
            case OK: return 200;
            case CANCELLED: return 499;
            case UNKNOWN: return 500;
            case INVALID_ARGUMENT: return 400;
            case DEADLINE_EXCEEDED: return 504;
            case NOT_FOUND: return 404;
            case ALREADY_EXISTS: return 409;
            case PERMISSION_DENIED: return 403;
            case RESOURCE_EXHAUSTED: return 429;
            case FAILED_PRECONDITION: return 400;
            case ABORTED: return 409;
            case OUT_OF_RANGE: return 400;
            case UNIMPLEMENTED: return 501;
            case INTERNAL: return 500;
            case UNAVAILABLE: return 503;
            case DATA_LOSS: return 500;
            case UNAUTHENTICATED: return 401;
            default: return 500;
        }
    }
}
