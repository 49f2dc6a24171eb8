/*
 * Tests the ThreadLocalFilter's account checks and its per-request MSPThreadLocal map through the
 * in-process webapp. Probe servlets, mapped under /probe behind the filter, report the map and two
 * session attributes as JSON while the request runs. Posts to AccountServlet check the refusals.
 * One test calls the filter directly with proxy request objects to show that the map is gone
 * afterwards. All tests share one server, database and JVM.
 */
package com.adventnet.servicedesk.filter;

import static org.junit.jupiter.api.Assertions.*;

import com.adventnet.mspdesk.util.*;
import com.adventnet.persistence.*;
import com.adventnet.servicedesk.WebAppTest;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;

import java.lang.reflect.Proxy;
import java.util.*;
import java.util.function.BiFunction;

import javax.servlet.DispatcherType;
import javax.servlet.http.*;

import org.eclipse.jetty.servlet.*;
import org.json.JSONObject;
import org.junit.jupiter.api.*;

class ThreadLocalFilterTest extends WebAppTest {
	/**
	 * Tests check that the body contains this text, because it appears inside a larger response.
	 */
	static final String REFUSED = "not allowed to reach this account";

	/** Test-only servlet: shows the per-request map (the filter's keys) and the session while the request runs. */
	static class Probe extends HttpServlet {
		protected void service(HttpServletRequest req, HttpServletResponse res) throws java.io.IOException {
			// Copies the map so entries can be removed without touching the live per-request map.
			Map map = new HashMap(MSPThreadLocal.get());
			// Replaces the three object-valued entries with one boolean. It is true only if 15 is
			// this very request, 17 is an SDRequestWrapper and 12 is set.
			map.put("request", map.remove("15") == req && map.remove("17") instanceof SDRequestWrapper && map.remove("12") != null);
			map.put("persistent", req.getSession().getAttribute("persistentAccountId"));
			map.put("accountID", req.getSession().getAttribute("accountID"));
			res.getWriter().print(new JSONObject(map));
		}
	}

	/**
	 * Runs once before all tests and adds probes at two paths, so tests can compare the
	 * AccountServlet path with another servlet path.
	 */
	@BeforeAll
	static void addProbe() throws Exception {
		ServletHandler handler = webapp().getServletHandler();
		handler.addServletWithMapping(new ServletHolder(new Probe()), "/probe/AccountServlet");
		handler.addServletWithMapping(new ServletHolder(new Probe()), "/probe/OtherServlet");
	}

	static String acc(String user, String... pairs) throws Exception {
		return call("POST", "/servlets/AccountServlet", user, form(pairs)).body();
	}

	static String get(String user, String path) throws Exception {
		return call("GET", path, user, null).body();
	}

	static JSONObject probe(String user, String query) throws Exception {
		return new JSONObject(get(user, "/probe/" + query));
	}

	static String newAccount(String prefix) throws Exception {
		// The nanoTime suffix keeps names unique, because all tests share one database.
		String name = prefix + System.nanoTime();
		assertTrue(acc("admin", "operation", "AddAccount", "accountName", name, "loginUrl", name).contains("Success"));
		return name;
	}

	static Object description(String name) throws Exception {
		// Reads the stored value directly, so an assertion shows what actually reached the
		// database, whatever the reply said.
		return AccountUtil.getInstance().getAccountDetails(id(name)).getFirstValue("AccountDefinition", "DESCRIPTION");
	}

	static Long id(String name) throws Exception {
		return AccountUtil.getInstance().getMSPAccountId(name);
	}

	@Test
	void scopedTechnicianReachesOnlyLinkedAccountsAndAdminAny() throws Exception {
		String other = newAccount("Other"), linked = newAccount("Linked");
		Row link = new Row("TechnicianAccounts");
		// Links user 3 to the Linked account only. The tech user is then refused on Other and
		// allowed on Linked, while admin may change either.
		link.set("USERID", 3L);
		link.set("ACCOUNTID", id(linked));
		DataObject dobj = new DataObject();
		dobj.addRow(link);
		DataAccess.add(dobj);
		assertTrue(acc("tech", "operation", "UpdateAccount", "oldAccountName", other, "description", "byTech").contains(REFUSED));
		assertTrue(acc("tech", "operation", "DeleteAccount", "accountName", other).contains(REFUSED));
		assertNotEquals("byTech", description(other));
		assertTrue(acc("tech", "operation", "UpdateAccount", "oldAccountName", linked, "description", "byTech").contains("Success"));
		assertEquals("byTech", description(linked));
		assertTrue(acc("admin", "operation", "UpdateAccount", "oldAccountName", other, "description", "byAdmin").contains("Success"));
		assertEquals("byAdmin", description(other));
	}

	@Test
	void requesterIsRefusedOtherAccounts() throws Exception {
		assertTrue(acc("requester", "operation", "UpdateAccount", "oldAccountName", "Globex", "description", "x").contains(REFUSED));
		assertTrue(acc("deskuser", "operation", "UpdateAccount", "oldAccountName", "Globex", "description", "x").contains(REFUSED));
		// A requester probing with accountID=2 still gets entry 1 as "2".
		assertEquals("2", probe("requester", "AccountServlet?accountID=2").get("1"));
	}

	@Test
	void nonNumericAccountEndsOnAuthError() throws Exception {
		// A non-numeric account id must end in the refusal text, whether it comes as accountID on
		// AccountServlet or as persistentAccountId on another servlet.
		assertTrue(get("admin", "/servlets/AccountServlet?operation=X&accountID=abc").contains(REFUSED));
		assertTrue(get("admin", "/probe/OtherServlet?persistentAccountId=abc").contains(REFUSED));
	}

