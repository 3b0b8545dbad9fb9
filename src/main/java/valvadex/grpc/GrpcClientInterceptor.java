/*
 * Records each outgoing gRPC client call as an outgoing HTTP call in the current trace.
 * interceptCall splits the channel authority into host and port, opens a record with
 * TxHttpC.startHttpCall, and wraps the real call in a TracingClientCall. The wrapper's start
 * injects trace metadata and wraps the response listener, whose onClose ends the record through
 * complete; cancel ends it directly. A shared AtomicBoolean lets only the first of those two paths
 * end the record. Tracing errors are logged and the underlying call still goes ahead.
 */
package valvadex.grpc;

import io.grpc.CallOptions;
import io.grpc.Channel;
import io.grpc.ClientCall;
import io.grpc.ClientInterceptor;
import io.grpc.ForwardingClientCall;
import io.grpc.ForwardingClientCallListener;
import io.grpc.Metadata;
import io.grpc.MethodDescriptor;
import io.grpc.Status;
import io.grpc.StatusRuntimeException;

import java.util.concurrent.atomic.AtomicBoolean;

import valvadex.agent.Logger;
import valvadex.agent.api.trace.HttpCallSpec;
import valvadex.agent.api.trace.TxHttpC;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.trace.HttpcContext;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.step.MessageStep;
import valvadex.util.HashUtil;

public class GrpcClientInterceptor implements ClientInterceptor {

	/**
	 * Volatile so that the instance published by the double-checked locking in getInstance is
	 * fully visible to other threads.
	 */
	private static volatile GrpcClientInterceptor INSTANCE = null;

	public static GrpcClientInterceptor getInstance() {
		if (INSTANCE == null) {
			synchronized (GrpcClientInterceptor.class) {
				if (INSTANCE == null) {
					INSTANCE = new GrpcClientInterceptor();
				}
			}
		}
		return INSTANCE;
	}

	@Override
	public <ReqT, RespT> ClientCall<ReqT, RespT> interceptCall(MethodDescriptor<ReqT, RespT> method,
			CallOptions callOptions, Channel next) {
		// A null method is passed straight through and no record is started.
		if (method == null) {
			if (ConfTrace.debug_grpc_enabled) {
				Logger.println("gRPC-Client", 10, "interceptCall method=null");
			}
			return next.newCall(method, callOptions);
		}

		String fullMethodName = method.getFullMethodName();
		// Methods in the ignored set skip tracing entirely: no record, no metadata injection, no
		// wrapper.
		if (WeaveConf.trace_grpc_ignored_outbound_set.contains(fullMethodName)) {
			return next.newCall(method, callOptions);
		}

		try {
			// May be null when no trace is active on this thread; it is handed to startHttpCall as
			// is.
			TraceContext ctx = TraceContextManager.getLocalContext();

			// gRPC-specific metadata
			String serviceName = GrpcMethodHelper.extractServiceName(method);
			String methodName = GrpcMethodHelper.extractBareMethodName(method);

			// Extract host and port from channel authority
			String host = null;
			// Stays 0 (and host stays null) when the channel or its authority is null.
			int port = 0;
			if (next != null && next.authority() != null) {
				String authority = next.authority();
				String[] hp = authority.split(":");
				if (hp != null && hp.length >= 1) {
					if ("localhost".equals(hp[0])) {
						host = "127.0.0.1";
					} else {
						host = hp[0];
					}
					try {
						// A missing or non-numeric port part is recorded as 443.
						port = hp.length >= 2 ? Integer.parseInt(hp[1]) : 443;
					} catch (NumberFormatException e) {
						port = 443;
					}
				}
			}

			// Record the call as an outgoing HTTP call
			HttpCallSpec spec = new HttpCallSpec();
			spec.driver = "gRPC";
			spec.host = host;
			spec.port = port;
			spec.url = fullMethodName; // Use full method name as URL

			// The returned context is kept by the wrapper and passed to endHttpCall exactly once,
			// from either cancel or complete.
			HttpcContext httpCtx = TxHttpC.startHttpCall(spec, ctx);

			ClientCall<ReqT, RespT> call = next.newCall(method, callOptions);

			// Detect streaming type
			boolean isClientStreaming = GrpcMethodHelper.isStreaming(method, true);
			boolean isServerStreaming = GrpcMethodHelper.isStreaming(method, false);

			if (ConfTrace.debug_grpc_enabled) {
				Logger.println("gRPC-Client", 
					"startHttpCall" + 
					" fullMethodName=" + fullMethodName +
					" host=" + host +
					" port=" + port +
					" clientStreaming=" + isClientStreaming +
					" serverStreaming=" + isServerStreaming);
			}

			return new TracingClientCall<ReqT, RespT>(call, httpCtx, spec, method, fullMethodName, serviceName,
					methodName, isClientStreaming, isServerStreaming);
		} catch (Throwable t) {
			Logger.println("gRPC-Client", 10, "interceptCall error method=" + fullMethodName + " " + t);
			return next.newCall(method, callOptions);
		}
	}

