package com.ibm.team.repository.transport.client;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Map;

/**
 * Stand-in for the client library's raw REST client, which no registry serves.
 */
public interface ITeamRawRestServiceClient {

	interface IRawRestClientConnection {

		/**
		 * A whole response, its body already read.
		 */
		class Response {

			private final int statusCode;
			private final Map<String, String> headers;
			private final InputStream responseStream;

			public Response(int statusCode, Map<String, String> headers, InputStream responseStream) {
				this.statusCode = statusCode;
				this.headers = headers;
				this.responseStream = responseStream;
			}

			public int getStatusCode() {
				return statusCode;
			}

			public Map<String, String> getAllResponseHeaders() {
				return headers;
			}

			public InputStream getResponseStream() {
				return responseStream;
			}
		}

		void addRequestHeader(String name, String value);

		Response doGet() throws IOException;

		Response doPost(InputStream content, long length, String contentType) throws IOException;
	}

	IRawRestClientConnection getConnection(URI uri);
}
