/*
 * Registers the account servlets under /servlet/. RegisterServlet answers in the
 * RegisterReturnValue header with 1 for a taken user name, 2 for a taken email, 0 after an insert
 * and 3 otherwise. The password and profile servlets read and write UserSchema records through
 * BLUser. UpgradeServlet streams the ehome.clientJar file only when it is newer than the client's
 * localClientLMT.
 */
package com.zalnorix.ehome.stub;

import com.zalnorix.ehome.bl.BLUser;
import com.zalnorix.ehome.schema.UserSchema;
import com.zalnorix.ehome.util.MiscTool;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.servlet.ServletContextHandler;

/**
 * Part of the stand-in for the ehome server (see EHomeServer): register, password, profile and
 * client upgrade.
 */
class AccountServlets {

	static void register(ServletContextHandler context) {
		EHomeServer.add(context, "RegisterServlet", new EHomeServer.Servlet() {
			void serve(HttpServletRequest req, HttpServletResponse resp) {
				int value = 3;
				try {
					BLUser blUser = new BLUser();
					UserSchema user = new UserSchema();
					user.User = req.getParameter("User");
					user.Email = req.getParameter("Email");
					user.Password = req.getParameter("Pwd");
					// 容量100MB；注册日期和过期日期留空，一年从首次登录时算起
					user.Capacity = 100;
					if (blUser.userExists(user.User))
						value = 1;
					else if (blUser.emailExists(user.Email))
						value = 2;
					else if (blUser.insert(user))
						value = 0;
				} catch (Exception e) {
					e.printStackTrace();
				}
				resp.setHeader("RegisterReturnValue", "" + value);
			}
		});
		EHomeServer.add(context, "ChangePwdServlet", new EHomeServer.Servlet() {
			void serve(HttpServletRequest req, HttpServletResponse resp) throws Exception {
				BLUser blUser = new BLUser();
				UserSchema user = blUser.getSchema(Integer.parseInt(req.getParameter("UserID")));
				user.Password = MiscTool.hashPassword(req.getParameter("NewPwd"));
				resp.setHeader("ChangePwdFlag", "" + blUser.update(user));
			}
		});
		EHomeServer.add(context, "LoadProfileServlet", new EHomeServer.Servlet() {
			void serve(HttpServletRequest req, HttpServletResponse resp) throws Exception {
				EHomeServer.writeObject(resp, new BLUser().getSchema(Integer.parseInt(req.getParameter("UserID"))));
			}
		});
		EHomeServer.add(context, "StoreProfileServlet", new EHomeServer.Servlet() {
			void serve(HttpServletRequest req, HttpServletResponse resp) throws Exception {
				UserSchema user = (UserSchema) new ObjectInputStream(req.getInputStream()).readObject();
				resp.setHeader("ChangeProfileFlag", "" + new BLUser().update(user));
			}
		});
		// 客户端jar由设置ehome.clientJar给出，比客户端的EHome.jar新时下发
		EHomeServer.add(context, "UpgradeServlet", new EHomeServer.Servlet() {
			void serve(HttpServletRequest req, HttpServletResponse resp) throws Exception {
				String path = System.getProperty("ehome.clientJar");
				File jar = path == null ? null : new File(path);
				boolean hasNewVersion = jar != null && jar.isFile()
						&& jar.lastModified() > Long.parseLong(req.getParameter("localClientLMT"));
				resp.setHeader("hasNewVersion", "" + hasNewVersion);
				if (hasNewVersion) {
					resp.setHeader("length", "" + jar.length());
					FileServlets.copy(new FileInputStream(jar), resp.getOutputStream());
				}
			}
		});
	}
}
