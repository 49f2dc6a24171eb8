/*
 * Drives the v3 account API with the SCP edition and the mdh flag on, and sends requests as admin,
 * tech or requester through the api and status helpers of AccountHandlerTest. Each test builds its
 * own accounts with names made unique by name(). It then checks the JSON reply and, through
 * count() or DataAccess directly, the rows left in tables such as PortalAccounts, AccountHistory,
 * TopicGroupAccountMapping and UserAuditHistory. The tests also lean on seeded data: account 1 and
 * account 2 are active and account 4 is inactive. The edition flags are set before and cleared
 * after every test, so they hold for one test at a time.
 */
package com.calvodex.sdpod.v3api;

import static com.calvodex.sdpod.v3api.AccountHandlerTest.api;
import static com.calvodex.sdpod.v3api.AccountHandlerTest.status;
import static org.junit.jupiter.api.Assertions.*;

import com.adventnet.ds.query.*;
import com.adventnet.persistence.*;
import com.adventnet.servicedesk.WebAppTest;

import java.util.*;

import org.json.JSONObject;
import org.junit.jupiter.api.*;

/** Subaccounts, portals, attachments, solutions, references on SCP with MDH. */
class AccountHandlerScpTest extends WebAppTest {
	/**
	 * Asks list calls for up to 1000 rows, so accounts made earlier in the run are not pushed off
	 * the first page before the contains checks run.
	 */
	private static final String ROWS = "{\"list_info\":{\"row_count\":1000}}";

	@BeforeEach
	void scp() {
		// These are JVM-wide system properties, so they reach any code that reads them during the
		// test. reset() clears both so that tests run later in the same JVM, such as those of
		// AccountHandlerTest, start without them.
		System.setProperty("edition", "SCP");
		System.setProperty("mdh", "true");
	}

	@AfterEach
	void reset() {
		System.clearProperty("edition");
		System.clearProperty("mdh");
	}

	/**
	 * Appends System.nanoTime(), so name("Sub") gives "Sub" followed by the current nanosecond
	 * count and each call gives a new name. Names must not repeat, since AccountHandlerTest
	 * expects 4001 when a name that already exists, such as Acme, is posted.
	 */
	static String name(String prefix) {
		return prefix + System.nanoTime();
	}

	/**
	 * The portal goes in as a query parameter, and api() then joins input_data to it with &. The
	 * name is pasted into the JSON unescaped, so it must hold no quote or backslash, which names
	 * from name() satisfy.
	 */
	static long account(String name, String portal) throws Exception {
		return api("POST", "accounts?portal=" + portal, "admin", "{\"account\":{\"name\":\"" + name + "\"}}").getJSONObject("account").getLong("id");
	}

	/**
	 * Reads each id with getLong, so the list holds Long values that match List.of(subId) or 4L.
	 * AccountHandlerTest.ids keeps the parsed Integer instead.
	 */
	static List<Object> ids(JSONObject res, String key) {
		List<Object> ids = new ArrayList<>();
		res.getJSONArray(key).forEach(o -> ids.add(((JSONObject) o).getLong("id")));
		return ids;
	}

	/**
	 * Loads every row of table whose column equals value and returns how many there are.
	 */
	static long count(String table, String column, Object value) throws Exception {
		return DataAccess.get(table, new Criteria(Column.getColumn(table, column), value, Criteria.EQUAL)).allRows().size();
	}

	@Test
	void subaccountsAddListEditAndAccountReference() throws Exception {
		long acc = account(name("Parent"), "1");
		long subId = api("POST", "accounts/" + acc + "/subaccounts", "admin", "{\"subaccount\":{\"name\":\"" + name("Sub") + "\"}}").getJSONObject("subaccount").getLong("id");
		// A subaccount is expected to get no PortalAccounts row of its own.
		assertEquals(0, count("PortalAccounts", "ACCOUNTID", subId));
		assertEquals(List.of(subId), ids(api("GET", "accounts/" + acc + "/subaccounts", "admin", null), "subaccounts"));
		String renamed = name("Renamed");
		assertEquals(renamed, api("PUT", "subaccounts/" + subId, "admin", "{\"subaccount\":{\"name\":\"" + renamed + "\"}}").getJSONObject("subaccount").getString("name"));
		// Two AccountHistory rows are expected for the subaccount after one add and one rename.
		assertEquals(2, DataAccess.get("AccountHistory", new Criteria(Column.getColumn("AccountHistory", "SUBACCOUNTID"), subId, Criteria.EQUAL)).allRows().size());
		// An account named inside the subaccount body is checked: seeded inactive account 4 is
		// refused with 4007, while an id that does not exist gives 4001.
		assertEquals(4007, status(api("POST", "accounts/" + acc + "/subaccounts", "admin", "{\"subaccount\":{\"name\":\"" + name("S") + "\",\"account\":{\"id\":4}}}")));
		assertEquals(4001, status(api("POST", "accounts/" + acc + "/subaccounts", "admin", "{\"subaccount\":{\"name\":\"" + name("S") + "\",\"account\":{\"id\":999999}}}")));
	}

