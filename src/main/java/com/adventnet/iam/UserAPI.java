package com.adventnet.iam;

import java.util.List;

/**
 * Users of the IAM server. Reached through {@link IAMProxy#getUserAPI()} and
 * {@link IAMProxy#getUserAPI(String)}.
 */
public interface UserAPI {

    User getUser(long zuid) throws IAMException;

    /** By login name or email; null when there is no such user. */
    User getUser(String emailId) throws IAMException;

    User getUserFromZUID(String zuid) throws IAMException;

    User getTicketUser(String ticket) throws IAMException;

    /** Regular-expression fragments of the domains the user trusts. */
    List<String> getTrustedDomains(long zuid) throws IAMException;
}
