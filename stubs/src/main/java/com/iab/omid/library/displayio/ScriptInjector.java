// Stand-in for the Open Measurement SDK (not served by any registry): only the members the OM wrapper calls.
package com.iab.omid.library.displayio;

public final class ScriptInjector {

    public static String injectScriptContentIntoHtml(String script, String html) {
        if (script == null || script.isEmpty()) {
            return html;
        }
        return "<script type=\"text/javascript\">" + script + "</script>" + html;
    }
}
