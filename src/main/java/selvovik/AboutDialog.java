/*
 * Builds a fixed-size about window: the application icon with its name, the text of
 * SelvoVik.version beside it, and a clickable link label below. The constructor runs
 * initComponents, which creates and styles the three labels, lays them out with GroupLayout and
 * packs the window. A mouse listener on the link label hands clicks to jLabel2MouseClicked, which
 * opens the site in the system browser.
 */
package selvovik;

import java.awt.Desktop;
import java.awt.Frame;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.GroupLayout;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;

/**
 * About dialog
 */
public class AboutDialog extends JDialog {
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JLabel jLabel3;

    /**
     * The modal flag goes straight to JDialog, so the caller decides whether the dialog blocks
     * input to its parent.
     */
    public AboutDialog(Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();
    }

    private void initComponents() {

        jLabel1 = new JLabel();
        jLabel2 = new JLabel();
        jLabel3 = new JLabel();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setLocationByPlatform(true);
        setResizable(false);

        jLabel1.setFont(new java.awt.Font("Helvetica Neue", java.awt.Font.PLAIN, 18));
        // The icon is loaded from the classpath, inside this class's package folder.
        jLabel1.setIcon(new javax.swing.ImageIcon(getClass().getResource("/selvovik/icon128.png")));
        jLabel1.setText("SelvoVik");
        // These two settings put the name centered under the icon instead of to its right.
        jLabel1.setHorizontalTextPosition(SwingConstants.CENTER);
        jLabel1.setVerticalTextPosition(SwingConstants.BOTTOM);

        // The HTML anchor only makes the text look like a link; the page is opened by the mouse
        // listener below.
        jLabel2.setText("<html><a href=\"http://selvovik.example\">http://selvovik.example</a></html>");
        jLabel2.setCursor(new java.awt.Cursor(java.awt.Cursor.HAND_CURSOR));
        jLabel2.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                jLabel2MouseClicked(evt);
            }
        });

        jLabel3.setFont(new java.awt.Font("Helvetica Neue", java.awt.Font.PLAIN, 18));
        jLabel3.setText(SelvoVik.version.toString());

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // Horizontally, the icon label and the version label sit side by side, with the link label
        // below at its preferred width; the trailing gap takes up any extra width.
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                .addComponent(jLabel1)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jLabel3))
                .addComponent(jLabel2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        // Vertically: a fixed 20-pixel top gap, then the icon and version labels aligned on their
        // bottom edges with the version held at 23 pixels high, then a gap of at least 18 pixels
        // before the link label.
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                .addGap(20, 20, 20)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                .addComponent(jLabel1)
                .addComponent(jLabel3, GroupLayout.PREFERRED_SIZE, 23, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 18, Short.MAX_VALUE)
                .addComponent(jLabel2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );

        // The dialog is not resizable, so the size computed here from the preferred sizes is
        // final.
        pack();
    }

    private void jLabel2MouseClicked(MouseEvent event) {
        // Only the primary button opens the browser; other buttons are ignored.
        if (event.getButton() == MouseEvent.BUTTON1) {
            URL url = null;
            try {
                url = new URL("http://selvovik.example");
                // Turning the URL into a URI can throw URISyntaxException, and browse throws
                // IOException if no browser can be launched; both are only logged.
                Desktop.getDesktop().browse(url.toURI());
            } catch (URISyntaxException ex) {
                Logger.getLogger(AboutDialog.class.getName()).log(Level.SEVERE, null, ex);
            } catch (IOException ex) {
                Logger.getLogger(AboutDialog.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }
}
