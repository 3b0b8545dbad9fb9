// Stand-in for the monitoring agent: one transaction, its profile and what crosses to the transactions it calls.
package valvadex.agent.trace;

import java.lang.management.ManagementFactory;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import valvadex.lang.step.Step;
import valvadex.util.KeyGen;

public class TraceContext {

    /** This agent's id. */
    private static final String POID = ManagementFactory.getRuntimeMXBean().getName();

    public final String name;
    public final long txid = KeyGen.next();
    private final long startTime = System.currentTimeMillis();
    public String origin_url;
    public String http_host;
    public int http_host_hash;
    public long mtid;
    public boolean mtid_build_checked;
    public int method_count;
    public long method_time;
    public final Profile profile = new Profile();

    public String caller_poid;
    public long caller_txid;
    public long caller_step_id;
    public String caller_spec_url1;
    public String custom_trace;

    public volatile boolean ended;
    public volatile Throwable error;
    public int elapsed;

    public TraceContext(String name) {
        this.name = name;
        this.origin_url = name;
    }

    public int getElapsedTime() {
        return (int) (System.currentTimeMillis() - startTime);
    }

    public static String transferPOID() {
        return POID;
    }

    public static long getNextCallerStepId() {
        return KeyGen.next();
    }

    public String transferSPEC_URL1() {
        return origin_url;
    }

    public void setTransferSPEC_URL1(String value) {
        caller_spec_url1 = value;
    }

    /** The caller's mtid, txid and step id, read back by setTransferMTID_CALLERTX. */
    public String transferMTID_CALLERTX(long stepId) {
        return mtid + "," + txid + "," + stepId;
    }

    public void setTransferMTID_CALLERTX(String value) {
        String[] parts = value.split(",");
        if (parts.length != 3) return;
        try {
            mtid = Long.parseLong(parts[0]);
            caller_txid = Long.parseLong(parts[1]);
            caller_step_id = Long.parseLong(parts[2]);
            mtid_build_checked = true;
        } catch (NumberFormatException e) {
            // not a caller value of this agent
        }
    }

    public void setCallerPOID(String value) {
        caller_poid = value;
    }

    public void customTrace(String value) {
        custom_trace = value;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("[TX] ").append(name).append(" txid=").append(txid)
                .append(" url=").append(origin_url).append(" host=").append(http_host)
                .append(" mtid=").append(mtid).append(" caller_poid=").append(caller_poid)
                .append(" caller_txid=").append(caller_txid).append(" caller_spec=").append(caller_spec_url1)
                .append(" elapsed=").append(elapsed).append("ms");
        if (error != null) sb.append(" error=").append(error);
        for (Step step : profile.steps()) {
            sb.append("\n    ");
            for (int i = 0; i < step.depth; i++) sb.append("  ");
            sb.append(step.toString().trim().replace("\n", " | "));
        }
        return sb.toString();
    }

    /** The steps in order; a pushed step holds the steps added until it is popped. */
    public static class Profile {
        private final List<Step> steps = new ArrayList<Step>();
        private final Deque<Step> open = new ArrayDeque<Step>();

        public synchronized void add(Step step) {
            step.depth = open.size();
            steps.add(step);
        }

        public synchronized void push(Step step) {
            add(step);
            open.push(step);
        }

        public synchronized void pop(Step step) {
            open.remove(step);
        }

        public synchronized int length() {
            return steps.size();
        }

        public synchronized List<Step> steps() {
            return new ArrayList<Step>(steps);
        }
    }
}
