package com.zalnorix.ehome.stub;

import com.zalnorix.ehome.client.Helper;
import com.zalnorix.ehome.client.MainFrame;
import com.zalnorix.ehome.schema.SessionSchema;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.ObjectInputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.Locale;

import javax.swing.JFrame;

/**
 * Stand-in for the browser or applet viewer that hosts the applet MainFrame (none runs here): it
 * creates MainFrame, hands it an AppletStub with the page's parameters and the codebase, and shows
 * it in a window. For APPLET it first does the web login that comes before the page: it logs in
 * through JWSLoginServlet, keeps the session cookie and takes user and availableDays from it.
 *
 * Start: AppletHost JWS http://localhost:8080/ehome
 *        AppletHost APPLET http://localhost:8080/ehome <user> <password>
 */
public class AppletHost implements AppletStub {

	private Hashtable<String, String> parameters = new Hashtable<String, String>();

	private URL codebase;

	public static MainFrame start(String edition, URL codebase, String user, String password) throws Exception {
		AppletHost host = new AppletHost();
		host.codebase = codebase;
		host.parameters.put("edition", edition);
		if (edition.equals("APPLET")) {
			CookieHandler.setDefault(new CookieManager());
			URLConnection connection = Helper.post(new URL(codebase + "/servlet/JWSLoginServlet?User=" + URLEncoder.encode(user, "UTF-8")),
					"Password=" + URLEncoder.encode(password, "UTF-8"));
			String value = connection.getHeaderField("returnValue");
			if (!"0".equals(value) && !"15".equals(value))
				throw new IllegalArgumentException("login failed: returnValue " + value);
			ObjectInputStream in = new ObjectInputStream(connection.getInputStream());
			SessionSchema session = (SessionSchema) in.readObject();
			in.close();
			host.parameters.put("user", session.user);
			if (session.childUser != null)
				host.parameters.put("childUser", session.childUser);
			host.parameters.put("availableDays", "" + session.availableDays);
			host.parameters.put("locale", Locale.getDefault().toString());
		}
		MainFrame applet = new MainFrame();
		applet.setStub(host);
		JFrame window = new JFrame("EHome");
		window.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		window.getContentPane().add(applet);
		window.setSize(1000, 700);
		window.setVisible(true);
		applet.init();
		window.validate();
		applet.start();
		return applet;
	}

	public static void main(String[] args) throws Exception {
		start(args[0], new URL(args[1]), args.length > 2 ? args[2] : null, args.length > 3 ? args[3] : null);
	}

	public boolean isActive() {
		return true;
	}

	public URL getDocumentBase() {
		return codebase;
	}

	public URL getCodeBase() {
		return codebase;
	}

	public String getParameter(String name) {
		return parameters.get(name);
	}

	public AppletContext getAppletContext() {
		return null;
	}

	public void appletResize(int width, int height) {
	}
}
