package com.ibm.team.repository.client;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.transport.client.ITeamRawRestServiceClient;

/**
 * Stand-in for the client library's repository, which no registry serves.
 */
public interface ITeamRepository {

	interface ILoginHandler {

		interface ILoginInfo {

			String getUserId();

			String getPassword();
		}

		ILoginInfo challenge(ITeamRepository repository);
	}

	void setConnectionTimeout(int seconds);

	void registerLoginHandler(ILoginHandler loginHandler);

	/**
	 * Logs in with the credentials the registered handler gives. The monitor is not used.
	 */
	void login(Object monitor) throws TeamRepositoryException;

	ITeamRawRestServiceClient getRawRestServiceClient();
}
