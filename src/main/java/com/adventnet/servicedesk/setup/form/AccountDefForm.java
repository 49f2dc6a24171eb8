package com.adventnet.servicedesk.setup.form;

/** The account's fields as the account forms and APIs hand them over; a null field is not given. */
public class AccountDefForm {
	private String accountName;
	private String description;
	private String loginURL;
	private String supportMailAddress;
	private String doorNumber;
	private String street;
	private String landmark;
	private String city;
	private String postalCode;
	private String state;
	private String country;
	private String organizationEmail;
	private String organizationPhone;
	private String organizationFax;
	private String organizationUrl;
	private Long ciId;
	private Long ciTypeId;
	private String ciName;

	public String getAccountName() { return accountName; }
	public void setAccountName(String accountName) { this.accountName = accountName; }
	public String getDescription() { return description; }
	public void setDescription(String description) { this.description = description; }
	public String getLoginURL() { return loginURL; }
	public void setLoginURL(String loginURL) { this.loginURL = loginURL; }
	public String getSupportMailAddress() { return supportMailAddress; }
	public void setSupportMailAddress(String supportMailAddress) { this.supportMailAddress = supportMailAddress; }
	public String getDoorNumber() { return doorNumber; }
	public void setDoorNumber(String doorNumber) { this.doorNumber = doorNumber; }
	public String getStreet() { return street; }
	public void setStreet(String street) { this.street = street; }
	public String getLandmark() { return landmark; }
	public void setLandmark(String landmark) { this.landmark = landmark; }
	public String getCity() { return city; }
	public void setCity(String city) { this.city = city; }
	public String getPostalCode() { return postalCode; }
	public void setPostalCode(String postalCode) { this.postalCode = postalCode; }
	public String getState() { return state; }
	public void setState(String state) { this.state = state; }
	public String getCountry() { return country; }
	public void setCountry(String country) { this.country = country; }
	public String getOrganizationEmail() { return organizationEmail; }
	public void setOrganizationEmail(String organizationEmail) { this.organizationEmail = organizationEmail; }
	public String getOrganizationPhone() { return organizationPhone; }
	public void setOrganizationPhone(String organizationPhone) { this.organizationPhone = organizationPhone; }
	public String getOrganizationFax() { return organizationFax; }
	public void setOrganizationFax(String organizationFax) { this.organizationFax = organizationFax; }
	public String getOrganizationUrl() { return organizationUrl; }
	public void setOrganizationUrl(String organizationUrl) { this.organizationUrl = organizationUrl; }
	public Long getCiId() { return ciId; }
	public void setCiId(Long ciId) { this.ciId = ciId; }
	public Long getCiTypeId() { return ciTypeId; }
	public void setCiTypeId(Long ciTypeId) { this.ciTypeId = ciTypeId; }
	public String getCiName() { return ciName; }
	public void setCiName(String ciName) { this.ciName = ciName; }
}
