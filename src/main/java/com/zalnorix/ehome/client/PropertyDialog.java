/*
 * Builds a modal properties dialog for either a local file or a remote tree node and shows
 * read-only details about it. The two constructors store the target, then call init, which adds
 * one General tab holding a PropertyPanel and an OK button. PropertyPanel reads the dialog's
 * fields in its constructor: setValues fills name, location, size, contents, modified time and the
 * read-only flag from whichever target is set, then picks a type label and icon from the
 * extension. The dialog's icons are loaded as instance fields, so every dialog instance loads its
 * own set.
 */
package com.zalnorix.ehome.client;

import com.zalnorix.ehome.schema.RemoteTreeNodeSchema;
import com.zalnorix.ehome.swing.XLPanel;
import com.zalnorix.ehome.util.MiscTool;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.tree.DefaultMutableTreeNode;

public class PropertyDialog extends JDialog implements ActionListener {
    /**
     * Each constructor sets only one target: file for a local entry, or node and schema for a
     * remote one, and setValues checks file first to choose the branch.
     */
    private File file = null;    // local file
    private DefaultMutableTreeNode node = null;    // remote node
    private RemoteTreeNodeSchema schema = null;    // remote node
    private Container contentPane;
    private JTabbedPane propertyTabbedPane = new JTabbedPane();
    private JPanel controlPanel = new JPanel();
    private JButton okButton = new JButton(Helper.get("OK"));
    private JButton cancelButton = new JButton(Helper.get("Cancel"));
    /**
     * The resource paths start with a slash, so getResource looks them up from the classpath root
     * and not relative to this class's package; they all load before any constructor body runs.
     */
    private Class cl = getClass();    // resourcen icon
    private ImageIcon classIcon = new ImageIcon(cl.getResource("/com/zalnorix/ehome/swing/resources/class16.gif"));
    private ImageIcon closedFolderIcon = new ImageIcon(cl.getResource("/com/zalnorix/ehome/swing/resources/closedFolder16.gif"));
    private ImageIcon dllIcon = new ImageIcon(cl.getResource("/com/zalnorix/ehome/swing/resources/dll16.gif"));
    private ImageIcon iniIcon = new ImageIcon(cl.getResource("/com/zalnorix/ehome/swing/resources/ini16.gif"));
    private ImageIcon jarIcon = new ImageIcon(cl.getResource("/com/zalnorix/ehome/swing/resources/jar16.gif"));
    private ImageIcon javaIcon = new ImageIcon(cl.getResource("/com/zalnorix/ehome/swing/resources/java16.gif"));
    private ImageIcon mp3Icon = new ImageIcon(cl.getResource("/com/zalnorix/ehome/swing/resources/mp3.gif"));
    private ImageIcon txtIcon = new ImageIcon(cl.getResource("/com/zalnorix/ehome/swing/resources/txt16.gif"));
    private ImageIcon warIcon = new ImageIcon(cl.getResource("/com/zalnorix/ehome/swing/resources/war16.gif"));
    private ImageIcon xmlIcon = new ImageIcon(cl.getResource("/com/zalnorix/ehome/swing/resources/xml16.gif"));
    private ImageIcon zipIcon = new ImageIcon(cl.getResource("/com/zalnorix/ehome/swing/resources/zip16.gif"));
    private ImageIcon wordIcon = new ImageIcon(cl.getResource("/com/zalnorix/ehome/swing/resources/word16.gif"));
    private ImageIcon excelIcon = new ImageIcon(cl.getResource("/com/zalnorix/ehome/swing/resources/excel16.gif"));
    private ImageIcon pptIcon = new ImageIcon(cl.getResource("/com/zalnorix/ehome/swing/resources/ppt16.gif"));
    private ImageIcon mdbIcon = new ImageIcon(cl.getResource("/com/zalnorix/ehome/swing/resources/mdb16.gif"));
    private ImageIcon pubIcon = new ImageIcon(cl.getResource("/com/zalnorix/ehome/swing/resources/pub16.gif"));
    private ImageIcon xsnIcon = new ImageIcon(cl.getResource("/com/zalnorix/ehome/swing/resources/xsn16.gif"));
    private ImageIcon rmIcon = new ImageIcon(cl.getResource("/com/zalnorix/ehome/swing/resources/rm16.gif"));
    private ImageIcon rarIcon = new ImageIcon(cl.getResource("/com/zalnorix/ehome/swing/resources/rar16.gif"));
    private ImageIcon pdfIcon = new ImageIcon(cl.getResource("/com/zalnorix/ehome/swing/resources/pdf16.gif"));
    private ImageIcon aviIcon = new ImageIcon(cl.getResource("/com/zalnorix/ehome/swing/resources/avi16.gif"));
    private ImageIcon batIcon = new ImageIcon(cl.getResource("/com/zalnorix/ehome/swing/resources/bat16.gif"));
    private ImageIcon htmlIcon = new ImageIcon(cl.getResource("/com/zalnorix/ehome/swing/resources/html16.gif"));
    private ImageIcon exeIcon = new ImageIcon(cl.getResource("/com/zalnorix/ehome/swing/resources/exe16.gif"));
    private ImageIcon elseIcon = new ImageIcon(cl.getResource("/com/zalnorix/ehome/swing/resources/else16.gif"));
    private ImageIcon  imageIcon = new ImageIcon(cl.getResource("/com/zalnorix/ehome/swing/resources/image16.gif"));


