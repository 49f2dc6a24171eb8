/*
 * Checks the v3 account API in the default setup: list, get, add, edit with history, delete,
 * metainfo, and refusals by role or bad input. Calls go over HTTP to /api/v3 as the fixed users
 * admin, tech and requester, and the body is parsed as JSON. The static helpers api and status are
 * also imported by AccountHandlerScpTest. Results are judged by status_code (2000 on success;
 * 4000, 4001, 4002 and 4007 on refusals) and by rows read back through DataAccess. Seeded data is
 * assumed: accounts 1, 2 and 3 are active, 3 is named Globex, 4 is inactive, and one account is
 * named Acme.
 */
package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.*;

import com.adventnet.ds.query.*;
import com.adventnet.persistence.DataAccess;
import com.adventnet.servicedesk.WebAppTest;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.net.URLEncoder;
import java.util.*;

import org.json.*;
import org.junit.jupiter.api.Test;

/** The v3 account jobs on MSP. */
class AccountHandlerTest extends WebAppTest {

	/**
	 * The input JSON is URL-encoded into an input_data query parameter, joined with & when the
	 * path already has a ?. For example, ("GET", "accounts?portal=2", ..., "{}") requests
	 * /api/v3/accounts?portal=2&input_data=%7B%7D. No request body is passed, and the reply body
	 * must be a JSON object or the constructor throws.
	 */
	static JSONObject api(String method, String path, String user, String input) throws Exception {
		String q = input == null ? "" : (path.contains("?") ? "&" : "?") + "input_data=" + URLEncoder.encode(input, "UTF-8");
		return new JSONObject(call(method, "/api/v3/" + path + q, user, null).body());
	}

	/**
	 * getJSONObject and getInt throw when response_status or status_code is absent, so use this
	 * only on replies that carry them.
	 */
	static int status(JSONObject res) {
		return res.getJSONObject("response_status").getInt("status_code");
	}

	/**
	 * json is spliced in right after the generated name, so it must be empty or start with a
	 * comma, e.g. ",\"accountudf_fields\":{...}".
	 */
	static long newAccount(String json) throws Exception {
		return api("POST", "accounts", "admin", "{\"account\":{\"name\":\"A" + System.nanoTime() + "\"" + json + "}}").getJSONObject("account").getLong("id");
	}

	/**
	 * Uses get, so ids stay as org.json parsed them, which is Integer for small numbers. That is
	 * why list() compares against 1, 2, 3 and 4 rather than long values.
	 */
	static List<Object> ids(JSONObject res) {
		List<Object> ids = new ArrayList<>();
		res.getJSONArray("accounts").forEach(a -> ids.add(((JSONObject) a).get("id")));
		return ids;
	}

	/**
	 * Returns column from the first row whose keyColumn equals key; the delete test relies on null
	 * when no row matches.
	 */
	static Object value(String table, String column, String keyColumn, Object key) throws Exception {
		return DataAccess.get(table, new Criteria(Column.getColumn(table, keyColumn), key, Criteria.EQUAL)).getFirstValue(table, column);
	}

	@Test
	void list() throws Exception {
		String all = "{\"list_info\":{\"row_count\":1000}}";
		List<Object> ids = ids(api("GET", "accounts", "admin", all));
		// Admin sees active seeds 1 to 3 and never inactive account 4.
		assertTrue(ids.containsAll(List.of(1, 2, 3)) && !ids.contains(4));
		List<Object> tech = ids(api("GET", "accounts", "tech", all));
		// Tech sees account 2 but not 1 or 3.
		assertTrue(tech.contains(2) && !tech.contains(1) && !tech.contains(3));
		List<Object> inactive = ids(api("GET", "accounts?filter=inactive", "admin", all));
		assertTrue(inactive.contains(4) && !inactive.contains(2));
		// Asks for one row starting at index 2 with only the listed fields. total_count must still
		// count every account admin can list, the same number as the 1000-row list above.
		JSONObject page = api("GET", "accounts", "admin", "{\"list_info\":{\"start_index\":2,\"row_count\":1,\"fields_required\":[\"name\",\"ci_accountci_fields\"]}}");
		assertEquals(1, page.getJSONArray("accounts").length());
		assertEquals(ids.size(), page.getJSONObject("list_info").getInt("total_count"));
		JSONObject row = page.getJSONArray("accounts").getJSONObject(0);
		// The row keeps the asked ci_accountci_fields but not ciid or description.
		assertTrue(row.has("ci_accountci_fields") && !row.has("ciid") && !row.has("description"));
		assertFalse(api("GET", "accounts", "requester", null).getJSONArray("accounts").getJSONObject(0).has("login_url"));
	}

	@Test
	void get() throws Exception {
		assertEquals("Globex", api("GET", "accounts/3", "admin", null).getJSONObject("account").getString("name"));
		assertEquals(2000, status(api("GET", "accounts/2", "requester", null)));
		// The requester's read of account 2 is expected to leave a RecentItems row with URL
		// ui/accounts/2 for user id 4.
		assertFalse(DataAccess.get("RecentItems", new Criteria(Column.getColumn("RecentItems", "USERID"), 4L, Criteria.EQUAL).and(new Criteria(Column.getColumn("RecentItems", "URL"), "ui/accounts/2", Criteria.EQUAL))).isEmpty());
		// Account 3 is answered with 4000 for requester and tech, the same code as for an id that
		// does not exist.
		assertEquals(4000, status(api("GET", "accounts/3", "requester", null)));
		assertEquals(4000, status(api("GET", "accounts/3", "tech", null)));
		assertEquals(4000, status(api("GET", "accounts/999999", "admin", null)));
	}

