/*
 * Replays the calls file through one Host in a single test and prints a transcript. Callbacks from
 * startup come first, then each call with its callbacks in file order, then the callbacks sent
 * during teardown.
 */
package org.cocos2dx.lua;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.cocos2dx.lib.ShadowCocos2dxNative;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: plays the Lua script's part against AppActivity. Each line of the calls file
 * (-Dcalls, default example/calls.txt) is "funcName {json}"; it prints "> " and the line, "= "
 * and the return, then "< channel json" for each callback the engine received since.
 */
@RunWith(RobolectricTestRunner.class)
public class ScriptExample {
	@Test
	public void run() throws Exception {
		Host host = new Host(true);
		// Set before this settle, so that screens opened while the activity was created, which the
		// constructor's settle left unanswered, are cancelled now.
		host.backOutOfScreens = true;
		host.settle();
		printCallbacks();
		for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "example/calls.txt")), StandardCharsets.UTF_8)) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			int space = line.indexOf(' ');
			String funcName = space < 0 ? line : line.substring(0, space);
			// With no space, args stays null; otherwise args is everything after the first space,
			// trimmed.
			String args = space < 0 ? null : line.substring(space + 1).trim();
			System.out.println("> " + line);
			System.out.println("= " + host.call(funcName, args));
			printCallbacks();
		}
		System.out.println("> (activity destroyed)");
		host.destroy();
		printCallbacks();
	}

	private static void printCallbacks() {
		for (String[] call : ShadowCocos2dxNative.takeCalls()) {
			System.out.println("< " + call[0] + " " + call[1]);
		}
	}
}
