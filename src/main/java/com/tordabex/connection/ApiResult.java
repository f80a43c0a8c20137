package com.tordabex.connection;

/**
 * A plain holder for one request outcome. All fields start null, and nothing requires body,
 * response or error to be set together.
 */
public class ApiResult {
	private String body;
	private com.koushikdutta.ion.HeadersResponse response;
	private Exception error;
	
	/**
	 * @return the body
	 */
	public String getBody() {
		return body;
	}
	/**
	 * @param body the body to set
	 */
	public void setBody(String body) {
		this.body = body;
	}
	/**
	 * @return the response
	 */
	public com.koushikdutta.ion.HeadersResponse getResponse() {
		return response;
	}
	/**
	 * @param response the response to set
	 */
	public void setResponse(com.koushikdutta.ion.HeadersResponse response) {
		this.response = response;
	}
	/**
	 * @return the error
	 */
	public Exception getError() {
		return error;
	}
	/**
	 * @param error the error to set
	 */
	public void setError(Exception error) {
		this.error = error;
	}
}
