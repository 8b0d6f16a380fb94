package com.obvelin.jira;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class that must be kept whole by build-time shrinking, because it is only reached
 * by reflection (e.g. JAXB).
 */
@Retention(RetentionPolicy.CLASS)
@Target(ElementType.TYPE)
public @interface BuildKeep {
}
