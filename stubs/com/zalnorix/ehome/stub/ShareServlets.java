package com.zalnorix.ehome.stub;

import com.zalnorix.ehome.bl.BLChildUser;
import com.zalnorix.ehome.bl.BLUser;
import com.zalnorix.ehome.db.DB;
import com.zalnorix.ehome.schema.ChildUserSchema;
import com.zalnorix.ehome.schema.EmailSchema;
import com.zalnorix.ehome.schema.EntShareFolderSchema;
import com.zalnorix.ehome.schema.RemoteTreeNodeSchema;
import com.zalnorix.ehome.schema.SessionSchema;
import com.zalnorix.ehome.schema.ShareFolderSchema;
import com.zalnorix.ehome.schema.UserSchema;
import com.zalnorix.ehome.schema.VirtualEntShareFolderSchema;
import com.zalnorix.ehome.schema.VirtualShareFolderSchema;
import com.zalnorix.ehome.util.SchemaReflect;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.swing.tree.DefaultMutableTreeNode;

import org.eclipse.jetty.servlet.ServletContextHandler;

/**
 * Part of the stand-in for the ehome server (see EHomeServer): folder shares, child users,
 * mail and forum accounts, and mail sending. Shares and the mail and forum logins are kept in
 * <storage>/shares.ser, email.ser and forum.ser (serialized Hashtables keyed by the owner's name).
 */
class ShareServlets {