	@Test
	void add() throws Exception {
		long id = newAccount(",\"accountudf_fields\":{\"udf_pick_1\":\"Gold\"}");
		// A new account gets PortalAccounts STATUSID 1, an SDOrganization row with its own id, the
		// pick value in UDF_CHAR2 of AccountAdditionalFields, a CI association and a first history
		// entry named add.
		assertEquals(1L, value("PortalAccounts", "STATUSID", "ACCOUNTID", id));
		assertEquals(id, value("SDOrganization", "ORG_ID", "ORG_ID", id));
		assertEquals("Gold", value("AccountAdditionalFields", "UDF_CHAR2", "INSTANCE_ID", id));
		assertNotNull(value("EntityInstanceAssociation", "INSTANCEMAPPINGID", "INSTANCE_ID", id));
		assertEquals("add", api("GET", "accounts/" + id + "/history", "admin", null).getJSONArray("history").getJSONObject(0).getJSONObject("operation").getString("name"));
	}

	@Test
	void editAndHistory() throws Exception {
		long id = newAccount("");
		JSONObject edited = api("PUT", "accounts/" + id, "admin", "{\"account\":{\"description\":\"new\",\"head_logo\":-1,\"log_logo\":7}}");
		assertEquals("new", edited.getJSONObject("account").getString("description"));
		// head_logo -1 is expected to leave no HEADERID in AccountLogoImages for the account.
		assertNull(value("AccountLogoImages", "HEADERID", "ACCOUNTID", id));
		JSONArray history = api("GET", "accounts/" + id + "/history", "admin", null).getJSONArray("history");
		assertEquals("add", history.getJSONObject(0).getJSONObject("operation").getString("name"));
		// History is oldest first: index 0 is the add and index 1 this update.
		JSONObject update = history.getJSONObject(1);
		assertEquals("update", update.getJSONObject("operation").getString("name"));
		assertFalse(update.getJSONObject("operation").getString("display_name").isEmpty());
		// The diff must name description, the changed field, but not lastupdatedtime.
		assertTrue(update.getJSONArray("diff").toString().contains("\"description\"") && !update.getJSONArray("diff").toString().contains("lastupdatedtime"));
	}

	@Test
	void delete() throws Exception {
		long id = newAccount("");
		Object sub = api("POST", "accounts/" + id + "/subaccounts", "admin", "{\"subaccount\":{\"name\":\"S" + id + "\"}}").getJSONObject("subaccount").get("id");
		// The subaccount id and the CI id are read before the delete, since their rows are gone
		// afterwards.
		Object ci = value("EntityInstanceAssociation", "INSTANCEMAPPINGID", "INSTANCE_ID", id);
		assertEquals(2000, status(api("DELETE", "accounts/" + id, "admin", null)));
		assertNull(value("AccountDefinition", "ORG_ID", "ORG_ID", id));
		assertNull(value("SDOrganization", "ORG_ID", "ORG_ID", sub));
		assertNull(value("CI", "CIID", "CIID", ci));
		// Account 1 may not be deleted: 4007, with the message taken from the i18n key, so the
		// check follows whatever text the resource holds.
		JSONObject refused = api("DELETE", "accounts/1", "admin", null);
		assertEquals(4007, status(refused));
		assertEquals(SDPAPIUtil.getI18NString("sdp.msp.account.delete.msp.org"), refused.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getString("message"));
	}

	@Test
	void metainfo() throws Exception {
		String path = "accounts/_metainfo";
		assertEquals("Single Line", api("GET", path, "admin", "{\"for\":\"history\"}").getJSONObject("metainfo").getJSONObject("fields").getJSONObject("description").getString("display_type"));
		JSONObject udf = api("GET", path, "admin", "{\"for\":\"advanced_search_filter\"}").getJSONObject("metainfo").getJSONObject("fields").getJSONObject("accountudf_fields").getJSONObject("fields");
		// The advanced search filter form lists the pick field but not the file field.
		assertTrue(udf.has("udf_pick_1") && !udf.has("udf_file_1"));
		assertTrue(api("GET", path, "admin", "{\"for\":\"template\"}").toString().contains("Silver"));
		// Without input, the requester's metainfo has id, name and UDF fields but no login_url.
		JSONObject fields = api("GET", path, "requester", null).getJSONObject("metainfo").getJSONObject("fields");
		assertTrue(fields.has("id") && fields.has("name") && fields.has("accountudf_fields") && !fields.has("login_url"));
	}

	@Test
	void errorsAndRoles() throws Exception {
		// A requester may not add and tech may not delete; both get 4002.
		assertEquals(4002, status(api("POST", "accounts", "requester", "{\"account\":{\"name\":\"X" + System.nanoTime() + "\"}}")));
		assertEquals(4002, status(api("DELETE", "accounts/2", "tech", null)));
		// A non-boolean show_to_requester is refused, and the first message names that field.
		JSONObject bad = api("POST", "accounts", "admin", "{\"account\":{\"name\":\"B" + System.nanoTime() + "\",\"show_to_requester\":\"maybe\"}}");
		assertEquals("show_to_requester", bad.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getString("field"));
		// The fixed name Acme already exists and gives 4001, as does a pick value outside the
		// allowed list.
		assertEquals(4001, status(api("POST", "accounts", "admin", "{\"account\":{\"name\":\"Acme\"}}")));
		assertEquals(4001, status(api("POST", "accounts", "admin", "{\"account\":{\"name\":\"C\",\"accountudf_fields\":{\"udf_pick_1\":\"Platinum\"}}}")));
		// Tech editing account 3, which it cannot see, gets 4000, the same code as for reading it.
		assertEquals(4000, status(api("PUT", "accounts/3", "tech", "{\"account\":{\"phone\":\"1\"}}")));
	}
}
