package com.zebra.bluetoothconnector;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Class for helping process SGD commands by parsing and converting them.
 */

public class SGDRegexer {

    /**
     * Matches `! U1 getvar "name"` with exactly one whitespace after getvar. Group 2 is the text
     * between the quotes; the greedy `.+` runs to the last quote.
     */
    final static private String SGD_GETVAR_PATTERN = "(! U1 getvar\\s)\\\"(.+)\\\"";

    /**
     * Parses an SGD getvar command and returns the getvar name.
     * @param getvarCmd The getvar command to parse
     * @return The getvar name, or null if there is no match for SGD_GETVAR_PATTERN
     */
    static public String getSgdGetvarName(final String getvarCmd) {
        final Pattern pattern = Pattern.compile(SGD_GETVAR_PATTERN);
        final Matcher matcher = pattern.matcher(getvarCmd);
        // find() allows the command anywhere in the input, so leading or trailing text does not
        // prevent a match.
        if (matcher.find()) {
            return matcher.group(2);
        }
        return null;
    }

    /**
     * Converts an SGD getvar to JSON format
     * @param getvarCmd The SGD getvar command to convert
     * @return JSON version of the Get variable command
     */
    static public String convertGetvarToJson(final String getvarCmd) {
        final String getvarName = getSgdGetvarName(getvarCmd);
        if (getvarName != null) {
            // For `! U1 getvar "abc"` this yields `{}{"abc":null}`.
            return "{}{\"" + getvarName + "\":null}";
        }
        return null;
    }
}
