package com.adventnet.iam;

import java.util.Map;

/**
 * Services registered in the IAM server and their settings. Reached through
 * {@link IAMProxy#getServiceAPI()}.
 */
public interface ServiceAPI {

    /** Declares no IAMException: a failure reaches the caller as IllegalStateException. */
    Service getService(String serviceName);

    String getServicePublicKey(String serviceName, String keyLabel) throws IAMException;

    VO getFriewallSystemConfiguration(String serviceName) throws IAMException;

    String getRedisStreamConfiguration(String streamName, String configKey, String defaultValue) throws IAMException;

    /** Every configuration value the IAM server holds for agents, by name. */
    Map<String, String> getAgentConfiguration() throws IAMException;
}
