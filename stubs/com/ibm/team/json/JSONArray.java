package com.ibm.team.json;

import java.util.ArrayList;

/**
 * Stand-in for the client library's JSON array, which no registry serves: a list.
 */
public class JSONArray extends ArrayList<Object> {

	private static final long serialVersionUID = 1L;
}
