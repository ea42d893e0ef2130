package selvovik;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Semaphore;

import javax.sound.sampled.SourceDataLine;

/**
 * Plays buffered audio chunks as soon as they are available
 */
class Drainer extends Thread {
    /**
     * Consumer thread: when the queue is empty it waits on the semaphore, so whoever fills the
     * queue must release it to wake this thread.
     */
    private SourceDataLine sourceDataLine;
    /** Data buffer queue read by Drainer */
    private ArrayBlockingQueue<byte[]> buffer;
    private Semaphore semaphore;

    public Drainer(SourceDataLine sourceDataLine,
            ArrayBlockingQueue<byte[]> buffer, Semaphore semaphore) {
        this.sourceDataLine = sourceDataLine;
        this.buffer = buffer;
        this.semaphore = semaphore;
        this.setName("Drainer");
    }

    @Override
    public void run() {
        System.out.println("Server: Drainer started.");

        byte[] chunk;
        while (!this.isInterrupted()) {
            // The queue is checked before waiting, and rechecked after every wake, because permits
            // and queued chunks need not match one to one.
            if ((chunk = buffer.poll()) != null) {
                // Blocks while the line's buffer is full, which paces playback.
                sourceDataLine.write(chunk, 0, chunk.length); // blocks until written
            } else { // Buffer empty: wait until more data is available
                try {
                    semaphore.acquire();
                } catch (InterruptedException ex) {
                    // An interrupt while waiting ends the thread. An interrupt during write() is
                    // caught by the isInterrupted() check at the top of the loop.
                    break;
                }
            }
        }

        System.out.println("Server: Drainer stopped.");
    }
}
