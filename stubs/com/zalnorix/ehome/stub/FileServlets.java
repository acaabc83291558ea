/*
 * Registers the login, session, tree and file servlets. login splits a parent\child name and
 * checks it with BLUser or BLChildUser. If BLUser reports NOT_INITIALIZED, it dates the account
 * from today to 365 days on and retries the login. On success it fills a SessionSchema whose
 * availableDays is the time left to ExpiredDate rounded up to whole days (1.2 days left gives 2).
 * JWSLoginServlet stores that session under the attribute SessionSchema, which EHomeServer.session
 * reads on later calls. The tree servlets build on rootNode and userNode; userNode creates the
 * four folders named in the charset bundle and adds the mail and forum accounts from ShareServlets
 * as leaves. The file servlets turn each ~user~... parameter into a file through
 * EHomeServer.toFile. DeleteServlet and PasteServlet report the owner's used capacity in a header,
 * and PasteServlet refuses to copy a folder into itself or onto an existing name.
 */
package com.zalnorix.ehome.stub;

import com.zalnorix.ehome.bl.BLChildUser;
import com.zalnorix.ehome.bl.BLUser;
import com.zalnorix.ehome.schema.ChildUserSchema;
import com.zalnorix.ehome.schema.RemoteTreeNodeSchema;
import com.zalnorix.ehome.schema.SessionSchema;
import com.zalnorix.ehome.schema.UserSchema;
import com.zalnorix.ehome.util.MiscTool;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.swing.tree.DefaultMutableTreeNode;

import org.eclipse.jetty.servlet.ServletContextHandler;

/**
 * Part of the stand-in for the ehome server (see EHomeServer): login, session, the remote tree
 * and the file servlets.
 */
class FileServlets {

	static final String MAIL = "我的邮件", FORUM = "我的论坛", NEIGHBOURS = "网上邻居";

