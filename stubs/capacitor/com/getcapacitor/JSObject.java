// Stand-in for Capacitor's JSObject: a JSON object whose put forms, unlike Android's, throw no
// checked exception, since the plugins call them outside any try.
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

public class JSObject extends JSONObject {
    public JSObject() {}

    public JSObject(String json) throws JSONException {
        super(json);
    }

    public static JSObject fromJSONObject(JSONObject source) throws JSONException {
        return new JSObject(source.toString());
    }

    @Override
    public JSObject put(String name, boolean value) {
        return put(name, (Object) value);
    }

    @Override
    public JSObject put(String name, Object value) {
        try {
            super.put(name, value);
        } catch (JSONException error) {
            throw new IllegalArgumentException(error);
        }
        return this;
    }
}
