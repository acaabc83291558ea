/*
 * Maps key releases on the remote tree to its menu items: Delete and F2 trigger the delete and
 * rename items by simulated clicks, so the same action code runs as from the menu.
 */
package com.zalnorix.ehome.client;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class RemoteTreeKeyListener extends KeyAdapter
{
    private final RemoteTree tree;

    RemoteTreeKeyListener(RemoteTree tree)
    {
        this.tree = tree;
    }

    public void keyReleased(KeyEvent e)
    {
        //释放“Del”键时，删除所选结点
        if(e.getKeyCode() == KeyEvent.VK_DELETE)
        {
            tree.deleteItem.doClick();

        }
        //释放“F2”键时，重命名所选结点
        else if(e.getKeyCode() == KeyEvent.VK_F2)
        {
            tree.renameItem.doClick();
        }
    }
}
