/*
 * Talks to the TransCommu service over HTTP: each public call builds a path and an optional form
 * body, sends it through request, maps the status to an exception and parses the JSON body into
 * model objects. The application code from the constructor and the login and password from
 * setCredentials are instance state every request uses, so setCredentials has to come before any
 * call that acts for a user. Statuses of 500 and up become IOException inside request, except on
 * the phrases path.
 */
package com.lorralix.net.client;

import android.util.Base64;

import com.lorralix.net.client.errors.RequestException;
import com.lorralix.net.client.errors.ValidationException;
import com.lorralix.net.errors.AccountException;
import com.lorralix.net.errors.NotFoundException;
import com.lorralix.net.errors.ServiceException;
import com.lorralix.net.errors.TimeoutException;
import com.lorralix.net.errors.UnauthorizedException;
import com.lorralix.net.model.Account2;
import com.lorralix.net.model.Credentials;
import com.lorralix.net.model.Language;
import com.lorralix.net.model.Session;
import com.lorralix.net.model.TranslationCatalog;
import com.quavomex.directcast.util.HostSettings;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;

/**
 * The client of the TransCommu translation service: JSON over HTTP. Calls that act for a user
 * send the login and password given to setCredentials.
 */
public final class AccountService {
	private final String applicationCode;
	private String login;
	private String password;

	public AccountService(String applicationCode) {
		this.applicationCode = applicationCode;
	}

	public AccountService() {
		this(null);
	}

	public final void setCredentials(String login, String password) {
		this.login = login;
		this.password = password;
	}

	/** The author name of the user's translations: the login, or null when nobody is set. */
	public final String getEmail() {
		return login;
	}

	public final TranslationCatalog loadCatalog() throws IOException, UnauthorizedException {
		// The code is URL-encoded into the query; a 401 means the application code was refused,
		// and any other status but 200 becomes IOException in Response.json.
		Response response = request("GET", "catalog?application=" + encode(applicationCode), null);
		if (response.status == HttpURLConnection.HTTP_UNAUTHORIZED)
			throw new UnauthorizedException(response.body);
		try {
			JSONObject json = response.json();
			// A missing key or a wrong type in the body throws JSONException, rethrown as
			// IOException with only its message.
			return new TranslationCatalog(json.getString("applicationCode"), json.getBoolean("ready"),
					languages(json.getJSONArray("sources")), languages(json.getJSONArray("targets")));
		} catch (JSONException e) {
			throw new IOException(e.getMessage());
		}
	}

	public final Credentials login(String username, String password) throws IOException, AccountException {
		// A 403 means the user name or password was refused; other non-200 statuses fail in json.
		Response response = request("POST", "login", form("username", username, "password", password));
		if (response.status == HttpURLConnection.HTTP_FORBIDDEN)
			throw new AccountException(response.body);
		try {
			JSONObject json = response.json();
			// Only token is required; name and email become empty strings when absent, as
			// optString does.
			return new Credentials(json.getString("token"), json.optString("name"), json.optString("email"));
		} catch (JSONException e) {
			throw new IOException(e.getMessage());
		}
	}

	public final void createAccount(String username, String password, String email, String firstName, String lastName)
			throws IOException, TimeoutException, NotFoundException {
		Response response;
		try {
			response = request("POST", "accounts", form("username", username, "password", password, "email", email,
					"firstName", firstName, "lastName", lastName));
		} catch (SocketTimeoutException e) {
			throw new TimeoutException(e.getMessage());
		}
		if (response.status == HttpURLConnection.HTTP_CLIENT_TIMEOUT || response.status == HttpURLConnection.HTTP_GATEWAY_TIMEOUT)
			throw new TimeoutException(response.body);
		// Any other status but 200 is reported as NotFoundException with the response body as
		// message.
		if (response.status != HttpURLConnection.HTTP_OK)
			throw new NotFoundException(response.body);
	}

	public final Session[] getSessions(int sourceTranslationId, int targetTranslationId)
			throws IOException, UnauthorizedException, ServiceException, RequestException {
		Response response = request("GET", "phrases?application=" + encode(applicationCode) + "&source=" + sourceTranslationId
				+ "&target=" + targetTranslationId, null);
		if (response.status == HttpURLConnection.HTTP_UNAUTHORIZED)
			throw new UnauthorizedException(response.body);
		// Reachable because request does not throw for 5xx on the phrases path; a 503 thus becomes
		// ServiceException here.
		if (response.status >= 500)
			throw new ServiceException(response.body);
		if (response.status != HttpURLConnection.HTTP_OK)
			throw new RequestException(response.body);
		try {
			// The body is a JSON array of phrases, each with an id, an account object and an
			// accounts array; one Session is built per phrase, in order.
			JSONArray array = new JSONArray(response.body);
			Session[] sessions = new Session[array.length()];
			for (int i = 0; i < sessions.length; i++) {
				JSONObject phrase = array.getJSONObject(i);
				JSONArray entries = phrase.getJSONArray("accounts");
				Account2[] accounts = new Account2[entries.length()];
				for (int j = 0; j < accounts.length; j++)
					accounts[j] = account(entries.getJSONObject(j));
				sessions[i] = new Session(phrase.getInt("id"), account(phrase.getJSONObject("account")), accounts);
			}
			return sessions;
		} catch (JSONException e) {
			throw new IOException(e.getMessage());
		}
	}

