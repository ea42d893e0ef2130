package selvovik;

import com.apple.dnssd.DNSSD;
import com.apple.dnssd.DNSSDException;
import com.apple.dnssd.DNSSDRegistration;
import com.apple.dnssd.DNSSDService;
import com.apple.dnssd.RegisterListener;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import javax.sound.sampled.Mixer;
import javax.swing.DefaultListModel;
import javax.swing.SwingWorker;
import javax.swing.event.EventListenerList;

/**
 * Listens for incoming client connections
 */
public class Accepter extends SwingWorker<Void, Void> implements RegisterListener, ServerListener {
    /**
     * Runs the accept loop on a worker thread. open() must be called before execute(), so that
     * serverSocket exists when the loop starts.
     */
    private int port;
    private Mixer.Info mixer;
    private DefaultListModel list;
    private ServerSocket serverSocket;
    private DNSSDRegistration registration;
    /** Event listener list */
    private transient EventListenerList listenerList = new EventListenerList();

    //////////////////////////////////////////////
    /// Accepter listeners
    //////////////////////////////////////////////

    public synchronized void addAccepterListener(AccepterListener l) {
        // EventListenerList swaps in a new array on each change, so the fire methods can loop over
        // a snapshot without locking.
        listenerList.add(AccepterListener.class, l);
    }

    public synchronized void removeAccepterListener(AccepterListener l) {
        listenerList.remove(AccepterListener.class, l);
    }

    /**
     * The array alternates between class and listener: an even index holds the class and the next
     * index holds its listener, so the loop steps by 2.
     */
    void fireAccepterStarting() {
        // Guaranteed to return a non-null array
        Object[] listeners = listenerList.getListenerList();
        // Process the listeners, notifying
        // those that are interested in this event
        for (int i = 0; i < listeners.length; i += 2) {
            if (listeners[i] == AccepterListener.class) {
                ((AccepterListener) listeners[i + 1]).accepterStarting();
            }
        }
    }

    /**
     * Fired from the DNS-SD registration callback, so it runs on a DNS-SD thread, not on the Swing
     * event thread.
     */
    void fireAccepterStarted() {
        // Guaranteed to return a non-null array
        Object[] listeners = listenerList.getListenerList();
        // Process the listeners, notifying
        // those that are interested in this event
        for (int i = 0; i < listeners.length; i += 2) {
            if (listeners[i] == AccepterListener.class) {
                ((AccepterListener) listeners[i + 1]).accepterStarted();
            }
        }
    }

    void fireAccepterStopped() {
        // Guaranteed to return a non-null array
        Object[] listeners = listenerList.getListenerList();
        // Process the listeners, notifying
        // those that are interested in this event
        for (int i = 0; i < listeners.length; i += 2) {
            if (listeners[i] == AccepterListener.class) {
                ((AccepterListener) listeners[i + 1]).accepterStopped();
            }
        }
    }

    /**
     * Driven by Server callbacks, on whatever thread the Server notifies from.
     */
    void fireClientConnected(Server server) {
        // Guaranteed to return a non-null array
        Object[] listeners = listenerList.getListenerList();
        // Process the listeners, notifying
        // those that are interested in this event
        for (int i = 0; i < listeners.length; i += 2) {
            if (listeners[i] == AccepterListener.class) {
                ((AccepterListener) listeners[i + 1]).serverConnected(server);
            }
        }
    }

    void fireClientDisconnected(Server server) {
        // Guaranteed to return a non-null array
        Object[] listeners = listenerList.getListenerList();
        // Process the listeners, notifying
        // those that are interested in this event
        for (int i = 0; i < listeners.length; i += 2) {
            if (listeners[i] == AccepterListener.class) {
                ((AccepterListener) listeners[i + 1]).serverDisconnected(server);
            }
        }
    }

    ////////////////////////////////
    /// Constructor
    ////////////////////////////////

    public Accepter(int port, Mixer.Info mixer, DefaultListModel list) {
        this.port = port;
        this.list = list;
        this.mixer = mixer;
    }

    /**
     * Starting is fired before the port is bound. If binding fails, close() fires stopped so that
     * listeners still see an end, and then the exception is rethrown.
     */
    public void open() throws IOException {
        fireAccepterStarting();
        try {
            serverSocket = new ServerSocket(port);
        } catch (IOException | IllegalArgumentException ex) {
            close();
            throw ex;
        }
    }

    /**
     * Fires stopped on every call. done() and operationFailed() both call this, so a listener can
     * receive accepterStopped more than once. Closing the socket makes a blocked accept() throw.
     */
    public void close() {
        fireAccepterStopped();
        try {
            if (serverSocket != null)
                serverSocket.close();
        } catch (IOException ex) {}
    }

    ////////////////////////////////
    /// Doer
    ////////////////////////////////

    @Override
    protected Void doInBackground() {
        Thread.currentThread().setName(port + " accepter");
        System.out.println("Accepter started. Port: " + port);

        // Advertise
        try {
            // An empty name lets DNS-SD pick the default service name. If register() throws, the
            // loop still runs, unadvertised, and accepterStarted is never fired.
            registration = DNSSD.register("", Defaults.SERVICE_TYPE, port, this);
        } catch (DNSSDException ex) {
            System.out.println("DNSSD: Cannot register service.");
        }

        while (!isCancelled()) {
            System.out.println("Waiting for new connection...");

            try {
                // Blocks until a client connects or the server socket is closed.
                Socket clientSocket = serverSocket.accept();
                System.out.println("Connection request from " + clientSocket.getInetAddress().getHostAddress());

                // Spawn server
                Server server = null;
                // Each connection gets its own Server. A setup failure for one client is printed,
                // and the loop goes on accepting others.
                try {
                    server = new Server(clientSocket, mixer);
                    server.addServerListener(this);
                    server.open();
                    server.execute();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // Dropping the connection tells the client that nothing plays its stream.
                    clientSocket.close();
                }
            } catch (IOException ex) {
                // Happens when the server socket is closed
                System.out.println("Accepter: Socket closed from outside of thread.");
            }
        }

        return null;
    }

    @Override
    protected void done() {
        // Unadvertise
        if (registration != null) {
            // Withdraws the advertisement before the socket closes.
            registration.stop();
        }
        close();
        System.out.println("Accepter stopped.");
    }

    ////////////////////////////////
    /// DNSSD callbacks
    ////////////////////////////////

    public void serviceRegistered(DNSSDRegistration registration, int flags, String name, String regType, String domain) {
        System.out.println("DNSSD: Service registered.");
        // Started means advertised, not merely bound to the port.
        fireAccepterStarted();
    }

    public void operationFailed(DNSSDService service, int errorCode) {
        System.out.println("DNSSD: Operation failed.");
        // Stops listening: cancelling ends the loop, and closing the server socket ends a waiting
        // accept().
        cancel(true);
        close();
    }

    ////////////////////////////////
    /// Server callbacks
    ////////////////////////////////

    public void serverStarting(Server sender) {
    }

    /**
     * Server start and stop events are passed on as client connect and disconnect events.
     */
    public void serverStarted(Server sender) {
        fireClientConnected(sender);
    }

    public void serverStopped(Server sender) {
        fireClientDisconnected(sender);
    }
}
