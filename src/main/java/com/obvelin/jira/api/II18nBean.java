/*
 * Text lookup by key, with or without arguments, plus the locale and key listing by prefix.
 */
package com.obvelin.jira.api;

import java.util.Locale;
import java.util.Set;

public interface II18nBean {
	Locale getLocale();

	String getText(String key);

	String getText(String key, String... args);

	Set<String> getKeysForPrefix(String prefix);
}
