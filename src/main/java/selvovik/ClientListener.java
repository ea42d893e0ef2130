/*
 * Callbacks a Client fires when opening begins, once connected, and when closed.
 */
package selvovik;

import java.util.EventListener;

/**
 * On connect/disconnect
 */
public interface ClientListener extends EventListener {
    public void clientConnecting();

    public void clientConnected();

    public void clientDisconnected();
}
