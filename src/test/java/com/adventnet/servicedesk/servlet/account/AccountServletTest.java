/*
 * Drives AccountServlet's AddAccount, UpdateAccount and DeleteAccount over HTTP as different users
 * and reads the JSON replies. It then checks AccountDefinition, AccountMailDomains,
 * PortalAccounts, SDOrganization and CI rows directly through DataAccess. add() creates an account
 * with two mail domains and a support email, asserts Success and returns ACCOUNTID for later
 * queries.
 */
package com.adventnet.servicedesk.servlet.account;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.*;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.persistence.*;
import com.adventnet.servicedesk.WebAppTest;
import com.adventnet.servicedesk.cmdb.util.MSPCMDBUtil;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class AccountServletTest extends WebAppTest {
	/**
	 * One message covers a clash of any of these fields, and tests compare it exactly, so
	 * rewording it in the servlet breaks them.
	 */
	private static final String DUPLICATE = "The accountName or loginURL or SupportEmail address or domains specified is/are already present for another account";

	private static JSONObject run(String user, String... params) throws Exception {
		return new JSONObject(call("POST", "/servlets/AccountServlet", user, form(params)).body());
	}

	private static DataObject rows(String table, String column, Object value) throws Exception {
		return DataAccess.get(table, new Criteria(Column.getColumn(table, column), value, Criteria.EQUAL));
	}

	private static Long add(String name) throws Exception {
		// The two comma-separated domains should give two AccountMailDomains rows. The assertion
		// message carries the whole reply for diagnosis.
		JSONObject result = run("admin", "operation", "AddAccount", "accountName", name, "loginUrl", name.toLowerCase(), "city", "Oslo",
				"phone", "555", "supportEmail", "help@" + name + ".test", "emailDomains", name + ".test," + name + ".org");
		assertEquals("Success", result.getString("OPERATIONSTATUS"), result.toString());
		return result.getLong("ACCOUNTID");
	}

	@Test
	void addAccountStoresAccountDomainsAndCI() throws Exception {
		Long id = add("Wayne");
		assertEquals("Oslo", rows("AccountDefinition", "ORG_ID", id).getFirstValue("AccountDefinition", "CITY"));
		assertEquals(2, rows("AccountMailDomains", "ACCOUNTID", id).allRows().size());
		Long ciId = MSPCMDBUtil.getInstance().getCIIDForAccount(id);
		DataObject ci = rows("CI", "CIID", ciId);
		assertEquals("Wayne", ci.getFirstValue("CI", "CINAME"));
		// The CI must carry the account name and the account CI type.
		assertEquals(AccountUtil.getInstance().getAccountCITypeID(), ci.getFirstValue("CI", "CITYPEID"));
	}

	@Test
	void addAccountRefusals() throws Exception {
		assertEquals("User doesn't have enough permission", run("tech", "operation", "AddAccount", "accountName", "T1", "loginUrl", "t1").getString("MESSAGE"));
		// A blank name of one space counts as empty, so the name is checked after trimming.
		assertEquals("Account Name cannot be empty", run("admin", "operation", "AddAccount", "accountName", " ", "loginUrl", "t1").getString("MESSAGE"));
		assertEquals("Login URL cannot be empty", run("admin", "operation", "AddAccount", "accountName", "T1").getString("MESSAGE"));
		assertEquals("The specified account name already exists", run("admin", "operation", "AddAccount", "accountName", "Acme", "loginUrl", "t1").getString("MESSAGE"));
		assertEquals("Invalid operation : Merge", run("admin", "operation", "Merge").getString("MESSAGE"));
	}

	@Test
	void addAccountWithTakenLoginUrlSupportEmailOrDomainRollsBack() throws Exception {
		add("Stark");
		// The three clashes are the same login URL, a new login URL with a taken support email,
		// and a domain list whose second entry is taken.
		String[][] clashes = {{"loginUrl", "stark"}, {"loginUrl", "half", "supportEmail", "help@Stark.test"}, {"loginUrl", "half", "emailDomains", "fresh.test,Stark.org"}};
		for (String[] clash : clashes) {
			// Pads two-entry clashes with a city pair so every params array has the same shape.
			String[] params = {"operation", "AddAccount", "accountName", "Half", clash[0], clash[1], clash.length > 2 ? clash[2] : "city", clash.length > 2 ? clash[3] : "Rome"};
			JSONObject result = run("admin", params);
			assertEquals(DUPLICATE, result.getString("MESSAGE"));
			assertNull(AccountUtil.getInstance().getMSPAccountId("Half"));
			// No account Half and no fresh.test row may remain, so the first, free domain must not
			// be left behind when the second clashes.
			assertTrue(rows("AccountMailDomains", "DOMAINNAME", "fresh.test").isEmpty());
		}
	}

	@Test
	void updateAccountChangesOnlyGivenFields() throws Exception {
		Long id = add("Oscorp");
		// The literal NULL clears city to an empty string. Fields not sent, such as phone and
		// domains, keep their values, and the rename reaches the CI.
		JSONObject result = run("admin", "operation", "UpdateAccount", "oldAccountName", "Oscorp", "accountName", "Oscorp Industries", "city", "NULL", "street", "Main");
		assertEquals("Account Oscorp updated successfully", result.getString("MESSAGE"));
		DataObject account = rows("AccountDefinition", "ORG_ID", id);
		assertEquals("Oscorp Industries", account.getFirstValue("AccountDefinition", "ORG_NAME"));
		assertEquals("", account.getFirstValue("AccountDefinition", "CITY"));
		assertEquals("Main", account.getFirstValue("AccountDefinition", "STREET"));
		assertEquals("555", account.getFirstValue("AccountDefinition", "PHONE"));
		assertEquals(2, rows("AccountMailDomains", "ACCOUNTID", id).allRows().size());
		assertEquals("Oscorp Industries", rows("CI", "CIID", MSPCMDBUtil.getInstance().getCIIDForAccount(id)).getFirstValue("CI", "CINAME"));
	}

	@Test
	void updateAccountRefusals() throws Exception {
		assertEquals("OldAccountName cannot be empty", run("admin", "operation", "UpdateAccount", "accountName", "X").getString("MESSAGE"));
		assertEquals("No account exists with the specified name", run("admin", "operation", "UpdateAccount", "oldAccountName", "Nobody Inc").getString("MESSAGE"));
		assertEquals("User doesn't have enough permission", run("requester", "operation", "UpdateAccount", "oldAccountName", "Acme", "phone", "1").getString("MESSAGE"));
		// Account 2's phone stays null, so the refused update wrote nothing.
		assertNull(rows("AccountDefinition", "ORG_ID", 2L).getFirstValue("AccountDefinition", "PHONE"));
	}

	@Test
	void deleteAccountRemovesItWithItsDependentRows() throws Exception {
		Long id = add("Cyberdyne");
		Long ciId = MSPCMDBUtil.getInstance().getCIIDForAccount(id);
		assertEquals("User does not have permission to delete the account", run("tech", "operation", "DeleteAccount", "accountName", "Acme").getString("MESSAGE"));
		// Deleting must also remove the portal link, domains and CI, while other accounts stay.
		assertEquals("The account Cyberdyne is deleted", run("admin", "operation", "DeleteAccount", "accountName", "Cyberdyne").getString("MESSAGE"));
		assertTrue(rows("SDOrganization", "ORG_ID", id).isEmpty());
		assertTrue(rows("PortalAccounts", "ACCOUNTID", id).isEmpty());
		assertTrue(rows("AccountMailDomains", "ACCOUNTID", id).isEmpty());
		assertTrue(rows("CI", "CIID", ciId).isEmpty());
		// A second delete of the same name reports not found.
		assertEquals("No account found with the given name", run("admin", "operation", "DeleteAccount", "accountName", "Cyberdyne").getString("MESSAGE"));
		assertNotNull(AccountUtil.getInstance().getMSPAccountId("Acme"));
	}
}
