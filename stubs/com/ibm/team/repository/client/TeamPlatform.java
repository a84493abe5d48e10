package com.ibm.team.repository.client;

/**
 * Stand-in for the client library's platform, which no registry serves.
 */
public class TeamPlatform {

	private static ITeamRepositoryService teamRepositoryService;

	public static void startup() {
		// Each call gives a new repository, with its own HTTP client and cookies
		teamRepositoryService = TeamRepository::new;
	}

	public static ITeamRepositoryService getTeamRepositoryService() {
		if (teamRepositoryService == null) {
			throw new IllegalStateException("The team platform is not started");
		}
		return teamRepositoryService;
	}
}
