/*
 * Logs on to a team repository server, starts its default data collection jobs, and exits with 0
 * on success or 1 on any failure. main parses the options into static fields and logs in through
 * LoginHandler, then calls runAllDCCJobs, which posts the run request and reads back the started
 * job names. checkJobFinishStatus polls the task resource every five seconds until none of those
 * jobs reports running, logging in again once if a poll fails. It then hands over to
 * checkETLJobStatus, which checks the latest history entries for failures and for one entry per
 * job. The static credentials must be set before polling, because the second login reads them.
 */
import com.ibm.rational.datacollection.wrapper.resource.Messages;
import com.ibm.team.json.JSONArray;
import com.ibm.team.json.JSONObject;
import com.ibm.team.repository.client.ILoginInfo2;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.client.ITeamRepository.ILoginHandler;
import com.ibm.team.repository.client.ITeamRepository.ILoginHandler.ILoginInfo;
import com.ibm.team.repository.client.ITeamRepositoryService;
import com.ibm.team.repository.client.SavedPasswordNotObtainedException;
import com.ibm.team.repository.client.TeamPlatform;
import com.ibm.team.repository.client.login.UsernameAndPasswordLoginInfo;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.transport.TeamServiceException;
import com.ibm.team.repository.transport.client.ITeamRawRestServiceClient.IRawRestClientConnection;
import com.ibm.team.repository.transport.client.ITeamRawRestServiceClient.IRawRestClientConnection.Response;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.entity.StringEntity;
import org.apache.log4j.PropertyConfigurator;

public class DCCWrapper {

	/**
	 * Exit codes passed to System.exit: SUCCESS only when the jobs and the history check pass,
	 * ERROR for usage errors, missing options, caught exceptions or a failed check.
	 */
	private static int ERROR = 1;
	private static int SUCCESS = 0;

	/**
	 * Appended to the server URL: a POST here starts the jobs, and a GET returns a JSON object
	 * keyed by job name.
	 */
	private static String SERVICE_URL_RUN_TASK = "/datacollection/resource/task";

	/**
	 * Already carries a query string, so checkETLJobStatus appends further parameters with '&'
	 * rather than '?'.
	 */
	private static String SERVICE_URL_TASK_HISTORY = "/datacollection/resource/task?type=history";
	
	/**
	 * The loop in main compares these against the lower-cased argument, so -URL and -url both
	 * match; PARAM_ENCODING_UTF8 is a charset name, not an option.
	 */
	private static String PARAM_ID_HELP = "-help";
	private static String PARAM_ID_URL = "-url";
	private static String PARAM_ID_UID = "-user";
	private static String PARAM_ID_PWD = "-password";
	private static String PARAM_LOG_4J = "-log4j";
	private static String PARAM_ENCODING_UTF8 = "UTF-8";

	// Set the CLM connection timeout to run DCC jobs as a value of one year in
	// seconds
	private static int CONNECTION_TIMEOUT = 31536000;

	/**
	 * Set by main and read again by checkJobFinishStatus when it logs on a second time, so they
	 * must hold values before any job is polled.
	 */
	private static String serverURL = null;
	private static String userId = null;
	private static String password = null;

	private static String log4jLocation = null;

	/**
	 * Holds the login info given to the constructor; subclasses read it back only through the
	 * final getLoginInfo.
	 */
	private static abstract class AbstractLoginHandler {

		private ILoginInfo2 loginInfo;

		protected AbstractLoginHandler(ILoginInfo2 loginInfo) {
			setLoginInfo(loginInfo);
		}

		protected final ILoginInfo2 getLoginInfo() {
			return loginInfo;
		}

		private void setLoginInfo(ILoginInfo2 loginInfo) {
			this.loginInfo = loginInfo;
		}
	}

	/**
	 * Serves as both the login handler and the login info it hands out: challenge returns this
	 * object, whose user id and password come from the wrapped UsernameAndPasswordLoginInfo.
	 */
	private static class LoginHandler extends AbstractLoginHandler implements ILoginHandler, ILoginInfo {