	static void register(ServletContextHandler context) {
		EHomeServer.add(context, "LoadShareFolderServlet", new EHomeServer.Servlet() {
			void serve(HttpServletRequest req, HttpServletResponse resp) throws Exception {
				Vector shares = shares(owner(req), req.getParameter("SharedFolder")), result = new Vector();
				for (int i = 0; i < shares.size(); i++) {
					if (shares.elementAt(i) instanceof ShareFolderSchema) {
						ShareFolderSchema share = (ShareFolderSchema) shares.elementAt(i);
						result.add(new VirtualShareFolderSchema(share, new BLChildUser().getSchema(share.ChildUserID).User));
					} else {
						EntShareFolderSchema share = (EntShareFolderSchema) shares.elementAt(i);
						result.add(new VirtualEntShareFolderSchema(share, new BLUser().getSchema(share.ChildUserID).User));
					}
				}
				resp.setHeader("isShared", "" + (result.size() > 0));
				EHomeServer.writeObject(resp, result);
			}
		});
		EHomeServer.add(context, "StoreShareFolderServlet", new EHomeServer.Servlet() {
			void serve(HttpServletRequest req, HttpServletResponse resp) throws Exception {
				Vector received = (Vector) new ObjectInputStream(req.getInputStream()).readObject();
				String owner = owner(req), folder = req.getParameter("SharedFolder");
				int ownerID = new BLUser().getSchema(owner).ID;
				synchronized (ShareServlets.class) {
					Hashtable all = load("shares");
					Vector shares = (Vector) all.get(owner);
					if (shares == null)
						all.put(owner, shares = new Vector());
					for (int i = shares.size() - 1; i >= 0; i--) {
						if (shares.elementAt(i).getClass().getField("Folder").get(shares.elementAt(i)).equals(folder))
							shares.remove(i);
					}
					for (int i = 0; i < received.size(); i++) {
						Object share = received.elementAt(i);
						share.getClass().getField("Folder").set(share, folder);
						share.getClass().getField("ParentUserID").setInt(share, ownerID);
						if (share.getClass().getField("ID").getInt(share) <= 0)
							share.getClass().getField("ID").setInt(share, nextID(all));
						shares.add(share);
					}
					save("shares", all);
				}
				EHomeServer.status(resp, true);
			}
		});
		EHomeServer.add(context, "DeleteShareFolderServlet", new EHomeServer.Servlet() {
			void serve(HttpServletRequest req, HttpServletResponse resp) throws Exception {
				int id = Integer.parseInt(req.getParameter("ID"));
				boolean deleted = false;
				synchronized (ShareServlets.class) {
					Hashtable all = load("shares");
					Vector shares = (Vector) all.get(owner(req));
					for (int i = 0; shares != null && i < shares.size() && !deleted; i++) {
						if (shares.elementAt(i).getClass().getField("ID").getInt(shares.elementAt(i)) == id)
							deleted = shares.remove(i) != null;
					}
					save("shares", all);
				}
				EHomeServer.status(resp, deleted);
			}
		});
		EHomeServer.add(context, "ListChildUserServlet", new EHomeServer.Servlet() {
			void serve(HttpServletRequest req, HttpServletResponse resp) throws Exception {
				int userID = ownerID(req);
				Vector result = select(ChildUserSchema.class, "select * from ChildUser where ParentUserID=?", userID);
				result.addAll(select(UserSchema.class, "select * from User where EnterpriseUserID=?", userID));
				EHomeServer.writeObject(resp, result);
			}
		});
		EHomeServer.add(context, "IsChildUserBeingSharedServlet", new EHomeServer.Servlet() {
			void serve(HttpServletRequest req, HttpServletResponse resp) throws Exception {
				int id = Integer.parseInt(req.getParameter("ChildUserID"));
				resp.setHeader("isShared", "" + (sharesWith(id, false).size() > 0));
			}
		});
		EHomeServer.add(context, "AddChildUserServlet", new EHomeServer.Servlet() {
			void serve(HttpServletRequest req, HttpServletResponse resp) throws Exception {
				ChildUserSchema child = new ChildUserSchema();
				child.ParentUserID = ownerID(req);
				child.User = req.getParameter("ChildUser");
				child.Password = req.getParameter("Password");
				child.Email = req.getParameter("Email");
				child.NeedNotify = req.getParameter("NeedNotify");
				BLChildUser blChildUser = new BLChildUser();
				EHomeServer.status(resp, child.ParentUserID > 0 && !blChildUser.userExists(child) && blChildUser.insert(child));
			}
		});
		EHomeServer.add(context, "UpdateChildUserServlet", new EHomeServer.Servlet() {
			void serve(HttpServletRequest req, HttpServletResponse resp) throws Exception {
				ChildUserSchema child = (ChildUserSchema) new ObjectInputStream(req.getInputStream()).readObject();
				BLChildUser blChildUser = new BLChildUser();
				ChildUserSchema same = blChildUser.getSchema(child.ParentUserID, child.User);
				EHomeServer.status(resp, (same == null || same.ID == child.ID) && blChildUser.update(child));
			}
		});
		EHomeServer.add(context, "DeleteChildUserServlet", new EHomeServer.Servlet() {
			void serve(HttpServletRequest req, HttpServletResponse resp) throws Exception {
				EHomeServer.status(resp, new BLChildUser().delete(Integer.parseInt(req.getParameter("ID"))));
			}
		});
		EHomeServer.add(context, "EmailSetServlet", new AccountSetServlet("email"));
		EHomeServer.add(context, "ForumSetServlet", new AccountSetServlet("forum"));
		EHomeServer.add(context, "SendMailServlet", new EHomeServer.Servlet() {
			void serve(HttpServletRequest req, HttpServletResponse resp) throws Exception {
				EmailSchema email = (EmailSchema) new ObjectInputStream(req.getInputStream()).readObject();
				File users = new File(EHomeServer.storage, "users").getCanonicalFile();
				email.setRootDir(users.getPath());
				File[] files = email.toFile();
				UserSchema user = new BLUser().getSchema(new StringTokenizer(email.Files[0], File.separator).nextToken());
				Session session = Session.getInstance(System.getProperties());
				MimeMessage message = new MimeMessage(session);
				message.setFrom(new InternetAddress(user.Email.length() > 0 ? user.Email : user.User + "@localhost"));
				message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(email.To));
				message.setRecipients(Message.RecipientType.CC, InternetAddress.parse(email.Cc));
				message.setRecipients(Message.RecipientType.BCC, InternetAddress.parse(email.Bcc));
				message.setSubject(email.Subject, "UTF-8");
				MimeMultipart multipart = new MimeMultipart();
				MimeBodyPart text = new MimeBodyPart();
				text.setText(email.Text, "UTF-8");
				multipart.addBodyPart(text);
				for (int i = 0; i < files.length; i++) {
					// 只发送该账号自己的文件
					if (!files[i].getCanonicalPath().startsWith(EHomeServer.userDir(user.User).getCanonicalPath() + File.separator) || !files[i].isFile())
						throw new java.io.IOException("not a file of " + user.User + ": " + email.Files[i]);
					MimeBodyPart attachment = new MimeBodyPart();
					attachment.attachFile(files[i]);
					multipart.addBodyPart(attachment);
				}
				message.setContent(multipart);
				Transport.send(message);
				EHomeServer.status(resp, true);
			}
		});
	}

	// 邮件(kind为email)或论坛账号的设置：serviceProvider、user、pwd
	static class AccountSetServlet extends EHomeServer.Servlet {
		private final String kind;

		AccountSetServlet(String kind) {
			this.kind = kind;
		}

		void serve(HttpServletRequest req, HttpServletResponse resp) throws Exception {
			String user = EHomeServer.user(req);
			synchronized (ShareServlets.class) {
				Hashtable all = load(kind);
				Hashtable accounts = (Hashtable) all.get(user);
				if (accounts == null)
					all.put(user, accounts = new Hashtable());
				accounts.put(req.getParameter("serviceProvider"), new String[] { req.getParameter("user"), req.getParameter("pwd") });
				save(kind, all);
			}
			EHomeServer.status(resp, user != null);
		}
	}

	// 删除user的邮件(mail为true)或论坛账号，name为<sp>.email或<sp>.forum
	static synchronized boolean removeAccount(String user, String name, boolean mail) throws Exception {
		String kind = mail ? "email" : "forum";
		Hashtable all = load(kind), accounts = (Hashtable) all.get(user);
		boolean removed = accounts != null && name.endsWith("." + kind) && accounts.remove(name.substring(0, name.lastIndexOf('.'))) != null;
		save(kind, all);
		return removed;
	}

	// 调用者的账号：JWS版由UserID或User参数给出，APPLET版由会话给出
	static String owner(HttpServletRequest req) throws Exception {
		String id = req.getParameter("UserID");
		return id == null ? EHomeServer.user(req) : new BLUser().getSchema(Integer.parseInt(id)).User;
	}

	static int ownerID(HttpServletRequest req) throws Exception {
		String id = req.getParameter("UserID");
		return id == null ? EHomeServer.session(req).userID : Integer.parseInt(id);
	}

	// 按一个整数参数查询的行
	static Vector select(Class schema, String sql, int value) throws Exception {
		DB db = new DB();
		db.open();
		PreparedStatement statement = db.preparedUpdate(sql);
		statement.setInt(1, value);
		ResultSet rs = statement.executeQuery();
		Vector rows = new Vector();
		Object row;
		while ((row = SchemaReflect.getSchemaValueFromeRS(schema.newInstance(), rs, 0)) != null)
			rows.add(row);
		db.close();
		return rows;
	}

	private static Hashtable loaded = new Hashtable();

	// 读入的表留在内存中，改动后由save写回
	static synchronized Hashtable load(String kind) throws Exception {
		File file = new File(EHomeServer.storage, kind + ".ser");
		Hashtable table = (Hashtable) loaded.get(file);
		if (table == null) {
			table = new Hashtable();
			if (file.exists()) {
				ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
				table = (Hashtable) in.readObject();
				in.close();
			}
			loaded.put(file, table);
		}
		return table;
	}

	static synchronized void save(String kind, Hashtable table) throws Exception {
		ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(EHomeServer.storage, kind + ".ser")));
		out.writeObject(table);
		out.close();
	}

	static int nextID(Hashtable all) throws Exception {
		int max = 0;
		for (Enumeration e = all.elements(); e.hasMoreElements();) {
			Vector shares = (Vector) e.nextElement();
			for (int i = 0; i < shares.size(); i++)
				max = Math.max(max, shares.elementAt(i).getClass().getField("ID").getInt(shares.elementAt(i)));
		}
		return max + 1;
	}

	// owner的文件夹folder(^a^b形式)的共享
	static synchronized Vector shares(String owner, String folder) throws Exception {
		Vector shares = (Vector) load("shares").get(owner), result = new Vector();
		for (int i = 0; shares != null && i < shares.size(); i++) {
			if (shares.elementAt(i).getClass().getField("Folder").get(shares.elementAt(i)).equals(folder))
				result.add(shares.elementAt(i));
		}
		return result;
	}

	// 共享给子用户(enterprise为false)或企业用户id的共享
	static synchronized Vector sharesWith(int id, boolean enterprise) throws Exception {
		Vector result = new Vector();
		for (Enumeration e = load("shares").elements(); e.hasMoreElements();) {
			Vector shares = (Vector) e.nextElement();
			for (int i = 0; i < shares.size(); i++) {
				Object share = shares.elementAt(i);
				if ((share instanceof EntShareFolderSchema) == enterprise && share.getClass().getField("ChildUserID").getInt(share) == id)
					result.add(share);
			}
		}
		return result;
	}

	// file是否被共享
	static boolean isShared(File file) {
		StringTokenizer st = new StringTokenizer(EHomeServer.toPath(file), File.separator);
		String owner = st.hasMoreTokens() ? st.nextToken() : "", folder = "";
		while (st.hasMoreTokens())
			folder = folder + "^" + st.nextToken();
		try {
			return shares(owner, folder).size() > 0;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	// 把用户的邮件(mail为true)或论坛账号作为叶子加到node下
	static void addAccounts(DefaultMutableTreeNode node, String user, boolean mail) {
		String path = ((RemoteTreeNodeSchema) node.getUserObject()).getPath();
		try {
			Hashtable accounts = (Hashtable) load(mail ? "email" : "forum").get(user);
			Vector providers = new Vector(accounts == null ? new Hashtable().keySet() : accounts.keySet());
			Collections.sort(providers);
			for (int i = 0; i < providers.size(); i++) {
				String sp = (String) providers.elementAt(i), name = sp + (mail ? ".email" : ".forum");
				String[] login = (String[]) accounts.get(sp);
				DefaultMutableTreeNode leaf = EHomeServer.node(name, path + File.separator + name, false, true, true);
				RemoteTreeNodeSchema schema = (RemoteTreeNodeSchema) leaf.getUserObject();
				if (mail) {
					schema.setEmailSP(sp);
					schema.setEmailUser(login[0]);
					schema.setEmailPwd(login[1]);
				} else {
					schema.setForumSP(sp);
					schema.setForumUser(login[0]);
					schema.setForumPwd(login[1]);
				}
				node.add(leaf);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 把文件夹共享给session用户的那些用户
	static String[] owners(SessionSchema session) {
		Vector owners = new Vector();
		try {
			Vector shares = sharesWith(viewerID(session), session.isMainUser);
			for (int i = 0; i < shares.size(); i++) {
				String owner = new BLUser().getSchema(shares.elementAt(i).getClass().getField("ParentUserID").getInt(shares.elementAt(i))).User;
				if (!owners.contains(owner))
					owners.add(owner);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		Collections.sort(owners);
		return (String[]) owners.toArray(new String[0]);
	}

	// 网上邻居下owner的节点，其下是owner共享给session用户的文件夹
	static DefaultMutableTreeNode neighbourNode(SessionSchema session, String owner) {
		DefaultMutableTreeNode node = EHomeServer.node(owner, File.separator + owner, true, true, false);
		((com.zalnorix.ehome.schema.RemoteTreeNodeSchema) node.getUserObject()).setNetworkNeighbourRoot(true);
		try {
			Vector shares = sharesWith(viewerID(session), session.isMainUser);
			int ownerID = new BLUser().getSchema(owner).ID;
			for (int i = 0; i < shares.size(); i++) {
				Object share = shares.elementAt(i);
				File folder = EHomeServer.toFile("~" + owner + share.getClass().getField("Folder").get(share).toString().replace('^', '~'));
				if (folder.isDirectory() && ownerID == share.getClass().getField("ParentUserID").getInt(share))
					node.add(EHomeServer.fileNode(folder, true, share.getClass().getField("Previlege").get(share).equals("RW"), true));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return node;
	}

	// session用户的ID：主账号在User表中，子账号在ChildUser表中
	static int viewerID(SessionSchema session) throws Exception {
		UserSchema user = new BLUser().getSchema(session.user);
		if (session.isMainUser)
			return user.ID;
		ChildUserSchema child = new BLChildUser().getSchema(user.ID, session.childUser);
		return child == null ? 0 : child.ID;
	}
}
