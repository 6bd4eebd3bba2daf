package com.vallero.Data;

/**
 * The values a user typed into an account form, as Validate and Error read them. Unset values are
 * "" so the blank checks need no null test.
 */
public class UserInput {
	private String UserName = "";
	private String Password = "";
	private String ConfirmPassword = "";
	private String OldPassword = "";
	private String Email = "";
	private String ConfirmEmail = "";
	private String Phone = "";

	public String getUserName() {
		return UserName;
	}
	public void setUserName(String userName) {
		UserName = userName;
	}
	public String getPassword() {
		return Password;
	}
	public void setPassword(String password) {
		Password = password;
	}
	public String getConfirmPassword() {
		return ConfirmPassword;
	}
	public void setConfirmPassword(String confirmPassword) {
		ConfirmPassword = confirmPassword;
	}
	public String getOldPassword() {
		return OldPassword;
	}
	public void setOldPassword(String oldPassword) {
		OldPassword = oldPassword;
	}
	public String getEmail() {
		return Email;
	}
	public void setEmail(String email) {
		Email = email;
	}
	public String getConfirmEmail() {
		return ConfirmEmail;
	}
	public void setConfirmEmail(String confirmEmail) {
		ConfirmEmail = confirmEmail;
	}
	public String getPhone() {
		return Phone;
	}
	public void setPhone(String phone) {
		Phone = phone;
	}
}