		private LoginHandler(String username, String password) {
			super(new UsernameAndPasswordLoginInfo(username, password));
		}

		public ILoginInfo challenge(ITeamRepository repository) {
			return this;
		}

		/**
		 * Returns null instead of propagating SavedPasswordNotObtainedException when the wrapped
		 * info cannot supply the password.
		 */
		public String getPassword() {
			try {
				return getUsernameAndPasswordLoginInfo().getPassword();
			} catch (SavedPasswordNotObtainedException e) {
				return null;
			}
		}

		public String getUserId() {
			return getUsernameAndPasswordLoginInfo().getUsername();
		}

		/**
		 * The cast holds because the only constructor always wraps a UsernameAndPasswordLoginInfo.
		 */
		private UsernameAndPasswordLoginInfo getUsernameAndPasswordLoginInfo() {
			return (UsernameAndPasswordLoginInfo) getLoginInfo();
		}
	}

	public static void main(String[] args) {
		// Fewer than three arguments cannot carry the URL, user and password options, so usage is
		// printed; for example '-url x' alone is two arguments and exits with ERROR.
		if ((args.length <= 2) || (args[0].equals(PARAM_ID_HELP))) {
			System.out.println(Messages.getString("DCCWrapper_Tool_Usage"));
			System.exit(ERROR);
			return;
		}

		// Each recognised option consumes itself and its value by advancing i twice and
		// continuing. Any other argument is skipped by the single increment at the bottom, and the
		// loop also stops at the first null entry.
		for (int i = 0; i < args.length && args[i] != null;) {
			if (args[i].toLowerCase().equals(PARAM_ID_HELP)) {
				System.out.println(Messages.getString("DCCWrapper_Tool_Usage"));
				System.exit(ERROR);
				return;
			} else if (args[i].toLowerCase().equals(PARAM_LOG_4J)) {
				i++;
				if (i < args.length) {
					log4jLocation = args[i].trim();
					i++;
					continue;
				} else {
					System.out.println(Messages.getString("DCCWrapper_Tool_Usage"));
					System.exit(ERROR);
					return;
				}
			} else if (args[i].toLowerCase().equals(PARAM_ID_URL)) {
				i++;
				if (i < args.length) {
					serverURL = args[i].trim();
					i++;
					continue;
				} else {
					System.out.println(Messages.getString("DCCWrapper_Tool_Usage"));
					System.exit(ERROR);
					return;
				}

			} else if (args[i].toLowerCase().equals(PARAM_ID_UID)) {
				i++;
				if (i < args.length) {
					userId = args[i].trim();
					i++;
					continue;
				} else {
					System.out.println(Messages.getString("DCCWrapper_Tool_Usage"));
					System.exit(ERROR);
					return;
				}
			} else if (args[i].toLowerCase().equals(PARAM_ID_PWD)) {
				i++;
				if (i < args.length) {
					password = args[i].trim();
					i++;
					continue;
				} else {
					System.out.println(Messages.getString("DCCWrapper_Tool_Usage"));
					System.exit(ERROR);
					return;
				}
			}
			i++;
		}

		// Values were trimmed while parsing, so an argument of only spaces counts as empty here.
		if ((serverURL == null) || ("".equals(serverURL))) {
			System.out.println(Messages.getString("DCCWrapper_Prompt_URL"));
			System.exit(ERROR);
			return;
		}

		if ((userId == null) || "".equals(userId)) {
			System.out.println(Messages.getString("DCCWrapper_Prompt_UID"));
			System.exit(ERROR);
			return;
		}

		if ((password == null) || "".equals(password)) {
			System.out.println(Messages.getString("DCCWrapper_Prompt_PWD"));
			System.exit(ERROR);
			return;
		}

		if ((log4jLocation != null) && !"".equals(log4jLocation)) {
			// Configure log4j from the given properties file
			PropertyConfigurator.configure(log4jLocation);
		}

		// The platform must be started before the repository service is requested below.
		TeamPlatform.startup();

		try {
			ITeamRepositoryService teamRepositoryService = TeamPlatform.getTeamRepositoryService();
			ITeamRepository teamRepository = teamRepositoryService.getTeamRepository(serverURL);
			teamRepository.setConnectionTimeout(CONNECTION_TIMEOUT);
			
			teamRepository.registerLoginHandler(new LoginHandler(userId, password));

			// Credentials come from the handler registered just above; a failed login is caught
			// below as TeamRepositoryException and exits with ERROR.
			teamRepository.login(null);

			System.out.println(Messages.getString("DCCWrapper_Logon_Success"));
			System.out.println(Messages.getString("DCCWrapper_Run_Jobs"));
			
			boolean result = runAllDCCJobs(teamRepository, serverURL);
			
			if(result)
			{
				System.out.println(Messages.getString("DCCWrapper_Execution_Success"));
				System.exit(SUCCESS);
			}
			else
			{
				System.out.println(Messages.getString("DCCWrapper_Execution_Failed"));
				System.exit(ERROR);
			}			
		} catch (ClientProtocolException e) {
			System.out.println(Messages.getString("DCCWrapper_Execution_Failed"));

			e.printStackTrace();
			System.exit(ERROR);
		} catch (IOException e) {
			System.out.println(Messages.getString("DCCWrapper_Execution_Failed"));

			e.printStackTrace();
			System.exit(ERROR);
		} catch (URISyntaxException e) {
			System.out.println(Messages.getString("DCCWrapper_Execution_Failed"));

			System.out.println(e.toString());
			System.exit(ERROR);
		} catch (InterruptedException e) {
			System.out.println(Messages.getString("DCCWrapper_Execution_Failed"));

			System.out.println(e.toString());
			System.exit(ERROR);
		} catch (TeamRepositoryException e) {
			System.out.println(Messages.getString("DCCWrapper_Execution_Failed"));

			System.out.println(e.toString());
			System.exit(ERROR);
		}
	}
	
