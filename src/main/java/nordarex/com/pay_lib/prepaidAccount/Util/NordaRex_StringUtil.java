package nordarex.com.pay_lib.prepaidAccount.Util;

import java.util.regex.Matcher;

import nordarex.com.pay_lib.NordaRex_Lib4all;

public class NordaRex_StringUtil {
    private static final String REPLACE_REGEX = "#FRIENDLY_NAME#";

    /**
     * Every occurrence of the marker is replaced; '#' has no special meaning in a regex.
     */
    public static String replaceFriendlyNameInString(String text) {
        String friendlyName = NordaRex_Lib4all.getInstance().getBalanceTypeFriendlyName();
        // The friendly name is inserted literally, even if it contains '$' or '\'
        return text.replaceAll(REPLACE_REGEX, Matcher.quoteReplacement(friendlyName));
    }
}
