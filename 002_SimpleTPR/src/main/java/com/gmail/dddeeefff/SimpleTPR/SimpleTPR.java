/*
 * Runs a Bukkit plugin for the tpr command, where a player asks to teleport to another player and
 * that player accepts or denies. Pending requests live in two maps keyed by the requester's name:
 * one holds the target's name and the other holds when the request was made, in milliseconds.
 * onCommand sends each subcommand to requestMake, requestAccept or requestDeny. Each of these
 * first drops requests older than a minute, then finds the requester for a target by scanning the
 * first map's values.
 */
package com.gmail.dddeeefff.SimpleTPR;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class SimpleTPR extends JavaPlugin {

	/**
	 * Set in onEnable, so onDisable relies on onEnable having run first.
	 */
	Logger log;

	public void onEnable() {
		log = getLogger();
		log.info("SimpleTPR enabled");
	}

	public void onDisable() {
		log.info("SimpleTPR disabled");
	}

	private boolean checkPlayerIsOnline(String checkee) {
		Player other = getServer().getPlayerExact(checkee);
		if (other == null) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Matches the category name case-insensitively and returns its chat colour as a prefix; an
	 * unknown name gives an empty prefix, so the message shows uncoloured.
	 */
	private String messageColour(String colour) {
		if (colour.equalsIgnoreCase("cNonPlayerError")) {
			return "" + ChatColor.GOLD;
		} else if (colour.equalsIgnoreCase("cUserError")) {
			return "" + ChatColor.GOLD;
		} else if (colour.equalsIgnoreCase("cPluginError")) {
			return "" + ChatColor.RED;
		} else if (colour.equalsIgnoreCase("cSucessfulExecutionFeedback")) {
			return "" + ChatColor.GREEN;
		} else if (colour.equalsIgnoreCase("cAdvice")) {
			return "" + ChatColor.AQUA;
		} else {
			return "";
		}
	}

	/**
	 * requestMake and requestDelete add and remove entries in both maps together, keyed by the
	 * same requester name.
	 */
	Map<String, String> requestFromTo = new HashMap<String, String>();
	Map<String, Long> requestFromTimestamp = new HashMap<String, Long>();

	/**
	 * Scans every entry and returns the first key whose value matches, or null if none does. The
	 * order of a HashMap is unspecified, and a null value would throw here.
	 */
	private static <T, E> T getKey(Map<T, E> map, E value) {
		for (Map.Entry<T, E> entry : map.entrySet()) {
			if (value.equals(entry.getValue())) {
				return entry.getKey();
			}
		}
		return null;
	}

	/**
	 * Always returns true; the outcome reaches the player only through chat messages.
	 */
	private Boolean requestMake(Player fromPlayer, String to) {
		String fromRealName = fromPlayer.getName();
		if (!checkPlayerIsOnline(to)) {
			fromPlayer.sendMessage(messageColour("cUserError") + to
					+ " is not online, or doesn't exist. Check your spelling.");
			return true;
		}
		Player toPlayer = getServer().getPlayerExact(to);
		// Uses the names from the Player objects, so the map keys match the getName calls made
		// later in accept and deny.
		String toRealName = toPlayer.getName();

		// Expiring before the duplicate check keeps a stale request from blocking a new one to the
		// same target.
		requestExpireOld();

		if (toRealName.equalsIgnoreCase(fromRealName)) {
			fromPlayer.sendMessage(messageColour("cUserError")
					+ "You tried to teleport to yourself. Moron.");
			return true;
		}
		// getKey finds only one requester per target, so each target is limited to a single
		// pending request.
		if (getKey(requestFromTo, toRealName) != null) {
			fromPlayer
					.sendMessage(messageColour("cUserError") + toRealName
							+ " already has a pending request.");
			fromPlayer
					.sendMessage(messageColour("cAdvice")
							+ "When that request is accepted/denied or expires after one minute, you may place a request.");
			return true;
		}

		// A player may only have one outstanding request; replace any earlier one.
		requestDelete(fromRealName, "from");
		Date date = new Date();
		Long datetime = date.getTime();
		requestFromTo.put(fromRealName, toRealName);
		requestFromTimestamp.put(fromRealName, datetime);
		fromPlayer.sendMessage(messageColour("cSucessfulExecutionFeedback")
				+ "teleport request sent.");
		toPlayer.sendMessage(messageColour("cAdvice")
				+ fromRealName
				+ " has requested to teleport to you. "
				+ "Use /tpr accept to accept and /tpr deny to deny.");
		return true;
	}

	private void requestExpireOld() {
		// Iterates over a copy of the keys, because requestDelete removes entries from the map
		// during the loop.
		for (String key : new ArrayList<String>(requestFromTimestamp.keySet())) {
			// Example: a request stamped at 1,000,000 ms counts as expired once the current time
			// reaches 1,060,000 ms.
			if (requestFromTimestamp.get(key) <= new Date().getTime() - 60000) {
				requestDelete(key, "from");
			}
		}
	}

	/**
	 * "from" deletes by the requester's name, and "to" first looks up the requester for that
	 * target. Any other string, or a target with no request, deletes nothing and returns false.
	 */
	private boolean requestDelete(String player, String fromOrTo) {
		String from = null;
		if (fromOrTo.equals("from")) {
			from = player;
		}
		if (fromOrTo.equals("to")) {
			from = getKey(requestFromTo, player);
		}
		if (from != null) {
			requestFromTo.remove(from);
			requestFromTimestamp.remove(from);
			return true;
		} else {
			return false;
		}
	}

	private boolean requestAccept(String to) {
		requestExpireOld();
		Player toPlayer = getServer().getPlayerExact(to);
		if (getKey(requestFromTo, to) != null) {
			String from = getKey(requestFromTo, to);
			Player fromPlayer = getServer().getPlayerExact(from);
			// If the requester has gone offline, the request is dropped and nobody is teleported.
			if (fromPlayer == null) {
				toPlayer.sendMessage(messageColour("cUserError")
						+ from + " has gone offline since making the request.");
				requestDelete(from, "from");
				return false;
			}
			// The destination is the target's location at the moment of acceptance, not when the
			// request was made.
			fromPlayer.teleport(getTPData(to));
			toPlayer.sendMessage(messageColour("cSucessfulExecutionFeedback")
					+ "Teleporting " + from + " to you now.");
			requestDelete(to, "to");
			return true;
		} else {
			toPlayer.sendMessage(messageColour("cUserError")
					+ "There was no request to accept. It may have expired.");
			return false;
		}

	}

	private boolean requestDeny(String to) {
		Player toPlayer = getServer().getPlayerExact(to);
		requestExpireOld();
		if (getKey(requestFromTo, to) != null) {
			// The requester is looked up before requestDelete, because deleting removes the
			// mapping that names them.
			Player fromPlayer = getServer().getPlayerExact(getKey(requestFromTo, to));
			if (requestDelete(to, "to")) {
				if (fromPlayer != null) {
					fromPlayer.sendMessage(messageColour("cUserError")
							+ "Your teleport request was denied.");
				}
				toPlayer.sendMessage(messageColour("cSucessfulExecutionFeedback") + "Teleport request denied.");
			} else {
				toPlayer.sendMessage(messageColour("cPluginError") + "Error U1 - Please report this to an operator.");
				return false;
			}
			return true;
		} else {
			toPlayer.sendMessage(messageColour("cUserError")
					+ "There was no request to delete. It may have expired.");
			return false;
		}
	}

	private Location getTPData(String to) {
		return getServer().getPlayerExact(to).getLocation();
	}

	/**
	 * Calls with no arguments or an unknown subcommand fall through to the message below and
	 * return false, which makes Bukkit show the command's usage. Commands other than tpr return
	 * true untouched.
	 */
	public boolean onCommand(CommandSender sender, Command cmd, String label,
			String[] args) {
		Player player = null;
		if (sender instanceof Player) {
			player = (Player) sender;
		}
		if (cmd.getName().equalsIgnoreCase("tpr")) {
			if (args.length > 0) {
				// Subcommands need a Player because requests are keyed by player names and end in
				// a teleport.
				if (player == null) {
					sender.sendMessage(messageColour("cNonPlayerError")
							+ "Only players can use this command.");
					return true;
				}
				if (args[0].equalsIgnoreCase("to")) {
					if (args.length == 1) {
						sender.sendMessage(messageColour("cUserError")
								+ "You need to supply a name after what you just typed: /tpr to [player]");
						return true;
					}
					if (args.length != 2) {
						sender.sendMessage(messageColour("cUserError")
								+ "Don't provide surplus arugments. Use \"tpr to [player]\"");
						return true;
					}
					if (args.length == 2) {
						requestMake(player, args[1]);
						return true;
					} else {
						sender.sendMessage(messageColour("cUserError")
								+ "Sorry, SimpleTPR does not understand. Use: /tpr to [player]");
						return true;
					}
				}
				if (args[0].equalsIgnoreCase("accept")) {
					String playerName = player.getName();
					requestAccept(playerName);
					return true;
				}
				if (args[0].equalsIgnoreCase("deny")) {
					String playerName = player.getName();
					requestDeny(playerName);
					return true;
				}
			}
			sender.sendMessage(messageColour("cUserError")
					+ "You're doing it wrong! Here are the commands:");
			return false;
		}

		return true;
	}
}
