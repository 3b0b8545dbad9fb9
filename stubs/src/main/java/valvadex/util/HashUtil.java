// Stand-in for the monitoring agent: hashes that key the agent's texts.
package valvadex.util;

public class HashUtil {

    public static int hash(String text) {
        return text == null ? 0 : text.hashCode();
    }
}
