// Stand-in for the monitoring agent: one step of a transaction's profile.
package valvadex.lang.step;

public abstract class Step {

    public int start_time;
    /** How many open method steps this one lies in. */
    public int depth;
}
