package com.adventnet.iam;

/**
 * Service orgs and their members. Reached through {@link IAMProxy#getServiceOrgAPI()}.
 */
public interface ServiceOrgAPI {

    ServiceOrgMember getMember(int orgType, long zsoid, long zuid) throws IAMException;

    int getRunAsGroupServiceOrgType(long zgid) throws IAMException;

    boolean validateRunAsGroup(int groupType, long zgid, long zuid) throws IAMException;

    /** The user's service orgs of the org type (empty when none). */
    ServiceOrg[] getServiceOrgs(int orgType, long zuid) throws IAMException;
}
