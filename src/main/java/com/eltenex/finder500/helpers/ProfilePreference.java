/*
 * Runtime retention keeps the key readable by reflection while the app runs, and the target limits
 * the annotation to methods.
 */
package com.eltenex.finder500.helpers;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a PreferenceHelper getter with the preference key it reads.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ProfilePreference {
    String name();
}