	static void register(ServletContextHandler context) {
		EHomeServer.add(context, "JWSLoginServlet", new EHomeServer.Servlet() {
			void serve(HttpServletRequest req, HttpServletResponse resp) throws Exception {
				SessionSchema session = login(req.getParameter("User"), req.getParameter("Password"));
				resp.setHeader("returnValue", "" + session.returnValue);
				if (session.returnValue == BLUser.LOGIN_SUCCESS || session.returnValue == BLChildUser.LOGIN_SUCCESS) {
					req.getSession(true).setAttribute("SessionSchema", session);
					EHomeServer.writeObject(resp, session);
				}
			}
		});
		EHomeServer.add(context, "TimeoutServlet", new EHomeServer.Servlet() {
			void serve(HttpServletRequest req, HttpServletResponse resp) {
				boolean expired = req.getRequestedSessionId() != null && !req.isRequestedSessionIdValid();
				resp.setHeader("Timeout", "" + expired);
			}
		});
		EHomeServer.add(context, "CheckUserAndPasswordServlet", new EHomeServer.Servlet() {
			void serve(HttpServletRequest req, HttpServletResponse resp) throws Exception {
				String password = req.getParameter("Password");
				int status = login(req.getParameter("User"), password).returnValue;
				boolean right = status == BLUser.LOGIN_SUCCESS || status == BLChildUser.LOGIN_SUCCESS;
				resp.setHeader("Password", right ? password : "NULL");
			}
		});
		EHomeServer.add(context, "GetRemoteTreeRootNodeServlet", new EHomeServer.Servlet() {
			void serve(HttpServletRequest req, HttpServletResponse resp) throws Exception {
				SessionSchema session = EHomeServer.session(req);
				UserSchema user = new BLUser().getSchema(session.user);
				resp.setHeader("TotalCapacity", "" + user.Capacity);
				resp.setHeader("UsedCapacity", "" + EHomeServer.usedCapacity(session.user));
				resp.setHeader("isMainUser", "" + session.isMainUser);
				EHomeServer.writeObject(resp, rootNode(session));
			}
		});
		EHomeServer.Servlet refresh = new EHomeServer.Servlet() {
			void serve(HttpServletRequest req, HttpServletResponse resp) throws Exception {
				File folder = EHomeServer.toFile(req.getParameter("RefreshLocation"));
				boolean canRead = Boolean.valueOf(req.getParameter("canRead")).booleanValue();
				boolean canWrite = Boolean.valueOf(req.getParameter("canWrite")).booleanValue();
				DefaultMutableTreeNode node = EHomeServer.node(folder.getName(), EHomeServer.toPath(folder), true, canRead, canWrite);
				String[] pieces = req.getParameter("RefreshLocation").split("~");
				if (pieces.length == 3 && (pieces[2].equals(MAIL) || pieces[2].equals(FORUM))) {
					ShareServlets.addAccounts(node, pieces[1], pieces[2].equals(MAIL));
				} else if (pieces.length == 2 && pieces[1].equals(EHomeServer.user(req))) {
					node = userNode(pieces[1]);
				} else {
					boolean isNetworkNeighbour = !pieces[1].equals(EHomeServer.user(req));
					EHomeServer.addChildren(node, folder, canRead, canWrite, isNetworkNeighbour);
				}
				DefaultMutableTreeNode wrapper = new DefaultMutableTreeNode(new RemoteTreeNodeSchema("Remote"));
				wrapper.add(node);
				EHomeServer.writeObject(resp, wrapper);
			}
		};
		EHomeServer.add(context, "RefreshServlet", refresh);
		EHomeServer.add(context, "RefreshServlet2", new EHomeServer.Servlet() {
			void serve(HttpServletRequest req, HttpServletResponse resp) throws Exception {
				File file = EHomeServer.toFile(req.getParameter("RefreshLocation"));
				EHomeServer.writeObject(resp, EHomeServer.fileNode(file, Boolean.valueOf(req.getParameter("canRead")).booleanValue(),
						Boolean.valueOf(req.getParameter("canWrite")).booleanValue(), false).getUserObject());
			}
		});
		EHomeServer.add(context, "RefreshNetworkNeighbourRootNodeServlet", new EHomeServer.Servlet() {
			void serve(HttpServletRequest req, HttpServletResponse resp) throws Exception {
				DefaultMutableTreeNode wrapper = new DefaultMutableTreeNode(new RemoteTreeNodeSchema("Remote"));
				wrapper.add(ShareServlets.neighbourNode(EHomeServer.session(req), req.getParameter("ParentUser")));
				EHomeServer.writeObject(resp, wrapper);
			}
		});
		EHomeServer.add(context, "NewFolderServlet", new EHomeServer.Servlet() {
			void serve(HttpServletRequest req, HttpServletResponse resp) throws Exception {
				File folder = EHomeServer.toFile(req.getParameter("Folder"));
				EHomeServer.status(resp, !folder.exists() && folder.mkdirs());
			}
		});
		EHomeServer.add(context, "RenameServlet", new EHomeServer.Servlet() {
			void serve(HttpServletRequest req, HttpServletResponse resp) throws Exception {
				File oldFile = EHomeServer.toFile(req.getParameter("OldFile"));
				File newFile = EHomeServer.toFile(req.getParameter("NewFile"));
				if (oldFile.exists() && newFile.isFile())
					newFile.delete();
				EHomeServer.status(resp, oldFile.exists() && oldFile.renameTo(newFile));
			}
		});
		EHomeServer.add(context, "DeleteServlet", new EHomeServer.Servlet() {
			void serve(HttpServletRequest req, HttpServletResponse resp) throws Exception {
				File file = EHomeServer.toFile(req.getParameter("File"));
				String[] pieces = req.getParameter("File").split("~");
				boolean deleted;
				// 我的邮件和我的论坛下的节点是账号，不是文件
				if (pieces.length == 4 && (pieces[2].equals(MAIL) || pieces[2].equals(FORUM)))
					deleted = ShareServlets.removeAccount(pieces[1], pieces[3], pieces[2].equals(MAIL));
				else
					deleted = file.exists() && MiscTool.delete(file);
				resp.setHeader("UsedCapacity", "" + EHomeServer.usedCapacity(owner(req.getParameter("File"))));
				EHomeServer.status(resp, deleted);
			}
		});
		EHomeServer.add(context, "PasteServlet", new EHomeServer.Servlet() {
			void serve(HttpServletRequest req, HttpServletResponse resp) throws Exception {
				File src = EHomeServer.toFile(req.getParameter("Src"));
				File dest = EHomeServer.toFile(req.getParameter("Dest"));
				boolean pasted = src.exists() && dest.isDirectory() && !new File(dest, src.getName()).exists()
						&& !dest.getAbsolutePath().startsWith(src.getAbsolutePath() + File.separator) && !dest.equals(src);
				if (pasted) {
					MiscTool.copyDir(src, dest);
					if (req.getParameter("Type").equals("CUT"))
						MiscTool.delete(src);
				}
				resp.setHeader("UsedCapacity", "" + EHomeServer.usedCapacity(owner(req.getParameter("Dest"))));
				EHomeServer.status(resp, pasted);
			}
		});
		EHomeServer.add(context, "DownloadServlet", new EHomeServer.Servlet() {
			void serve(HttpServletRequest req, HttpServletResponse resp) throws Exception {
				File file = EHomeServer.toFile(req.getParameter("File"));
				long offset = Long.parseLong(req.getParameter("Offset"));
				resp.setHeader("length", "" + file.length());
				RandomAccessFile raf = new RandomAccessFile(file, "r");
				raf.seek(offset);
				copy(new FileInputStream(raf.getFD()), resp.getOutputStream());
				raf.close();
			}
		});
		EHomeServer.add(context, "UploadServlet", new EHomeServer.Servlet() {
			void serve(HttpServletRequest req, HttpServletResponse resp) throws Exception {
				File file = EHomeServer.toFile(req.getParameter("File"));
				file.getParentFile().mkdirs();
				copy(req.getInputStream(), new FileOutputStream(file, req.getParameter("operation").equals("Append")));
				EHomeServer.status(resp, true);
			}
		});
		EHomeServer.add(context, "GetImageServlet", new EHomeServer.Servlet() {
			void serve(HttpServletRequest req, HttpServletResponse resp) throws Exception {
				copy(new FileInputStream(EHomeServer.toFile(req.getParameter("File"))), resp.getOutputStream());
			}
		});
		EHomeServer.add(context, "SyncMyWebServlet", new EHomeServer.Servlet() {
			void serve(HttpServletRequest req, HttpServletResponse resp) throws Exception {
				String src = req.getParameter("Src");
				String[] pieces = src.split("~");
				File web = new File(new File(EHomeServer.storage, "web"), pieces[1]);
				for (int i = 3; i < pieces.length - 1; i++)
					web = new File(web, pieces[i]);
				MiscTool.copyDir(EHomeServer.toFile(src), web);
				EHomeServer.status(resp, true);
			}
		});
	}

