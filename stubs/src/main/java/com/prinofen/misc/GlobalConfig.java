/*
 * Stand-in for the comm library's GlobalConfig (outside code that no registry serves):
 * only the members that RAE calls.
 */
package com.prinofen.misc;

import java.util.Locale;

/** Holds the language that the applet was started with */
public class GlobalConfig
{
	private static Locale locale = Locale.getDefault();

	/** Sets the language by its code ("fr", "en"...); null or empty means the default locale */
	public static void setLanguage(String language)
	{
		locale = (language == null || language.isEmpty()) ? Locale.getDefault()
				: new Locale(language);
	}

	public static Locale getLocale()
	{
		return locale;
	}
}
