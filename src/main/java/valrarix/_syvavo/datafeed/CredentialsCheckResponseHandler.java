package valrarix._syvavo.datafeed;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.util.EntityUtils;

import java.io.IOException;

/**
 * Gives the body of a 2xx answer ("" when it has none); any other status (a refused or missing
 * credential among them) throws HttpResponseException.
 */
public class CredentialsCheckResponseHandler implements ResponseHandler<String> {
	@Override
	public String handleResponse(HttpResponse response) throws IOException {
		StatusLine status = response.getStatusLine();
		HttpEntity entity = response.getEntity();
		if (status.getStatusCode() < 200 || status.getStatusCode() >= 300) {
			if (entity != null) {
				entity.consumeContent();
			}
			throw new HttpResponseException(status.getStatusCode(), status.getReasonPhrase());
		}
		return (entity != null) ? EntityUtils.toString(entity) : "";
	}
}
