package com.ibm.team.repository.client;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.transport.client.ITeamRawRestServiceClient;
import com.ibm.team.repository.transport.client.ITeamRawRestServiceClient.IRawRestClientConnection.Response;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Stand-in for the client library's repository, which no registry serves: it logs in with a form
 * post to j_security_check and sends every later request with the session cookie the server set.
 */
class TeamRepository implements ITeamRepository, ITeamRawRestServiceClient {

	private final String repositoryURI;

	// Each client keeps its own cookie store
	private final CloseableHttpClient client = HttpClients.createDefault();

	private RequestConfig requestConfig = RequestConfig.DEFAULT;

	private ILoginHandler loginHandler;

	TeamRepository(String repositoryURI) {
		this.repositoryURI = repositoryURI;
	}

	public void setConnectionTimeout(int seconds) {
		// Capped, as a year in milliseconds does not fit an int
		int millis = (int) Math.min(seconds * 1000L, Integer.MAX_VALUE);
		requestConfig = RequestConfig.custom().setConnectTimeout(millis).setSocketTimeout(millis).build();
	}

	public void registerLoginHandler(ILoginHandler loginHandler) {
		this.loginHandler = loginHandler;
	}

	public void login(Object monitor) throws TeamRepositoryException {
		ILoginHandler.ILoginInfo loginInfo = loginHandler.challenge(this);
		HttpPost post = new HttpPost(repositoryURI + "/j_security_check");
		post.setEntity(new UrlEncodedFormEntity(List.<NameValuePair>of(
				new BasicNameValuePair("j_username", loginInfo.getUserId()),
				new BasicNameValuePair("j_password", loginInfo.getPassword())),
				StandardCharsets.UTF_8));
		int statusCode;
		try {
			statusCode = send(post, Map.of()).getStatusCode();
		} catch (IOException e) {
			throw new TeamRepositoryException("Login to " + repositoryURI + " failed: " + e, e);
		}
		if (statusCode != 200) {
			throw new TeamRepositoryException("Login to " + repositoryURI + " failed: HTTP " + statusCode, null);
		}
	}

	public ITeamRawRestServiceClient getRawRestServiceClient() {
		return this;
	}

	public IRawRestClientConnection getConnection(URI uri) {
		Map<String, String> requestHeaders = new LinkedHashMap<String, String>();
		return new IRawRestClientConnection() {
			public void addRequestHeader(String name, String value) {
				requestHeaders.put(name, value);
			}

			public Response doGet() throws IOException {
				return send(new HttpGet(uri), requestHeaders);
			}

			public Response doPost(InputStream content, long length, String contentType) throws IOException {
				HttpPost post = new HttpPost(uri);
				post.setEntity(new InputStreamEntity(content, length, ContentType.parse(contentType)));
				return send(post, requestHeaders);
			}
		};
	}

	/**
	 * Reads the body whole, so that no pooled connection stays held.
	 */
	private Response send(HttpRequestBase request, Map<String, String> requestHeaders) throws IOException {
		request.setConfig(requestConfig);
		requestHeaders.forEach(request::addHeader);
		try (CloseableHttpResponse response = client.execute(request)) {
			Map<String, String> headers = new LinkedHashMap<String, String>();
			for (Header header : response.getAllHeaders()) {
				headers.put(header.getName(), header.getValue());
			}
			HttpEntity entity = response.getEntity();
			byte[] body = entity == null ? new byte[0] : EntityUtils.toByteArray(entity);
			return new Response(response.getStatusLine().getStatusCode(), headers, new ByteArrayInputStream(body));
		}
	}
}
