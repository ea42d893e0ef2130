package selvovik;

import static selvovik.SelvoVikTest.running;
import static selvovik.SelvoVikTest.waitFor;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ArrayBlockingQueue;

import org.junit.Test;

public class ServerTest {

    /**
     * A client that sends faster than the speakers play fills the queue; closing the Server, as
     * stopping sharing does, still ends its worker.
     */
    @Test
    public void closingEndsTheWorkerOnAFullQueue() throws Exception {
        try (ServerSocket listener = new ServerSocket(0);
                Socket client = new Socket(InetAddress.getLoopbackAddress(), listener.getLocalPort())) {
            Server server = new Server(listener.accept(), null);
            server.open();
            server.execute();
            client.getOutputStream().write(new byte[Defaults.BUFFER_SIZE * 3]);
            waitFor("the queue to fill", () -> running(ArrayBlockingQueue.class, "put"));

            server.close();
            waitFor("the worker to end", () -> !running(Server.class, "doInBackground"));
        }
    }
}
