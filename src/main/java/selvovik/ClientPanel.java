/*
 * Lists the speaker services found by DNS-SD browsing and streams captured audio to the one the
 * user picks. The constructor starts a browse whose serviceFound and serviceLost callbacks keep
 * speakersListModel up to date. Pressing the toggle button locks the list and resolves the
 * selected name; serviceResolved then opens a Client to the resolved host and port and executes
 * it. The Client's connecting, connected and disconnected callbacks set the button text and state.
 * List and button changes from all these callbacks are queued onto the Swing event thread with
 * SwingUtilities.invokeLater. Toggling the button off cancels the client, and its disconnect
 * callback restores the idle state.
 */
package selvovik;

import com.apple.dnssd.BrowseListener;
import com.apple.dnssd.DNSSD;
import com.apple.dnssd.DNSSDException;
import com.apple.dnssd.DNSSDService;
import com.apple.dnssd.ResolveListener;
import com.apple.dnssd.TXTRecord;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;

import javax.sound.sampled.LineUnavailableException;
import javax.swing.DefaultListModel;
import javax.swing.GroupLayout;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.LayoutStyle;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Connect screen GUI
 */
public class ClientPanel extends JPanel implements BrowseListener, ResolveListener, ClientListener {
    /**
     * Names of the advertised speaker services, backing speakerList; the browse callbacks change
     * it only on the Swing event thread.
     */
    private DefaultListModel speakersListModel = new DefaultListModel();
    /**
     * The running Client, created in serviceResolved and cleared when the user toggles the button
     * off.
     */
    private Client client;

    // Declare GUI elements
    private JToggleButton connectButton;
    private JLabel jLabel3;
    private JScrollPane jScrollPane2;
    private JList speakerList;

    public ClientPanel() {
        initComponents();

        // Get remote speakers list
        try {
            // The browse stays active for the panel's lifetime and reports speakers to
            // serviceFound and serviceLost.
            DNSSD.browse(Defaults.SERVICE_TYPE, this);
        } catch (DNSSDException ex) {
            // On failure the list stays empty, so the Connect button never becomes enabled.
            JOptionPane.showMessageDialog(this, "Cannot browse for remote speakers.");
        }
    }

    ///////////////////////////
    /// Auxiliary methods
    ///////////////////////////

    private void resetConnectButton() {
        // Returns to the idle state: button up and labelled Connect, with button and list usable;
        // used after failed resolves or connects and after a disconnect.
        connectButton.setSelected(false);
        connectButton.setText("Connect");
        connectButton.setEnabled(true);
        speakerList.setEnabled(true);
    }

    ///////////////////////////
    /// GUI auto-generated code
    ///////////////////////////