	private static class TracingClientCall<ReqT, RespT>
			extends ForwardingClientCall.SimpleForwardingClientCall<ReqT, RespT> {
		private final HttpcContext httpCtx;
		private final HttpCallSpec spec;
		private final MethodDescriptor<ReqT, RespT> method;
		private final String fullMethodName;
		private final String serviceName;
		private final String methodName;
		private final boolean isClientStreaming;
		private final boolean isServerStreaming;
		private final AtomicBoolean completed = new AtomicBoolean();
		/**
		 * Counts messages sent on this call, so the first logged step reads "sending message #1".
		 */
		private int outMessageCount = 0;

		TracingClientCall(ClientCall<ReqT, RespT> delegate, HttpcContext httpCtx, HttpCallSpec spec,
				MethodDescriptor<ReqT, RespT> method, String fullMethodName, String serviceName, String methodName,
				boolean isClientStreaming, boolean isServerStreaming) {
			super(delegate);
			this.httpCtx = httpCtx;
			this.spec = spec;
			this.method = method;
			this.fullMethodName = fullMethodName;
			this.serviceName = serviceName;
			this.methodName = methodName;
			this.isClientStreaming = isClientStreaming;
			this.isServerStreaming = isServerStreaming;
		}

		@Override
		public void start(ClientCall.Listener<RespT> responseListener, Metadata headers) {
			Listener<RespT> listener = responseListener;
			try {
				// Inject TraceContext into outgoing metadata
				long stepId = GrpcProfile.sendGrpcMetadata(headers, serviceName, methodName);

				if (httpCtx != null && spec != null) {
					spec.stepId = stepId;
				}

				if (ConfTrace.debug_grpc_enabled) {
					Logger.println("gRPC-Client", "start fullMethodName=" + fullMethodName + " headers injected");
				}

				// The listener is wrapped only if injection succeeded; after a failure the
				// original listener is used, so onClose never calls complete and only cancel can
				// end the record.
				listener = new TracingClientCallListener<RespT>(responseListener, this, httpCtx, fullMethodName,
						isServerStreaming);
			} catch (Throwable t) {
				Logger.println("gRPC-Client", 10, "start error fullMethodName=" + fullMethodName + " " + t);
			}
			// Always runs, so a tracing failure never stops the call from starting.
			super.start(listener, headers);
		}

		@Override
		public void sendMessage(ReqT message) {
			try {
				// Sent messages are logged only for client-streaming or bidirectional methods;
				// unary requests produce no step.
				if (WeaveConf.trace_grpc_client_step_message_enabled && isClientStreaming) {
					outMessageCount++;
					TraceContext ctx = TraceContextManager.getLocalContext();
					if (ctx != null) {
						int start_time = ctx.getElapsedTime();
						int hash = HashUtil.hash("gRPC-ClientStream");
						// Registers the label text under its hash so the step's hash can be
						// resolved back to the label.
						DataTextAgent.MESSAGE.add(hash, "gRPC-ClientStream");
						MessageStep step = new MessageStep();
						step.hash = hash;
						step.start_time = start_time;
						StringBuilder sb = new StringBuilder();
						sb.append("sending message #").append(outMessageCount).append("\n");
						// The message body is appended through its toString only when the detail
						// flag is also on.
						if (WeaveConf.trace_grpc_client_message_detail_enabled && message != null) {
							sb.append(message);
						}
						step.desc = sb.toString();
						ctx.profile.add(step);
					}
				}
			} catch (Throwable t) {
				Logger.println("gRPC-Client", 10, "sendMessage step error " + t);
			}
			super.sendMessage(message);
		}

		@Override
		public void cancel(String message, Throwable cause) {
			try {
				// The compare-and-set makes cancel and onClose race safely: whichever runs first
				// ends the record, here with status 499 and either the cause or an exception
				// carrying the cancel message.
				if (completed.compareAndSet(false, true)) {
					// 499 = Client Closed Request
					TxHttpC.endHttpCall(httpCtx, 499, null,
							cause != null ? cause : new Exception("Cancelled: " + message));
				}
			} catch (Throwable t) {
				Logger.println("gRPC-Client", 10, "cancel endHttpCall error " + t);
			}
			// The delegate is cancelled even if ending the record failed.
			super.cancel(message, cause);
		}

		/**
		 * Called from the listener's onClose; GrpcProfile maps the gRPC status to an HTTP-style
		 * code before the record is ended.
		 */
		void complete(Status status, Throwable error) {
			try {
				if (completed.compareAndSet(false, true)) {
					int httpStatus = GrpcProfile.mapGrpcStatusToHttp(status);
					TxHttpC.endHttpCall(httpCtx, httpStatus, null, error);
				}
			} catch (Throwable t) {
				Logger.println("gRPC-Client", 10, "complete endHttpCall error " + t);
			}
		}
	}

