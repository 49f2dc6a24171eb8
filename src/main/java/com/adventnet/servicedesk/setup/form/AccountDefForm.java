/*
 * Holds an account's field values keyed by AccountDefinition column name, and separately the CI
 * id, type and name used when the account's CI is created or renamed. Each setter only puts into
 * an insertion-ordered map, so a field is present only once its setter has been called, and a
 * second call replaces the earlier value.
 */
package com.adventnet.servicedesk.setup.form;

import java.util.LinkedHashMap;
import java.util.Map;

/** The account's fields as the account forms and APIs hand them over, by the AccountDefinition column they go to; a field not given is absent. */
public class AccountDefForm {
	/**
	 * getColumnValues hands out this map itself, so a caller that changes it changes the form. A
	 * value put as null still leaves its key present.
	 */
	private final Map<String, String> columnValues = new LinkedHashMap<>();
	private Long ciId;
	private Long ciTypeId;
	private String ciName;

	public Map<String, String> getColumnValues() { return columnValues; }
	/**
	 * Reads the same ORG_NAME entry that setAccountName writes, so null means the name was never
	 * set or was set to null.
	 */
	public String getAccountName() { return columnValues.get("ORG_NAME"); }
	public void setAccountName(String value) { columnValues.put("ORG_NAME", value); }
	public void setDescription(String value) { columnValues.put("DESCRIPTION", value); }
	public void setLoginURL(String value) { columnValues.put("LOGINURL", value); }
	public void setSupportMailAddress(String value) { columnValues.put("SUPPORTEMAIL", value); }
	public void setDoorNumber(String value) { columnValues.put("DOORNO", value); }
	public void setStreet(String value) { columnValues.put("STREET", value); }
	public void setLandmark(String value) { columnValues.put("LANDMARK", value); }
	public void setCity(String value) { columnValues.put("CITY", value); }
	public void setPostalCode(String value) { columnValues.put("POSTALCODE", value); }
	public void setState(String value) { columnValues.put("STATE", value); }
	public void setCountry(String value) { columnValues.put("COUNTRY", value); }
	public void setOrganizationEmail(String value) { columnValues.put("EMAIL", value); }
	public void setOrganizationPhone(String value) { columnValues.put("PHONE", value); }
	public void setOrganizationFax(String value) { columnValues.put("FAX", value); }
	public void setOrganizationUrl(String value) { columnValues.put("WEBURL", value); }
	/**
	 * The CI fields live outside the column map, so copying getColumnValues onto an
	 * AccountDefinition row never carries them.
	 */
	public Long getCiId() { return ciId; }
	public void setCiId(Long ciId) { this.ciId = ciId; }
	public Long getCiTypeId() { return ciTypeId; }
	public void setCiTypeId(Long ciTypeId) { this.ciTypeId = ciTypeId; }
	public String getCiName() { return ciName; }
	public void setCiName(String ciName) { this.ciName = ciName; }
}
