/*
 * Tests SimpleTPR's /tpr commands with players who join without any permission words, so
 * hasPermission is false for every player. Even so, these tests expect requests, accepts and
 * denies to succeed. Each test feeds typed lines to a StandInServer loaded from target/classes and
 * compares what it printed. Some tests also check the requestFromTo and requestFromTimestamp maps.
 * Expiry is reached by pushing stored timestamps back 60000 ms.
 */
package com.gmail.dddeeefff.SimpleTPR;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stubs.StandInServer;

/** Drives the plug-in as the stand-in server loads it from this part's plugin.yml. */
class SimpleTPRTest {
	/**
	 * Expected output for a bare or unknown /tpr: one "[alice]" line per message, with the gold
	 * code §6 only on the first.
	 */
	private static final String USAGE = "[alice] §6You're doing it wrong! Here are the commands:\n"
			+ "[alice] /tpr to [player] - ask to teleport to that player\n"
			+ "[alice] /tpr accept - accept the request made to you\n"
			+ "[alice] /tpr deny - deny the request made to you\n";

	/**
	 * The buffer receives both player messages and log records through the autoflushing UTF-8
	 * PrintStream, which keeps the section sign intact.
	 */
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private StandInServer server;
	private SimpleTPR plugin;

	@BeforeEach
	void start() throws Exception {
		// The constructor enables the plug-in, so the enable log is already in out before any test
		// body runs.
		server = new StandInServer(new File("target/classes"), new PrintStream(out, true, UTF_8));
		plugin = (SimpleTPR) server.plugin;
		// No words follow the coordinates, so alice gets an empty permission list.
		server.handle("join alice 0 64 0");
		server.handle("join bob 10 64 -5");
	}

	/** Types the lines and returns what the server printed for them. */
	private String type(String... lines) {
		// Reset discards the enable log and earlier output, so only these lines' output is
		// returned.
		out.reset();
		for (String line : lines) {
			server.handle(line);
		}
		return out.toString(UTF_8);
	}

	@Test
	void enableAndDisableAreLogged() {
		// Joins print nothing, so before any reset the buffer holds exactly the enable log.
		assertEquals("INFO: SimpleTPR enabled\n", out.toString(UTF_8));
		out.reset();
		server.stop();
		assertEquals("INFO: SimpleTPR disabled\n", out.toString(UTF_8));
	}

	@Test
	void requestToTellsBoth() {
		// In this notice the commands appear without quotes around them.
		assertEquals("[alice] §ateleport request sent.\n"
				+ "[bob] §balice has requested to teleport to you. Use /tpr accept to accept and /tpr deny to deny.\n",
				type("alice /tpr to bob"));
		assertEquals(Map.of("alice", "bob"), plugin.requestFromTo);
	}

	@Test
	void acceptTeleportsRequesterToTarget() {
		type("alice /tpr to bob");
		// The teleport line comes from the player's teleport, printing bob's coordinates as whole
		// numbers.
		assertEquals("alice teleported to 10 64 -5\n[bob] §aTeleporting alice to you now.\n", type("bob /tpr accept"));
		assertEquals(Map.of(), plugin.requestFromTo);
		assertEquals(Map.of(), plugin.requestFromTimestamp);
	}

	@Test
	void denyTellsBothAndDropsRequest() {
		type("alice /tpr to bob");
		assertEquals("[alice] §6Your teleport request was denied.\n[bob] §aTeleport request denied.\n", type("bob /tpr deny"));
		assertEquals(Map.of(), plugin.requestFromTo);
		assertEquals(Map.of(), plugin.requestFromTimestamp);
	}

	@Test
	void wrongTprShowsUsage() {
		assertEquals(USAGE, type("alice /tpr"));
		assertEquals(USAGE, type("alice /tpr jump"));
	}

	@Test
	void requestExpiresAfterOneMinute() {
		type("alice /tpr to bob", "join carol 1 2 3");
		// Backdating by 60000 ms makes alice's request count as expired, so carol can then ask
		// bob, leaving only carol's entry.
		plugin.requestFromTimestamp.put("alice", plugin.requestFromTimestamp.get("alice") - 60000);
		type("carol /tpr to bob");
		assertEquals(Map.of("carol", "bob"), plugin.requestFromTo);
		// Once carol's request is also a minute old, accept finds nothing, and both maps are
		// emptied.
		plugin.requestFromTimestamp.put("carol", plugin.requestFromTimestamp.get("carol") - 60000);
		assertEquals("[bob] §6There was no request to accept. It may have expired.\n", type("bob /tpr accept"));
		assertEquals(Map.of(), plugin.requestFromTo);
		assertEquals(Map.of(), plugin.requestFromTimestamp);
	}

	@Test
	void requestErrors() {
		// The missing name appears here without quotation marks.
		assertEquals("[alice] §6carol is not online, or doesn't exist. Check your spelling.\n", type("alice /tpr to carol"));
		assertEquals("[alice] §6You tried to teleport to yourself. Moron.\n", type("alice /tpr to alice"));
		assertEquals("[alice] §6You need to supply a name after what you just typed: /tpr to [player]\n", type("alice /tpr to"));
		assertEquals("[alice] §6Don't provide surplus arugments. Use \"tpr to [player]\"\n", type("alice /tpr to bob now"));
		// The console is not a Player, so the request is refused before anything is stored.
		assertEquals("[console] §6Only players can use this command.\n", type("console /tpr to bob"));
		assertEquals(Map.of(), plugin.requestFromTo);

		// Lookup ignores case, so "BOB" resolves and the stored target is "bob".
		type("join carol 1 2 3", "alice /tpr to BOB");
		assertEquals(Map.of("alice", "bob"), plugin.requestFromTo);
		assertEquals("[carol] §6bob already has a pending request.\n"
				+ "[carol] §bWhen that request is accepted/denied or expires after one minute, you may place a request.\n",
				type("carol /tpr to bob"));
		// A new request from alice overwrites her earlier entry in both maps.
		type("alice /tpr to carol");
		assertEquals(Map.of("alice", "carol"), plugin.requestFromTo);
		assertEquals(Map.of("alice", plugin.requestFromTimestamp.get("alice")), plugin.requestFromTimestamp);
	}

	@Test
	void acceptAndDenyErrors() {
		assertEquals("[bob] §6There was no request to accept. It may have expired.\n", type("bob /tpr accept"));
		assertEquals("[bob] §6There was no request to delete. It may have expired.\n", type("bob /tpr deny"));
		// Both accept and deny from the console are refused with the same line.
		assertEquals("[console] §6Only players can use this command.\n"
				+ "[console] §6Only players can use this command.\n", type("console /tpr accept", "console /tpr deny"));
		// After alice quits she can no longer be found, so bob's accept reports that she went
		// offline, and the request is cleared.
		type("alice /tpr to bob", "quit alice");
		assertEquals("[bob] §6alice has gone offline since making the request.\n", type("bob /tpr accept"));
		assertEquals(Map.of(), plugin.requestFromTo);
		assertEquals(Map.of(), plugin.requestFromTimestamp);
	}
}