	@Test
	void copyToPortal() throws Exception {
		String x = name("Copied");
		long id = account(x, "1");
		// The baseline is taken after the first account is made, so the final check counts only
		// audit rows from the calls that follow.
		long audits = DataAccess.get("UserAuditHistory", null).allRows().size();
		// The same name in lower case, posted to portal 2 with copy_to_portal, must give back the
		// existing id, so the name match ignores case. The account then has two PortalAccounts
		// rows and two TopicGroupAccountMapping rows.
		assertEquals(id, api("POST", "accounts?portal=2", "admin", "{\"account\":{\"name\":\"" + x.toLowerCase() + "\",\"copy_to_portal\":true}}").getJSONObject("account").getLong("id"));
		assertEquals(2, count("PortalAccounts", "ACCOUNTID", id));
		assertEquals(2, count("TopicGroupAccountMapping", "ACCOUNTID", id));
		// A name with no existing account is created in portal 2 instead and gets a single portal
		// row.
		JSONObject fresh = api("POST", "accounts?portal=2", "admin", "{\"account\":{\"name\":\"" + name("Fresh") + "\",\"copy_to_portal\":true}}");
		assertEquals(1, count("PortalAccounts", "ACCOUNTID", fresh.getJSONObject("account").getLong("id")));
		long other = account(name("Bulk"), "1");
		// The bulk call takes accountIds and portalId in its body and answers with a fixed message
		// in response_status.
		JSONObject res = api("POST", "accounts/_copy_to_portal", "admin", "{\"accountIds\":[" + other + "],\"portalId\":2}");
		assertEquals("The accounts were associated with the portal.", res.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getString("message"));
		assertEquals(2, count("PortalAccounts", "ACCOUNTID", other));
		// A requester may not use the bulk call and gets 4002.
		assertEquals(4002, status(api("POST", "accounts/_copy_to_portal", "requester", "{\"accountIds\":[" + other + "],\"portalId\":2}")));
		// Exactly three audit rows in all are expected from the calls after the baseline.
		assertEquals(audits + 3, DataAccess.get("UserAuditHistory", null).allRows().size());
	}

	@Test
	void attachmentsUploadListAndLink() throws Exception {
		long acc = account(name("Files"), "1");
		JSONObject att = api("POST", "accounts/" + acc + "/_upload", "admin", "{\"attachment\":{\"name\":\"a.txt\"},\"global\":true}").getJSONObject("attachment");
		assertEquals(true, att.get("is_global"));
		assertEquals(1, api("GET", "accounts/" + acc + "/attachments", "admin", null).getJSONArray("attachments").length());
		// A requester is refused the attachments of an account with 4002.
		assertEquals(4002, status(api("GET", "accounts/2/attachments", "requester", null)));
		// An upload to seeded inactive account 4 gives 4007.
		assertEquals(4007, status(api("POST", "accounts/4/_upload", "admin", "{\"attachment\":{\"name\":\"b.txt\"}}")));
		// A global value that is not a boolean is rejected with 4004.
		assertEquals(4004, status(api("POST", "accounts/" + acc + "/_upload", "admin", "{\"attachment\":{\"name\":\"b.txt\"},\"global\":\"maybe\"}")));
		long other = account(name("Linked"), "1");
		// An account PUT that lists the global attachment's id in globalAttIdList is expected to
		// add one AccountAttachments row for the other account.
		api("PUT", "accounts/" + other, "admin", "{\"account\":{\"description\":\"d\",\"globalAttIdList\":[" + att.getLong("id") + "]}}");
		assertEquals(1, count("AccountAttachments", "ACCOUNTID", other));
	}

	@Test
	void portalScopingOfLists() throws Exception {
		long only2 = account(name("Second"), "2");
		// With portal=2 the list holds the portal-2 account and not inactive account 4.
		List<Object> portal2 = ids(api("GET", "accounts?portal=2", "admin", ROWS), "accounts");
		assertTrue(portal2.contains(only2) && !portal2.contains(4L));
		// Without a portal parameter the list is that of portal 1: account 1 is in it and the
		// portal-2 account is not.
		List<Object> portal1 = ids(api("GET", "accounts", "admin", ROWS), "accounts");
		assertTrue(portal1.contains(1L) && !portal1.contains(only2) && !portal1.contains(4L));
		// The listview form leaves account 1 out.
		assertFalse(ids(api("GET", "accounts?for=listview", "admin", ROWS), "accounts").contains(1L));
		// filter=inactive turns the selection round: account 4 is listed and active account 2 is
		// not.
		List<Object> inactive = ids(api("GET", "accounts?filter=inactive", "admin", ROWS), "accounts");
		assertTrue(inactive.contains(4L) && !inactive.contains(2L));
	}

