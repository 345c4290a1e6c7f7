// Stand-in for the XmlRequest class of a Volley fork (not served): a StringRequest that sends the
// given parameters as a form body; callers may also override getParams().
package com.google.volley.toolbox;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.util.Map;

public class XmlRequest extends StringRequest {

    private final Map<String, String> mParams;

    public XmlRequest(int method, String url, Map<String, String> params,
            Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
        mParams = params;
    }

    @Override
    protected Map<String, String> getParams() {
        return mParams;
    }
}
