/*
 * Each call reads the user's ZUID on the caller's thread and queues one audit task. Tasks run one
 * at a time in submission order, and a failed IAM call is only logged, never returned to the
 * caller.
 */
package com.zoho.accounts.cache;

import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.User;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Sends audits to the IAM server from one daemon worker thread, so requests do not wait for them.
 */
public class AgentAuditUpdater {

    private static final Logger LOGGER = Logger.getLogger(AgentAuditUpdater.class.getName());
    /**
     * The thread is a daemon, so queued audits do not keep the JVM from exiting; any still queued
     * at exit are lost.
     */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "agent-audit-updater");
        t.setDaemon(true);
        return t;
    });

    public static void enQPasswordVerifySuccessAudit(String emailId, User user, String serviceName, String ipAddress, String userAgent, long timeMillis) {
        // A null user is sent as ZUID -1.
        long zuid = user != null ? user.getZUID() : -1;
        WORKER.execute(() -> {
            try {
                IAMProxy._getIAMInstance().getAuthAPI().auditPasswordVerifySuccess(emailId, zuid, serviceName, ipAddress, userAgent, timeMillis);
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "Unable to send the password verify audit", e);
            }
        });
    }
}
