/*
 * Holds a single account's username, set once in the constructor and never changed.
 */
package cn.com.fentara.android.browser.model;

/**
 * 统一账号
 */
public class PassportAccount {
	private String username;

	public PassportAccount(String username) {
		this.username = username;
	}

	public String getUsername() {
		return username;
	}
}
