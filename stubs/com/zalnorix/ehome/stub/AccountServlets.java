package com.zalnorix.ehome.stub;

import org.eclipse.jetty.servlet.ServletContextHandler;

/**
 * Part of the stand-in for the ehome server (see EHomeServer): register, password, profile and
 * client upgrade.
 */
class AccountServlets {

	static void register(ServletContextHandler context) {
	}
}
