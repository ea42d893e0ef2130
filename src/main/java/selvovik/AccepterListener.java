/*
 * Callbacks an Accepter sends as it starts, registers, stops, and as each Server starts or stops.
 */
package selvovik;

import java.util.EventListener;

/**
 * On accepter start/stop and client connect/disconnect
 */
public interface AccepterListener extends EventListener {
    public void accepterStarting();

    public void accepterStarted();

    public void accepterStopped();

    public void serverConnected(Server server);

    public void serverDisconnected(Server server);
}
