// Stand-in for the monitoring agent: the agent's settings, read from Java system properties (-Dname=value).
package valvadex.agent;

public class Configure {

    private static final Configure instance = new Configure();

    public static Configure getInstance() {
        return instance;
    }

    public boolean getBoolean(String key, boolean def) {
        String value = System.getProperty(key);
        return value == null ? def : Boolean.parseBoolean(value.trim());
    }

    public int getInt(String key, int def) {
        String value = System.getProperty(key);
        return value == null ? def : Integer.parseInt(value.trim());
    }

    public String getValue(String key, String def) {
        return System.getProperty(key, def);
    }
}
