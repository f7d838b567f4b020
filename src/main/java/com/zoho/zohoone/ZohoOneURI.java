package com.zoho.zohoone;

import javax.servlet.http.HttpServletRequest;

/**
 * The suite request as the handlers see it: the action and operation it names (see
 * {@link ZohoOneUtil} for the request shape) and, for a widget, the widget action and type.
 */
public class ZohoOneURI {

    private final String requestURI;
    private final ZohoOneUtil.Action action;
    private final ZohoOneUtil.Operation operation;
    private final String widgetAction;
    private final String widgetType;

    public ZohoOneURI(HttpServletRequest request) {
        this(request, null, null);
    }

    public ZohoOneURI(HttpServletRequest request, String widgetAction, String widgetType) {
        this.requestURI = request.getRequestURI();
        this.action = ZohoOneUtil.toEnum(ZohoOneUtil.Action.class, request.getParameter(ZohoOneUtil.PARAM_ACTION));
        this.operation = ZohoOneUtil.toEnum(ZohoOneUtil.Operation.class, request.getParameter(ZohoOneUtil.PARAM_OPERATION));
        this.widgetAction = widgetAction;
        this.widgetType = widgetType;
    }

    public String getRequestURI() {
        return requestURI;
    }

    public ZohoOneUtil.Action getAction() {
        return action;
    }

    public ZohoOneUtil.Operation getOperation() {
        return operation;
    }

    /**
     * The widget action, or null when this is not a widget request.
     */
    public String getWidgetAction() {
        return widgetAction;
    }

    public String getWidgetType() {
        return widgetType;
    }
}
