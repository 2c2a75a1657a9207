/*
 * Options that HttpRequest.fetch reads: validateSsl starts true, and a body is cached only with a
 * non-null cacheKey.
 */
package net;

public class RequestOptions {
	public boolean validateSsl = true;
	public String cacheKey;
}
