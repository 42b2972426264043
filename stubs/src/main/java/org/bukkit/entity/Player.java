// Stand-in for the server's API, not the real thing: an online player.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.command.CommandSender;

public interface Player extends CommandSender {
    String getName();

    boolean hasPermission(String permission);

    Location getLocation();

    boolean teleport(Location location);
}
