// Stand-in for the server's API, not the real thing: the colours the plug-in uses.
package org.bukkit;

public enum ChatColor {
    GOLD('6'), RED('c'), GREEN('a'), AQUA('b');

    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    /** The section sign followed by the colour's code, as it is put in front of a message. */
    @Override
    public String toString() {
        return "\u00A7" + code;
    }
}