	// 主账号或parent\child形式的子账号登录；首次登录的账号从今天开始计一年
	static SessionSchema login(String name, String password) throws Exception {
		SessionSchema session = new SessionSchema();
		int separator = name.indexOf('\\');
		session.user = separator == -1 ? name : name.substring(0, separator);
		BLUser blUser = new BLUser();
		UserSchema user = blUser.getSchema(session.user);
		if (separator == -1) {
			UserSchema login = new UserSchema();
			login.User = name;
			login.Password = password;
			session.returnValue = blUser.login(login);
			if (session.returnValue == BLUser.NOT_INITIALIZED) {
				user.RegistrationDate = MiscTool.getToday();
				user.ExpiredDate = MiscTool.getFutureDay(365);
				blUser.update(user);
				session.returnValue = blUser.login(login);
			}
			session.password = password;
		} else {
			ChildUserSchema child = new ChildUserSchema();
			child.ParentUserID = user == null ? 0 : user.ID;
			child.User = name.substring(separator + 1);
			child.Password = password;
			BLChildUser blChildUser = new BLChildUser();
			session.returnValue = blChildUser.login(child);
			if (session.returnValue == BLChildUser.LOGIN_SUCCESS) {
				child = blChildUser.getSchema(child.ParentUserID, child.User);
				session.isMainUser = false;
				session.childUser = child.User;
				session.childUserID = child.ID;
				session.password = child.Password;
			}
		}
		if (session.returnValue == BLUser.LOGIN_SUCCESS || session.returnValue == BLChildUser.LOGIN_SUCCESS) {
			user = blUser.getSchema(session.user);
			session.userID = user.ID;
			session.enterpriseUserID = user.EnterpriseUserID;
			session.totalCapacity = user.Capacity;
			long expires = new SimpleDateFormat("yyyy-MM-dd").parse(user.ExpiredDate).getTime();
			session.availableDays = Math.ceil((expires - System.currentTimeMillis()) / 86400000.0);
		}
		return session;
	}

	// 根节点Remote：用户节点(我的文档等文件夹、我的邮件、我的论坛)和网上邻居
	static DefaultMutableTreeNode rootNode(SessionSchema session) {
		DefaultMutableTreeNode root = EHomeServer.node("Remote", File.separator, true, true, false);
		String sep = File.separator, name = session.user;
		if (session.isMainUser) {
			root.add(userNode(name));
		} else {
			root.add(EHomeServer.node(session.childUser, sep + name + sep + session.childUser, true, true, false));
		}
		DefaultMutableTreeNode neighbours = EHomeServer.node(NEIGHBOURS, sep + NEIGHBOURS, true, true, false);
		String[] owners = ShareServlets.owners(session);
		for (int i = 0; i < owners.length; i++)
			neighbours.add(ShareServlets.neighbourNode(session, owners[i]));
		root.add(neighbours);
		return root;
	}

	// 用户节点：我的文档等文件夹(首次使用时建立)、其他文件、我的邮件和我的论坛
	static DefaultMutableTreeNode userNode(String name) {
		String sep = File.separator;
		File dir = EHomeServer.userDir(name);
		String[] folders = { "MyDocument", "MyPicture", "MyMusic", "MyWeb" };
		for (int i = 0; i < folders.length; i++)
			new File(dir, EHomeServer.bundle.getString(folders[i])).mkdirs();
		DefaultMutableTreeNode userNode = EHomeServer.fileNode(dir, true, true, false);
		DefaultMutableTreeNode mail = EHomeServer.node(MAIL, sep + name + sep + MAIL, true, true, true);
		ShareServlets.addAccounts(mail, name, true);
		userNode.add(mail);
		DefaultMutableTreeNode forum = EHomeServer.node(FORUM, sep + name + sep + FORUM, true, true, true);
		ShareServlets.addAccounts(forum, name, false);
		userNode.add(forum);
		return userNode;
	}

	// ~alice~... 的第一段
	static String owner(String convertedPath) {
		return convertedPath.split("~")[1];
	}

	static void copy(InputStream in, OutputStream out) throws java.io.IOException {
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1)
			out.write(buffer, 0, n);
		in.close();
		out.close();
	}
}
