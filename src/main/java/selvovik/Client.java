package selvovik;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.TargetDataLine;
import javax.swing.SwingWorker;
import javax.swing.event.EventListenerList;

/**
 * Connects to remote speakers, captures audio, sends it over the net to a remote speaker
 */
public class Client extends SwingWorker<Void, Void> {
    /**
     * open() acquires the capture line and the socket, and must succeed before execute(). done()
     * then releases both through close().
     */
    private Mixer mixer;
    private InetSocketAddress socketAddress;
    private TargetDataLine targetDataLine;
    private Socket sock;
    private OutputStream out;
    /** Event listener list */
    private transient EventListenerList listenerList = new EventListenerList();

    //////////////////////////////////////////////
    /// Client listeners
    //////////////////////////////////////////////

    public synchronized void addClientListener(ClientListener l) {
        listenerList.add(ClientListener.class, l);
    }

    public synchronized void removeClientListener(ClientListener l) {
        listenerList.remove(ClientListener.class, l);
    }

    void fireClientConnecting() {
        // Guaranteed to return a non-null array
        Object[] listeners = listenerList.getListenerList();
        // Process the listeners, notifying
        // those that are interested in this event
        for (int i = 0; i < listeners.length; i += 2) {
            if (listeners[i] == ClientListener.class) {
                ((ClientListener) listeners[i + 1]).clientConnecting();
            }
        }
    }

    void fireClientConnected() {
        // Guaranteed to return a non-null array
        Object[] listeners = listenerList.getListenerList();
        // Process the listeners, notifying
        // those that are interested in this event
        for (int i = 0; i < listeners.length; i += 2) {
            if (listeners[i] == ClientListener.class) {
                ((ClientListener) listeners[i + 1]).clientConnected();
            }
        }
    }

    void fireClientDisconnected() {
        System.out.println("Client disconnected: " + this);
        // Guaranteed to return a non-null array
        Object[] listeners = listenerList.getListenerList();
        // Process the listeners, notifying
        // those that are interested in this event
        for (int i = 0; i < listeners.length; i += 2) {
            if (listeners[i] == ClientListener.class) {
                ((ClientListener) listeners[i + 1]).clientDisconnected();
            }
        }
    }

    ////////////////////////////////
    /// Constructor
    ////////////////////////////////

    public Client(InetSocketAddress socketAddress, Mixer.Info mixer) {
        this.socketAddress = socketAddress;
        // The mixer is looked up once, from the Info given at construction.
        this.mixer = AudioSystem.getMixer(mixer);
    }

    ////////////////////////////////
    /// Action
    ////////////////////////////////

    public void close() {
        // Assumes open() obtained the line. Called from done() once the loop has ended.
        targetDataLine.stop();
        targetDataLine.close();

        // stream is closed implicitly
        try {
            if (sock != null) {
                sock.close();
                // Setting sock to null makes a repeated close skip the socket.
                sock = null;
            }
        } catch (IOException ex) {
            System.out.println("Cannot close socket.");
        }

        // Listeners are notified even if closing the socket failed.
        fireClientDisconnected(); // notify
    }

    public String toString() {
        return socketAddress.getAddress().getHostAddress() + ":" + socketAddress.getPort();
    }

    ////////////////////////////////
    /// Doer
    ////////////////////////////////

    @Override
    protected Void doInBackground() {
        Thread.currentThread().setName(this + " client");
        System.out.println("Client started: " + this);
        long time;

        // Capture starts only here, on the worker thread, so no audio accumulates between open()
        // and execute().
        targetDataLine.start();

        long lastDataSent = 0;
        int numBytesRead;
        // 1024 bytes hold 256 frames of 16-bit stereo (4 bytes per frame), which is about 5.8 ms
        // at 44100 Hz. The size must stay a multiple of the frame size for read().
        byte[] packetBuffer = new byte[Defaults.CHUNK_SIZE];

        while (!isCancelled()) {
            // Try to read data from soundcard
            numBytesRead = targetDataLine.read(packetBuffer, 0, packetBuffer.length);

            // Try to write data to TCP socket
            try {
                // A slow receiver blocks here, and that also pauses reading from the line.
                out.write(packetBuffer, 0, numBytesRead); // unbuffered
            } catch (IOException ex) {
                // Happens when the socket is closed
                System.out.println("Client: Cannot write to stream.");
                // Returning still runs done(), which closes the line and the socket.
                return null;
            }

            time = System.currentTimeMillis();
            // Logs at most once per second. Starting lastDataSent at 0 makes the first pass log.
            if (time - lastDataSent > 1000) {
                System.err.println("Client: Sending data...");
                lastDataSent = time;
            }
        }
        return null;
    }

    @Override
    protected void done() {
        close();
        System.out.println("Client stopped: " + this);
    }

    /**
     * Fires connecting first. On an IOException the opened line is closed and the exception
     * rethrown, so connected is never fired.
     */
    void open() throws LineUnavailableException, IOException {
        fireClientConnecting(); // notify

        // Get audio input
        try {
            DataLine.Info targetDataLineInfo =
                    new DataLine.Info(TargetDataLine.class, Defaults.audioFormat);
            targetDataLine = (TargetDataLine) mixer.getLine(targetDataLineInfo);
            targetDataLine.open(Defaults.audioFormat);
            System.out.println("Client: Target data line started. Buffer size: " + targetDataLine.getBufferSize());

            // The socket is opened only after the line, so a missing line fails before any
            // connection is made.
            sock = new Socket(socketAddress.getAddress(), socketAddress.getPort());
            out = sock.getOutputStream(); // unbuffered
            System.out.println("Client: OutputStream stream acquired");
            // Fired here, before execute(), on the thread that called open().
            fireClientConnected(); // notify
        } catch (IOException ex) { // Host unavailable
            targetDataLine.close();
            throw ex;
        }

        System.out.println("Client: Socket opened.");
    }
}