	private static class TracingClientCallListener<RespT>
			extends ForwardingClientCallListener.SimpleForwardingClientCallListener<RespT> {
		private final TracingClientCall<?, RespT> call;
		private final HttpcContext httpCtx;
		private final String fullMethodName;
		private final boolean isServerStreaming;
		private int inMessageCount = 0;

		TracingClientCallListener(ClientCall.Listener<RespT> delegate, TracingClientCall<?, RespT> call,
				HttpcContext httpCtx, String fullMethodName, boolean isServerStreaming) {
			super(delegate);
			this.call = call;
			this.httpCtx = httpCtx;
			this.fullMethodName = fullMethodName;
			this.isServerStreaming = isServerStreaming;
		}

		@Override
		public void onMessage(RespT message) {
			try {
				// Received messages are logged whenever the flag is on, whatever the method type,
				// numbered from 1 for each call.
				if (WeaveConf.trace_grpc_client_step_message_enabled) {
					inMessageCount++;
					TraceContext ctx = TraceContextManager.getLocalContext();
					if (ctx != null) {
						int start_time = ctx.getElapsedTime();
						int hash = HashUtil.hash("gRPC-Stream");
						DataTextAgent.MESSAGE.add(hash, "gRPC-Stream");
						MessageStep step = new MessageStep();
						step.hash = hash;
						step.start_time = start_time;
						StringBuilder sb = new StringBuilder();
						sb.append("received message #").append(inMessageCount).append("\n");
						if (WeaveConf.trace_grpc_client_message_detail_enabled && message != null) {
							sb.append(message);
						}
						step.desc = sb.toString();
						ctx.profile.add(step);
					}
				}
			} catch (Throwable t) {
				Logger.println("gRPC-Client", 10, "onMessage step error " + t);
			}
			super.onMessage(message);
		}

		@Override
		public void onClose(Status status, Metadata trailers) {
			try {
				StatusRuntimeException error = null;
				// Only a non-OK status becomes an exception, so a successful call ends its record
				// with a null error.
				if (!status.isOk()) {
					error = status.asRuntimeException();
				}

				if (ConfTrace.debug_grpc_enabled) {
					Logger.println("gRPC-Client",
							"onClose fullMethodName=" + fullMethodName + " status=" + status.getCode().name());
				}

				call.complete(status, error);
			} catch (Throwable t) {
				Logger.println("gRPC-Client", 10, "onClose complete error " + t);
			}
			// The application's listener is notified even if recording the close failed.
			super.onClose(status, trailers);
		}
	}
}
