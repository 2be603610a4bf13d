/*
 * Serves localized text from a resource bundle that init loads for a locale. Until init runs,
 * every lookup returns a fixed placeholder instead of throwing.
 */
package com.prinofen.rae;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

///////////////////////////////////////////////////////////////////////////
// RaeStrings holds and retrieve strings resources for JavaVM
// Usage:
//      String usageMsg = RaeStrings.getString("IDS_USAGE");
///////////////////////////////////////////////////////////////////////////
class RaeStrings
{

	// String Table
    private static final String NOTLOADED = "<string resources not loaded>";
    /**
     * Stays null until init is called, which is why both getters test it first.
     */
    private static ResourceBundle strings = null;

	static final synchronized void init(Locale locale)
    {
    	strings = ResourceBundle.getBundle("com.prinofen.rae.res.RaeStrBundle", locale);
    }

    static final String getString(String key)
    {
        try
        {
            return ( strings != null ? strings.getString(key) : NOTLOADED );
        }
        catch(MissingResourceException e)
        {
            // An unknown key comes back wrapped, e.g. NUMBER_ERROR_MAX gives "<NUMBER_ERROR_MAX>".
            return ("<" + key + ">");
        }
    }
    
    static final String getFormattedString(String key, Object msgs[])
    {
        try
        {
            // The msgs values fill the {0}, {1}… placeholders of the looked-up pattern.
            return (strings != null ? MessageFormat.format( strings.getString(key), msgs) : NOTLOADED );
        }
        catch(MissingResourceException e)
        {
            return ("<" + key + ">");
        }
    }
}
