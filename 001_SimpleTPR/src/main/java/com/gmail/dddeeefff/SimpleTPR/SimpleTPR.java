package com.gmail.dddeeefff.SimpleTPR;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class SimpleTPR extends JavaPlugin {
    Logger log;

    public void onEnable() {
        log = this.getLogger();
        log.info("SimpleTPR enabled");
    }

    public void onDisable() {
        log.info("SimpleTPR disabled");
    }

    /**
     * Returns true only when a player with exactly this name, ignoring case, is online right now.
     */
    private boolean checkPlayerIsOnline(String checkee) {
        Player other = Bukkit.getServer().getPlayerExact(checkee);
        if (other == null) {
            return false;
        }
        return true;
    }

    /**
     * An unknown key returns an empty string, which leaves the message in the default colour.
     */
    private String messageColour(String colour) {
        //Provide some "style"
        if (colour.equalsIgnoreCase("cNonPlayerError")) {
            return "" + ChatColor.GOLD;
        }
        else if (colour.equalsIgnoreCase("cUserError")) {
            return "" + ChatColor.GOLD;
        }
        else if (colour.equalsIgnoreCase("cPluginError")) {
            return "" + ChatColor.RED;
        }
        else if (colour.equalsIgnoreCase("cSucessfulExecutionFeedback")) {
            return "" + ChatColor.GREEN;
        }
        else if (colour.equalsIgnoreCase("cAdvice")) {
            return "" + ChatColor.AQUA;
        }
        return "";
    }

    /**
     * Keyed by the requesting player's name and mapped to the target's name. The timestamp map
     * below uses the same keys, so every put or remove must touch both maps together.
     */
    Map<String, String> requestFromTo = new HashMap<String, String>();
    Map<String, Long> requestFromTimestamp = new HashMap<String, Long>();

    /**
     * Scans every entry and returns the key of the first one whose value equals the given value,
     * or null if none does. The value must not be null. Finding the requester by target only gives
     * one answer because requestMake lets each target have a single pending request.
     */
    private static <T,E> T getKey(Map<T, E> map, E value) {
        for (Map.Entry<T, E> entry : map.entrySet()) {
            if (value.equals(entry.getValue())) {
                return entry.getKey();
            }
        }
        return null;
    }

    private Boolean requestMake(Player fromPlayer, String to) {
        if(!checkPlayerIsOnline(to)) {
            fromPlayer.sendMessage(messageColour("cUserError") + "\"" + to + "\" is not online, or doesn't exist. Check your spelling.");
            return true;
        }
        
        // getPlayerExact matches names regardless of case. getName gives the stored spelling, so
        // map keys stay consistent whatever case was typed.
        Player toPlayer = Bukkit.getServer().getPlayerExact(to);
        String toRealName = toPlayer.getName();
        if(!toPlayer.hasPermission("SimpleTPR.accept")) {
            fromPlayer.sendMessage(messageColour("cUserError") + "Sorry, " + toRealName + " does not have permission to accept teleport requests");
            return false;
        }
        
        String fromRealName = fromPlayer.getName();
        // Expiring first means a stale request cannot block the duplicate-target check below.
        requestExpireOld();
        if (toRealName.equalsIgnoreCase(fromRealName)) {
            fromPlayer.sendMessage(messageColour("cUserError") + "You tried to teleport to yourself. Moron.");
            return true;
        }

        // This check keeps each target to one pending request, so the reverse lookups in accept
        // and deny find a single requester.
        if (getKey(requestFromTo, toRealName) != null) { //There is already a request for toRealName
            fromPlayer.sendMessage(messageColour("cUserError") + toRealName + " already has a pending request.");
            fromPlayer.sendMessage(messageColour("cAdvice") + "When that request is accepted/denied or expires after one minute, you may place a request.");
            return true;
        } //The map is "from, to", so each "from" can only have one request at a time. It cannot be "to, from" instead, because
        //later requests to the same person would overwrite old ones.

        requestDelete(fromRealName, "from"); //Replace any earlier request from this player
        Date date = new Date();
        // Milliseconds since the epoch, the same unit requestExpireOld compares against.
        Long datetime = date.getTime();

        requestFromTo.put(fromRealName, toRealName);
        requestFromTimestamp.put(fromRealName, datetime);

        fromPlayer.sendMessage(messageColour("cSucessfulExecutionFeedback") + "teleport request sent."); 
        //Send an intelligent message depending on the destination player's permissions.
        if (toPlayer.hasPermission("SimpleTPR.accept") && !toPlayer.hasPermission("SimpleTPR.deny")) {
            toPlayer.sendMessage(messageColour("cAdvice") + fromRealName + " has requested to teleport to you. Use \"/tpr accept\" to accept the request.");
        }
        else if (!toPlayer.hasPermission("SimpleTPR.accept") && toPlayer.hasPermission("SimpleTPR.deny")) {
            toPlayer.sendMessage(messageColour("cAdvice") + fromRealName + " has requested to teleport to you. Use \"/tpr deny\" to deny the request.");
        }
        else {
            toPlayer.sendMessage(messageColour("cAdvice") + fromRealName + " has requested to teleport to you. Use \"/tpr accept\" to accept and \"/tpr deny\" to deny.");
        }
        return true;
    }

    private void requestExpireOld() {
        Iterator<String> it = requestFromTimestamp.keySet().iterator();
        while (it.hasNext()) {           
            String key = it.next();
            // Requests expire after 60000 ms, which is one minute. For example, a request stamped
            // at 100000 is removed by any check made at 160000 or later.
            if (requestFromTimestamp.get(key) <= (new Date().getTime() - 60000)) {
                //Remove through the iterator so the loop can go on
                requestFromTo.remove(key);
                it.remove();
            }
        }
    }

    /**
     * fromOrTo must be exactly "from" or "to". Any other string leaves both maps unchanged and
     * returns false.
     */
    private boolean requestDelete(String player, String fromOrTo) { //Delete a request based on its key or value
        String from = null;
        if (fromOrTo.equals("from")) {
            from = player;
        } 
        if (fromOrTo.equals("to")) {
            from = getKey(requestFromTo, player);
        }

        if (from != null) { //A request was deleted
            requestFromTo.remove(from); //Delete the request
            requestFromTimestamp.remove(from); //And the timestamp
            return true;
        }
        else { //A request from player with key or value "player" doesn't exist
            return false;
        }
    }

    private boolean requestAccept(String to) {
        requestExpireOld();
        Player toPlayer = Bukkit.getServer().getPlayerExact(to);
        if (getKey(requestFromTo, to) != null) { //Was actually a request
            String from = getKey(requestFromTo, to);
            Player fromPlayer = Bukkit.getServer().getPlayerExact(from);

            if (fromPlayer == null) { //Went offline since the request was made
                toPlayer.sendMessage(messageColour("cUserError") + from + " has gone offline since making the request.");
                // The stale request is cleared so it does not keep blocking new requests to this
                // target until it expires.
                requestDelete(from, "from");
                return false;
            }             

            // The requester is sent to where the target stands at the moment of acceptance, not
            // where the target stood when the request was made.
            fromPlayer.teleport(getTPData(to));
            toPlayer.sendMessage(messageColour("cSucessfulExecutionFeedback") + "Teleporting " + from + " to you now.");
            // Removes the request by its target, so the maps end up the same as if it had expired.
            requestDelete(to, "to"); //All successful processes must call this method to destruct their own request
            return true;
        }
        else { //Request may have been initiated but its since expired
            toPlayer.sendMessage(messageColour("cUserError") + "There was no request to accept. It may have expired.");
            return false;
        }
    }

    private boolean requestDeny(String to) {
        Player toPlayer = Bukkit.getServer().getPlayerExact(to);
        requestExpireOld();
        if (getKey(requestFromTo, to) != null) { //There is a request to deny
            // The requester is looked up before requestDelete runs, because the mapping is gone
            // once the request is deleted.
            Player fromPlayer = Bukkit.getServer().getPlayerExact(getKey(requestFromTo, to));
            if (requestDelete(to, "to")) { //Destruct the request and if it was successful and requestDelete returns true, do the following
                if (fromPlayer != null) {
                    fromPlayer.sendMessage(messageColour("cUserError") + "Your teleport request was denied.");
                }
                toPlayer.sendMessage(messageColour("cSucessfulExecutionFeedback") + "Teleport request denied.");
                return true;
            }
            else { //Something screwed up in the request maps
                toPlayer.sendMessage(messageColour("cPluginError") + "Error U1 - Please report this to an operator.");
                return false;
            }
        }

        else { //Request may have been initiated but its since expired
            toPlayer.sendMessage(messageColour("cUserError") + "There was no request to delete. It may have expired.");
            return false;
        }
    }

    //Only works while the player is online.
    private Location getTPData(String to) {
        return Bukkit.getServer().getPlayerExact(to).getLocation();
    }

    public boolean onCommand (CommandSender sender, Command cmd, String label, String[] args) {
        Player player = null;
        if (sender instanceof Player) {
            player = (Player) sender;
        }
        if (cmd.getName().equalsIgnoreCase("tpr")) {

            //First check the provided arguments to see exactly which TPR feature is required.
            if (args.length > 0) {
                //To, accept and deny all have at least one argument

                if (player == null) { //Console and other non-player senders can't teleport
                    sender.sendMessage(messageColour("cNonPlayerError") + "Only players can use this command.");
                    return true;
                }

                if (args[0].equalsIgnoreCase("to")) {
                    if (player.hasPermission("SimpleTPR.to")) {
                        if (args.length == 1) {
                            sender.sendMessage(messageColour("cUserError") + "You need to supply a name after what you just typed: /tpr to [player]");
                            return true;
                        }
                        else if (args.length != 2) {
                            sender.sendMessage(messageColour("cUserError") + "Don't provide surplus arugments. Use \"tpr to [player]\"");
                            return true;
                        } 
                        if (args.length == 2) { //Can't make this check out of bounds      
                            requestMake(player, args[1]); //Make the request regardless of whether the user has permission to accept request                  
                            return true;   //SimpleTPR used properly                        
                        }
                        else {
                            sender.sendMessage(messageColour("cUserError") + "Sorry, SimpleTPR does not understand. Use: /tpr to [player]");
                            return true;                        
                        }
                    }
                    else {
                        sender.sendMessage(messageColour("cUserError") + "You do not have permission to make teleport requests.");
                        return true;                      
                    }
                }

                else if (args[0].equalsIgnoreCase("accept")) {
                    if (player.hasPermission("SimpleTPR.accept")) {
                        String playerName = player.getName(); //Player's real name
                        // The return value is not used; requestAccept sends its own feedback to
                        // the player.
                        requestAccept(playerName);
                        return true;
                    }
                    else { //The user doesn't have permission for accept
                        sender.sendMessage(messageColour("cUserError") + "You do not have permission to accept TPR requests");
                        return true;
                    }
                }

                else if (args[0].equalsIgnoreCase("deny")) {
                    if (player.hasPermission("SimpleTPR.deny")) {
                        String playerName = player.getName(); //Player's real name
                        requestDeny(playerName);
                        return true;
                    }
                    else { //The user doesn't have permission for deny
                        sender.sendMessage(messageColour("cUserError") + "You do not have permission to deny TPR requests");
                        return true;
                    }
                }

            }
            //If there was no argument, or it is not to, accept or deny...
            sender.sendMessage(messageColour("cUserError") + "You're doing it wrong! Here are the commands:");
            // Returning false makes Bukkit also show the usage text registered for the command,
            // which follows this message.
            return false; 
        }
        else { return true; } //Was not a command from SimpleTPR
    }
}
