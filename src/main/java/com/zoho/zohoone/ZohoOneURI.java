package com.zoho.zohoone;

import javax.servlet.http.HttpServletRequest;

/**
 * The suite request as the handlers see it (see {@link ZohoOneUtil} for the request shape): for a
 * widget, the widget type.
 */
public class ZohoOneURI {

    private final String widgetType;

    public ZohoOneURI(HttpServletRequest request) {
        this(request, null, null);
    }

    public ZohoOneURI(HttpServletRequest request, String widgetAction, String widgetType) {
        this.widgetType = widgetType;
    }

    public String getWidgetType() {
        return widgetType;
    }
}
