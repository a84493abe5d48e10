package com.ibm.team.repository.common;

/**
 * Stand-in for the client library's repository exception, which no registry serves.
 */
public class TeamRepositoryException extends Exception {

	private static final long serialVersionUID = 1L;

	public TeamRepositoryException(String message, Throwable cause) {
		super(message, cause);
	}
}
