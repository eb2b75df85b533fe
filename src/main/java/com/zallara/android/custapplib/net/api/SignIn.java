/*
 * Posts sign-in form fields to one of two server pages and reports through a Callback whether the
 * user was recognised. checkUser keeps the callback and the "emailid" value in fields, then queues
 * a POST whose body is exactly the given map. The same object receives the reply: onResponse
 * decides success from the reply text, and a network error goes to onFailure with the error
 * message.
 */
package com.zallara.android.custapplib.net.api;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

public class SignIn implements Response.Listener<String>, Response.ErrorListener {

    private String email;
    private Callback callback;

    public interface Callback {
        public void onSuccess(String response);
        public void onFailure(String response);
    }

    public void checkUser(Callback callback, final HashMap<String, String> params
            , boolean isTaxi, String server) {

        this.callback = callback;
        email = params.get("emailid");

        String url;
        // isTaxi picks the passenger page, otherwise the employee page; server is joined to the
        // path as it is, so it needs its trailing slash.
        if (isTaxi)  url = server+"track/pages/trk_check_passenger_details.php";
        else url = server+"track/pages/trk_check_emp_details.php";

        StringRequest request = new StringRequest(Request.Method.POST,
                url,
                this,
                this) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return params;
            }
        };

        VolleyQueue.getQueue().add(request);
    }

    @Override
    public void onResponse(String response) {

        if (response.contains("exists") || response.contains("~"+email+"~"))
            callback.onSuccess(response);
        else
            callback.onFailure(response);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        callback.onFailure(error.getMessage());
    }
}
