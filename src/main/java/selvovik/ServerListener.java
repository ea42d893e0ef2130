/*
 * Callbacks a Server fires when opening, once receiving starts, and when closing.
 */
package selvovik;

import java.util.EventListener;

public interface ServerListener extends EventListener {

    void serverStarting(Server server);

    void serverStarted(Server server);

    void serverStopped(Server server);
}
