/*
 * Gives the tool's texts by key from one resource bundle, loaded when the class initialises, and
 * fills the numbered placeholders in them from arguments.
 */
package com.ibm.rational.datacollection.wrapper.resource;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The tool's user-facing text, read from messages.properties beside this class.
 */
public class Messages {

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle
			.getBundle("com.ibm.rational.datacollection.wrapper.resource.messages");

	private Messages() {
	}

	/**
	 * A key that the bundle lacks comes back as "!key!" rather than throwing.
	 */
	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}

	public static String format(String key, Object... args) {
		// MessageFormat reads a single quote as an escape, so a text used here needs '' for a
		// literal apostrophe.
		return MessageFormat.format(getString(key), args);
	}
}
