/*
 * Posts an email and password form to the users endpoint plus a caller-chosen path. The JSON reply
 * is parsed with Gson into an untyped Map for the caller to pick fields from.
 */
package com.selvarel.chaoke.http;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;

import com.google.gson.Gson;
import com.selvarel.chaoke.utils.HttpService;

/**
 * Account calls of the web API. Answers are JSON objects read into a Map, so numbers come back
 * as Double ("success" reads "1.0" or "0.0").
 */
public class UserHttp {
	public static final String USERS_URL = "http://www.sports-api.example/api/users";

	public static Map login(String name, String password, String path)
			throws ConnectTimeoutException, IOException {
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("email", name));
		params.add(new BasicNameValuePair("password", password));
		// path is appended as is, so it should begin with "/". Network errors propagate, and
		// callers can catch ConnectTimeoutException before the wider IOException.
		String json = HttpService.toString(HttpService.getEntity(USERS_URL + path, params, HttpService.POST));
		return new Gson().fromJson(json, Map.class);
	}
}
