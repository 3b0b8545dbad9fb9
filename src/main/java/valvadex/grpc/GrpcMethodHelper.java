package valvadex.grpc;

import io.grpc.MethodDescriptor;

import valvadex.util.StringUtil;

/**
 * Helper class for reading names and types from gRPC MethodDescriptors,
 * with fallbacks to parsing the full method name.
 */
public class GrpcMethodHelper {

	/**
	 * Extract bare method name from MethodDescriptor.
	 * 
	 * @param descriptor The MethodDescriptor to extract name from
	 * @return Extracted method name, or null if descriptor is null
	 */
	public static String extractBareMethodName(MethodDescriptor<?, ?> descriptor) {
		if (descriptor == null)
			return null;

		String methodName = null;
		try {
			// If the gRPC library at runtime has no getBareMethodName, the name is parsed from the
			// full name instead. For example, "pkg.Greeter/SayHello" gives "SayHello", and a name
			// without '/' is returned whole.
			methodName = descriptor.getBareMethodName();
		} catch (NoSuchMethodError e) {
			String fullMethodName = descriptor.getFullMethodName();
			if (!StringUtil.isEmpty(fullMethodName)) {
				int index = fullMethodName.lastIndexOf('/');
				methodName = (index == -1) ? fullMethodName : fullMethodName.substring(index + 1);
			}
		}
		return methodName;
	}

	/**
	 * Extract service name from MethodDescriptor.
	 * 
	 * @param descriptor The MethodDescriptor to extract service name from
	 * @return Extracted service name, or null if descriptor is null
	 */
	public static String extractServiceName(MethodDescriptor<?, ?> descriptor) {
		if (descriptor == null)
			return null;

		String serviceName = null;
		try {
			// Any failure falls back to parsing the full name. For example, "pkg.Greeter/SayHello"
			// gives "pkg.Greeter". No '/' or a leading '/' leaves the result null.
			serviceName = descriptor.getServiceName();
		} catch (Throwable t) {
			String fullMethodName = descriptor.getFullMethodName();
			if (!StringUtil.isEmpty(fullMethodName)) {
				int index = fullMethodName.lastIndexOf('/');
				if (index > 0) {
					serviceName = fullMethodName.substring(0, index);
				}
			}
		}
		return serviceName;
	}

	/**
	 * Check if method is a streaming method based on MethodType.
	 * 
	 * @param descriptor   The MethodDescriptor to check
	 * @param checkClient  true to check for client streaming, false to check for server streaming
	 * @return true if streaming, false otherwise
	 */
	public static boolean isStreaming(MethodDescriptor<?, ?> descriptor, boolean checkClient) {
		// A missing descriptor or type counts as non-streaming.
		if (descriptor == null || descriptor.getType() == null) {
			return false;
		}

		MethodDescriptor.MethodType type = descriptor.getType();

		if (checkClient) {
			// Client streaming if client sends multiple messages
			return type == MethodDescriptor.MethodType.CLIENT_STREAMING
					|| type == MethodDescriptor.MethodType.BIDI_STREAMING;
		} else {
			// Server streaming if server sends multiple messages
			return type == MethodDescriptor.MethodType.SERVER_STREAMING
					|| type == MethodDescriptor.MethodType.BIDI_STREAMING;
		}
	}

	/**
	 * Get method type as string for logging.
	 * 
	 * @param descriptor The MethodDescriptor
	 * @return Method type name as string, or "UNKNOWN" if cannot determine
	 */
	public static String getMethodTypeString(MethodDescriptor<?, ?> descriptor) {
		// The UNKNOWN method type also ends up as "UNKNOWN" through the default branch.
		if (descriptor == null || descriptor.getType() == null) {
			return "UNKNOWN";
		}

		MethodDescriptor.MethodType type = descriptor.getType();
		switch (type) {
		case UNARY:
			return "UNARY";
		case CLIENT_STREAMING:
			return "CLIENT_STREAMING";
		case SERVER_STREAMING:
			return "SERVER_STREAMING";
		case BIDI_STREAMING:
			return "BIDI_STREAMING";
		default:
			return "UNKNOWN";
		}
	}
}