	/**
	 * Returns false only when two polls in a row fail or the second login fails. The inner loop
	 * repeats a GET, each after a five-second sleep, until it gets HTTP 200. The outer loop has no
	 * upper bound: it ends only when no listed job is running, then returns the history check's
	 * result.
	 */
	private static boolean checkJobFinishStatus(ITeamRepository teamRepository, String dccUrl, JSONArray jobNames)
			throws ClientProtocolException, IOException, URISyntaxException, InterruptedException, TeamServiceException,
			TeamRepositoryException {
		Response response = null;
		URI requestURI;
		IRawRestClientConnection connection;
		// Set after a non-200 poll triggers a login; a second failure while it is set ends the
		// check, and any 200 clears it. Example: 500, login, 200, 500, login, 500 returns false
		// only on the last poll.
		boolean excessiveDoubleLogon = false;
		int responseCode;
		while (true) {

			while (true) {
				// The sleep comes before the request, so even the first status check waits five
				// seconds after the jobs were started.
				Thread.sleep(5000);
				// "resource/task"
				requestURI = URI.create(dccUrl + SERVICE_URL_RUN_TASK);
				connection = teamRepository.getRawRestServiceClient().getConnection(requestURI);
				response = connection.doGet();

				responseCode = response.getStatusCode();
				if (HttpStatus.SC_OK == responseCode) {
					excessiveDoubleLogon = false;
					break;
				} else {
					if (excessiveDoubleLogon) {
						System.out.println(Messages.getString("DCCWrapper_Check_Job_Status_Failed") + ": HTTP" + responseCode);

						printHeaderInfo(response.getAllResponseHeaders());
						return false;
					}

					// Log on again once before giving up
					excessiveDoubleLogon = true;
					try {
						ITeamRepositoryService teamRepositoryService = TeamPlatform.getTeamRepositoryService();
						// The new repository replaces only this method's local reference, which is
						// later passed to checkETLJobStatus; it is looked up from serverURL, not
						// from dccUrl.
						teamRepository = teamRepositoryService.getTeamRepository(serverURL);
						teamRepository.setConnectionTimeout(CONNECTION_TIMEOUT);
						
						teamRepository.registerLoginHandler(new LoginHandler(userId, password));

						teamRepository.login(null);
					} catch (TeamRepositoryException ex) {
						System.out.println(Messages.getString("DCCWrapper_Check_Job_Status_Failed") + ": HTTP" + responseCode);

						printHeaderInfo(response.getAllResponseHeaders());
						// The body is read only on this path, to show the server's error text
						// together with the headers.
						InputStream gResponse = response.getResponseStream();
						if (gResponse != null) {
							String respEntity = IOUtils.toString(gResponse, PARAM_ENCODING_UTF8);
							System.out.println(respEntity);
						}

						return false;
					}
					// The failed poll's body is not read: close it, so that its connection is freed
					IOUtils.closeQuietly(response.getResponseStream());
				}
			}

			// Reaching here means the last poll returned 200, so its body is parsed as the
			// job-name map.
			InputStreamReader gReader = new InputStreamReader(response.getResponseStream());
			boolean isRunning = false;
			JSONObject resourceMap = (JSONObject) JSONObject.parse(gReader);
			// Close each poll's stream, so that a long wait does not hold one connection per poll
			IOUtils.closeQuietly(gReader);
			// A job counts as running only if its entry exists and its status equals 'running'
			// ignoring case; a job missing from the map counts as finished. One running job is
			// enough to poll again.
			for (int i = 0; i < jobNames.size(); i++) {
				if (resourceMap.get(jobNames.get(i)) != null) {
					JSONObject job = (JSONObject) resourceMap.get(jobNames.get(i));
					if (job != null && job.get("status") != null
							&& "running".equalsIgnoreCase(job.get("status").toString())) {
						isRunning = true;
						break;
					}
				}
			}
			// Once none of the jobs is running any more, check the ETL
			// history.
			if (!isRunning) {
				return checkETLJobStatus(teamRepository, dccUrl, jobNames);
			}
		}
	}

