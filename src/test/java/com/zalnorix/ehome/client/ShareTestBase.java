/*
 * Helpers layered on TreeTestBase for dialogs built around tables. A recursive search finds
 * showing components by type, button text or editability, and table() applies it to a showing
 * dialog. Row selection and cell edits run on the event thread. relogin switches account and
 * rebinds the shared local and remote fields to the trees in the new split pane.
 */
package com.zalnorix.ehome.client;

import com.zalnorix.ehome.TestSupport;

import java.awt.Component;
import java.awt.Container;

import javax.swing.AbstractButton;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import com.zalnorix.ehome.schema.RemoteTreeNodeSchema;

// 共享、子用户和邮件测试共用：找组件，在表格中勾选，注销后以另一账号登录
public abstract class ShareTestBase extends TreeTestBase {

	static <T extends Component> T find(Container c, Class<T> type, String text) {
		return find(c, type, text, 0);
	}

	// c中第index个type组件(按钮按文字找；文本框只算可编辑的)
	static <T extends Component> T find(Container c, Class<T> type, String text, int index) {
		java.util.List<Component> found = new java.util.ArrayList<Component>();
		collect(c, type, text, found);
		return index < found.size() ? type.cast(found.get(index)) : null;
	}

	/**
	 * Depth-first over the children in order; a matching component is not searched further. When
	 * text is given, every component of the type is cast to AbstractButton, so text only works
	 * with button types.
	 */
	private static void collect(Container c, Class<?> type, String text, java.util.List<Component> found) {
		Component[] children = c.getComponents();
		for (int i = 0; i < children.length; i++) {
			if (type.isInstance(children[i]) && children[i].isShowing()
					&& (text == null || text.equals(((AbstractButton) children[i]).getText().trim()))
					&& (!(children[i] instanceof JTextComponent) || ((JTextComponent) children[i]).isEditable()))
				found.add(children[i]);
			else if (children[i] instanceof Container)
				collect((Container) children[i], type, text, found);
		}
	}

	// 显示中的type对话框里的表格
	static JTable table(Class<?> type) throws Exception {
		return find((Container) showing(type), JTable.class, null);
	}

	// 选中表格的第row行第column列，value不为null时设为value，如同用户点了复选框
	static void tick(final JTable table, final int row, final int column, final Object value) throws Exception {
		TestSupport.onEdt(new Runnable() {
			public void run() {
				table.changeSelection(row, column, false, false);
				if (value != null)
					table.setValueAt(value, row, column);
			}
		});
	}

	// 等c所在的对话框关闭
	static void gone(Component c) throws Exception {
		// Returns after at most about 10 s whether or not the component closed; callers do not
		// assert here.
		for (int i = 0; i < 100 && c.isShowing(); i++)
			Thread.sleep(100);
	}

	static RemoteTreeNodeSchema schema(TreePath path) {
		return (RemoteTreeNodeSchema) ((DefaultMutableTreeNode) path.getLastPathComponent()).getUserObject();
	}

	// 从菜单注销，再以name登录(子账号为parent\child)
	static void relogin(String name, String password) throws Exception {
		// logoff is posted with invokeLater so the login dialog it leads to does not block the
		// test thread, which fills it in.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				app.logoff();
			}
		});
		TestSupport.answer("登 录", name, password);
		// Polls up to 20 s until the content pane holds the split pane again.
		for (int i = 0; i < 200 && app.getContentPane().getComponentCount() == 0; i++)
			Thread.sleep(100);
		sync();
		JSplitPane split = (JSplitPane) app.getContentPane().getComponent(0);
		// The tests act on the trees in the new split pane, so both fields are reassigned.
		local = (LocalTree) split.getLeftComponent();
		remote = (RemoteTree) split.getRightComponent();
	}
}
