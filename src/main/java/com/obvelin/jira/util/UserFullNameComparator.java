/*
 * Orders users for sorting: nulls come first, then users by display name ignoring case, and
 * case-sensitive user names break ties.
 */
package com.obvelin.jira.util;

import com.obvelin.jira.api.IUserBean;

import java.util.Comparator;

public class UserFullNameComparator implements Comparator<IUserBean> {

	/**
	 * Sort users by display name, then by user name
	 * 
	 */
	@Override
	public int compare(IUserBean user1, IUserBean user2) {

		if (user1 == null && user2 == null){
			return 0;
		}
		if (user1 == null) {
			return -1;
		}
		if (user2 == null){
			return 1;
		}
		String name2 = user2.getDisplayName("");
		String name1 = user1.getDisplayName("");
		int res = name1.compareToIgnoreCase(name2);
		// Equal display names, such as "Ann" and "ann", are ordered by their user names instead.
		if (res == 0) {
			return user1.getName("").compareTo(user2.getName(""));
		}
		return res;

	}

}
