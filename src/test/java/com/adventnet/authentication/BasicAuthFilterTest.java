package com.adventnet.authentication;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.servicedesk.WebAppTest;

import org.junit.jupiter.api.Test;

class BasicAuthFilterTest extends WebAppTest {

	@Test
	void refusesMissingOrWrongCredentialsAndLetsKnownUsersIn() throws Exception {
		assertEquals(401, call("GET", "/jsp/AuthError.jsp", null, null).statusCode());
		assertEquals(401, call("GET", "/jsp/AuthError.jsp", "nobody", null).statusCode());
		var ok = call("GET", "/jsp/AuthError.jsp", "admin", null);
		assertEquals(200, ok.statusCode());
		assertTrue(ok.body().contains("not allowed to reach this account"));
	}
}
