/*
 * Checks that the user-agent publisher from a component runtime joins each library's name and
 * version as name/version, space-separated, and appends versions registered later with the global
 * registrar.
 */
package com.google.firebase.platforminfo;

import com.google.firebase.components.ComponentRuntime;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import static org.junit.Assert.assertEquals;

public class UserAgentTest {
	@Test
	public void joinsNameVersionPairsAndAppendsTheRegistrysOwn() {
		ComponentRuntime runtime = new ComponentRuntime(Runnable::run, Collections.emptyList(),
				LibraryVersionComponent.create("fire-core", "17.0.0"),
				LibraryVersionComponent.create("fire-analytics", "17.0.0"), DefaultUserAgentPublisher.component());
		UserAgentPublisher publisher = runtime.get(UserAgentPublisher.class);
		String joined = publisher.getUserAgent();
		// Compared as sets, so the test does not depend on the order of the two entries.
		assertEquals(new HashSet<>(Arrays.asList("fire-core/17.0.0", "fire-analytics/17.0.0")),
				new HashSet<>(Arrays.asList(joined.split(" "))));
		GlobalLibraryVersionRegistrar.getInstance().registerVersion("kotlin", "1.3.0");
		// Calling getUserAgent again on the same publisher must include the later registration.
		assertEquals(joined + " kotlin/1.3.0", publisher.getUserAgent());
	}
}
