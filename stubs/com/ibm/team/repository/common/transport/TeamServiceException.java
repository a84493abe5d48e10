package com.ibm.team.repository.common.transport;

import com.ibm.team.repository.common.TeamRepositoryException;

/**
 * Stand-in for the client library's service exception, which no registry serves.
 */
public class TeamServiceException extends TeamRepositoryException {

	private static final long serialVersionUID = 1L;

	public TeamServiceException(String message, Throwable cause) {
		super(message, cause);
	}
}