	/**
	 * Requests as many history entries as there are jobs; for three jobs it asks for
	 * '...task?type=history&pageSize=3'. It passes only if no entry failed and every job name
	 * appears among the entry ids.
	 */
	private static boolean checkETLJobStatus(ITeamRepository teamRepository, String dccUrl, JSONArray jobNames)
			throws ClientProtocolException, IOException, URISyntaxException, InterruptedException, TeamServiceException,
			TeamRepositoryException {
		// Define HTTP URI and connection
		URI requestURI = URI.create(dccUrl + SERVICE_URL_TASK_HISTORY + "&pageSize=" + jobNames.size());
		IRawRestClientConnection connection = teamRepository.getRawRestServiceClient().getConnection(requestURI);

		// Retrieve server response
		Response response = connection.doGet();

		// Check HTTP response code - 200
		int responseCode = response.getStatusCode();

		if (HttpStatus.SC_OK == responseCode) {
			// Read response stream and transforms to JSONObject
			InputStreamReader gReader = new InputStreamReader(response.getResponseStream());
			JSONObject historyJobsObject = (JSONObject) JSONObject.parse(gReader);
			// Get all job in DCCArray field
			if (historyJobsObject == null) {
				System.out.println(Messages.getString("DCCWrapper_Empty_HistoryJob"));
				return false;
			}

			JSONArray historyJobs = (JSONArray) historyJobsObject.get("DCCArray");
			// If historyJobs is missing or an empty array, return false
			if (historyJobs == null || historyJobs.isEmpty()) {
				System.out.println(Messages.getString("DCCWrapper_Empty_HistoryJob"));
				return false;
			} else {
				Set<String> historyJobNames = new HashSet<String>();
				// Transform all the history job names to a set
				boolean allETLSuccessful = true;
				// All entries are scanned even after a failure is found, so each failed job id is
				// printed before false is returned.
				for (int i = 0; i < historyJobs.size(); i++) {
					JSONObject job = (JSONObject) historyJobs.get(i);
					if (job != null) {
						if (job.get("id") != null) {
							historyJobNames.add((String) job.get("id"));
						}
						if (job.get("status") != null && "Failed".equalsIgnoreCase(job.get("status").toString())) {
							System.out.println(Messages.format("DCCWrapper_ETL_JOB_FAILED", (String) job.get("id")));
							allETLSuccessful = false;
						}
					}
				}

				// There could be failed ETL jobs.
				if (!allETLSuccessful) {
					return false;
				} else {
					// Example: jobs [A, B] with history ids {A, C} print the invalid history
					// message for B and return false.
					for (int i = 0; i < jobNames.size(); i++) {
						if (!historyJobNames.contains(jobNames.get(i))) {
							System.out
									.println(Messages.format("DCCWrapper_INVALID_HISTORY", (String) jobNames.get(i)));
							return false;
						}
					}
					// If all ETL jobs are successful and all recent history
					// jobs
					// match job names, return true.
					return true;
				}
			}
		} else {
			System.out.println("HTTP" + responseCode);
			printHeaderInfo(response.getAllResponseHeaders());
			return false;
		}
	}

