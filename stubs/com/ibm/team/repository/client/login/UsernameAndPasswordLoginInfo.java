package com.ibm.team.repository.client.login;

import com.ibm.team.repository.client.ILoginInfo2;
import com.ibm.team.repository.client.SavedPasswordNotObtainedException;

/**
 * Stand-in for the client library's user name and password login info, which no registry serves.
 */
public class UsernameAndPasswordLoginInfo implements ILoginInfo2 {

	private final String username;
	private final String password;

	public UsernameAndPasswordLoginInfo(String username, String password) {
		this.username = username;
		this.password = password;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() throws SavedPasswordNotObtainedException {
		return password;
	}
}
