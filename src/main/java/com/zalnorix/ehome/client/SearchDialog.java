/*
 * Non-modal dialog that searches the descendants of a start node in a JTree for node labels
 * matching the typed text. The search button or Enter in the field calls search, which walks the
 * subtree depth-first and hands each child to handleSearchedTreePath. That method rereads the
 * field and checkboxes, tests the label, and on a match expands, scrolls to and adds the node's
 * path to the tree selection. The nested panel wires the listeners and lays out the controls, and
 * cancel or the window close disposes the dialog.
 */
package com.zalnorix.ehome.client;

import com.zalnorix.ehome.schema.RemoteTreeNodeSchema;
import com.zalnorix.ehome.swing.XLPanel;

import java.awt.Container;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.border.TitledBorder;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

/**
 * 搜索对话框
 *
 *
 */
public class SearchDialog extends JDialog implements ActionListener
{
    private JTree tree; //设置需要搜索的树
    private DefaultMutableTreeNode node; //添加从什么结点开始搜索
    private Font font = new Font("宋体", Font.PLAIN, 12);
    private Container contentPane;
    private JLabel searchLabel = new JLabel(Helper.get("SearchLabel"));
    private JTextField searchField = new JTextField(20);
    private JCheckBox matchCB = new JCheckBox(Helper.get("Match"));
    private JCheckBox capitalCB = new JCheckBox(Helper.get("Capital"));
    private ButtonGroup directionBG = new ButtonGroup();
    private JRadioButton upRB = new JRadioButton(Helper.get("Up"));
    private JRadioButton downRB = new JRadioButton(Helper.get("Down"), true);
    private JButton searchButton = new JButton(Helper.get("SearchButton"));
    private JButton cancelButton = new JButton(Helper.get("Cancel"));

    public SearchDialog(Frame frame, JTree tree, DefaultMutableTreeNode node)
    {
        // false makes the dialog non-modal, so the user can keep working with the tree while
        // matches are highlighted.
        super(frame,false);
        this.tree = tree;
        this.node = node;
        setResizable(false);
        setSize(400, 120);
        setTitle(Helper.get("SearchTitle"));
        this.addWindowListener(new WindowAdapter()
        {
            public void windowClosing(WindowEvent e)
            {
                dispose();
            }
        });
        contentPane = this.getContentPane();
        contentPane.add(new SearchPanel(this));
    }

    private void search(DefaultMutableTreeNode node)
    {
        // Only the children of the start node are examined, never the start node itself; the start
        // node's user object and each child's must be a RemoteTreeNodeSchema for the casts to
        // succeed.
        if(((RemoteTreeNodeSchema)node.getUserObject()).isDirectory())
        {
            for(int i = 0; i < node.getChildCount(); i++)
            {
                DefaultMutableTreeNode childNode = (DefaultMutableTreeNode)node.getChildAt(i);
                // Each child is tested before descending into it, so matches are found in
                // pre-order: a folder before its contents, siblings in index order.
                handleSearchedTreePath(childNode);
                if(((RemoteTreeNodeSchema)childNode.getUserObject()).isDirectory())
                {
                    search(childNode);
                }
            }
        }
    }

    private void handleSearchedTreePath(DefaultMutableTreeNode node)
    {
        TreePath path = null; //路径
        // Pattern and options are reread for every node, so the result depends on the controls'
        // state at the moment search runs.
        String pattern = searchField.getText().trim(); //定位要查找的子字符串
        boolean isCapital = capitalCB.isSelected(); //是否区分大小写
        boolean isPerfectMatch = matchCB.isSelected(); //是否完全匹配
        String matchedString = node.toString();
        // Case-insensitive mode lowercases both sides: pattern "Doc" on label "MyDocs" becomes
        // "doc" inside "mydocs", a match; with the case box ticked "Doc" still matches, but "doc"
        // would not.
        if(!isCapital)
        {
            matchedString = matchedString.toLowerCase();
            pattern = pattern.toLowerCase();
        }
        //不能完全匹配时，用indexOf()方法进行字符串查找
        boolean matched = false;
        // With exact match ticked, "doc" matches only a label equal to it after the case handling,
        // so "mydocs" fails.
        if(isPerfectMatch)
        {
            matched = matchedString.equals(pattern);
        }
        else if(matchedString.indexOf(pattern) != -1)
        {
            matched = true;
        }
        if(matched)
        {
            path = new TreePath(node.getPath());
        }
        if(path != null)
        {
            tree.expandPath(path);
            tree.scrollPathToVisible(path);
            //添加新的选择路径
            tree.addSelectionPath(path);
            // addSelectionPath keeps earlier selections, so every match from this search stays
            // highlighted together, while the shared RemoteTree.selectedNode ends on the last
            // match found.
            RemoteTree.selectedNode = (DefaultMutableTreeNode) path.getLastPathComponent();
        }
    }

    public void actionPerformed(ActionEvent e)
    {
        Object source = e.getSource();
        if(source == cancelButton)
        {
            dispose();
        }
        else if((source == searchButton || source == searchField) &&
            searchField.getText().trim().length() > 0)
        {
            // A blank or whitespace-only entry does nothing; otherwise the whole subtree under the
            // constructor's node is searched again on every click or Enter.
            search(node);
        }
    }

    static class SearchPanel extends XLPanel
    {
        private final SearchDialog dialog;

        public SearchPanel(SearchDialog dialog)
        {
            this.dialog = dialog;
            int fill = GridBagConstraints.HORIZONTAL;
            int anchor = GridBagConstraints.WEST;
            int weightx = 0;
            int weighty = 100;
            int row = 0;
                // searchButton and searchField both report to the dialog's actionPerformed, which
                // tells them apart by event source.
                dialog.searchButton.setMnemonic('F');
                dialog.searchButton.addActionListener(dialog);
                dialog.searchField.addActionListener(dialog);
                add(dialog.searchLabel, 0, row, 1, 1, fill, anchor, weightx, weighty);
                add(dialog.searchField, 1, row, 1, 1, fill, anchor, weightx, weighty);
                add(dialog.searchButton, 2, row, 1, 1, fill, anchor, weightx, weighty);
            row++;
                add(dialog.matchCB, 0, row, 1, 1, fill, anchor, weightx, weighty);
                JPanel panel = new JPanel();
                TitledBorder titledBorder = BorderFactory.createTitledBorder(Helper.get("Direction"));
                titledBorder.setTitleFont(dialog.font);
                panel.setBorder(titledBorder);
                dialog.directionBG.add(dialog.upRB);
                dialog.directionBG.add(dialog.downRB);
                dialog.upRB.setMnemonic('U');
                dialog.downRB.setMnemonic('D');
                panel.add(dialog.upRB);
                panel.add(dialog.downRB);
                // The disabled radio buttons show a direction but the user cannot change it, and
                // search reads neither of them.
                dialog.upRB.setEnabled(false);
                dialog.downRB.setEnabled(false);
                add(panel, 1, row, 1, 2, fill, anchor, weightx, weighty);
                dialog.cancelButton.addActionListener(dialog);
                add(dialog.cancelButton, 2, row, 1, 1, fill, anchor, weightx, weighty);
            row++;
                add(dialog.capitalCB, 0, row, 1, 1, fill, anchor, weightx, weighty);
        }
    }
}
