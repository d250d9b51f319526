/*
 * Wraps two form-encoded HTTP POST calls to an SMS service. The first is a client-credentials
 * token request that returns the access token or null. The second sends one SMS and turns the
 * outcome into a numeric code. The token from authenticate is what sendSMS expects as its token
 * argument, so authenticate runs first. Each call creates and closes its own HTTP client, so the
 * two methods share no state.
 */
package telvafen;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class API {

    public String authenticate(String username, String password, String url) {
        HttpPost post = new HttpPost(url);
        // Basic credentials are "username:password" in UTF-8, Base64-encoded.
        String credentials = Base64.getEncoder().encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8));
        post.setHeader("Authorization", "Basic " + credentials);
        post.setEntity(new UrlEncodedFormEntity(List.of(new BasicNameValuePair("grant_type", "client_credentials")), StandardCharsets.UTF_8));
        try (CloseableHttpClient client = HttpClients.createDefault(); CloseableHttpResponse response = client.execute(post)) {
            // Only exactly 200 counts here, unlike sendSMS, which accepts any 2xx. A 200 body that
            // is not JSON or lacks access_token makes org.json throw an unchecked JSONException,
            // which is not caught.
            if (response.getStatusLine().getStatusCode() != 200) {
                return null;
            }
            return new JSONObject(EntityUtils.toString(response.getEntity())).getString("access_token");
        } catch (IOException ex) {
            return null;
        }
    }

    public int sendSMS(String sms, String msisdn, String url, String token, String[] bundleExpiredMessages, String[] noMoreCreditMessages, String encoding) {
        HttpPost post = new HttpPost(url);
        post.setHeader("Authorization", "Bearer " + token);
        // The caller names the charset of the form body. An unknown name makes Charset.forName
        // throw before any request is sent.
        post.setEntity(new UrlEncodedFormEntity(List.of(new BasicNameValuePair("address", msisdn), new BasicNameValuePair("message", sms)), Charset.forName(encoding)));
        try (CloseableHttpClient client = HttpClients.createDefault(); CloseableHttpResponse response = client.execute(post)) {
            int statusCode = response.getStatusLine().getStatusCode();
            // The codes are 1 for sent, 2 for no credit, 3 for bundle expired, and 0 for any other
            // failure or I/O error.
            if (statusCode >= 200 && statusCode < 300) {
                return 1;
            }
            String reponse = EntityUtils.toString(response.getEntity());
            // Credit messages are checked first, so an error body that matches both lists gives 2.
            for (String message : noMoreCreditMessages) {
                if (reponse.contains(message)) {
                    return 2;
                }
            }
            for (String message : bundleExpiredMessages) {
                if (reponse.contains(message)) {
                    return 3;
                }
            }
            return 0;
        } catch (IOException ex) {
            return 0;
        }
    }

}
