/*
 * Base for the JAXB-mapped model classes, bound field by field, with a package-private helper that
 * returns a Calendar set to the current moment.
 */
package com.obvelin.jira.model;

import java.util.Calendar;
import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class Item {
	public Item() {
	}

	Calendar getToday() {
		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date());
		return cal;
	}
}
