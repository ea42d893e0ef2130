/*
 * Plays the audio that one connected client streams in, on the mixer chosen for the server. open()
 * must run before execute(): it opens the source line on that mixer, takes the socket's input
 * stream and builds the Drainer from the line, the chunk queue and the semaphore. The background
 * loop reads fixed-size chunks from the socket, puts copies in the bounded queue and releases the
 * semaphore when the queue is full. When the loop ends, done() tears everything down through
 * close().
 */
package selvovik;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.swing.SwingWorker;
import javax.swing.event.EventListenerList;

public class Server extends SwingWorker<Void, Integer> {

    private Mixer.Info mixerInfo;
    private DataInputStream in = null;
    private Socket clientSock = null;
    private SourceDataLine sourceDataLine = null;
    /**
     * The queue holds BUFFER_SIZE / CHUNK_SIZE chunks, rounded down; if BUFFER_SIZE were eight
     * times CHUNK_SIZE, eight chunks would fit before put blocks.
     */
    private ArrayBlockingQueue<byte[]> buffer = new ArrayBlockingQueue<byte[]>(Defaults.BUFFER_SIZE / Defaults.CHUNK_SIZE);
    private Drainer drainer = null;
    /**
     * The semaphore starts with one permit, which doInBackground takes first, so the count stays
     * at zero until the queue fills or close releases one.
     */
    private Semaphore semaphore = new Semaphore(1);
    private transient EventListenerList listenerList = new EventListenerList();

    public synchronized void addServerListener(ServerListener listener) {
        listenerList.add(ServerListener.class, listener);
    }

    public synchronized void removeServerListener(ServerListener listener) {
        listenerList.remove(ServerListener.class, listener);
    }

    void fireServerStarting() {
        // EventListenerList keeps each class and its listener in alternating slots, hence the step
        // of two. Listeners run on the calling thread, which for fireServerStarted is the worker
        // thread, not the event thread.
        Object[] listeners = listenerList.getListenerList();
        for (int i = 0; i < listeners.length; i += 2) {
            if (listeners[i] == ServerListener.class) {
                ((ServerListener) listeners[i + 1]).serverStarting(this);
            }
        }
    }

    void fireServerStarted() {
        Object[] listeners = listenerList.getListenerList();
        for (int i = 0; i < listeners.length; i += 2) {
            if (listeners[i] == ServerListener.class) {
                ((ServerListener) listeners[i + 1]).serverStarted(this);
            }
        }
    }

    void fireServerStopped() {
        Object[] listeners = listenerList.getListenerList();
        for (int i = 0; i < listeners.length; i += 2) {
            if (listeners[i] == ServerListener.class) {
                ((ServerListener) listeners[i + 1]).serverStopped(this);
            }
        }
    }

    public Server(Socket clientSocket, Mixer.Info mi) {
        clientSock = clientSocket;
        mixerInfo = mi;
    }

    public void open() throws LineUnavailableException, IOException {
        this.fireServerStarting();

        sourceDataLine = AudioSystem.getSourceDataLine(Defaults.audioFormat, mixerInfo);
        // The line gets a buffer of a quarter of BUFFER_SIZE bytes, separate from the queue; the
        // line may settle on another size, which the next line logs.
        sourceDataLine.open(Defaults.audioFormat, Defaults.BUFFER_SIZE / 4);
        System.out.println("Server: Source data line opened with buffer size " + sourceDataLine.getBufferSize());
        System.out.println("Server: Line Info: " + sourceDataLine.getLineInfo().toString());

        in = new DataInputStream(clientSock.getInputStream());
        System.out.println("Server: Input stream acquired");

        drainer = new Drainer(sourceDataLine, buffer, semaphore);
    }

    public void close() {
        System.out.println("Server: Executing close()");

        fireServerStopped();

        drainer.interrupt();
        semaphore.release();
        // Ends the worker too, which may be blocked putting into the full queue that the drainer
        // no longer empties.
        cancel(true);

        sourceDataLine.stop();
        sourceDataLine.close();

        try {
            in.close();
        } catch (IOException e) {
        }
        try {
            clientSock.close();
        } catch (IOException ex) {
        }
    }

    @Override
    public String toString() {
        // Returns the client's host name, which is the text each row of ServerPanel's client list
        // shows; getHostName may do a reverse DNS lookup.
        return clientSock.getInetAddress().getHostName();
    }

    @Override
    protected Void doInBackground() {
        Thread.currentThread().setName(this + " server");
        System.out.println("Server: Started: " + this);

        try {
            // An interrupt while waiting here is only logged, and playback still starts.
            semaphore.acquire();
        } catch (InterruptedException ex) {
            Logger.getLogger(Server.class.getName()).log(Level.SEVERE, null, ex);
        }

        sourceDataLine.start();
        drainer.start();
        
        this.fireServerStarted();

        byte[] data = new byte[Defaults.CHUNK_SIZE];
        long lastLogTime = 0, currentTimeMillis;
        while (!isCancelled()) {
        	this.publish(buffer.size());
            try {
                // readFully blocks until a whole chunk arrives; end of stream or a closed socket
                // ends the worker, and done() then calls close().
                in.readFully(data);
            } catch (IOException ex) {
                System.out.println("Server: Cannot read from stream.");
                return null;
            }

            currentTimeMillis = System.currentTimeMillis();
            // lastLogTime starts at zero, so the first chunk logs at once and later chunks log at
            // most once a second.
            if (currentTimeMillis - lastLogTime > 1000) {
                System.err.println("Server: Receiving data...");
                lastLogTime = currentTimeMillis;
            }

            try {
                if (buffer.remainingCapacity() == 0) { // start drainer
                    System.out.println("Server: Buffer is full. Telling the drainer to start...");
                    semaphore.release();
                }
                // The read array is reused on every pass, so each queued chunk must be its own
                // copy, or later reads would overwrite chunks still waiting.
                buffer.put(data.clone());
            } catch (InterruptedException ex) {
                break;
            }
        }
        
    	return null;
    }
    
    @Override
    protected void done() {
    	System.out.println("Server: Executing done()");
        // done() runs on the event thread once the loop returns or the worker is cancelled.
        close();
        System.out.println("Server stopped: " + this);
    }
	
	@Override
	protected void process(List<Integer> bufferSizeList) {
	}
}