    private void initComponents() {
        // Create GUI elements
        jLabel3 = new JLabel();
        jScrollPane2 = new JScrollPane();
        speakerList = new JList();
        connectButton = new JToggleButton();

        jLabel3.setText("Select Remote Speaker:");

        speakerList.setModel(speakersListModel);
        // Only one speaker can be chosen, matching the single getSelectedValue used when
        // resolving.
        speakerList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        speakerList.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent evt) {
                speakerListValueChanged(evt);
            }
        });
        jScrollPane2.setViewportView(speakerList);

        connectButton.setText("Connect");
        connectButton.setEnabled(false);
        connectButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                connectButtonActionPerformed(evt);
            }
        });

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        // The label, list and button share one column; the list and button stretch with the panel
        // width.
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                .addGroup(GroupLayout.Alignment.LEADING, layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jScrollPane2, GroupLayout.DEFAULT_SIZE, 254, Short.MAX_VALUE))
                .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(connectButton, GroupLayout.DEFAULT_SIZE, 254, Short.MAX_VALUE))
                .addGroup(GroupLayout.Alignment.LEADING, layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabel3)))
                .addContainerGap())
        );
        // Vertically the list takes any extra height while the label and button keep their
        // preferred heights.
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabel3)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPane2, GroupLayout.DEFAULT_SIZE, 148, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(connectButton)
                .addContainerGap())
        );
    }

    ///////////////////////////
    /// GUI event(s) handlers
    ///////////////////////////

    private void speakerListValueChanged(ListSelectionEvent evt) {
        // While the list is locked, resolving or connected, the button is left as the resolve and
        // client callbacks set it, so a lost speaker can still be disconnected.
        if (!speakerList.isEnabled()) {
            return;
        }
        // An index of -1 means nothing is selected, for example after serviceLost removed the
        // selected name.
        if (speakerList.getSelectedIndex() == -1) {
            connectButton.setEnabled(false);
        } else {
            connectButton.setEnabled(true);
        }
    }

    private void connectButtonActionPerformed(ActionEvent evt) {
        // The toggle's new state decides the action: pressed starts a connection, released ends
        // one.
        if (connectButton.isSelected()) {
            if (speakerList.getSelectedIndex() != -1) {
                try {
                    // List and button stay locked until a resolve or client callback releases
                    // them, so a second resolve cannot start meanwhile.
                    speakerList.setEnabled(false);
                    connectButton.setEnabled(false);
                    connectButton.setText("Resolving...");
                    // Flags and interface index 0 resolve on any interface in the local domain;
                    // the answer comes to serviceResolved or operationFailed.
                    DNSSD.resolve(0, 0, (String) speakerList.getSelectedValue(), Defaults.SERVICE_TYPE, "local", this);
                } catch (DNSSDException ex) {
                    JOptionPane.showMessageDialog(this, "Cannot resolve host.");
                    resetConnectButton();
                }
            }
        } else {
            if (client != null) {
                // Client will be closed; the GUI is updated in clientDisconnected()
                client.cancel(true);
                // Dropping the reference means the next press creates a fresh Client.
                client = null;
            }
        }
    }

    ///////////////////////////////////////
    /// DNS-SD service discovery callbacks
    ///////////////////////////////////////

    public void serviceFound(DNSSDService browser, final int flags, final int ifIndex, final String name, String regType, String domain) {

        System.out.println("Service found: " + name);

        // DNS-SD calls this off the Swing event thread, so the model change is queued onto that
        // thread.
        SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                // A name reported more than once, for example on several interfaces, is listed
                // only once.
                if (!speakersListModel.contains(name)) {
                    speakersListModel.addElement(name);
                }
            }
        });
    }

    public void serviceLost(DNSSDService browser, final int flags, final int ifIndex, final String name, String regType, String domain) {
        SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                // Each name is stored once, so a single loss report removes it from the list.
                speakersListModel.removeElement(name);
            }
        });
    }

    /**
     * The same handler serves both the browse and the resolve, since this panel listens to both.
     */
    public void operationFailed(DNSSDService service, int errorCode) {
        System.out.println("DNSSD: Operation failed.");
        SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                // A failed resolve unlocks the list and the button. Only a resolve leaves the
                // button down and disabled, so a failed browse leaves a connection alone.
                if (connectButton.isSelected() && !connectButton.isEnabled()) {
                    resetConnectButton();
                }
            }
        });
    }

    public void serviceResolved(DNSSDService resolver, int flags, int ifIndex, String fullName, String hostName, int port, TXTRecord txtRecord) {
        // Stopping here means one press makes at most one connection attempt.
        resolver.stop(); // stop the resolver after the first result

        // Set only after open succeeds; the finally block uses it to choose between starting the
        // stream and resetting the button.
        boolean clientOpened = false;
        try {
            // The host name is turned into a numeric address, which throws UnknownHostException if
            // the name cannot be resolved. The port is the one the speaker advertised.
            InetSocketAddress socketAddress = new InetSocketAddress(InetAddress.getByName(hostName).getHostAddress(), port);
            // The mixer comes from getClientMixer() of SelvoVik.preferencesDialog.
            client = new Client(socketAddress, SelvoVik.preferencesDialog.getClientMixer());
            client.addClientListener(this);
            // open fires clientConnecting and, once the socket is up, clientConnected, both before
            // execute runs.
            client.open();
            clientOpened = true;
        } catch (LineUnavailableException ex) {
            JOptionPane.showMessageDialog(this, "Line unavailable.");
        } catch (IllegalArgumentException ex) {
            // Thrown, for example, when the mixer has no line for Defaults.audioFormat or the port
            // is out of range.
            JOptionPane.showMessageDialog(this, "Line unavailable.");
        } catch (UnknownHostException ex) {
            JOptionPane.showMessageDialog(this, "Invalid IP Address.");
        } catch (IOException ex) {
            JOptionPane.showMessageDialog(this, "Cannot connect to server.");
        } finally {
            if (clientOpened) {
                // execute starts the capture loop on a worker thread; this callback returns
                // without waiting.
                client.execute();
            } else {
                // This is queued after any clientConnecting update made in open, so a failed
                // attempt ends showing Connect, not Connecting....
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        resetConnectButton();
                    }
                });
            }
        }
    }

    ///////////////////////////
    /// Executing Client callbacks
    ///////////////////////////

    public void clientConnecting() {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // Only the text changes; the button stays disabled until clientConnected.
                connectButton.setText("Connecting...");
            }
        });
    }

    public void clientConnected() {
        SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                connectButton.setText("Connected");
                // Enabling the pressed button lets the user release it to disconnect.
                connectButton.setEnabled(true);
            }
        });
    }

    /**
     * Fired from Client.close when the worker ends, whether it was cancelled from this panel or
     * stopped by a failed socket write.
     */
    public void clientDisconnected() {
        SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                resetConnectButton();
            }
        });
    }
}
