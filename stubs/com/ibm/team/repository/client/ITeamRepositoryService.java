package com.ibm.team.repository.client;

/**
 * Stand-in for the client library's repository service, which no registry serves.
 */
public interface ITeamRepositoryService {

	ITeamRepository getTeamRepository(String repositoryURI);
}
