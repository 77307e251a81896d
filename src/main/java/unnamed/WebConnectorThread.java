/*
 * A singleton thread holder. getInstance creates the instance without starting it, and requestStop
 * clears it so the next getInstance creates a new one.
 */
package unnamed;

public final class WebConnectorThread extends Thread {

    private static WebConnectorThread instance = null;
    private boolean stopped = false;

    public final void requestStop() {
        stopped = true;
        instance = null;
    }

    public static WebConnectorThread getInstance() {
        if (instance == null)
            instance = new WebConnectorThread();
        return instance;
    }

    /**
     * Reports whether an instance is held, not whether the thread is alive.
     */
    public static boolean isRunning() {
        if (instance != null)
            return true;
        else
            return false;
    }

    public final void run() {
        System.out.println("WebConnector start");
        System.out.println("KONIEC WebConnector!!!!");
    }

}