	@Test
	void solutionAssociatedAccounts() throws Exception {
		long acc = account(name("Topic"), "1");
		long all = account(name("AllTopics"), "1");
		// Drops the topic group mappings that acc got when it was created, so the only mapping
		// left for it is the one added below.
		DataAccess.delete(new Criteria(Column.getColumn("TopicGroupAccountMapping", "ACCOUNTID"), acc, Criteria.EQUAL));
		DataObject dobj = new DataObject();
		// Each triple names a table, its key column and a second column, and both columns get acc.
		// This gives one chain of equal ids: solution acc, topic acc, topic group acc, account
		// acc.
		String[][] rows = {{"Solution", "SOLUTIONID", "TOPICID"}, {"TopicGroupMapping", "TOPICGROUPID", "TOPICID"}, {"TopicGroupAccountMapping", "TOPICGROUPID", "ACCOUNTID"}};
		for (String[] r : rows) {
			Row row = new Row(r[0]);
			row.set(r[1], acc);
			row.set(r[2], acc);
			dobj.addRow(row);
		}
		DataAccess.add(dobj);
		JSONObject res = api("GET", "solutions/" + acc + "/associated_accounts", "admin", null);
		List<Object> ids = ids(res, "accounts");
		// acc is reached through the chain above. all keeps the mappings from its creation and is
		// expected too, while account 1 is not.
		assertTrue(ids.contains(acc) && ids.contains(all) && !ids.contains(1L));
		// Each listed account carries exactly two fields.
		assertEquals(2, res.getJSONArray("accounts").getJSONObject(0).length());
	}

	@Test
	void accountReferenceByNameAndPartialData() throws Exception {
		String accName = name("Ref");
		long acc = account(accName, "1");
		// The subaccount starts under seeded account 2 and is then moved by naming its new parent
		// by name only.
		long sub = api("POST", "accounts/2/subaccounts", "admin", "{\"subaccount\":{\"name\":\"" + name("R") + "\"}}").getJSONObject("subaccount").getLong("id");
		String moved = "{\"subaccount\":{\"account\":{\"name\":\"" + accName + "\"}}}";
		// The name alone is resolved to an account, and the reply carries acc's id.
		assertEquals(acc, api("PUT", "subaccounts/" + sub, "admin", moved).getJSONObject("subaccount").getJSONObject("account").getLong("id"));
		api("PUT", "accounts/" + acc, "admin", "{\"account\":{\"name\":\"" + accName + "X\"}}");
		// After the parent is renamed, reading the subaccount must show the new name.
		assertEquals(accName + "X", api("GET", "subaccounts/" + sub, "admin", null).getJSONObject("subaccount").getJSONObject("account").getString("name"));
		// An account name that matches nothing gives 4001.
		assertEquals(4001, status(api("PUT", "subaccounts/" + sub, "admin", "{\"subaccount\":{\"account\":{\"name\":\"NoSuchAccount\"}}}")));
		// For tech, the account of this subaccount comes back as null.
		assertTrue(api("GET", "subaccounts/" + sub, "tech", null).getJSONObject("subaccount").isNull("account"));
	}

	@Test
	void metainfoOnScp() throws Exception {
		// The default metainfo on SCP has topic_groups and no login_url.
		JSONObject fields = api("GET", "accounts/_metainfo", "admin", null).getJSONObject("metainfo").getJSONObject("fields");
		assertFalse(fields.has("login_url"));
		assertTrue(fields.has("topic_groups"));
		fields = api("GET", "accounts/_metainfo", "admin", "{\"for\":\"template\"}").getJSONObject("metainfo").getJSONObject("fields");
		// The template form gives "Silver" as the default of udf_pick_1 and keeps topic_groups.
		assertEquals("Silver", fields.getJSONObject("accountudf_fields").getJSONObject("fields").getJSONObject("udf_pick_1").getJSONObject("default_value").getString("name"));
		assertTrue(fields.has("topic_groups"));
		// The history form leaves topic_groups out.
		assertFalse(api("GET", "accounts/_metainfo", "admin", "{\"for\":\"history\"}").getJSONObject("metainfo").getJSONObject("fields").has("topic_groups"));
	}
}
