package io.arenadata.adbm.common.utils;

import lombok.experimental.UtilityClass;

@UtilityClass
public class Utils {

    /**
     * A stanza is named prefix + segment id + "-" + timeline id, for example "seg-1-3" for the
     * coordinator (segment -1) on timeline 3.
     */
    public static int getTimelineIdFromStanza(String stanzaName) {
        return Integer.parseInt(stanzaName.substring(stanzaName.lastIndexOf('-') + 1));
    }

    public static int getSegmentIdFromStanza(String prefix, String stanzaName) {
        return Integer.parseInt(stanzaName.substring(prefix.length(), stanzaName.lastIndexOf('-')));
    }

    public static String getShortName(String hostname) {
        int dot = hostname.indexOf('.');
        return dot < 0 ? hostname : hostname.substring(0, dot);
    }

    /**
     * Wraps the value in single quotes so the shell takes it as one literal word; each embedded '
     * becomes '\'' (close, escaped quote, reopen). For example, a'b becomes 'a'\''b'.
     */
    public static String shellQuote(String value) {
        return "'" + value.replace("'", "'\\''") + "'";
    }
}