	@Test
	void chosenAccountStaysInSessionUnlessNotPersisted() throws Exception {
		JSONObject kept = probe("admin", "AccountServlet?accountID=3&persistentAccountId=3");
		assertEquals("3 3", kept.get("accountID") + " " + kept.get("persistent"));
		// With persistAccountID=false, neither session attribute is set, although the same ids are
		// sent.
		JSONObject notKept = probe("admin", "AccountServlet?accountID=3&persistentAccountId=3&persistAccountID=false");
		assertFalse(notKept.has("accountID") || notKept.has("persistent"));
		JSONObject inactive = probe("admin", "AccountServlet?oldAccountName=Initech");
		assertEquals("0 4", inactive.get("1") + " " + inactive.get("accountID"));
	}

	@Test
	void scpEditionUsesAccountZeroAndRefusesNothing() throws Exception {
		// The edition property is JVM-wide, so finally clears it, or every later test would run as
		// SCP.
		System.setProperty("edition", "SCP");
		try {
			JSONObject scp = probe("tech", "AccountServlet?accountID=3&persistentAccountId=3");
			// Under SCP, entry 1 and persistent are 0 although account 3 was asked for.
			assertEquals("0 0", scp.get("1") + " " + scp.get("persistent"));
			assertTrue(acc("tech", "operation", "UpdateAccount", "oldAccountName", "Globex").contains("OPERATIONSTATUS"));
		} finally {
			System.clearProperty("edition");
		}
	}

	@Test
	void perRequestMapIsThereWhileTheRequestRuns() throws Exception {
		JSONObject tech = probe("tech", "AccountServlet?accountID=2");
		assertEquals(3, tech.getInt("16"));
		assertEquals("2", tech.get("1"));
		assertEquals("/AccountServlet", tech.get("10"));
		assertFalse(tech.getBoolean("11") || tech.getBoolean("14"));
		// Entry 13 must hold 2 and not 3 for the tech user.
		assertTrue(tech.getJSONArray("13").toList().contains(2) && !tech.getJSONArray("13").toList().contains(3));
		assertTrue(tech.getBoolean("request"));
		JSONObject admin = probe("admin", "OtherServlet");
		assertTrue(admin.getBoolean("11") && admin.getBoolean("14"));
	}

	static <T> T proxy(Class<T> type, BiFunction<String, Object[], Object> answer) {
		// Builds a dynamic proxy whose every method returns answer(name, args), so servlet
		// interfaces can be faked without a container.
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class[]{type}, (p, m, a) -> answer.apply(m.getName(), a)));
	}

	@Test
	void perRequestMapIsGoneAfterTheRequest() throws Exception {
		HttpSession session = proxy(HttpSession.class, (m, a) -> null);
		HttpServletRequest req = proxy(HttpServletRequest.class, (m, a) -> switch (m) {
			case "getDispatcherType" -> DispatcherType.REQUEST;
			case "getServletPath" -> "/OtherServlet";
			case "getSession" -> session;
			// Needs an explicit false, because a null answer for a boolean-returning method cannot
			// be unboxed and would throw.
			case "isUserInRole" -> false;
			default -> null;
		});
		Map[] during = new Map[1];
		// A null response is enough because the chain lambda only records the map seen inside it.
		// After doFilter returns, the same JUnit thread must hold no map.
		new ThreadLocalFilter().doFilter(req, null, (rq, rs) -> during[0] = MSPThreadLocal.get());
		assertEquals("0", during[0].get("1"));
		assertNull(MSPThreadLocal.get());
	}

	@Test
	void refusalOnServletWithoutSessionAttributeNeverReachesIt() throws Exception {
		// On a servlet without the session attribute, persistentAccountId 3 is refused for tech
		// before the probe runs, while 2 reaches it.
		assertTrue(get("tech", "/probe/OtherServlet?persistentAccountId=3").contains(REFUSED));
		assertEquals("2", probe("tech", "OtherServlet?persistentAccountId=2").get("1"));
	}

	@Test
	void accountManagerWhoseAccountIsDeletedNeverReachesTheServlet() throws Exception {
		String gone = newAccount("Gone");
		DataObject dobj = new DataObject();
		Row user = new Row("SDUser"), role = new Row("UserRoles");
		// The password equals the login name because call() sends the user name as both.
		user.set("USERID", 50L);
		user.set("LOGINNAME", "gonemanager");
		user.set("PASSWORD", "gonemanager");
		user.set("USERTYPE", "Requester");
		user.set("ACCOUNTID", id(gone));
		role.set("USERID", 50L);
		role.set("ROLENAME", "SDAccountManager");
		dobj.addRow(user);
		dobj.addRow(role);
		DataAccess.add(dobj);
		// After the delete, the manager still exists but is refused on any servlet.
		assertTrue(acc("admin", "operation", "DeleteAccount", "accountName", gone).contains("Success"));
		assertTrue(get("gonemanager", "/probe/OtherServlet").contains(REFUSED));
	}

	@Test
	void accountChoiceRules() throws Exception {
		assertEquals("3", probe("manager", "OtherServlet").get("persistent"));
		assertEquals("2", probe("tech", "AccountServlet?oldAccountName=Acme&accountName=Globex").get("1"));
		// An unknown account name gives entry 1 as "0", not a refusal.
		assertEquals("0", probe("tech", "AccountServlet?accountName=NoSuchAccount").get("1"));
		MSPDeskUtil desk = MSPDeskUtil.getInstance();
		// Only user 6 of users 6, 4 and 3 counts as an MSP requester.
		assertTrue(desk.isMSPRequester(6L) && !desk.isMSPRequester(4L) && !desk.isMSPRequester(3L));
	}
}
