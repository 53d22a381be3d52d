// Stand-in for the Paper API: who runs a command, a player or the console.
package org.bukkit.command;

public interface CommandSender {
    boolean hasPermission(String permission);
    void sendMessage(String message);
}
