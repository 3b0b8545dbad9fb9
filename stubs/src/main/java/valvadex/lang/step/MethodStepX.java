// Stand-in for the monitoring agent: a method step, named by its text in DataTextAgent.METHOD.
package valvadex.lang.step;

import valvadex.agent.data.DataTextAgent;

public class MethodStepX extends Step {

    public int hash;
    public int elapsed;
    public String exception;

    @Override
    public String toString() {
        return "METHOD " + DataTextAgent.METHOD.get(hash) + " elapsed=" + elapsed + "ms"
                + (exception == null ? "" : " exception=" + exception);
    }
}