	/**
	 * Starts the jobs with one POST and returns false when the reply is not HTTP 200 or lists no
	 * job names. Otherwise it prints each name and blocks in checkJobFinishStatus until the jobs
	 * finish.
	 */
	private static boolean runAllDCCJobs(ITeamRepository teamRepository, String dccUrl)
			throws ClientProtocolException, IOException, URISyntaxException, InterruptedException,
			TeamRepositoryException {
		// "resource/task"
		URI requestURI = URI.create(dccUrl + SERVICE_URL_RUN_TASK);
		// Form-style body whose content, byte length and content type all come from this entity in
		// the POST below.
		StringEntity entityTask = new StringEntity("type=executeTask");

		IRawRestClientConnection connection = teamRepository.getRawRestServiceClient().getConnection(requestURI);
		// Sent only on this POST; the later status and history GETs do not carry it.
		connection.addRequestHeader("RUN-DEFAULT", "TRUE");

		Response response = connection.doPost(entityTask.getContent(), entityTask.getContentLength(),
				entityTask.getContentType().getValue());

		int responseCode = response.getStatusCode();
		if (HttpStatus.SC_OK == responseCode) {
			InputStreamReader reader = new InputStreamReader(response.getResponseStream());
			JSONObject jobNamesObject = (JSONObject) JSONObject.parse(reader);
			if (jobNamesObject == null) {
				System.out.println(Messages.getString("DCCWrapper_Empty_ResourceGroup"));
				return false;
			}

			// This DCCArray becomes the job list that both later checks compare against.
			JSONArray jobNames = (JSONArray) jobNamesObject.get("DCCArray");

			if (jobNames == null || jobNames.isEmpty()) {
				System.out.println(Messages.getString("DCCWrapper_Empty_ResourceGroup"));
				return false;
			} else {
				for (int i = 0; i < jobNames.size(); i++) {
					System.out.println(jobNames.get(i));
				}

			}

			// Only check DCC jobs in jobNames whether they are finished or
			// not.
			return checkJobFinishStatus(teamRepository, dccUrl, jobNames);
		} else {
			System.out.println("HTTP" + responseCode);

			printHeaderInfo(response.getAllResponseHeaders());
			return false;
		}
	
	}

	/**
	 * Prints one 'name:value' line per header; a null map prints nothing.
	 */
	private static void printHeaderInfo(Map<String, String> headers) {
		if (headers == null)
			return;
		for (String name : headers.keySet()) {
			System.out.print(name);
			System.out.print(":");
			System.out.println(headers.get(name));
		}
	}
}
