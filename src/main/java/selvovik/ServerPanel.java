/*
 * Shows a toggle button that starts and stops sharing this machine's speakers, and a list of the
 * clients that are connected. Selecting the button builds an Accepter from the port and server
 * mixer in SelvoVik.preferencesDialog, hands it the list model, opens it and runs it. Clearing the
 * button cancels the Accepter and closes each listed Server. The panel is the Accepter's listener,
 * and each callback posts its widget changes to the event thread, where the button text moves
 * through Starting..., Shared and Share.
 */
package selvovik;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.Enumeration;

import javax.swing.DefaultListModel;
import javax.swing.GroupLayout;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.LayoutStyle;
import javax.swing.SwingUtilities;

public class ServerPanel extends JPanel implements AccepterListener {

    /**
     * Holds Server objects, and the list shows each one by its toString, the client's host name.
     */
    private DefaultListModel connectedClientsListModel = new DefaultListModel();
    private Accepter accepter;
    private JLabel jLabel1;
    private JList jList1;
    private JScrollPane jScrollPane1;
    private JToggleButton shareButton;

    public ServerPanel() {
        initComponents();
    }

    public void share() {
        // doClick toggles the button and runs the same handler as a click, so calling this while
        // sharing stops sharing.
        shareButton.doClick();
    }

    private void resetShareButton() {
        shareButton.setText("Share");
        shareButton.setEnabled(true);
        shareButton.setSelected(false);
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {

        jScrollPane1 = new JScrollPane();
        jList1 = new JList<>();
        jLabel1 = new JLabel();
        shareButton = new JToggleButton();

        jList1.setModel(connectedClientsListModel);
        jScrollPane1.setViewportView(jList1);

        jLabel1.setText("Connected Clients:");

        shareButton.setText("Share Your Speakers");
        shareButton.setName("shareButton");
        shareButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                shareButtonActionPerformed(evt);
            }
        });

        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addComponent(jScrollPane1, GroupLayout.Alignment.LEADING, 0, 0, Short.MAX_VALUE)
                    .addComponent(shareButton, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 200, Short.MAX_VALUE)
                    .addComponent(jLabel1, GroupLayout.Alignment.LEADING))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(shareButton)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jLabel1)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 113, Short.MAX_VALUE)
                .addContainerGap())
        );
    }

    private void shareButtonActionPerformed(ActionEvent evt)
    {
        if (shareButton.isSelected()) {
        	// The button is disabled so a second click cannot start another Accepter while this
        	// one opens; accepterStarted enables it again.
        	shareButton.setEnabled(false);
            boolean accepterOpened = false;
            try {
                accepter = new Accepter(
                        SelvoVik.preferencesDialog.getServerPort(),
                        SelvoVik.preferencesDialog.getServerMixer(),
                        connectedClientsListModel);
                accepter.addAccepterListener(this);
                accepter.open();
                // This is set only after open succeeds, so the finally block either runs the
                // Accepter or restores the button, even when an unchecked exception other than
                // these escapes.
                accepterOpened = true;
            } catch (IOException | IllegalArgumentException ex) {
                // A port beyond 65535 fails as a port that is in use does.
                JOptionPane.showMessageDialog(this, "Cannot listen to port.");
            } finally {
                if (accepterOpened) {
                    accepter.execute();
                } else {
                    resetShareButton();
                }
            }
        } else {
            if (accepter != null) {
                // cancel(true) also interrupts the Accepter's worker thread, and dropping the
                // reference makes the next selection build a new Accepter.
                accepter.cancel(true);
                accepter = null;
            }

            // Any removal posted by serverDisconnected waits in the invokeLater queue until this
            // handler returns, so the model does not change while this loop walks it.
            for (Enumeration e = connectedClientsListModel.elements(); e.hasMoreElements();) {
                Server server = (Server) e.nextElement();
                server.close();
            }
        }
    }

    public void accepterStarting() {
    	// Posted with invokeLater so the button is changed only on the event thread, whichever
    	// thread the Accepter calls from.
    	SwingUtilities.invokeLater(new Runnable() {
			
			@Override
			public void run() {
				shareButton.setEnabled(false);
	            shareButton.setText("Starting...");
			}
		});
    }

    public void accepterStarted() {
        SwingUtilities.invokeLater(new Runnable() {
			
			@Override
			public void run() {
				shareButton.setText("Shared");
	            shareButton.setEnabled(true);
			}
		});
    }

    public void accepterStopped() {
    	SwingUtilities.invokeLater(new Runnable() {
			
			@Override
			public void run() {
				shareButton.setText("Share");
	            shareButton.setEnabled(true);
	            // An Accepter may stop by itself, so the next click must start sharing again.
	            shareButton.setSelected(false);
			}
		});
    }

    public void serverConnected(final Server server) {
    	// The add is posted to the event thread too, so the JList's model changes only there.
    	SwingUtilities.invokeLater(new Runnable() {
			
			@Override
			public void run() {
				connectedClientsListModel.addElement(server);
			}
		});
    }

    public void serverDisconnected(final Server server) {
    	SwingUtilities.invokeLater(new Runnable() {
			
			@Override
			public void run() {
				connectedClientsListModel.removeElement(server);
			}
		});
    }
}
