package com.zalnorix.ehome.stub;

import com.zalnorix.ehome.schema.SessionSchema;

import java.io.File;

import javax.swing.tree.DefaultMutableTreeNode;

import org.eclipse.jetty.servlet.ServletContextHandler;

/**
 * Part of the stand-in for the ehome server (see EHomeServer): folder shares, child users,
 * mail and forum accounts, and mail sending.
 */
class ShareServlets {

	static void register(ServletContextHandler context) {
	}

	// file是否被共享
	static boolean isShared(File file) {
		return false;
	}

	// 把用户的邮件(mail为true)或论坛账号作为叶子加到node下
	static void addAccounts(DefaultMutableTreeNode node, String user, boolean mail) {
	}

	// 把文件夹共享给session用户的那些用户
	static String[] owners(SessionSchema session) {
		return new String[0];
	}

	// 网上邻居下owner的节点，其下是owner共享给session用户的文件夹
	static DefaultMutableTreeNode neighbourNode(SessionSchema session, String owner) {
		DefaultMutableTreeNode node = EHomeServer.node(owner, File.separator + owner, true, true, false);
		((com.zalnorix.ehome.schema.RemoteTreeNodeSchema) node.getUserObject()).setNetworkNeighbourRoot(true);
		return node;
	}
}
