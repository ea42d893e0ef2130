package selvovik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.DefaultListModel;

import org.junit.Test;

public class AccepterTest {

    @Test
    public void portInUseFailsToShare() throws Exception {
        List<String> events = new ArrayList<>();
        try (ServerSocket taken = new ServerSocket(0)) {
            Accepter accepter = new Accepter(taken.getLocalPort(), null, new DefaultListModel());
            accepter.addAccepterListener((AccepterListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[] {AccepterListener.class}, (proxy, method, args) -> events.add(method.getName())));
            try {
                accepter.open();
                fail("a port in use was taken");
            } catch (IOException expected) {
            }
        }
        assertEquals(Arrays.asList("accepterStarting", "accepterStopped"), events);
    }
}
