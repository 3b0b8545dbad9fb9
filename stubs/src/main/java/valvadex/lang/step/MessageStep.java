// Stand-in for the monitoring agent: a message step, named by its text in DataTextAgent.MESSAGE.
package valvadex.lang.step;

import valvadex.agent.data.DataTextAgent;

public class MessageStep extends Step {

    public int hash;
    public String desc;

    @Override
    public String toString() {
        return DataTextAgent.MESSAGE.get(hash) + " " + desc;
    }
}
