// Stand-in for the monitoring agent: the agent's log, printed to standard output.
package valvadex.agent;

public class Logger {

    public static void println(String id, String message) {
        System.out.println("[" + id + "] " + message);
    }

    /** The agent prints such a message at most once an interval; the stand-in prints each one. */
    public static void println(String id, int interval, String message) {
        println(id, message);
    }
}
