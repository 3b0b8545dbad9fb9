// Stand-in for the monitoring agent: a marker that the weaver replaces with a call of the original method body.
package valvadex.agent.api.weaving;

public class OriginMethod {

    public static Object call() {
        throw new IllegalStateException("OriginMethod.call() runs only woven");
    }
}
