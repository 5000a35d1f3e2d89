/*
 * Stand-in for the licence (redeem code) service: it always refuses a code, with the
 * numeric "error" and the "message" the app shows.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.simple.JSONObject;

import java.io.IOException;
import java.util.Map;

public class RedeemServer extends StandInServer
{
    @Override
    protected void serve(HttpExchange exchange) throws IOException
    {
        Map<String, String> query = query(exchange);
        JSONObject answer = new JSONObject();
        answer.put("error", 1);
        answer.put("message", "The code " + query.get("code") + " is not valid for " + query.get("email") + ".");
        json(exchange, 200, answer);
    }
}
