package com.ibm.team.repository.client;

/**
 * Stand-in for the client library's login info type, which no registry serves.
 */
public interface ILoginInfo2 {
}