    /**
     * If the file does not exist, neither the title nor init runs, so the dialog has no title, no
     * tab and no buttons.
     */
    public PropertyDialog(Frame owner, File file) {
        super(owner, true);
        this.file = file;
        if (file.exists()) {
            setTitle(file.getName() + " " + Helper.get("Property"));
            init();
        }
    }

    /**
     * The node's user object is cast to RemoteTreeNodeSchema, so a node carrying any other object
     * fails here with a ClassCastException before the dialog is built.
     */
    public PropertyDialog(Frame owner, DefaultMutableTreeNode node) {
        super(owner, true);
        this.node = node;
        schema = (RemoteTreeNodeSchema) node.getUserObject();
        setTitle(schema.getName() + " " + Helper.get("Property"));
        init();
    }

    /**
     * Must run after file or node and schema are assigned, because the PropertyPanel built here
     * reads them straight away in its constructor.
     */
    private void init() {
        this.setSize(300, 400);
        this.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                dispose();
            }
        });
        contentPane = this.getContentPane();
        contentPane.add(propertyTabbedPane, BorderLayout.CENTER);
        propertyTabbedPane.add(Helper.get("General"), new PropertyPanel(this));
        // Only the OK button is wired and added; pressing it or closing the window disposes the
        // dialog without changing anything.
        okButton.addActionListener(this);
        controlPanel.add(okButton);
        contentPane.add(controlPanel, BorderLayout.SOUTH);
    }

    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == okButton) {
            this.dispose();
        }
    }

    /**
     * Opens the dialog on the current working directory, which takes the directory branch of
     * setValues.
     */
    public static void main(String[] args) {
        new PropertyDialog(null, new File(".")).show();
    }

    /**
     * Lays out a two-column grid with labels in column 0 and values in column 1, and fills every
     * value from the owning dialog's target.
     */
    static class PropertyPanel extends XLPanel {
        int LEN;
        JLabel iconLabel;
        JTextField nameField;
        JLabel typeLabel;
        JTextField typeField;
        JLabel locationLabel;
        JTextField locationField;
        JLabel sizeLabel;
        JTextField sizeField;
        JLabel containLabel;
        JTextField containField;
        JLabel modifiedTimeLabel;
        JTextField modifiedTimeField;
        JLabel propertyLabel;
        JCheckBox readOnlyCB;
        private final PropertyDialog dialog;

        public PropertyPanel(PropertyDialog dialog) {
            this.dialog = dialog;
            // LEN sets the column width of most text fields; the type field alone is built with 20
            // columns.
            LEN = 30;
            iconLabel = new JLabel();
            nameField = new JTextField(LEN);
            typeLabel = new JLabel(Helper.get("FileType") + "    ");
            typeField = new JTextField(20);
            locationLabel = new JLabel(Helper.get("Location") + "    ");
            locationField = new JTextField(LEN);
            sizeLabel = new JLabel(Helper.get("Size") + "    ");
            sizeField = new JTextField(LEN);
            containLabel = new JLabel(Helper.get("Contain"));
            containField = new JTextField(LEN);
            modifiedTimeLabel = new JLabel(Helper.get("ModifiedTime") + "    ");
            modifiedTimeField = new JTextField(LEN);
            propertyLabel = new JLabel(Helper.get("Property") + ":" + "    ");
            readOnlyCB = new JCheckBox(Helper.get("ReadOnly"));
            int fill = GridBagConstraints.HORIZONTAL;
            int anchor = GridBagConstraints.WEST;
            int weightx = 0;
            int weighty = 100;
            int row = 0;    // 1
            // setValues runs after every component is created and before any is added, so the
            // components already hold their text, visibility and icon when they go into the grid.
            setValues();
            // Rows run from 0 to 6, one pair of components each: icon and name, type, location,
            // size, contents, modified time, then the read-only checkbox.
            add(iconLabel, 0, row, 1, 1, fill, anchor, weightx, weighty);
            add(nameField, 1, row, 1, 1, fill, anchor, weightx, weighty);
            row++;    // 2
            add(typeLabel, 0, row, 1, 1, fill, anchor, weightx, weighty);
            add(typeField, 1, row, 1, 1, fill, anchor, weightx, weighty);
            row++;    // 3
            add(locationLabel, 0, row, 1, 1, fill, anchor, weightx, weighty);
            add(locationField, 1, row, 1, 1, fill, anchor, weightx, weighty);
            row++;    // 4
            add(sizeLabel, 0, row, 1, 1, fill, anchor, weightx, weighty);
            add(sizeField, 1, row, 1, 1, fill, anchor, weightx, weighty);
            row++;    // 5
            add(containLabel, 0, row, 1, 1, fill, anchor, weightx, weighty);
            add(containField, 1, row, 1, 1, fill, anchor, weightx, weighty);
            row++;    // 6
            add(modifiedTimeLabel, 0, row, 1, 1, fill, anchor, weightx, weighty);
            add(modifiedTimeField, 1, row, 1, 1, fill, anchor, weightx, weighty);
            row++;    // 7
            add(propertyLabel, 0, row, 1, 1, fill, anchor, weightx, weighty);
            add(readOnlyCB, 1, row, 1, 1, fill, anchor, weightx, weighty);
        }

        /**
         * Every field is made non-editable and borderless, and the checkbox disabled, so the panel
         * only displays values.
         */
        private void setValues() {
            locationField.setEditable(false);
            locationField.setBorder(null);
            sizeField.setEditable(false);
            sizeField.setBorder(null);
            containField.setEditable(false);
            containField.setBorder(null);
            modifiedTimeField.setEditable(false);
            modifiedTimeField.setBorder(null);
            readOnlyCB.setEnabled(false);
            // These defaults stay in place when neither target is set or the local file no longer
            // exists, so the panel then shows an empty name with the folder type and folder icon.
            boolean isDirectory = true;
            String name = "";
            String ext = "";
            if (dialog.file != null) {    // local file
                if (dialog.file.exists()) {
                    isDirectory = dialog.file.isDirectory();
                    name = dialog.file.getName();
                    // The name is lower-cased before the extension is taken, so the branch chosen
                    // below does not depend on how the name is capitalised.
                    ext = Helper.getFileExt(name.toLowerCase());
                    locationField.setText(dialog.file.toString());
                    // The contents row is shown only for directories; for plain files it is hidden
                    // and the size comes from the file length.
                    containLabel.setVisible(isDirectory);
                    containField.setVisible(isDirectory);
                    if (isDirectory) {
                        sizeField.setText(Helper.getConvertedBytes(MiscTool.getFolderSize(dialog.file)));
                        // The folder count shown is one less than what getFolderCount returns: if
                        // it returns 4 and getFileCount returns 10, the text reads 10 files and 3
                        // folders, joined with the fixed unit and separator characters.
                        containField.setText(MiscTool.getFileCount(dialog.file) + "个" + Helper.get("File")
                                + "，" + (MiscTool.getFolderCount(dialog.file) - 1) + "个"
                                + Helper.get("Folder"));
                    } else {
                        sizeField.setText(Helper.getConvertedBytes(dialog.file.length()));
                    }
                    modifiedTimeField.setText(Helper.getLocalTime(dialog.file.lastModified()));
                    // The box is ticked when the file cannot be written.
                    readOnlyCB.setSelected(!dialog.file.canWrite());
                }
            } else if (dialog.node != null) {    // remote node
                // Follows the same steps as the local branch, but reads every value from the
                // schema and passes the node itself to the MiscTool size and count helpers.
                isDirectory = dialog.schema.isDirectory();
                name = dialog.schema.getName();
                ext = Helper.getFileExt(name.toLowerCase());
                locationField.setText(dialog.schema.getPath());
                containLabel.setVisible(isDirectory);
                containField.setVisible(isDirectory);
                if (isDirectory) {
                    sizeField.setText(Helper.getConvertedBytes(MiscTool.getFolderSize(dialog.node)));
                    containField.setText(MiscTool.getFileCount(dialog.node) + "个" + Helper.get("File")
                            + "，" + (MiscTool.getFolderCount(dialog.node) - 1) + "个"
                            + Helper.get("Folder"));
                } else {
                    sizeField.setText(Helper.getConvertedBytes(dialog.schema.getSize()));
                }
                modifiedTimeField.setText(Helper.getLocalTime(dialog.schema.getLastModifiedTime()));
                // The read-only flag again shows the opposite of the schema's canWrite.
                readOnlyCB.setSelected(!dialog.schema.canWrite());
            }
            nameField.setEditable(false);
            nameField.setBorder(null);
            nameField.setText(name);
            typeField.setEditable(false);
            typeField.setBorder(null);
            // Directories always get the folder label and icon; for other entries the type field
            // shows the bare extension and the chain below picks the icon.
            if (isDirectory) {
                typeField.setText(Helper.get("Folder"));
                iconLabel.setIcon(dialog.closedFolderIcon);
            } else {
                typeField.setText(ext);    // 扩展名
                // The extension is compared with exact lower-case strings; some icons cover more
                // than one extension, such as jpg, jpeg and gif, or rm and rmvb, and any extension
                // not listed, an empty one included, falls through to the generic icon.
                if (ext.equals("class")) {
                    iconLabel.setIcon(dialog.classIcon);
                } else if (ext.equals("dll")) {
                    iconLabel.setIcon(dialog.dllIcon);
                } else if (ext.equals("ini")) {
                    iconLabel.setIcon(dialog.iniIcon);
                } else if (ext.equals("jar")) {
                    iconLabel.setIcon(dialog.jarIcon);
                } else if (ext.equals("java")) {
                    iconLabel.setIcon(dialog.javaIcon);
                } else if (ext.equals("jpg") || ext.equals("jpeg")
                        || ext.equals("gif")) {    // 图片
                    iconLabel.setIcon(dialog.imageIcon);
                } else if (ext.equals("mp3")) {
                    iconLabel.setIcon(dialog.mp3Icon);
                } else if (ext.equals("txt")) {
                    iconLabel.setIcon(dialog.txtIcon);
                } else if (ext.equals("war")) {
                    iconLabel.setIcon(dialog.warIcon);
                } else if (ext.equals("xml")) {
                    iconLabel.setIcon(dialog.xmlIcon);
                } else if (ext.equals("zip")) {
                    iconLabel.setIcon(dialog.zipIcon);
                } else if (ext.equals("doc")) {    // word
                    iconLabel.setIcon(dialog.wordIcon);
                } else if (ext.equals("xls")) {    // excel
                    iconLabel.setIcon(dialog.excelIcon);
                } else if (ext.equals("ppt")) {    // ppt
                    iconLabel.setIcon(dialog.pptIcon);
                } else if (ext.equals("mdb")) {    // mdb
                    iconLabel.setIcon(dialog.mdbIcon);
                } else if (ext.equals("pub")) {    // pub
                    iconLabel.setIcon(dialog.pubIcon);
                } else if (ext.equals("xsn")) {    // xsn
                    iconLabel.setIcon(dialog.xsnIcon);
                } else if (ext.equals("pdf")) {    // pdf
                    iconLabel.setIcon(dialog.pdfIcon);
                } else if (ext.equals("rm") || ext.equals("rmvb")) {    // rm
                    iconLabel.setIcon(dialog.rmIcon);
                } else if (ext.equals("rar")) {    // rar
                    iconLabel.setIcon(dialog.rarIcon);
                } else if (ext.equals("avi")) {    // avi
                    iconLabel.setIcon(dialog.aviIcon);
                } else if (ext.equals("bat") || ext.equals("cmd")) {    // bat
                    iconLabel.setIcon(dialog.batIcon);
                } else if (ext.equals("html") || ext.equals("htm")) {    // html
                    iconLabel.setIcon(dialog.htmlIcon);
                } else if (ext.equals("exe")) {    // exe
                    iconLabel.setIcon(dialog.exeIcon);
                } else {    // other
                    iconLabel.setIcon(dialog.elseIcon);
                }
            }
        }
    }
}
