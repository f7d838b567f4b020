package com.zoho.zohoone.dashboard;

import com.zoho.zohoone.ZohoOneURI;

import org.json.JSONObject;

/**
 * A widget a service shows on the suite's dashboard: a title and the content the widget type
 * renders.
 */
public class Widget {

    private final String title;
    private final JSONObject content;

    public Widget(String title, JSONObject content) {
        this.title = title;
        this.content = content;
    }

    /**
     * {"widget_type": ..., "title": ..., "content": {...}}; absent values are left out.
     */
    public JSONObject toJSONObject(ZohoOneURI uri) {
        return new JSONObject().putOpt("widget_type", uri.getWidgetType()).putOpt("title", title).putOpt("content", content);
    }
}
