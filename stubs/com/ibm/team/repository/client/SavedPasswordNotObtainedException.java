package com.ibm.team.repository.client;

import com.ibm.team.repository.common.TeamRepositoryException;

/**
 * Stand-in for the client library's exception for a password that cannot be read, which no
 * registry serves.
 */
public class SavedPasswordNotObtainedException extends TeamRepositoryException {

	private static final long serialVersionUID = 1L;

	public SavedPasswordNotObtainedException(String message, Throwable cause) {
		super(message, cause);
	}
}
