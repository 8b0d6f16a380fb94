/*
 * Loads the GanttChart resource bundle for one locale and serves text from it: plain lookups,
 * lookups filled in with MessageFormat, and lists of keys sharing a prefix. A missing key or a
 * formatting failure gives an empty string instead of an exception.
 */
package com.obvelin.jira.ondemand.rest;

import com.obvelin.jira.api.II18nBean;

import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Set;

public class I18nBeanOndemandAdapter implements II18nBean {

	private final String baseName = "com.obvelin.jira.plugins.GanttChart";

	private Locale locale;
	private ResourceBundle bundle;

	public I18nBeanOndemandAdapter(Locale locale) {
		this.locale = locale;
		// ResourceBundle.getBundle throws MissingResourceException when no bundle matches the base
		// name, so construction fails rather than producing an empty adapter.
		this.bundle = ResourceBundle.getBundle(baseName, locale);
	}

	public Locale getLocale() {
		return locale;
	}

	public String getText(String key) {
		try {
			return bundle.getString(key);
		} catch (Exception e) {
			return "";
		}
	}

	public String getText(String key, String... args) {
		try {
			String pattern = getText(key);
			if (pattern == null)
				return "";
			// MessageFormat replaces {0}, {1} and so on with args in order, and a single
			// apostrophe in the pattern starts quoted text.
			return MessageFormat.format(pattern, args);
		} catch (Exception e) {
			return "";
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.obvelin.jira.api.II18nBean#getKeysForPrefix(java.lang.String)
	 */
	public Set<String> getKeysForPrefix(String prefix) {

		Set<String> resultKeys = new HashSet<String>();

		// The bundle's keys include those inherited from its parent bundles.
		Enumeration<String> keys = bundle.getKeys();

		if (keys == null || !keys.hasMoreElements())
			return resultKeys;

		while (keys.hasMoreElements()) {

			String nextElement = keys.nextElement();

			// An empty prefix matches every key.
			if (nextElement.startsWith(prefix)) {

				resultKeys.add(nextElement);
			}
		}

		return resultKeys;
	}

	/**
	 * Prints one dependency message for the default locale, filled with two issue names.
	 */
	public static void main(String[] args) {
		I18nBeanOndemandAdapter instance = new I18nBeanOndemandAdapter(
				Locale.getDefault());
		System.out.println(instance.getText("gantt.indicator.dependencySS",
				"issue_1", "issue_0"));
	}
}
