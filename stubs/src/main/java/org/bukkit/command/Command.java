// Stand-in for the server's API, not the real thing: a command that plugin.yml registers.
package org.bukkit.command;

public class Command {
    private final String name;

    public Command(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
