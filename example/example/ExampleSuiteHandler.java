/*
 * Implements the suite's account callbacks over three static maps. account(zid) is the check that
 * members() and invitations() run first, so any operation on an unknown zid throws
 * INVALID_REQUST_DATA before those maps are touched. putMember sends a member with a zuid to
 * MEMBERS, merging into an existing entry, and one with only an email to INVITATIONS;
 * confirmInvitation moves an invitation over to MEMBERS. Both kinds start with status true,
 * setStatus flips it, and isServiceAdmin reads role and status together.
 */
package example;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.zoho.zohoone.ZOIntegrationHandler;
import com.zoho.zohoone.ZohoOneException;
import com.zoho.zohoone.ZohoOneHandler;
import com.zoho.zohoone.ZohoOneURI;
import com.zoho.zohoone.ZohoOneUtil;
import com.zoho.zohoone.vo.ZohoOneAccount;
import com.zoho.zohoone.vo.ZohoOneAccountMember;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The suite's accounts kept in memory: {@link #ACCOUNTS} (zid to the account's JSON, with
 * {@code domain_name} and {@code subscription}), {@link #MEMBERS} (zid to ZUID to member JSON, with
 * {@code user_role} and {@code status}) and {@link #INVITATIONS} (zid to email to invitation JSON).
 * A member with {@code user_role} {@value #ADMIN_ROLE} is an admin; the user who creates an account
 * becomes its admin. {@code DOMAIN READ} may be called without sign-in. The operations this class does
 * not override answer UNSUPPORTED_OPERATION.
 */
public class ExampleSuiteHandler extends ZohoOneHandler {

    /**
     * Compared through optInt with default 0, so an entry without user_role is never an admin.
     */
    static final int ADMIN_ROLE = 1;
    static final Map<Long, JSONObject> ACCOUNTS = new ConcurrentHashMap<Long, JSONObject>();
    static final Map<Long, Map<Long, JSONObject>> MEMBERS = new ConcurrentHashMap<Long, Map<Long, JSONObject>>();
    static final Map<Long, Map<String, JSONObject>> INVITATIONS = new ConcurrentHashMap<Long, Map<String, JSONObject>>();
    /**
     * Seeded with the clock at class load, so generated zids start from that value rather than
     * from 1.
     */
    private static final AtomicLong NEXT_ZID = new AtomicLong(System.currentTimeMillis());

    private static JSONObject account(long zid) throws ZohoOneException {
        JSONObject account = ACCOUNTS.get(zid);
        if (account == null) {
            throw new ZohoOneException(ZohoOneException.ErrorCode.INVALID_REQUST_DATA, "Unknown account " + zid, null);
        }
        return account;
    }

    private static Map<Long, JSONObject> members(long zid) throws ZohoOneException {
        // Called only for its existence check; the result is ignored.
        account(zid);
        return MEMBERS.computeIfAbsent(zid, k -> new ConcurrentHashMap<Long, JSONObject>());
    }

    private static Map<String, JSONObject> invitations(long zid) throws ZohoOneException {
        account(zid);
        return INVITATIONS.computeIfAbsent(zid, k -> new ConcurrentHashMap<String, JSONObject>());
    }

    private static void putMember(long zid, ZohoOneAccountMember member) throws ZohoOneException {
        // A zuid of -1 is treated as no zuid.
        if (member.getZuid() != -1) {
            JSONObject existing = members(zid).get(member.getZuid());
            JSONObject json = member.toJSON().put("status", true);
            if (existing != null) {
                // Merges into the stored object: keys in the new JSON overwrite, keys absent from
                // it keep their old values. For example, a stored role 1 survives an update whose
                // JSON has no user_role, while status goes back to true.
                for (String key : json.keySet()) {
                    existing.put(key, json.get(key));
                }
                json = existing;
            }
            members(zid).put(member.getZuid(), json);
        } else if (member.getProperty("email_id") != null) {
            // Invitations are keyed by the email's string form, so a second invitation to the same
            // address replaces the first.
            invitations(zid).put(String.valueOf(member.getProperty("email_id")), member.toJSON().put("status", true));
        } else {
            // Inside createAccount this throws after the account is already stored, so the account
            // stays with the members added before the failing one.
            throw new ZohoOneException(ZohoOneException.ErrorCode.INVALID_REQUST_DATA, "A member needs zuid or email_id", null);
        }
    }

    @Override
    public long createAccount(ZohoOneURI zohoOneURI, ZohoOneAccount account, List<ZohoOneAccountMember> additionalZuids, List<ZohoOneAccountMember> additionalMembers, JSONObject plansData) throws ZohoOneException {
        // An explicit zid in the account wins; otherwise the next counter value is used.
        long zid = account.getProperty("zid") != null ? account.toJSON().getLong("zid") : NEXT_ZID.incrementAndGet();
        // putIfAbsent is atomic, so of two creates with the same zid exactly one succeeds and the
        // other throws; the stored object is a new JSONObject built from the account's map.
        if (ACCOUNTS.putIfAbsent(zid, new JSONObject(account.toJSON().toMap()).put("zid", zid).putOpt("plans_data", plansData)) != null) {
            throw new ZohoOneException(ZohoOneException.ErrorCode.INVALID_REQUST_DATA, "Account " + zid + " exists", null);
        }
        User creator = IAMUtil.getCurrentUser();
        // The creator is added first as admin, so the lists below may merge new values into the
        // creator's entry.
        if (creator != null) {
            putMember(zid, new ZohoOneAccountMember(new JSONObject()).setZuid(creator.getZUID()).setUserRole(ADMIN_ROLE));
        }
        // additionalZuids go before additionalMembers; each item becomes a member or an invitation
        // by its own zuid.
        for (List<ZohoOneAccountMember> list : Arrays.asList(additionalZuids, additionalMembers)) {
            if (list != null) {
                for (ZohoOneAccountMember member : list) {
                    putMember(zid, member);
                }
            }
        }
        return zid;
    }

    @Override
    public boolean updateAccount(ZohoOneURI zohoOneURI, long zid, ZohoOneAccount account, JSONObject plansData) throws ZohoOneException {
        JSONObject stored = account(zid);
        // Keys are merged one by one; zid is written again afterwards so an update cannot change
        // the stored zid.
        for (String key : account.toJSON().keySet()) {
            stored.put(key, account.toJSON().get(key));
        }
        // putOpt keeps the previous plans_data when none is given.
        stored.put("zid", zid).putOpt("plans_data", plansData);
        return true;
    }

    @Override
    public boolean updateMembers(ZohoOneURI zohoOneURI, long zid, List<ZohoOneAccountMember> members, JSONObject plansData) throws ZohoOneException {
        // The first member that fails stops the loop; members already put stay applied.
        for (ZohoOneAccountMember member : members) {
            putMember(zid, member);
        }
        return true;
    }

    @Override
    public boolean changeMemberStatus(ZohoOneURI zohoOneURI, long zid, Long[] members, boolean status, JSONObject plansData) throws ZohoOneException {
        // The Long[] keys match the Long keys of the members map; unknown ones are ignored.
        return setStatus(members(zid), members, status);
    }

    /** Sets the status of the entries found under the keys; true when any was found. */
    private static <K> boolean setStatus(Map<K, JSONObject> entries, K[] keys, boolean status) {
        boolean changed = false;
        for (K key : keys) {
            JSONObject entry = entries.get(key);
            if (entry != null) {
                entry.put("status", status);
                changed = true;
            }
        }
        return changed;
    }

    @Override
    public boolean deleteMember(ZohoOneURI zohoOneURI, long zid, long user, JSONObject plansData) throws ZohoOneException {
        // False when the user is not a member; an unknown account still throws through members().
        return members(zid).remove(user) != null;
    }

    @Override
    public boolean updatePendingMember(ZohoOneURI zohoOneURI, long zid, String currentEmailId, String newEmailId, String firstName, ZohoOneAccountMember existingMemberData, JSONObject plansData) throws ZohoOneException {
        // The invitation is removed and put again under the new email; a missing current email
        // leaves everything unchanged and answers false.
        JSONObject invitation = invitations(zid).remove(currentEmailId);
        if (invitation == null) {
            return false;
        }
        invitation.put("email_id", newEmailId).putOpt("first_name", firstName);
        // A role of 0 counts as not given, so the invitation keeps its old role.
        if (existingMemberData != null && existingMemberData.getUserRole() != 0) {
            invitation.put("user_role", existingMemberData.getUserRole());
        }
        invitations(zid).put(newEmailId, invitation);
        return true;
    }

    @Override
    public boolean confirmInvitation(ZohoOneURI zohoOneURI, long zid, long zuid, String emailId, JSONObject plansData) throws ZohoOneException {
        JSONObject invitation = invitations(zid).remove(emailId);
        if (invitation == null) {
            return false;
        }
        // The invitation's JSON becomes the member under the given zuid, and putMember marks it
        // active again.
        putMember(zid, new ZohoOneAccountMember(invitation).setZuid(zuid));
        return true;
    }

    @Override
    public boolean deleteInvitation(ZohoOneURI zohoOneURI, long zid, String emailId, JSONObject plansData) throws ZohoOneException {
        return invitations(zid).remove(emailId) != null;
    }

    @Override
    public boolean changeInvitationStatus(ZohoOneURI zohoOneURI, long zid, String[] emailIds, boolean status, JSONObject plansData) throws ZohoOneException {
        return setStatus(invitations(zid), emailIds, status);
    }

    @Override
    public boolean changeDomainName(ZohoOneURI zohoOneURI, long zid, String domainName, JSONObject plansData) throws ZohoOneException {
        account(zid).put("domain_name", domainName);
        return true;
    }

    @Override
    public boolean isDomainExists(ZohoOneURI zohoOneURI, String orgDomain, JSONObject plansData) throws ZohoOneException {
        for (JSONObject account : ACCOUNTS.values()) {
            // Compared case-insensitively across every account; an account without domain_name
            // gives "" from optString.
            if (orgDomain.equalsIgnoreCase(account.optString("domain_name"))) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isServiceAdmin(long zid, long user) throws ZohoOneException {
        // Does not go through account(), so an unknown zid answers false instead of throwing; a
        // missing status counts as active.
        Map<Long, JSONObject> members = MEMBERS.get(zid);
        JSONObject member = members != null ? members.get(user) : null;
        return member != null && member.optBoolean("status", true) && member.optInt("user_role", 0) == ADMIN_ROLE;
    }

    @Override
    public boolean isInvitedMember(ZohoOneURI zohoOneURI, long zid, String emailId) throws ZohoOneException {
        return invitations(zid).containsKey(emailId);
    }

    @Override
    public JSONObject getAccountInfo(ZohoOneURI zohoOneURI, long zid, String action, JSONObject plansData) throws ZohoOneException {
        // Throws for an unknown account, and otherwise creates the empty member and invitation
        // maps if they are missing.
        return new JSONObject().put("account", account(zid)).put("members", new JSONArray(members(zid).values())).put("invitations", new JSONArray(invitations(zid).values()));
    }

    @Override
    public boolean handleSubscriptionChange(ZohoOneURI zohoOneURI, long zid, JSONArray subscriptionDetails, JSONObject plansData) throws ZohoOneException {
        // Replaces any earlier subscription details wholesale.
        account(zid).put("subscription", subscriptionDetails).putOpt("plans_data", plansData);
        return true;
    }

    @Override
    public Map<Long, List<JSONObject>> getUsedAccounts(ZohoOneURI zohoOneURI, Long[] zuids, JSONObject plansData) throws ZohoOneException {
        Map<Long, List<JSONObject>> used = new HashMap<Long, List<JSONObject>>();
        // Each zuid scans every account's member map; a zuid found nowhere maps to an empty list.
        for (Long zuid : zuids) {
            List<JSONObject> accounts = new ArrayList<JSONObject>();
            for (Map.Entry<Long, Map<Long, JSONObject>> entry : MEMBERS.entrySet()) {
                if (entry.getValue().containsKey(zuid)) {
                    accounts.add(ACCOUNTS.get(entry.getKey()));
                }
            }
            used.put(zuid, accounts);
        }
        return used;
    }

    @Override
    public Map<ZohoOneUtil.Action, List<ZohoOneUtil.Operation>> getUnauthCallActions() throws ZohoOneException {
        // Only DOMAIN READ is open without sign-in.
        return Map.of(ZohoOneUtil.Action.DOMAIN, List.of(ZohoOneUtil.Operation.READ));
    }

    @Override
    public Class<? extends ZOIntegrationHandler> getIntegrationHandlerClass() {
        // ExampleIntegrationHandler answers the integration calls for these accounts.
        return ExampleIntegrationHandler.class;
    }
}
