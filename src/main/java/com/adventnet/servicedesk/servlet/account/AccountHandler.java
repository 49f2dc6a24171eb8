/*
 * Carries out account add, update and delete requests chosen by the "operation" parameter and
 * reports the outcome in a LinkedHashMap with OPERATIONSTATUS ("Success" or "Failure"), MESSAGE
 * and, on some paths, ACCOUNTID. Add and update share one path: permission and name checks, then
 * request parameters copied into the AccountDefForm from AccountUtil, then AccountUtil calls that
 * write the account, its CI details, the saved changes and the mail domains. Delete requires
 * SDAdmin and finds the account by name before calling deleteAccount. Most failures become Failure
 * entries; some exceptions, such as data access errors other than code 1001, propagate to the
 * caller.
 */
package com.adventnet.servicedesk.servlet.account;

import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.cmdb.util.MSPCMDBUtil;
import com.adventnet.servicedesk.setup.form.AccountDefForm;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class AccountHandler {
	private static Logger logger = Logger.getLogger(AccountHandler.class.getName());
	private static final String STRING_NULL = "NULL";
	private static final String STRING_EMPTY = "";

	/**
	 * Returns at the first failing check. The LinkedHashMap keeps entries in the order they are
	 * put, so callers see status before message on most paths.
	 */
	public LinkedHashMap handleAccountOperation(HttpServletRequest request)
			throws Exception {
		LinkedHashMap hashOutput = new LinkedHashMap();
		logger.log(Level.INFO,
				"************************In AccountHandler****************************");
		// String.valueOf turns a missing parameter into "null", which matches no operation and
		// ends in the Invalid operation branch; matching is trimmed and case-insensitive.
		String operation = String.valueOf(request.getParameter("operation")).trim();
		if (operation.equalsIgnoreCase("AddAccount")
				|| operation.equalsIgnoreCase("UpdateAccount")) {
			// Adding needs SDAdmin. Updating is checked against the specific account later, once
			// its id is known.
			if((operation.equalsIgnoreCase("AddAccount")) && !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")){
				hashOutput.put("OPERATIONSTATUS", "Failure");
		        hashOutput.put("MESSAGE", "User doesn't have enough permission");
				return hashOutput;
			}
			String accountName = request.getParameter("accountName");
			String oldAccountName = request.getParameter("oldAccountName");
			String description = request.getParameter("description");
			String loginUrl = request.getParameter("loginUrl");
			String doorNo = request.getParameter("doorNo");
			String street = request.getParameter("street");
			String landmark = request.getParameter("landmark");
			String city = request.getParameter("city");
			String postalCode = request.getParameter("postalCode");
			String state = request.getParameter("state");
			String country = request.getParameter("country");
			String email = request.getParameter("email");
			String phone = request.getParameter("phone");
			String fax = request.getParameter("fax");
			String webUrl = request.getParameter("webUrl");
			String supportEmail = request.getParameter("supportEmail");
			String emailDomains = request.getParameter("emailDomains");
			ArrayList domains = new ArrayList();
			if (emailDomains != null) {
				// Splits on commas without trimming or dropping blanks, so "a.com, b.com" yields
				// "a.com" and " b.com". An absent parameter leaves an empty list, which is still
				// passed to updateMailDomains.
				domains = new ArrayList(Arrays.asList(emailDomains.split(",")));// NO I18N
			}

			// Every field set below goes into this form. A field whose parameter is absent or
			// blank keeps whatever value getAccountDefForm supplied.
			AccountDefForm adForm = AccountUtil.getInstance()
					.getAccountDefForm();
			DataObject addedAccount = null;
			Long accountID = null;

			try {
				if(operation.equalsIgnoreCase("AddAccount") && (accountName == null || accountName.trim().equals(""))){
					hashOutput.put("OPERATIONSTATUS", "Failure");
			        hashOutput.put("MESSAGE", "Account Name cannot be empty");
					return hashOutput;
				}
				// For add, a non-null id for accountName means the name is already taken; the add
				// branch fails later when accountID is set.
				if (!operation.equalsIgnoreCase("UpdateAccount")) {
					if (accountName != null && !accountName.trim().equals("")) {
						accountID = AccountUtil.getInstance()
								.getMSPAccountId(accountName);
					}
				} else {
					if (oldAccountName == null || oldAccountName.trim().equals("")) {
						hashOutput.put("OPERATIONSTATUS", "Failure");
						hashOutput.put("MESSAGE", "OldAccountName cannot be empty");
						return hashOutput;
					} else {
						accountID = AccountUtil.getInstance().getMSPAccountId(
								request.getParameter("oldAccountName"));
						// A user without SITEDEF permission on the account is refused unless they
						// hold both SDAccountAdmin and SDAdmin. An unknown oldAccountName skips
						// this check and ends in "No account exists" further down.
						if (accountID != null && !AccountUtil.getInstance().isUserPermittedForAccount(accountID,"SITEDEF")) {
							if(!ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountAdmin") || !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")){
								hashOutput.put("OPERATIONSTATUS", "Failure");
								hashOutput.put("MESSAGE", "User doesn't have enough permission");
								return hashOutput;
							}
						}
					}

				}
			}catch(Exception e){
				logger.log(Level.SEVERE,"Exception :" + e);
				e.printStackTrace();
				hashOutput.put("OPERATIONSTATUS", "Failure");
				hashOutput.put("MESSAGE", "Exception : " + e);
				return hashOutput;
			}
			// Set for both operations; on update this is the new value, while oldAccountName is
			// what locates the record.
			if (accountName != null) {
				adForm.setAccountName(accountName.trim());
			}
			// A blank description leaves the field unchanged on update and sets "" on add; the
			// literal "NULL" clears it.
			if (description != null && !description.trim().equals("")) {
				if (description.equals("NULL")) {
					adForm.setDescription("");
				} else {
					adForm.setDescription(description.trim());
				}
			} else if (operation.equalsIgnoreCase("AddAccount")
					&& (description == null || description.equals(""))) {
				adForm.setDescription("");
			}
			// The login URL is required on add. It and the support email are stored untrimmed and
			// have no "NULL" clearing, unlike the address fields.
			if ("AddAccount".equalsIgnoreCase(operation) && (loginUrl==null || loginUrl.trim().equals(""))) {
				hashOutput.put("OPERATIONSTATUS", "Failure");
				hashOutput.put("MESSAGE", "Login URL cannot be empty");
				return hashOutput;
			} else if (loginUrl != null && !loginUrl.trim().equals("")) {
				adForm.setLoginURL(loginUrl);
			}
			if (supportEmail != null && !supportEmail.trim().equals("")) {
				adForm.setSupportMailAddress(supportEmail);
			}
			// A value of "NULL" clears the field
			if (doorNo != null && !doorNo.trim().equals("")) {
				if (doorNo.equals("NULL")) {
					adForm.setDoorNumber("");
				} else {
					adForm.setDoorNumber(doorNo.trim());
				}
			}
			if (street != null && !street.trim().equals("")) {
				if (street.equals("NULL")) {
					adForm.setStreet("");
				} else {
					adForm.setStreet(street.trim());
				}
			}
			if (landmark != null && !landmark.trim().equals("")) {
				if (landmark.equals("NULL")) {
					adForm.setLandmark("");
				} else {
					adForm.setLandmark(landmark.trim());
				}
			}
			if (city != null && !city.trim().equals("")) {
				if (city.equals("NULL")) {
					adForm.setCity("");

				} else {
					adForm.setCity(city.trim());

				}
			}
			if (postalCode != null && !postalCode.trim().equals("")) {
				if (postalCode.equals("NULL")) {
					adForm.setPostalCode("");

				} else {
					adForm.setPostalCode(postalCode.trim());

				}
			}
			if (state != null && !state.trim().equals("")) {
				if (state.equals("NULL")) {
					adForm.setState("");

				} else {
					adForm.setState(state.trim());

				}
			}
			if (country != null && !country.trim().equals("")) {
				if (country.equals("NULL")) {
					adForm.setCountry("");

				} else {
					adForm.setCountry(country.trim());
				}
			}
			if (email != null && !email.trim().equals("")) {
				if (email.equals("NULL")) {
					adForm.setOrganizationEmail("");
				} else {
					adForm.setOrganizationEmail(email.trim());
				}
			}
			if (phone != null && !phone.trim().equals("")) {
				if (phone.equals("NULL")) {
					adForm.setOrganizationPhone("");

				} else {
					adForm.setOrganizationPhone(phone.trim());

				}
			}
			if (fax != null && !fax.trim().equals("")) {
				if (fax.equals("NULL")) {
					adForm.setOrganizationFax("");

				} else {
					adForm.setOrganizationFax(fax.trim());

				}
			}
			if (webUrl != null && !webUrl.trim().equals("")) {
				if (webUrl.equals("NULL")) {
					adForm.setOrganizationUrl("");
				} else {
					adForm.setOrganizationUrl(webUrl.trim());
				}
			}

			// Fetched once and used by both branches. Its toString calls sit inside their try
			// blocks, so a null id becomes a Failure entry there.
			Long ciTypeIdL = AccountUtil.getInstance().getAccountCITypeID();
			if (operation.equalsIgnoreCase("AddAccount")) {
				logger.log(Level.INFO,
						"***********Inside Add Operation**********");
				logger.log(Level.INFO, "Going to add account");
				// One user transaction covers the account row, CI details, saved changes and mail
				// domains. The Success entries are put before commit, so if commit throws, the
				// catch rolls back and overwrites status and message with Failure, while ACCOUNTID
				// stays in the map.
				if (accountID == null) {
					try {
						ResourcesUtil.getInstance().getUserTransaction()
								.begin();
						addedAccount = AccountUtil.getInstance()
								.addAccountInfo(adForm, null); // No I18N
						Row accountRow = addedAccount
								.getRow("SDOrganization");
						// The new id is read from ORG_ID of the SDOrganization row returned by
						// addAccountInfo and is used for every later write.
						Long addedAccountID = (Long) accountRow
								.getOriginalValue("ORG_ID");
						AccountUtil accountUtil = new AccountUtil();
						accountUtil.setCIDetails(request, adForm, null,
								ciTypeIdL.toString());

						accountUtil
								.saveChangesToDB(
										adForm,
										addedAccountID,
										false,
										DataAccessUtil.getInstance()
												.constructDataObject());
						accountUtil.updateMailDomains(addedAccountID,
								domains);
						logger.log(Level.INFO,
								"Account added successfully.");
						hashOutput.put("OPERATIONSTATUS", "Success");
						hashOutput.put("ACCOUNTID", addedAccountID);
						hashOutput.put("MESSAGE", accountName.concat(" added successfully"));
						ResourcesUtil.getInstance().getUserTransaction()
								.commit();
						return hashOutput;
					} catch (DataAccessException dae) {
						ServiceDeskUtil
								.rollback("Exception while adding account");
						// Code 1001 is reported as a duplicate account name, login URL, support
						// email or domain; other data access errors are rethrown after the
						// rollback.
						if (dae.getErrorCode() == 1001) {
							logger.log(Level.SEVERE,
									"Exception during site addition : ER_DUP_ENTRY "
											+ dae);
							hashOutput.put("OPERATIONSTATUS",
									"Failure");
							hashOutput
									.put("MESSAGE",
											"The accountName or loginURL or SupportEmail address or domains specified is/are already present for another account");
							dae.printStackTrace();
							return hashOutput;
						} else {
							throw dae;
						}
					} catch(Exception e){
						ServiceDeskUtil
						.rollback("Exception while adding account");
						logger.log(Level.SEVERE,
								"Exception occured while adding account info : "+e);
						e.printStackTrace();
						hashOutput.put("OPERATIONSTATUS",
								"Failure");
						hashOutput.put("MESSAGE",
								"Account addition failed ");
						return hashOutput;
					}

				} else {
					// Reached when the earlier lookup by accountName found an id.
					logger.log(Level.INFO,
							"***************The specified account name already exists*****************");
					hashOutput.put("OPERATIONSTATUS", "Failure");
					hashOutput.put("MESSAGE",
							"The specified account name already exists");
					logger.log(Level.INFO,
							"::The specified account name already exists::");
					return hashOutput;
				}

			} else if (operation.equalsIgnoreCase("UpdateAccount")) {
				logger.log(Level.INFO, "Going to update account details");
				logger.log(
						Level.INFO,
						/* No I18N */"Setting value for the method setDataFromAPI(true) in AddCIForm.java");
				// A lookup exception is only logged and leaves accountId null, which leads to the
				// "No account exists" result.
				Long accountId = null;
				try {
					accountId = AccountUtil.getInstance().getMSPAccountId(
							oldAccountName);
				} catch (Exception e) {
					logger.log(Level.SEVERE,
							/* No I18N */"Exception occured : " + e);
				}
				if (accountId != null) {
					// Fetched outside the try, so an exception here propagates to the caller
					// instead of becoming a Failure entry.
					DataObject previousAccountDO = AccountUtil.getInstance()
							.getAccountDetails(accountId);
					try {
						if (ServiceDeskUtil.isIT360) {
							hashOutput.put("ACCOUNTID", accountId);
						}
						// The account's existing CI id is passed to setCIDetails, where the add
						// path passes null.
						Long ciId = MSPCMDBUtil.getInstance().getCIIDForAccount(accountId);
						// Unlike the add path, these calls run without begin, commit or rollback
						// in this method.
						AccountUtil.getInstance().updateAccountInfo(adForm,
								previousAccountDO, request); // No I18N
						AccountUtil accountUtil = new AccountUtil();
						accountUtil.setCIDetails(request, adForm, ciId, ciTypeIdL.toString()); 
						accountUtil
								.saveChangesToDB(
										adForm,
										accountId,
										false,
										DataAccessUtil.getInstance()
												.constructDataObject()); // No I18N
						accountUtil.updateMailDomains(accountId, domains);

						hashOutput.put("OPERATIONSTATUS", "Success");
						hashOutput
								.put("MESSAGE",
										"Account " + oldAccountName + " updated successfully");
						return hashOutput;
					} catch (DataAccessException dae) {
						// Same mapping as the add path: code 1001 becomes the duplicate message,
						// and any other code is rethrown.
						if (dae.getErrorCode() == 1001) {
							logger.log(Level.SEVERE,
									"Exception during site addition : ER_DUP_ENTRY "
											+ dae);
							hashOutput.put("OPERATIONSTATUS",
									"Failure");
							hashOutput
									.put("MESSAGE",
											"The accountName or loginURL or SupportEmail address or domains specified is/are already present for another account");
							dae.printStackTrace();
							return hashOutput;
						} else {
							throw dae;
						}
					} catch (Exception e) {
						logger.log(Level.SEVERE,
								"Exception during site addition : " + e);
						hashOutput.put("OPERATIONSTATUS",
								"Failure");
						hashOutput.put("MESSAGE",
								"Exception during account updation : " + e);
						e.printStackTrace();
						return hashOutput;
					}
				} else {
					logger.log(Level.INFO, "No account present with the specified name ");
					hashOutput.put("OPERATIONSTATUS", "Failure");
					hashOutput.put("MESSAGE",
							"No account exists with the specified name");
				}

			}
			// Reached on update only when no account matched oldAccountName.
			return hashOutput;
		} else if (operation.equalsIgnoreCase("DeleteAccount")) {
			// Deleting needs SDAdmin; without it the else branch reports the permission failure.
			if(ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
				logger.log(Level.INFO,
						"*********Going to delete the account************");
				String accountName = request.getParameter("accountName");
				Long userID = null;
				try {
					// On an exception, the Failure entries put here are replaced by whichever
					// outcome the delete step below records, and that step runs with a null
					// userID.
					userID = ServiceDeskUtil.getInstance().getUserId();
				} catch (Exception e) {
					logger.log(Level.SEVERE,
							"Exception while fetching userID : " + e);
					hashOutput.put("OPERATIONSTATUS","Failure");
					hashOutput.put("MESSAGE","Exception while fetching userID : " + e);
					e.printStackTrace();
				}
				Long accountID = null;
				try {
					// A lookup exception is logged and leaves accountID null, so the result is "No
					// account found".
					accountID = AccountUtil.getInstance().getMSPAccountId(
							accountName);
				} catch (Exception e) {
					logger.log(Level.SEVERE,
							"Exception in getting accountId : " + e);
					e.printStackTrace();
				}
				try {
					if (accountID != null) {
						if (ServiceDeskUtil.isIT360) {
							hashOutput.put("ACCOUNTID", accountID);
						}
						AccountUtil.getInstance().deleteAccount(accountID,
								userID);
						hashOutput.put("OPERATIONSTATUS", "Success");
						hashOutput.put("MESSAGE", "The account " + accountName + " is deleted");
						logger.log(
								Level.INFO,
								"***********Account deleted successfully************");
					} else {
						hashOutput.put("OPERATIONSTATUS", "Failure");
						hashOutput.put("MESSAGE",
								"No account found with the given name");
						logger.log(Level.SEVERE,
								"No account found with the given name");
					}
				} catch (Exception e) {
					// Any exception from the delete step gives the generic "Account cannot be
					// deleted" message and is not rethrown.
					hashOutput.put("OPERATIONSTATUS", "Failure");
					hashOutput.put("MESSAGE", "Account cannot be deleted");
					logger.log(Level.SEVERE, "Exception occured while deleting account : " + e);
					e.printStackTrace();
				}
			}
			else {
				hashOutput.put("OPERATIONSTATUS", "Failure");
                hashOutput.put("MESSAGE", "User does not have permission to delete the account");
			}

		} else {
            // Covers every operation other than the three recognized names, including a missing
            // parameter, which reads as "null".
            hashOutput.put("OPERATIONSTATUS", "Failure");
            hashOutput.put("MESSAGE", "Invalid operation : " + operation);
		}
		return hashOutput;
	}

}
