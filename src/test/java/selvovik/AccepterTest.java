package selvovik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static selvovik.SelvoVikTest.running;
import static selvovik.SelvoVikTest.waitFor;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.sound.sampled.Mixer;
import javax.swing.DefaultListModel;

import org.junit.Test;

public class AccepterTest {

    /** The names of the events that the Accepter fires, in order. */
    private static List<String> events(Accepter accepter) {
        List<String> events = Collections.synchronizedList(new ArrayList<>());
        accepter.addAccepterListener((AccepterListener) Proxy.newProxyInstance(AccepterTest.class.getClassLoader(),
                new Class<?>[] {AccepterListener.class}, (proxy, method, args) -> events.add(method.getName())));
        return events;
    }

    /** Opening on the port throws the failure, and the Accepter reports a start and an end. */
    private static void assertFailsToShare(int port, Class<? extends Exception> failure) {
        Accepter accepter = new Accepter(port, null, new DefaultListModel());
        List<String> events = events(accepter);
        assertThrows(failure, accepter::open);
        assertEquals(Arrays.asList("accepterStarting", "accepterStopped"), events);
    }

    /** Sharing on a port in use, or on one beyond 65535, fails and reports an end. */
    @Test
    public void portInUseOrOutOfRangeFailsToShare() throws Exception {
        try (ServerSocket taken = new ServerSocket(0)) {
            assertFailsToShare(taken.getLocalPort(), IOException.class);
        }
        assertFailsToShare(70000, IllegalArgumentException.class);
    }

    /**
     * A client whose stream the mixer can't play is dropped, and a registration that DNS-SD
     * reports as failed ends the accept loop.
     */
    @Test
    public void failuresDropTheClientOrEndTheLoop() throws Exception {
        int port = SelvoVikTest.freePort();
        Accepter accepter = new Accepter(port, new Mixer.Info("missing", "", "", "") {}, new DefaultListModel());
        List<String> events = events(accepter);
        accepter.open();
        accepter.execute();
        waitFor("the speakers to be advertised", () -> events.contains("accepterStarted"));

        try (Socket client = new Socket(InetAddress.getLoopbackAddress(), port)) {
            client.setSoTimeout(10000);
            assertEquals(-1, client.getInputStream().read());
        }

        accepter.operationFailed(null, -1);
        waitFor("the accept loop to end", () -> !running(Accepter.class, "doInBackground"));
    }
}
