/*
 * Shows a non-modal image gallery: a background loader turns each entry into a thumbnail button in
 * the scrollable lower pane, and clicking a thumbnail starts a DisplayThread that loads the full
 * image into the upper label. Remote entries are fetched through an image servlet resolved against
 * the codebase, and local entries are read from their files; which applies depends on which
 * constructor ran. Callers must call start() after construction to begin loading, and stop()
 * interrupts it. Each button carries a type and a URL string, which the display thread uses to
 * load the image again.
 */
package com.zalnorix.ehome.client;

import com.zalnorix.ehome.schema.RemoteTreeNodeSchema;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.URL;
import java.net.URLEncoder;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;

public class ImageViewerDialog extends JDialog implements Runnable, ActionListener {

    /**
     * Runs this dialog's run() to build thumbnails; set by start() and cleared by stop().
     */
    private Thread loadingRunner = null;
    /**
     * Latest preview thread; on each click it is interrupted before being replaced, so an older
     * load still in its sleep gives up.
     */
    private Thread displayRunner = null;
    /**
     * Only one of remoteSchemas and localSchemas is set, by whichever constructor ran; run() and
     * init() pick the mode by which is non-null.
     */
    private RemoteTreeNodeSchema[] remoteSchemas = null;
    private URL codebase;
    private FileNode[] localSchemas = null;
    private JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
    private JPanel bigViewerPanel = new JPanel();
    private JLabel bigPicLabel = new JLabel();
    private JPanel controlPanel = new JPanel();
    private JPanel smallViewerPanel = new JPanel();

    /**
     * Remote mode: codebase is the base the servlet path is resolved against in run().
     */
    public ImageViewerDialog(Frame f, RemoteTreeNodeSchema[] schemas, URL codebase) {
        super(f, false);
        this.remoteSchemas = schemas;
        this.codebase = codebase;
        init();
    }

    public ImageViewerDialog(Frame f, FileNode[] schemas) {
        super(f, false);
        this.localSchemas = schemas;
        init();
    }

