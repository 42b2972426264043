// Stand-in for the server's API, not the real thing.
package org.bukkit;

import org.bukkit.entity.Player;

public interface Server {
    /** The online player whose name equals the given one, ignoring case, or null. */
    Player getPlayerExact(String name);
}
