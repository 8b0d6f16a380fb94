package com.obvelin.jira.interceptor;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;

import com.obvelin.stubjira.StubJira;

/**
 * The set-up of the tests that run on an installed add-on: per test class the add-on and a
 * stand-in Jira start and the add-on is installed, then uninstalled and both stopped; after each
 * test the thread is unbound, as the filters do at the end of a request.
 */
public abstract class InstalledAddonTestBase {

	protected static StubJira jira;

	@BeforeClass
	public static void install() throws Exception {
		jira = WebHookServletTest.installAddon();
	}

	@AfterClass
	public static void uninstall() throws Exception {
		WebHookServletTest.uninstallAddon();
	}

	@After
	public void disconnect() {
		WebHookServletTest.unbind();
	}
}
