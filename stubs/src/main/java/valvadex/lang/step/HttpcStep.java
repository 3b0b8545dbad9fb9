// Stand-in for the monitoring agent: an outgoing-call step.
package valvadex.lang.step;

public class HttpcStep extends Step {

    public String driver;
    public String url;
    public String host;
    public int port;
    public int status;
    public int elapsed;
    public String error;
    public long stepId;

    @Override
    public String toString() {
        return "HTTP-CALL " + driver + " " + host + ":" + port + " " + url + " status=" + status
                + " elapsed=" + elapsed + "ms stepId=" + stepId + (error == null ? "" : " error=" + error);
    }
}