    /**
     * If neither array is set, the title stays empty and run() adds no thumbnails.
     */
    private void init() {
        String title = "";
        if (localSchemas != null) {
            title = Helper.get("BrowseLocalImages");
        } else if (remoteSchemas != null) {
            title = Helper.get("BrowseRemoteImages");
        }
        setTitle(title);
        setSize(450, 550);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                dispose();
            }
        });

        Container myContentPane = getContentPane();

        splitPane.setContinuousLayout(false);
        // The divider at 390 of the 550-pixel height leaves the top pane room for the 388x350
        // preview, and the rest for thumbnails.
        splitPane.setDividerLocation(390);
        // Hidden until a DisplayThread finishes a preview, and hidden again when the next one
        // starts.
        controlPanel.setVisible(false);
        bigViewerPanel.add(bigPicLabel, BorderLayout.CENTER);
        splitPane.setTopComponent(bigViewerPanel);
        splitPane.setBottomComponent(new JScrollPane(smallViewerPanel));

        myContentPane.add(splitPane);
    }

    public void run() {
        if (remoteSchemas != null) {
            for (int i = 0; i < remoteSchemas.length; i++) {
                String path = remoteSchemas[i].getConvertedPath();
                try {
                    URL url = new URL(codebase, "/ehome/servlet/GetImageServlet?File=" + URLEncoder.encode(path, "UTF-8"));
                    // In the JWS edition, the edition and the URL-encoded session user are also
                    // sent as query parameters.
                    if (Helper.getEdition().equals("JWS")) {
                        url = new URL(codebase,
                                "/ehome/servlet/GetImageServlet?File=" + URLEncoder.encode(path, "UTF-8") + "&Edition=" + Helper.getEdition()
                                        + "&User=" + URLEncoder.encode(Helper.getSessionSchema().user, "UTF-8"));
                    }
                    // ImageIcon waits for the image to load here, so each thumbnail blocks this
                    // loader thread, not the click handler.
                    ImageIcon icon = new ImageIcon(url);
                    ImageIcon smallIcon = new ImageIcon(icon.getImage().getScaledInstance(100, 70, Image.SCALE_FAST));
                    // Type 1 makes DisplayThread parse the stored string as a URL; name and
                    // tooltip keep the unconverted path, while the URL keeps the servlet address.
                    ImageButton smallImageButton = new ImageButton(smallIcon, 1);
                    smallImageButton.setName(remoteSchemas[i].getPath());
                    smallImageButton.setURL(url.toString());
                    smallImageButton.setToolTipText(remoteSchemas[i].getPath());
                    smallImageButton.addActionListener(this);
                    smallImageButton.setPreferredSize(new Dimension(90, 60));
                    smallViewerPanel.add(smallImageButton);
                    // Re-layout after each add so thumbnails appear one by one as they load.
                    invalidate();
                    validate();
                    // The 10 ms sleep is where stop()'s interrupt is noticed: the sleep throws and
                    // the loader returns, ending the loop.
                    try {
                        Thread.sleep(10);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        return;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

        } else if (localSchemas != null) {
            for (int i = 0; i < localSchemas.length; i++) {
                File file = localSchemas[i].getFile();
                ImageIcon icon = new ImageIcon(file.toString());
                ImageIcon smallIcon = new ImageIcon(icon.getImage().getScaledInstance(100, 70, Image.SCALE_FAST));
                // Type 5 makes DisplayThread treat the stored string as a file path, not a URL.
                ImageButton smallImageButton = new ImageButton(smallIcon, 5);
                smallImageButton.setName(file.toString());
                smallImageButton.setURL(file.toString());
                smallImageButton.setToolTipText(file.toString());
                smallImageButton.addActionListener(this);
                smallImageButton.setPreferredSize(new Dimension(90, 60));
                smallViewerPanel.add(smallImageButton);
                invalidate();
                validate();
                try {
                    Thread.sleep(10);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    return;
                }
            }
        }
    }

    /**
     * Each call starts a new loader, so calling it twice adds every thumbnail twice.
     */
    public void start() {
        loadingRunner = new Thread(this);
        loadingRunner.start();
    }

    public void stop() {
        loadingRunner.interrupt();
        loadingRunner = null;
    }

    /**
     * Only ImageButton sources are handled; each click replaces the previous preview thread.
     */
    public void actionPerformed(ActionEvent ae) {
        Object obj = ae.getSource();
        if (obj instanceof ImageButton) {
            ImageButton imageButton = (ImageButton) obj;
            if (displayRunner != null) {
                displayRunner.interrupt();
            }
            displayRunner = new DisplayThread(ImageViewerDialog.this, imageButton);
            displayRunner.start();
        }
    }

    /**
     * Loads one button's image at full size, scales it and shows it in the dialog's preview label.
     */
    static class DisplayThread extends Thread {
        ImageButton imageButton;
        private final ImageViewerDialog dialog;

        public DisplayThread(ImageViewerDialog dialog, ImageButton imageButton) {
            this.dialog = dialog;
            this.imageButton = null;
            this.imageButton = imageButton;
        }

        public void run() {
            ImageIcon bigIcon = null;
            // Clears the old preview and shows the preparing text while the image loads.
            dialog.bigPicLabel.setIcon(null);
            dialog.bigPicLabel.setToolTipText("");
            dialog.controlPanel.setVisible(false);
            dialog.bigPicLabel.setText(Helper.get("PrepareImagePreview"));
            try {
                // Type 5 (local) builds the icon from a filename; any other type parses the string
                // as a URL.
                if (imageButton.getType() == 5) {
                    bigIcon = new ImageIcon(imageButton.getURL());
                    // The sleep lets a newer click's interrupt stop this thread here; it then
                    // returns without touching the label again.
                    Thread.sleep(10);
                } else {
                    bigIcon = new ImageIcon(new URL(imageButton.getURL()));
                    Thread.sleep(10);
                }
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
            // The image is scaled to exactly 388x350, so its aspect ratio is not kept.
            ImageIcon scaledIcon = new ImageIcon(
                    bigIcon.getImage().getScaledInstance(388, 350, Image.SCALE_SMOOTH));
            dialog.bigPicLabel.setText("");
            dialog.bigPicLabel.setToolTipText(imageButton.getName());
            dialog.bigPicLabel.setIcon(scaledIcon);
            dialog.controlPanel.setVisible(true);
        }
    }
}
