package com.ibm.team.json;

import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.parser.ContainerFactory;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Stand-in for the client library's JSON object, which no registry serves: a map, parsed by
 * json-simple.
 */
public class JSONObject extends HashMap<String, Object> {

	private static final long serialVersionUID = 1L;

	/**
	 * Nested objects and arrays come back as JSONObject and JSONArray, and the literal null as
	 * null. A syntax error is an IOException.
	 */
	public static Object parse(Reader reader) throws IOException {
		try {
			return new JSONParser().parse(reader, new ContainerFactory() {
				public Map<String, Object> createObjectContainer() {
					return new JSONObject();
				}

				public List<Object> creatArrayContainer() {
					return new JSONArray();
				}
			});
		} catch (ParseException e) {
			throw new IOException(e.toString(), e);
		}
	}
}
