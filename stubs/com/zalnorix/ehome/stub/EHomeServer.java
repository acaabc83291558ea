/*
 * Builds and starts a Jetty server on localhost with the context /ehome. start sets the static
 * storage folder and charset bundle, then registers the servlets of FileServlets, AccountServlets
 * and ShareServlets; the helpers here read both statics, so they depend on start having run. Every
 * servlet extends Servlet, which picks the query encoding, calls serve, and on an exception writes
 * false unless the response is already committed. The helpers map client paths like ~user~a~b to
 * files under <storage>/users and back. They build RemoteTreeNodeSchema nodes with folders before
 * files, each group sorted by path. They also resolve the caller from the User parameter or from
 * the session's SessionSchema attribute.
 */
package com.zalnorix.ehome.stub;

import com.zalnorix.ehome.client.MainFrame;
import com.zalnorix.ehome.schema.RemoteTreeNodeSchema;
import com.zalnorix.ehome.schema.SessionSchema;

import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.util.PropertyResourceBundle;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.swing.tree.DefaultMutableTreeNode;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.resource.ResourceCollection;

/**
 * Stand-in for the ehome servlet server, which is not part of this repository: a Jetty server
 * with the context /ehome and the servlets the client calls under /servlet/ (shared/server-protocol.md).
 * Accounts go through the project's own BLUser and BLChildUser; each user's files lie in
 * <storage>/users/<user>; pages published from 我的网站 are served from <storage>/web/<user>, and the
 * images the login dialogs show from stubs/web (the server runs from the repository root).
 *
 * Start: EHomeServer <port> <storage folder>. Settings (system properties): ehome.timeout, the
 * session's idle time in seconds (default 1800); ehome.clientJar, the client jar UpgradeServlet
 * offers; mail.smtp.host and mail.smtp.port, the SMTP server SendMailServlet uses.
 */
public class EHomeServer {

	static File storage;

	static PropertyResourceBundle bundle;

	public static Server start(int port, File storageDir) throws Exception {
		storage = storageDir;
		new File(storage, "users").mkdirs();
		new File(storage, "web").mkdirs();
		bundle = new PropertyResourceBundle(MainFrame.class.getResourceAsStream("resources/charset.properties"));
		Server server = new Server(new java.net.InetSocketAddress("localhost", port));
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		context.setContextPath("/ehome");
		// 静态文件：登录对话框的图片(stubs/web)和SyncMyWebServlet发布的网页(<storage>/web)
		context.setBaseResource(new ResourceCollection(new String[] { new File("stubs/web").getAbsolutePath(),
				new File(storage, "web").getAbsolutePath() }));
		context.getSessionHandler().setMaxInactiveInterval(Integer.getInteger("ehome.timeout", 1800).intValue());
		FileServlets.register(context);
		AccountServlets.register(context);
		ShareServlets.register(context);
		context.addServlet(new ServletHolder(new DefaultServlet()), "/");
		server.setHandler(context);
		server.start();
		return server;
	}

	public static void main(String[] args) throws Exception {
		Server server = start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("EHome stand-in at http://localhost:" + server.getURI().getPort() + "/ehome");
		server.join();
	}

	static void add(ServletContextHandler context, String name, Servlet servlet) {
		context.addServlet(new ServletHolder(servlet), "/servlet/" + name);
	}

	// GET和POST同样处理；总是回答200
	abstract static class Servlet extends HttpServlet {
		abstract void serve(HttpServletRequest req, HttpServletResponse resp) throws Exception;

		protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
			try {
				setQueryEncoding(req);
				serve(req, resp);
			} catch (Exception e) {
				e.printStackTrace();
				if (!resp.isCommitted())
					status(resp, false);
			}
		}
	}

	// zh_CN的客户端把路径按GB2312编码为%XX，其他客户端直接发出UTF-8：%XX不是UTF-8时按GB2312读查询参数
	static void setQueryEncoding(HttpServletRequest req) throws IOException {
		String query = req.getQueryString();
		try {
			if (query != null)
				StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(URLDecoder.decode(query, "ISO-8859-1").getBytes("ISO-8859-1")));
		} catch (CharacterCodingException e) {
			Request.getBaseRequest(req).setQueryEncoding("GB2312");
		}
	}

	// 调用者：JWS版由参数User给出，APPLET版由登录时的会话给出
	static SessionSchema session(HttpServletRequest req) {
		HttpSession session = req.getSession(false);
		SessionSchema schema = session == null ? null : (SessionSchema) session.getAttribute("SessionSchema");
		String user = req.getParameter("User");
		if (user != null && (schema == null || !user.equals(schema.user))) {
			schema = new SessionSchema();
			schema.user = user;
			String childUser = req.getParameter("ChildUser");
			if (childUser != null && !childUser.equals("null")) {
				schema.childUser = childUser;
				schema.isMainUser = false;
			}
		}
		return schema;
	}

	static String user(HttpServletRequest req) {
		SessionSchema schema = session(req);
		return schema == null ? null : schema.user;
	}

	static File userDir(String user) {
		return new File(new File(storage, "users"), user);
	}

	// ~alice~我的文档~a.txt -> <storage>/users/alice/我的文档/a.txt
	static File toFile(String convertedPath) throws IOException {
		File file = new File(storage, "users");
		String[] pieces = convertedPath.split("~");
		for (int i = 0; i < pieces.length; i++) {
			if (pieces[i].length() > 0) {
				if (pieces[i].equals("..") || pieces[i].equals("."))
					throw new IOException("bad path " + convertedPath);
				file = new File(file, pieces[i]);
			}
		}
		return file;
	}

	// 与toFile相反：客户端路径，以客户端的分隔符开头
	static String toPath(File file) {
		return file.getAbsolutePath().substring(new File(storage, "users").getAbsolutePath().length());
	}

	static DefaultMutableTreeNode node(String name, String path, boolean isDirectory, boolean canRead, boolean canWrite) {
		RemoteTreeNodeSchema schema = new RemoteTreeNodeSchema(name);
		schema.setPath(path);
		schema.setDirectory(isDirectory);
		schema.setFile(!isDirectory);
		schema.setRead(canRead);
		schema.setWrite(canWrite);
		return new DefaultMutableTreeNode(schema, isDirectory);
	}

	// 文件或文件夹的节点，文件夹包含其下所有层次
	static DefaultMutableTreeNode fileNode(File file, boolean canRead, boolean canWrite, boolean isNetworkNeighbour) {
		DefaultMutableTreeNode node = node(file.getName(), toPath(file), file.isDirectory(), canRead, canWrite);
		RemoteTreeNodeSchema schema = (RemoteTreeNodeSchema) node.getUserObject();
		schema.setNetworkNeighbour(isNetworkNeighbour);
		schema.setShared(ShareServlets.isShared(file));
		if (file.isDirectory()) {
			addChildren(node, file, canRead, canWrite, isNetworkNeighbour);
		} else {
			schema.setSize(file.length());
			schema.setLastModifiedTime(file.lastModified());
		}
		return node;
	}

	static void addChildren(DefaultMutableTreeNode node, File dir, boolean canRead, boolean canWrite, boolean isNetworkNeighbour) {
		File[] files = dir.listFiles();
		if (files == null)
			return;
		java.util.Arrays.sort(files);
		for (int i = 0; i < files.length; i++) {
			if (files[i].isDirectory())
				node.add(fileNode(files[i], canRead, canWrite, isNetworkNeighbour));
		}
		for (int i = 0; i < files.length; i++) {
			if (!files[i].isDirectory())
				node.add(fileNode(files[i], canRead, canWrite, isNetworkNeighbour));
		}
	}

	static long usedCapacity(String user) {
		return com.zalnorix.ehome.util.MiscTool.getFolderSize(userDir(user));
	}

	static void writeObject(HttpServletResponse resp, Object object) throws IOException {
		ObjectOutputStream out = new ObjectOutputStream(resp.getOutputStream());
		out.writeObject(object);
		out.close();
	}

	static void status(HttpServletResponse resp, boolean success) throws IOException {
		resp.setContentType("text/plain");
		resp.getWriter().println(success);
	}
}
