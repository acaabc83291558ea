/*
 * Handles mouse input on the remote tree. A press or release may open the popup menu. A click
 * records the row under the pointer, makes that node the shared selected node and refreshes the
 * toolbar, and a left double click on an item in a mail or forum folder clicks the open button.
 */
package com.zalnorix.ehome.client;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

class RemoteTreeMouseListener extends MouseAdapter
{
    private final RemoteTree tree;

    RemoteTreeMouseListener(RemoteTree tree)
    {
        this.tree = tree;
    }

    public void mousePressed(MouseEvent e)
    {
        if(e.isPopupTrigger())
        {
            tree.displayPopupMenu(tree.isMainUser, e);
        }
    }

    public void mouseReleased(MouseEvent e)
    {
        // Popup triggering is tested on both press and release because platforms differ in which
        // of the two events reports it.
        mousePressed(e);
    }

    public void mouseClicked(MouseEvent e)
    {

        //先定位鼠标向下动作点所在的行号
        int row = RemoteTree.remoteTree.getRowForLocation(e.getX(), e.getY());
        // startingRow is stored even when it is -1, meaning the click hit no row; selection and
        // toolbar are then left unchanged.
        tree.startingRow = row;
        //如果有起始行，将选择的树节点赋给一个树结点对象
        if(row != -1)
        {
            RemoteTree.selectedNode = (DefaultMutableTreeNode)
                    RemoteTree.remoteTree.getPathForLocation(e.getX(), e.getY()).getLastPathComponent();
            tree.setToolBarState(RemoteTree.selectedNode, tree.isMainUser);
            TreeNode parentNode = RemoteTree.selectedNode.getParent();
            //如果鼠标左键双击
            if(e.getClickCount()==2&&SwingUtilities.isLeftMouseButton(e))
            {
                TreeNode gparentNode = parentNode.getParent();
                if(gparentNode != null)
                {
                    TreeNode ggparentNode = gparentNode.getParent();
                    //如果曾祖结点不为空，且名为“Remote”，且父结点是"我的邮件"或"我的论坛"
                    if(ggparentNode != null && ggparentNode.toString().equals("Remote")
                       && (parentNode.toString().equals("我的邮件")
                           || parentNode.toString().equals("我的论坛")))
                    {
                        tree.openButton.doClick();
                    }
                }
            }
        }
    }
}
