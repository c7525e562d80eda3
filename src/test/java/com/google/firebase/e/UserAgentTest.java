package com.google.firebase.e;

import com.google.firebase.components.e;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class UserAgentTest {
	@Test
	public void joinsNameVersionPairsAndAppendsTheRegistrysOwn() {
		e container = new e(new a("fire-core", "17.0.0"), new a("fire-analytics", "17.0.0"), "not a library");
		h publisher = (h) c.a().a(container);
		assertEquals("fire-core/17.0.0 fire-analytics/17.0.0", publisher.a());
		f own = new a("kotlin", "1.3.0");
		d.b().a().add(own);
		try {
			assertEquals("fire-core/17.0.0 fire-analytics/17.0.0 kotlin/1.3.0", publisher.a());
		} finally {
			d.b().a().remove(own);
		}
	}
}