	public final void addTranslation(String text, String extra, int phraseId, int targetTranslationId)
			throws IOException, UnauthorizedException, RequestException, ValidationException, AccountException {
		Response response = request("POST", "translations", form("application", applicationCode, "phrase", String.valueOf(phraseId),
				"target", String.valueOf(targetTranslationId), "text", text, "extra", extra));
		// A 5xx never arrives here, since request throws IOException for it first; 422 marks a
		// refused translation.
		switch (response.status) {
			case HttpURLConnection.HTTP_OK:
				return;
			case HttpURLConnection.HTTP_UNAUTHORIZED:
				throw new UnauthorizedException(response.body);
			case HttpURLConnection.HTTP_FORBIDDEN:
				throw new AccountException(response.body);
			case 422:
				throw new ValidationException(response.body);
			default:
				throw new RequestException(response.body);
		}
	}

	private static Language[] languages(JSONArray array) throws JSONException {
		Language[] languages = new Language[array.length()];
		for (int i = 0; i < languages.length; i++)
			languages[i] = new Language(array.getJSONObject(i).getInt("id"), array.getJSONObject(i).getString("name"));
		return languages;
	}

	private static Account2 account(JSONObject json) {
		// Name and password fall back to empty strings and email to null, so a missing field never
		// fails the parse.
		return new Account2(json.optString("name"), json.optString("password"), json.optString("email", null));
	}

	private static String encode(String value) throws IOException {
		return URLEncoder.encode(value == null ? "" : value, "UTF-8");
	}

	private static String form(String... pairs) throws IOException {
		StringBuilder body = new StringBuilder();
		// Arguments are key and value in turn, so their count must be even: form("text", "a b",
		// "extra", "x&y") gives text=a+b&extra=x%26y. Keys are written as given.
		for (int i = 0; i < pairs.length; i += 2)
			body.append(i == 0 ? "" : "&").append(pairs[i]).append('=').append(encode(pairs[i + 1]));
		return body.toString();
	}

	private Response request(String method, String path, String form) throws IOException {
		// The base address comes from HostSettings under the key transcommu, with a built-in
		// fallback; /api/ and the path follow.
		HttpURLConnection connection = (HttpURLConnection) new URL(HostSettings.get("transcommu", "https://transcommu.example") + "/api/" + path).openConnection();
		// Waits up to 15 s to connect and 30 s for each read; either limit throws
		// SocketTimeoutException.
		connection.setConnectTimeout(15000);
		connection.setReadTimeout(30000);
		connection.setRequestMethod(method);
		// Basic authentication is sent only once a login is set, as login:password in UTF-8,
		// Base64 without line breaks.
		if (login != null)
			connection.setRequestProperty("Authorization", "Basic "
					+ Base64.encodeToString((login + ":" + password).getBytes("UTF-8"), Base64.NO_WRAP));
		if (form != null) {
			// Output must be enabled and the content type set before getOutputStream, and the body
			// written before getResponseCode sends the request.
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = connection.getOutputStream();
			out.write(form.getBytes("UTF-8"));
			out.close();
		}
		Response response = new Response();
		response.status = connection.getResponseCode();
		// Statuses of 400 and up carry their body on the error stream, which can be null, and the
		// body then stays empty.
		InputStream in = response.status < 400 ? connection.getInputStream() : connection.getErrorStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		if (in != null) {
			byte[] buffer = new byte[4096];
			for (int read; (read = in.read(buffer)) > 0; )
				body.write(buffer, 0, read);
			in.close();
		}
		response.body = body.toString("UTF-8");
		if (response.status >= 500 && !path.startsWith("phrases"))
			throw new IOException("HTTP " + response.status + ": " + response.body);
		return response;
	}

	private static final class Response {
		int status;
		String body;

		JSONObject json() throws IOException, JSONException {
			// Only a 200 body is parsed; any other status becomes IOException carrying the status
			// and body.
			if (status != HttpURLConnection.HTTP_OK)
				throw new IOException("HTTP " + status + ": " + body);
			return new JSONObject(body);
		}
	}
}
