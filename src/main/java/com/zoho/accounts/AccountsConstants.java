/*
 * Collects the account service's shared constants and the small enums that convert between stored
 * integer or string codes and typed values. Nearly every enum pairs each constant with a stored
 * code and offers a static lookup that scans values() in declaration order; when nothing matches,
 * the lookup returns null, a fixed fallback constant or throws, depending on the enum. Some enums
 * point at each other: IdentityProvider holds a SignInPrimaryModes, SignInPrimaryModes holds an
 * IdentityProvider.SignInType, MFAPreference holds an AuthModes, and AuditOperationConstants
 * groups AuditOperation constants. Three string constants come from system properties read once,
 * when the interface is initialized.
 */
package com.zoho.accounts;

import com.adventnet.iam.IAMException;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Fields here are implicitly public static final and nested types are implicitly public static, so
 * callers reach them either by implementing the interface or by qualifying with AccountsConstants.
 */
public interface AccountsConstants
{
	public static final String ACCOUNTS_SERVICE_NAME = "AaaServer";
	public static final String ACCOUNTS_MODULE_NAME = "Accounts";
	public static final String SYSTEM_SPACE = "system";
	/**
	 * System.getProperty runs once, during interface initialization, and "personalgroup" is used
	 * when the property is absent. Setting the property after the first access to this interface
	 * has no effect on the value.
	 */
	public static final String PERSONAL_GROUP_SPACE = System.getProperty("personal.group.space", "personalgroup");
	/**
	 * Read once at initialization like PERSONAL_GROUP_SPACE, falling back to "default" when the
	 * property is not set.
	 */
	public static final String DEFAULT_AUTH_DOMAIN_NAME = System.getProperty("default.auth.domain", "default");
	public static final String ZOHO_AUTH_TYPE = "ZOHO";
	public static final String PORTAL_AUTH_TYPE = "PORTAL";
	public static final String IAMADMIN = "IAMAdmininistrator";
	public static final String REFERENCE_ACCOUNT = "referenceaccount";
	public static final String REFERENCE_ZAAID = "referencezaaid";
	/**
	 * Read once at initialization, falling back to "closedaccount" when the property is not set.
	 */
	public static final String CLOSED_ACCOUNT = System.getProperty("closed.account.space", "closedaccount");
	public static final String REST_CONTEXT = "accounts";
	public static final String ACCOUNTS_SLASH_RESOURCE_CONTEXT = "accounts/resource";
	public static final String MD5 = "md5";
	public static final String CLIENT_SPACE = "client";
	public static final String REBRAND_APP_ACCOUNT = "rebrand";

	/**
	 * The product is computed in int arithmetic: 1000*60*60*24 = 86,400,000, which is below
	 * Integer.MAX_VALUE. Widening to long is therefore exact. A larger factor, such as days times
	 * this expression, must be computed in long to avoid overflow.
	 */
	public static final long ONE_DAY_IN_MILLIS = (1000 * 60 * 60 * 24);
	public static final long ONE_MINUTE_IN_MILLIS = 60000;

	/**
	 * Distinct small codes, 1 to 4, telling apart the paths through which a credential check
	 * failed.
	 */
	public static final int FAILURE_VIA_WEB_LOGIN = 1;
	public static final int FAILURE_VIA_VERIFY_PASSWORD = 2;
	public static final int FAILURE_VIA_VERIFY_APPPASSWORD = 3;
	public static final int FAILUTE_VIA_NEW_SIGN_IN = 4;

	public static final String NO_SUCH_USER = "NO_SUCH_USER";
	public static final String IPINFO_REQUESTTYPE = "json";
	public static final String IPINFO_REQUESTPARAM = "4095";

	public static final int ORG_TYPE = 34;
	public static final String IAM_SECRET_KEYLABEL = "iamsecret";

	public static final String TRANSMAIL_DOMAIN_SELECTOR_VALUE = "domain_selector";

	public static final String STATELESS_AUTH_COOKIE_NAME = "stateless_auth";
	public static final String SHA_1 = "sha-1";
	public static final String SHA_256 = "sha-256";
	public static final String Z_USERAGENT = "Z-UserAgent";
	public static final String SIGN_OUT_ATTRIBUTE = "signout_type";
	public static final String EXCLUDE_ACCOUNT_AUDIT_ATTRIBUTE = "exclude.account.audit";
	public static final String SEND_DATA_TO_ARM_ONLY_ATTRIBUTE = "arm.only.exclude.sql";
	public static final String MDMTOKENHEADER = "X-MDM-Token";
	public static final String SAML_AUTHDOMAIN = "saml";
	public static final String CLIENTCREATEZAID = "client-create-zaid";
	public static final String PORTAL_SSO_AUTHDOMAIN = "sso";
	
	/**
	 * Charset names for outgoing text, exposed through getValue.
	 */
	public static enum CharacterEncoding
	{
		UTF_8("UTF-8"),ISO_2022_JP("ISO-2022-JP");
		
		/**
		 * The "UTF-8" initializer runs before the constructor body, which then overwrites it with
		 * the argument, so every constant reports exactly the string it was declared with.
		 */
		private String encoding = "UTF-8";
		
		private CharacterEncoding(String encoding)
		{
			this.encoding = encoding;
		}
		
		public String getValue()
		{
			return this.encoding;
		}
	}
	
	
	/**
	 * Each constant carries an HTTP header name, read with getValue.
	 */
	public static enum Header
	{
		TOKEN_TYPE("X-Token-Type"),
		USER_MIGRATION_MODE("X-User-Migration-Mode"),
		GROUP_SERVICEORG_MIGRATION_MODE("X-Group-Service-Migration-Mode"),
		CLOSE_ACCOUNT_MIGRATION_MODE("X-Close-Account-Migration-Mode"),
		SERVICE_MIGRATION_MODE("X-Service-Migration-Mode"),
		MIGRATION_MODE("X-Migration-Mode");
		
		private String stringValue = null;
		private Header(String value){
			this.stringValue = value;
		}
		
		public String getValue() {
			return stringValue;
		}
	}
	
	/**
	 * Maps each screen to the string name it is known by, returned from getScreenName.
	 */
	public static enum Screen
	{
		SIGNUP("za_signup"),
		SIGNUPNEW("za_signup_new"),
		SIGNUPSTATIC("za_signup_new_static"),
		SIGNUP_MOBILE("za_signup_mobile"),
		SIGNUP_MOBILE_NEW("za_signup_mobile_new"),
		INVITATION_SIGNUP("za_invitation_signup"),
		SIGNIN_STATIC("za_signin_static"),
		SIGNIN("za_signin"),
		SIGNIN_MOBILE("za_signin_mobile"),
		ACCEPT_ACCOUNT_INVITATION("za_accept_account_invitation"),
		SORG_SIGNUP_INVITATION("za_sorg_invitation_signup"),
		ADD_PASSWORD("za_add_password"),
		RESET_PASSWORD("za_reset_password"),
		ACCEPT_ACCOUNT_INVITATION_EXISTING("za_accept_account_invitation_existing"),
		ACCEPT_ACCOUNT_MERGE_INVITATION("za_accept_account_merge_invitation"),
		ACCOUNT_CONFIRMATION("za_confirm"),
		CLIENT_ACCOUNT_CONFIRMATION("za_client_confirm"),
		TFAVERIFY("za_tfa_verify"),
		FORGOT_PASSWORD("za_forgotpwd");
		
		private final String screenName;
		
		private Screen(String value){
			this.screenName = value;
		}

		public String getScreenName()
		{
			return screenName;
		}
	}
	
	public static enum Industry
	{
		MANUFACTURING ("MANUFACTURING"),
		PRODUCTION ("PRODUCTION"),
		SOFTWARE ("SOFTWARE"),
		FINANCIAL ("FINANCIAL"),
		TRANSPORT ("TRANSPORT"),
		HEALTHCARE ("HEALTHCARE"),
		FOOD ("FOOD"),
		EDUCATION ("EDUCATION");
		
		/**
		 * Holds the same text as the constant's own name for every constant declared here.
		 */
		private final String industoryName;

		private Industry(String industoryName)
		{
			this.industoryName = industoryName;
		}

		public String getIndustoryName()
		{
			return industoryName;
		}
	}
	
	/**
	 * Carries the regular-expression match operator for each database dialect: PostgreSQL uses ~
	 * and MySQL uses RLIKE. Callers pick the constant for their database and splice the operator
	 * text into the SQL they build.
	 */
	public static enum DbOperator
	{
		POSTGRES ("~"),
		MYSQL ("RLIKE");
		
		private String regexOperator;
		
		private DbOperator(String regexOperator)
		{
			this.regexOperator = regexOperator;
		}

		public String getRegexOperator()
		{
			return regexOperator;
		}
	}
	
	/**
	 * String role names. UserRole further down holds separate integer codes for similar roles, and
	 * nothing here converts between the two.
	 */
	public static class Role
	{
		public static final String USER = "User";
		public static final String ADMIN = "Admin";
		public static final String SUPER_ADMIN = "SuperAdmin";
	}
	
	/**
	 * Integer status codes: 0 inactive, 1 active, 2 closed. AppAccountMemberStatus uses the same
	 * three numbers.
	 */
	public static class AppAccountStatus
	{
		public static final int ACTIVE = 1;
		public static final int CLOSED = 2;
		public static final int INACTIVE = 0;
	}
	public static class AppAccountMemberStatus
	{
		public static final int ACTIVE = 1;
		public static final int INACTIVE = 0;
		public static final int CLOSED = 2;
	}
	public static class AppAccountMember
	{
		public class UserType
		{
			public static final int ALL = 0; /** Org and Domain mail users including invited users **/
			public static final int ORG = 1; /** Organization users **/
			public static final int EXTERNAL = 2; /** User from other orgs who are added to the current org app account **/
		}
	}
	public static class AuthDomainPolicy
	{
		public static final String ENABLE_MAIL_CLIENT_IP_RESTRICTION = "ENABLE_MAIL_CLIENT_IP_RESTRICTION";
		public static final String SUSPICIOUS_ALERT_TO_ORG_ADMIN = "SUSPICIOUS_ALERT_TO_ORG_ADMIN";
		public static final String MAX_SESSION_ALLOWED = "MAX_SESSION_ALLOWED";
		public static final String TICKET_IDLE_TIME_IN_MIN = "TICKET_IDLE_TIME_IN_MIN";
		public static final String SESSION_VALIDITY_IN_DAYS = "SESSION_VALIDITY_IN_DAYS";
		public static final String REMEMBER_ME = "REMEMBER_ME";
		public static final String AUTHDOMAIN_RESTRICTED_CLIENT_WHITELIST = "RESTRICTED_CLIENT_WHITELIST";
		public static final String ADD_MOBILE_SCREENNAME = "ADD_MOBILE_SCREENNAME";
		public static final String RESTRICTED_DEVICE_ACCESS = "RESTRICTED_DEVICE_ACCESS";
		public static final String TRUSTED_DEVICE_ACCESS = "TRUSTED_DEVICE_ACCESS";
	}
	public static class ZIDType
	{
		public static final String ACCOUNT = "account";
		public static final String USER = "user";
		public static final String GROUP = "group";
		public static final String ZSOID = "SOID";
		public static final String APPACCOUNT = "appaccount";
		public static final String SERVICEORG = "sorg";
		public static final String DOMAIN = "domain";
	}
	
	/**
	 * MERGE_PENDING (3) extends the pending, accept and reject codes that GroupInvitationStatus
	 * also uses.
	 */
	public static class InvitationStatus
	{
		public static final int PENDING = 0;
		public static final int ACCEPT = 1;
		public static final int REJECT = 2;
		public static final int MERGE_PENDING = 3;
	}
	public static class AppAccountInvitationStatus
	{
		public static final int ACTIVE = 1;
		public static final int INACTIVE = 0;
	}
	public static class GroupInvitationStatus
	{
		public static final int PENDING=0;
		public static final int ACCEPT=1;
		public static final int REJECT=2;
	}
	public static class GroupMemberType
	{
		public static final int MEMBER = 1;
		public static final int SUB_GROUP = 2;
	}
	
	/**
	 * Each constant carries a short prefix. RESET_PASSWORD and PASSWORDRESET_OPTION share "RP", so
	 * the prefix alone cannot tell them apart; dbValue, the constant name, can.
	 */
	public static enum DigestType
	{
		ACCOUNT_CONFIRMATION("AC"),
		ACCOUNT_INVITATION("AI"),
		ORG_INVITATION("OI"),
		RESET_PASSWORD("RP"),
		GROUP_INVITATION("GI"),
		SERVICE_INVITATION("SI"),
		OPENID("OP"),
		PASSWORDRESET_OPTION("RP"),
		ADD_TRUSTED_DEVICES("AD"),
		ROLE_EXPIRY("RE"),
		CROSS_ORG_OAUTH_INVITATION("CO"),
		CROSS_USER_OAUTH_INVITATION("CUO");
		
		private final String digestPrefix;
		
		private DigestType(String digestPrefix)
		{
			this.digestPrefix = digestPrefix;
		}

		/**
		 * Appends a dash to the stored prefix, so ACCOUNT_CONFIRMATION yields "AC-" and
		 * CROSS_USER_OAUTH_INVITATION yields "CUO-".
		 */
		public String getDigestPrefix()
		{
			return digestPrefix + "-";
		}
		
		/**
		 * The stored value is the constant's name, so renaming a constant changes what gets
		 * written and breaks matching of rows already stored under the old name.
		 */
		public String dbValue()
		{
			return name();
		}
		
	}
	/**
	 * Names of parameters whose stored form, through dbValue, is the constant name itself.
	 */
	public static enum DigestParams
	{
		EMAIL_ID,
		COUNTRY_CODE,
		ZAAID,
		ZAID,
		ZUID,
		ZOID,
		ZGID,
		ZSOID,
		ROLE,
		INVITATION_IDP,
		TEMPLATE_PARAM,
		APP_NAME,
		FULL_NAME,
		ZA_USER_ROLE,
		ACCEPT_CALLBACK_URL,
		REJECT_CALLBACK_URL,
		FIRST_NAME,
		LAST_NAME,
		APPACCONT_INV_ID,
		IS_ACCOUNT_MEMBER,
		IS_ORG_MERGE,
		OAUTH_CLIENT_ZID,
		LOCATION,
		USER_AGENT,
		TOKEN,
		ADDRESS,
		GROUPS,
		USER_EXTENDED_INFO,
		USER_INFO,
		DEPARTMENT,
		USER_LOCATION,
		CUSTOM_FIELDS,
		INACTIVE_TOKEN_VALIDATION,
		ORG_TYPE;
		
		public String dbValue()
		{
			return name();
		}
	}
	/**
	 * getOperation returns the constant name, the same text as name().
	 */
	public static enum Operation
	{
		RESEND_CONFIRMATION,
		SEND_RESET_PASSWORD_MAIL,
		INVITATION_CUM_REST_PASSWORD_LINK,
		INVITATION_CUM_REGISTER,
		INVITE_USER_ZOHO,
		CONFIRM_REQUESTED_USER,
		AGENT_API_ALERT,
		LOGS_REPORT;
		
		public String getOperation()
		{
			return name();
		}
	}
	/**
	 * Group kinds carry explicit integer codes rather than ordinals, so reordering the constants
	 * does not change stored values; PULSE_ORG uses 12341.
	 */
	public static enum GroupType
	{
		IAM(0),
		DEPARTMENT(1),
		EXTERNAL(2),
		ADHOC(3),
		PULSE_ORG(12341);

		private final int type;

		private GroupType(int type)
		{
			this.type = type;
		}

		public int getType()
		{
			return type;
		}
		/**
		 * Delegates with returnNull false, so an unknown code quietly becomes IAM rather than
		 * null.
		 */
		public static GroupType valueOf(int type)
		{
			return valueOf(type, false);
		}
		/**
		 * Scans values() for a constant whose code equals type. With no match it returns null when
		 * returnNull is true and IAM otherwise. For example, 12341 gives PULSE_ORG, while 7 gives
		 * IAM, or null when returnNull is set.
		 */
		public static GroupType valueOf(int type, boolean returnNull)
		{
			for(GroupType groupType : values())
			{
				if(groupType.getType() == type)
				{
					return groupType;
				}
			}
			if(returnNull)
			{
				return null;
			}
			
			return IAM;
		}
	}
	public static enum GroupPropertiesName
	{
		NO_OF_DEPT_LEVELS("GROUP_LEVELS"),
		DEPT_ID("HEIRARCHY_GROUPID");

		private final String propName;

		private GroupPropertiesName(String propName)
		{
			this.propName = propName;
		}

		public String getPropName()
		{
			return propName;
		}
	}
	
	/**
	 * Account kinds are stored and parsed by name; isOrg groups four of them.
	 */
	public static enum AccountType
	{
		PERSONAL,
		ORG,
		CENTRALORG,
		ED,
		CLIENT,
		PARTNER,
		RESELLER;
		
		/**
		 * True for ORG, CENTRALORG, PARTNER and RESELLER; false for PERSONAL, ED and CLIENT.
		 */
		public boolean isOrg()
		{
			return this == AccountType.ORG || this == AccountType.CENTRALORG || this == AccountType.PARTNER || this == AccountType.RESELLER;
		}

		/**
		 * Parses case-insensitively by upper-casing first, so "partner" gives PARTNER. An unknown
		 * name is logged at WARNING and yields null. A null argument throws NullPointerException
		 * from toUpperCase, which is not caught here.
		 */
		public static AccountType getAccountType(String type)
		{
			try
			{
				return AccountType.valueOf(type.toUpperCase());
			}
			catch (IllegalArgumentException e)
			{
				Logger.getLogger(AccountsConstants.class.getName()).log(Level.WARNING, "Unknown Account Type " + type, e);
				return null;
			}
		}
		
		/**
		 * Collapses every account type into one of three lower-case words: "partner" gives "org"
		 * (isOrg is true), "client" gives "client", "ed" gives "personal". Because the catch
		 * covers Exception, an unknown name such as "foo" is logged and returned unchanged, and a
		 * null argument returns null.
		 */
		public static String getAccountTypeForMail(String type)
		{
			try
			{
				AccountType accType = AccountType.valueOf(type.toUpperCase());
				if(accType.isOrg())
				{
					return AccountType.ORG.name().toLowerCase();
				}
				else if(accType == AccountType.CLIENT)
				{
					return AccountType.CLIENT.name().toLowerCase();
				}
				else
				{
					return AccountType.PERSONAL.name().toLowerCase();
				}
			}
			catch (Exception e)
			{
				Logger.getLogger(AccountsConstants.class.getName()).log(Level.WARNING, "Unknown Account Type " + type, e);
				return type;
			}
		}
	}
	
	public enum ZidGeneratorType
	{
		ZID, CLIENTZID
	}
	public static enum UserType
	{
		USER,
		GROUP,
		CLIENT;
	}
	
	/**
	 * Constant names are the stored form and are mixed in case, so lookups must go through
	 * getTokenType, which ignores case.
	 */
	public static enum TokenType
	{
		none,
		authtoken,
		tfaticket,
		fs,
		mobilesso,
		fp,
		mfaauth,
		tmpticket,
		ms,
		mobileLogin,
		pa,
		scopeenhancement,
		remotelogin,
		reauth,
		reauthtemp,
		invite,
		fs_native,
		mobile_uncomfirmed,
		customauth,
		signup,
		passexp,
		actrefToken,
		cors_ott,
		oauth,
		mreauth,
		primary,
		extension;
		
		public String dbValue(){
			return name();
		}
		
		/**
		 * Compares each name case-insensitively, so "AUTHTOKEN" gives authtoken. Null or unknown
		 * input falls back to none, because equalsIgnoreCase(null) is false.
		 */
		public static TokenType getTokenType(String tokenType){
			for(TokenType tType : values()){
				if(tType.dbValue().equalsIgnoreCase(tokenType)){
					return tType;
				}
			}
			return none;
		}
	}
	
	public static class UserStatus
	{
		public static final int INACTIVE = 0;
		public static final int ACTIVE = 1;
		public static final int CLOSED = 2;
		public static final int GROUP = 3;
		public static final int GROUP_CLOSED = 4;
		public static final int SPAM = 5;
		public static final int IMPORTED_ACTIVE = 6;
		public static final int IMPORTED_INACTIVE = 7;
		
		/**
		 * Only ACTIVE (1) and GROUP (3) count as active. IMPORTED_ACTIVE (6) returns false, as do
		 * all other codes.
		 */
		public static boolean isActive(int status){
			return ACTIVE == status || GROUP == status;
		}
	}

	public static class UserRole
	{
		public static final int MEMBER = 0;
		public static final int ADMIN = 1;
		public static final int SUPER_ADMIN = 2;
	}

	public static class ResourceAuthType
	{
		public static final int NONE = 0;
		public static final int SELF_PUBLIC = 1;
		public static final int ALL_PUBLIC = 2;
		public static final int VERIFY = 3;
	}

	/**
	 * Each operation carries an explicit id that is neither contiguous nor in declaration order;
	 * VALIDATE, declared midway, has id 0 and is the fallback in the lookups below. Ids must stay
	 * unique, because getAuditOperation(int) returns the first constant whose id matches.
	 */
	public static enum AuditOperation
	{
		SIGN_UP (1),
		GSIGN_UP (3),
		YSIGN_UP (4),
		FB_SIGN_UP (5),
		TWT_SIGN_UP (8),
		LNK_SIGN_UP (9),
		AZR_SIGN_UP (10),
		MOB_SIGNUP_SUB (11),
		MOB_SIGNUP_SUC (12),
		SIGN_IN (13),
		GSIGN_IN (15),
		YSIGN_IN (16),
		FB_SIGN_IN (17),
		SAML_SIGN_IN (18),
		TWT_SIGN_IN (21),
		LNK_SIGN_IN (22),
		AZR_SIGN_IN (23),
		QQ_SIGN_IN (24),
		BAIDU_SIGN_IN (25),
		WEIBO_SIGN_IN (26),
		DBN_SIGN_IN (27),
		ICLD_SIGN_IN (28),
		TI (29),
		CTI (30),
		G_TI (31),
		GAPP_TI (32),
		Y_TI (33),
		FB_TI (34),
		SAML_TI (35),
		AOL_TI (36),
		LIVE_TI (37),
		TWT_TI (38),
		LNK_TI (39),
		AZR_TI (40),
		QQ_TI (41),
		BAIDU_TI (42),
		WEIBO_TI (43),
		DBN_TI (44),
		ICLD_TI (45),
		TI_MOB (46),
		CTI_MOB (47),
		G_TI_MOB (48),
		GAPP_TI_MOB (49),
		Y_TI_MOB (50),
		FB_TI_MOB (51),
		SAML_TI_MOB (52),
		TWT_TI_MOB (55),
		LNK_TI_MOB (56),
		AZR_TI_MOB (57),
		QQ_TI_MOB (58),
		BAIDU_TI_MOB (59),
		WEIBO_TI_MOB (60),
		DBN_TI_MOB (61),
		ICLD_TI_MOB (62),
		CSIGN_UP (63),
		VALIDATE (0),
		SIGN_OUT (64),
		TO (65),
		RTO (66),
		CLOSE (67),
		ISC_VALIDATE (68),
		PA (69),
		ISC_DELETE (70),
		SIGN_IN_MOB (71),
		GSIGN_IN_MOB (73),
		YSIGN_IN_MOB (74),
		FB_SIGN_IN_MOB (75),
		SAML_SIGN_IN_MOB (76),
		TWT_SIGN_IN_MOB (79),
		LNK_SIGN_IN_MOB (80),
		AZR_SIGN_IN_MOB (81),
		QQ_SIGN_IN_MOB (82),
		BAIDU_SIGN_IN_MOB (83),
		WEIBO_SIGN_IN_MOB (84),
		DBN_SIGN_IN_MOB (85),
		ICLD_SIGN_IN_MOB (86),
		CSIGN_IN (87),
		CSIGN_IN_MOB (88),
		ISC_CREATE (89),
		CAMPAIGNS_CRM_SYSNC_ISSUE_AUDIT (100),
		QQ_SIGN_UP (101),
		BAIDU_SIGN_UP (102),
		WEIBO_SIGN_UP (103),
		DBN_SIGN_UP (104),
		ICLD_SIGN_UP (105),
		TQ_SIGN_UP (106),
		INTUIT_SIGN_UP (107),
		WECHAT_SIGN_UP (108),
		SLACK_SIGN_UP (109),
		APPLE_SIGN_UP (110),
		TQ_SIGN_IN (111),
		INTUIT_SIGN_IN (112),
		WECHAT_SIGN_IN (113),
		SLACK_SIGN_IN (114),
		APPLE_SIGN_IN (115),
		TQ_SIGN_IN_MOB (116),
		INTUIT_SIGN_IN_MOB (117),
		WECHAT_SIGN_IN_MOB (118),
		SLACK_SIGN_IN_MOB (119),
		APPLE_SIGN_IN_MOB (120),
		SIGN_OUT_MOB(121),
		SIGN_OUT_SCHEDULER(122),
		CLIENTPORTAL_VALIDATE (123),
		ADP_SIGN_UP(124),
		ADP_SIGN_IN(125),
		ADP_SIGN_IN_MOB(126),
		JWT_SIGN_IN(127),
		JWT_SIGN_IN_MOB(128),
		SAML_SIGN_UP(129);
		
		/**
		 * Set once by the constructor; the 0 initializer is always overwritten.
		 */
		private int operationId = 0;
		
		private AuditOperation(int id)
		{
			this.operationId = id;
		}
		
		public String dbValue(){
			return name();
		}
		
		public int operationId()
		{
			return operationId;
		}
		
		/**
		 * Matches names exactly and case-sensitively, so "sign_in" finds nothing. Returns null
		 * when nothing matches, including for null input.
		 */
		public static AuditOperation getAuditOperation(String operation)
		{
			for(AuditOperation ao : AuditOperation.values())
			{
				if(ao.dbValue().equals(operation))
				{
					return ao;
				}
			}
			return null;
		}
		
		/**
		 * Turns a name into its id, falling back to VALIDATE's id 0 for an unknown or null name.
		 * For example, "SIGN_OUT" gives 64 and "BOGUS" gives 0.
		 */
		public static int getOperationId(String operation)
		{
			AuditOperation ao = getAuditOperation(operation);
			if(ao != null)
			{
				return ao.operationId();
			}
			return AuditOperation.VALIDATE.operationId;
		}
		
		/**
		 * Passing null throws NullPointerException; no fallback applies here.
		 */
		public static int getOperationId(AuditOperation ao)
		{
			return ao.operationId();
		}
		
		/**
		 * Never returns null, because the id lookup falls back to VALIDATE. An unused id such as 2
		 * therefore returns "VALIDATE".
		 */
		public static String getOperationName(int operationId)
		{
			return getAuditOperation(operationId).dbValue();
		}

		/**
		 * Linear scan by id with VALIDATE as the fallback, so callers cannot tell an unknown id
		 * from a real VALIDATE record.
		 */
		public static AuditOperation getAuditOperation(int operationId)
		{
			for(AuditOperation ao : AuditOperation.values())
			{
				if(ao.operationId == operationId)
				{
					return ao;
				}
			}
			return AuditOperation.VALIDATE;
		}
	}
	
	public static enum AuditSignupType
	{
		SIGN_UP (1),
		INVITATION (2);
		
		private int signupType = 0;
		
		private AuditSignupType(int signupType)
		{
			this.signupType = signupType;
		}
		public int getValue()
		{
			return this.signupType;
		}
	}
	
	/**
	 * Groups AuditOperation constants into categories so callers can filter by family. For
	 * example, AUDIT_SIGN_OUT holds SIGN_OUT, RTO and SIGN_OUT_SCHEDULER, while the mobile
	 * sign-out lives in its own group, AUDIT_MOBILE_SIGN_OUT.
	 */
	public static enum AuditOperationConstants
	{
		AUDIT_SIGN_IN(AuditOperation.SIGN_IN,AuditOperation.GSIGN_IN,AuditOperation.YSIGN_IN,AuditOperation.FB_SIGN_IN,AuditOperation.SAML_SIGN_IN,AuditOperation.TWT_SIGN_IN,AuditOperation.LNK_SIGN_IN,AuditOperation.AZR_SIGN_IN,AuditOperation.QQ_SIGN_IN,AuditOperation.BAIDU_SIGN_IN,AuditOperation.WEIBO_SIGN_IN,AuditOperation.DBN_SIGN_IN,AuditOperation.ICLD_SIGN_IN,AuditOperation.TQ_SIGN_IN,AuditOperation.INTUIT_SIGN_IN,AuditOperation.WECHAT_SIGN_IN,AuditOperation.SLACK_SIGN_IN,AuditOperation.APPLE_SIGN_IN,AuditOperation.ADP_SIGN_IN,AuditOperation.JWT_SIGN_IN),
		AUDIT_SIGN_UP(AuditOperation.SIGN_UP,AuditOperation.GSIGN_UP,AuditOperation.YSIGN_UP,AuditOperation.FB_SIGN_UP,AuditOperation.TWT_SIGN_UP,AuditOperation.LNK_SIGN_UP,AuditOperation.AZR_SIGN_UP,AuditOperation.QQ_SIGN_UP,AuditOperation.BAIDU_SIGN_UP,AuditOperation.WEIBO_SIGN_UP,AuditOperation.DBN_SIGN_UP,AuditOperation.ICLD_SIGN_UP,AuditOperation.TQ_SIGN_UP,AuditOperation.INTUIT_SIGN_UP,AuditOperation.WECHAT_SIGN_UP,AuditOperation.SLACK_SIGN_UP,AuditOperation.APPLE_SIGN_UP,AuditOperation.ADP_SIGN_UP,AuditOperation.SAML_SIGN_UP),
		AUDIT_CLIENT_SIGN_IN(AuditOperation.CSIGN_IN),
		AUDIT_CLIENT_SIGN_UP(AuditOperation.CSIGN_UP),
		AUDIT_MOBILE_SIGN_IN(AuditOperation.SIGN_IN_MOB,AuditOperation.GSIGN_IN_MOB,AuditOperation.YSIGN_IN_MOB,AuditOperation.FB_SIGN_IN_MOB,AuditOperation.SAML_SIGN_IN_MOB,AuditOperation.TWT_SIGN_IN_MOB,AuditOperation.LNK_SIGN_IN_MOB,AuditOperation.AZR_SIGN_IN_MOB,AuditOperation.QQ_SIGN_IN_MOB,AuditOperation.BAIDU_SIGN_IN_MOB,AuditOperation.WEIBO_SIGN_IN_MOB,AuditOperation.DBN_SIGN_IN_MOB,AuditOperation.ICLD_SIGN_IN_MOB,AuditOperation.TQ_SIGN_IN_MOB,AuditOperation.INTUIT_SIGN_IN_MOB,AuditOperation.WECHAT_SIGN_IN_MOB,AuditOperation.SLACK_SIGN_IN_MOB,AuditOperation.APPLE_SIGN_IN_MOB,AuditOperation.ADP_SIGN_IN_MOB,AuditOperation.JWT_SIGN_IN_MOB),
		AUDIT_MOBILE_SIGN_UP(AuditOperation.MOB_SIGNUP_SUB,AuditOperation.MOB_SIGNUP_SUC),
		AUDIT_SIGN_OUT(AuditOperation.SIGN_OUT,AuditOperation.RTO, AuditOperation.SIGN_OUT_SCHEDULER),
		AUDIT_VALIDATE(AuditOperation.VALIDATE),
		AUDIT_CLOSE(AuditOperation.CLOSE),
		AUDIT_MOBILE_SIGN_OUT(AuditOperation.SIGN_OUT_MOB);
		
		private AuditOperation[] auditOperation;
		
		/**
		 * Varargs let each group list any number of operations; the array is kept as given, in
		 * declaration order.
		 */
		private AuditOperationConstants(AuditOperation... auditOperation)
		{
			this.auditOperation = auditOperation;
		}
		
		private AuditOperation[] getAuditOperations()
		{
			return this.auditOperation;
		}
		
		/**
		 * Builds a new list of ids in the group's listed order on each call, so callers may modify
		 * it freely. AUDIT_SIGN_OUT gives [64, 66, 122] and AUDIT_MOBILE_SIGN_UP gives [11, 12].
		 */
		public static List<Integer> getAuditOperationIDs(AuditOperationConstants constant)
		{
			List<Integer> operationIDList = new ArrayList<Integer>();
			
			AuditOperation[] auditOperationList = constant.getAuditOperations();
			for(AuditOperation ao: auditOperationList)
			{
				operationIDList.add(ao.operationId);
			}
			return operationIDList;
		}
		/**
		 * Identity comparison is enough because enum constants are singletons. Null always returns
		 * false.
		 */
		public boolean contains(AuditOperation operation)
		{
			for(AuditOperation ao : getAuditOperations())
			{
				if(ao == operation)
				{
					return true;
				}
			}
			return false;
		}
	}
	
	
	/**
	 * Enum representing authentication domain and their user roles.
	 *
	 */
	public static enum AuthDomain
	{
		MEMBER(0), 
		MODERATOR(1), 
		ADMIN(2),
		DEFAULT(-1); 
		
		/**
		 * Lazily built cache of constant names, shared by every caller of names().
		 */
		private static List<String> names = null;
		/**
		 * Role number per constant; DEFAULT carries -1.
		 */
		private int userRole = -1;	    
	    private AuthDomain(int userRole){
	    	this.userRole = userRole;
	    }
	    
	    /**
	     * Get {@link AuthDomain} with user Role
	     * @param ad the user Role
	     * @return AuthDomain the auth domain.
	     */
	    public static AuthDomain get(int ad){
	    	// Maps 0, 1 and 2 to MEMBER, MODERATOR and ADMIN; any other number, negative ones
	    	// included, gives DEFAULT.
	    	switch(ad){
	    		case 0 : return AuthDomain.MEMBER;
	    		case 1 : return AuthDomain.MODERATOR;
	    		case 2 : return AuthDomain.ADMIN;
	    		default : return AuthDomain.DEFAULT;	    			
	    	}
	    }
	    
	    /**
		 * Get the user role of the given domain name
		 * @param domainName the domain name
		 * @return int the user role
		 */
		public static int getUserRole(String domainName)
		{
			try
			{
				// Upper-cases the name before valueOf, so "admin" gives 2. An unknown name gives
				// DEFAULT's -1, while null throws NullPointerException, since only
				// IllegalArgumentException is caught.
				return AuthDomain.valueOf(domainName.toUpperCase()).userRole;
			}
			catch(IllegalArgumentException e)
			{
				return AuthDomain.DEFAULT.userRole;
			}
		}
		
	    /**
	     * Returns an {@link List} all the auth domain names
	     * @return {@link List} the auth domain names
	     */
	    public static List<String> names(){
	    	// Builds the list on first call and wraps it unmodifiable, so callers cannot alter the
	    	// cache. The result is ["MEMBER", "MODERATOR", "ADMIN", "DEFAULT"].
	    	if (names == null) {
	            List<String> list = new ArrayList<String>(values().length);
	            for (AuthDomain ad : AuthDomain.values()) {
	            	list.add(ad.name());
	            }
	            names = Collections.unmodifiableList(list);
	        }
	        return names;
	    }
	    
	    /**
	     * Check given authentication domain is present in Enum.
	     * @param domainName auth domain name
	     * @return boolean true if auth domain name present in Enum, false otherwise.
	     */
	    public static boolean isOrgAuthDomain(String domainName)
	    {
	    	try{
	    		// valueOf either returns a constant or throws, so this is true for any of the four
	    		// names in any case, "default" included, and false otherwise. Null input throws
	    		// NullPointerException.
	    		return AuthDomain.valueOf(domainName.toUpperCase()) != null;
			}catch(IllegalArgumentException e){
				return false;
			}
	    }
	}
	
	/**
	 * Enum representing IdentityProvider
	 *
	 */
	public static enum IdentityProvider
	{
		/**
		 * The four-argument constructor sets blockUnconfirmedSignup to true; the entries passing
		 * false are TWITTER, WEIBO, BAIDU, QQ, DOUBAN and WECHAT. Codes are explicit and not
		 * contiguous, and only ZOHO uses 0, which isZohoIdp relies on.
		 */
		ZOHO(0,"zoho.com","Z",SignInPrimaryModes.PASSWORD),
		GOOGLE(7,"google.zoho.com","G",SignInPrimaryModes.GOOGLE),
		YAHOO(3,"yahoo.zoho.com","Y",SignInPrimaryModes.YAHOO),
		FACEBOOK(8,"fb.zoho.com","F",SignInPrimaryModes.FACEBOOK),
		LINKEDIN(9,"linkedin.zoho.com","LN",SignInPrimaryModes.LINKEDIN),
		TWITTER(10,"twitter.zoho.com","TW",false,SignInPrimaryModes.TWITTER),
		WEIBO(11,"weibo.zoho.com","WB",false,SignInPrimaryModes.WEIBO),
		BAIDU(12,"baidu.zoho.com","BD",false, SignInPrimaryModes.BAIDU),
		QQ(13,"qq.zoho.com","QQ",false,SignInPrimaryModes.QQ),
		DOUBAN(14,"douban.zoho.com","DB",false,SignInPrimaryModes.DOUBAN),
		AZURE(15,"azure.zoho.com","AZ",SignInPrimaryModes.AZURE),
		ICLOUD(16,"icloud.zoho.com","IC",SignInPrimaryModes.ICLOUD),
		TQ(17,"tq.zoho.com","TQ",SignInPrimaryModes.TQ),
		INTUIT(20,"intuit.zoho.com","IN",SignInPrimaryModes.INTUIT),
		WECHAT(22,"wechat.zoho.com","WC",false,SignInPrimaryModes.WECHAT),
		SAML(23,"saml.zoho.com","S",SignInPrimaryModes.SAML),
		SLACK(24,"slack.zoho.com","SL",SignInPrimaryModes.SLACK),
		APPLE(26,"apple.zoho.com","AP",SignInPrimaryModes.APPLE),
		ADP(27,"adp.zoho.com","ADP",SignInPrimaryModes.ADP),
		JWT(28,"jwt.zoho.com","JWT",SignInPrimaryModes.JWT);
		

		private int idpValue =0;
		private String domain = null;
		private String cookieValue = null;
		/**
		 * Defaults to true; only the second and third constructors can change it, through their
		 * boolean argument.
		 */
		private boolean blockUnconfirmedSignup = true;
		private SignInPrimaryModes primaryMode;
		
		/**
		 * Chains to the full constructor with blocking enabled.
		 */
		private IdentityProvider(int idpValue,String domain,String cookieValue,SignInPrimaryModes primaryMode){
			this(idpValue,domain,cookieValue,null,true,primaryMode);
		}
		
		private IdentityProvider(int idpValue,String domain,String cookieValue,boolean blockUnconfirmedSignup,SignInPrimaryModes primaryMode){
			this(idpValue,domain,cookieValue,null,blockUnconfirmedSignup,primaryMode);
		}
		
		/**
		 * Stores the numeric code, domain, cookie value, blocking flag and primary sign-in mode
		 * that the getters below return.
		 */
		private IdentityProvider(int idpValue,String domain,String cookieValue,String discoveryUrl,boolean blockUnconfirmedSignup,SignInPrimaryModes primaryMode){
			this.idpValue = idpValue;
			this.domain = domain;
			this.cookieValue = cookieValue;
			this.blockUnconfirmedSignup = blockUnconfirmedSignup;
			this.primaryMode = primaryMode;
		}
		
		public int dbValue(){
			return this.idpValue;
		}
		public String getDomain(){
			return this.domain;
		}
		public SignInPrimaryModes getSignInPrimaryMode()
		{
			return this.primaryMode;
		}
		public String getCookieValue(){
			return this.cookieValue;
		}
		public boolean isBlockedUnconfirmedSignup(){
			return this.blockUnconfirmedSignup;
		}
		/**
		 * Linear scan by numeric code; unknown codes, for example 1, return null.
		 */
		public static IdentityProvider valueOfInt(int val){
			for(IdentityProvider idp : IdentityProvider.values()){
				if(idp.dbValue() == val){
					return idp;
				}
			}
			return null;
		}
		
		/**
		 * Matches against the domain string, ignoring case, so "GOOGLE.ZOHO.COM" gives GOOGLE.
		 * Null or unmatched input returns null.
		 */
		public static IdentityProvider valueOfString(String strValue)
		{
			if(strValue != null)
			{
				for(IdentityProvider idp: values())
				{
					if(strValue.equalsIgnoreCase(idp.getDomain()))
					{
						return idp;
					}
				}
			}
			return null;
		}
		/**
		 * True only for ZOHO, the one constant whose code is 0.
		 */
		public boolean isZohoIdp(){
			return this.idpValue == 0;
		}
		/**
		 * Codes 0 to 3 double as bit positions in getAllowedSignInType.
		 */
		public static enum SignInType
		{
			ZOHO(0),
			FEDERATED_SIGNIN(1),
			SAML(2),
			JWT(3);
			
			int value;
			
			private SignInType(int val)
			{
				this.value = val;
			}
			
			public int getValue()
			{
				return this.value;
			}
		}
		
		/**
		 * Null and ZOHO both give ZOHO, SAML gives SAML, and every other provider, JWT included,
		 * gives FEDERATED_SIGNIN.
		 */
		public static SignInType getSignInType(IdentityProvider idp)
		{
			if (idp != null && !idp.isZohoIdp())
			{
				if (idp == IdentityProvider.SAML)
					return SignInType.SAML;
				else
					return SignInType.FEDERATED_SIGNIN;
			}
			return SignInType.ZOHO;
		}
		
		/**
		 * Zero gives ZOHO and FEDERATED_SIGNIN. Any other value is turned into a bit set by
		 * AccountsUtil.toBitSet, and each SignInType whose code indexes a set bit is added in
		 * declaration order; for example, a set with bits 0 and 2 gives [ZOHO, SAML].
		 */
		public static List<SignInType> getAllowedSignInType(int allowedAuthType)
		{
			if(allowedAuthType == 0)
			{
				List<SignInType> signinType = new ArrayList<>(2);
				signinType.add(SignInType.ZOHO);
				signinType.add(SignInType.FEDERATED_SIGNIN);
				return signinType;
			}
			else
			{
				BitSet bs = AccountsUtil.toBitSet(allowedAuthType);
				
				// bs.length() serves only as the initial capacity; the list grows as needed.
				List<SignInType> signinType = new ArrayList<>(bs.length());
				for(SignInType type : SignInType.values())
				{
					if(bs.get(type.getValue()))
					{
						signinType.add(type);
					}
				}
				return signinType;
			}
		}
	}
	
	public static enum UserOperation
	{
		SIGNUP(0),
		SIGNIN(1);
		
		int value;
		
		private UserOperation(int val)
		{
			this.value = val;
		}
		
		public int getValue()
		{
			return this.value;
		}
	}
	/**
	 * Enum representing MFA preference 
	 *
	 */
	public static enum MFAPreference
	{
		/**
		 * Declaration order differs from code order: 11 and 12 come before 9, 10 and 13.
		 * ONEAUTH_TOUCH_ID and ONEAUTH_FACE_ID use the five-argument constructor to mark
		 * themselves as OneAuth modes. The last three are fallback options with no AuthModes.
		 */
		SMS(0, "SMS Text Message", AuthModes.otp, false),TOTP(1,"Google Authenticator",AuthModes.totp,false),ONEAUTH_TOUCH_ID(2, "Touch ID", AuthModes.oadevice, true, false), ONEAUTH_SCAN_QR(3, "Scan QR",AuthModes.oadevice,false),ONEAUTH_PUSH_NOTIF(4, "Push Notification",AuthModes.oadevice, false),ONEAUTH_TOTP(5, "Time-based OTP", AuthModes.oadevice, false),EXO_STAR(6, "Exo Star", AuthModes.exo, false), ONEAUTH_FACE_ID(7, "Face ID", AuthModes.oadevice, true, false), HARDWARE_KEY(8, "Yubikey", AuthModes.yubikey, false), MYZOHO_BIOMETRIC(11, "My Zoho Biometric", AuthModes.mzadevice, false), MYZOHO_APP(12,"My Zoho App", AuthModes.mzadevice, false), ONEAUTH_OFFLINE_CODE(9, "OneAuth Offline Code", null, true), RECOVERY_CODE(10, "Recovery Code", null, true), PASS_PHRASE(13,"Pass Phrase",null,true);
		
		private int dbValue =0;
		private String displayName = null;
		private AuthModes authMode;
		/**
		 * True only for ONEAUTH_TOUCH_ID and ONEAUTH_FACE_ID. The static isOneAuthAppMode covers a
		 * wider set of codes and does not read this field.
		 */
		private boolean isOneAuthMFAMode = false;
		private boolean isFallBackOption = false;
		
		/**
		 * Chains with isOneAuthMFAMode false.
		 */
		private MFAPreference(int dbValue,String displayName,AuthModes authMode,boolean isFallBackOption){
			this(dbValue,displayName,authMode,false,isFallBackOption);
		}
		
		private MFAPreference(int dbValue,String displayName,AuthModes authMode,boolean isOneAuthMFAMode,boolean isFallBackOption){
			this.dbValue = dbValue;
			this.displayName = displayName;
			this.authMode = authMode;
			this.isOneAuthMFAMode = isOneAuthMFAMode;
			this.isFallBackOption = isFallBackOption;
		}
		
		public int dbValue(){
			return this.dbValue;
		}
		public String getDisplayName(){
			return this.displayName;
		}
		public AuthModes getAuthMode()
		{
			return this.authMode;
		}
		public boolean isOneAuthMFAMode(){
			return isOneAuthMFAMode;
		}
		public boolean isFallBackOption(){
			return isFallBackOption;
		}
		/**
		 * Builds a key from the lower-cased auth mode, such as "hide.mfa.mode.otp" for SMS, and
		 * treats the mode as enabled only when the configured value equals "false", which is also
		 * the default passed in. The three constants with a null authMode throw
		 * NullPointerException here.
		 */
		public boolean isEnabled()
		{
			return "false".equals(AccountsConfiguration.getConfiguration("hide.mfa.mode." + this.authMode.name().toLowerCase(), "false"));
		}
		
		/**
		 * Linear scan by stored code; unknown codes return null.
		 */
		public static MFAPreference valueOfInt(int tfaPrefOption){
			for(MFAPreference tfa : MFAPreference.values()){
				if(tfa.dbValue() == tfaPrefOption){
					return tfa;
				}
			}
			return null;
		}
		/**
		 * True for codes 2, 3, 4, 5 and 7, the five ONEAUTH entries with a device auth mode; the
		 * offline code, 9, is not included.
		 */
		public static boolean isOneAuthAppMode(int tfaPrefOption)
		{
			return ONEAUTH_TOUCH_ID.dbValue() == tfaPrefOption || ONEAUTH_SCAN_QR.dbValue() == tfaPrefOption ||ONEAUTH_PUSH_NOTIF.dbValue() == tfaPrefOption || ONEAUTH_TOTP.dbValue() == tfaPrefOption || ONEAUTH_FACE_ID.dbValue() == tfaPrefOption;
		}
		/**
		 * True for 11 and 12 only.
		 */
		public static boolean isMyzohoAppMode(int tfaPrefOption)
		{
			return MYZOHO_APP.dbValue() == tfaPrefOption || MYZOHO_BIOMETRIC.dbValue() == tfaPrefOption;
		}
		
		/**
		 * Collects the codes of every non-fallback constant in declaration order, giving [0, 1, 2,
		 * 3, 4, 5, 6, 7, 8, 11, 12], and leaves out 9, 10 and 13.
		 */
		public static List<Integer> getAllMFAModes()
		{
			List<Integer> modes = new ArrayList<>();
			
			for (MFAPreference tfa : MFAPreference.values())
			{
				if(!tfa.isFallBackOption())
				{
					modes.add(tfa.dbValue());
				}
			}
			
			return modes;
		}
	}
	
	/**
	 * Integer codes: 0 and 1 for a user's own choice, 2 and 3 when set by an admin.
	 */
	public static class UserTFAStatus
	{
		public static final int DISABLE_TFA = 0;
		public static final int ENABLE_TFA = 1;
		public static final int DISABLE_TFA_BY_ADMIN = 2;
		public static final int ENABLE_TFA_BY_ADMIN = 3;
	}
	@Deprecated
	/**
	 * @deprecated Use {@link MFAPreference} instead
	 * 
	 */	
	public static class TFAPrefOption
	{
		/**
		 * Returns the display name for a known code, so 1 gives "Google Authenticator", and the
		 * literal "none" for unknown codes.
		 */
		public static String getPrefOption(int value)
		{
			MFAPreference pref = MFAPreference.valueOfInt(value);
			if(pref!=null)
			{
				return pref.getDisplayName();
			}
			else
			{
				return "none";
			}
		}
		/**
		 * These constants are copied from MFAPreference when this class initializes, so they
		 * always match the enum's codes.
		 */
		public static final int ENABLE_TFA_SMS = MFAPreference.SMS.dbValue();
		public static final int ENABLE_TFA_SMART_PHONE = MFAPreference.TOTP.dbValue();
		public static final int ENABLE_TFA_TOUCH_ID = MFAPreference.ONEAUTH_TOUCH_ID.dbValue();
		public static final int ENABLE_TFA_QR = MFAPreference.ONEAUTH_SCAN_QR.dbValue();
		public static final int ENABLE_TFA_PUSH = MFAPreference.ONEAUTH_PUSH_NOTIF.dbValue();
		public static final int ENABLE_TFA_TOTP = MFAPreference.ONEAUTH_TOTP.dbValue();
		public static final int ENABLE_TFA_EXO = MFAPreference.EXO_STAR.dbValue();
		public static final int ENABLE_TFA_FACEID = MFAPreference.ONEAUTH_FACE_ID.dbValue();
		public static final int ENABLE_TFA_YUBIKEY = MFAPreference.HARDWARE_KEY.dbValue();
		public static final int MYZOHO_BIOMETRIC = MFAPreference.MYZOHO_BIOMETRIC.dbValue();
		public static final int MYZOHO_APP = MFAPreference.MYZOHO_APP.dbValue();
		/**
		 * Delegates unchanged to MFAPreference.isOneAuthAppMode.
		 */
		public static boolean isOneAuthAppMode(int tfaPrefOption)
		{
			return MFAPreference.isOneAuthAppMode(tfaPrefOption);
		}
	}
		
	
	public static class UserDeviceType
	{
		public static final int IOS = 0;
		public static final int ANDROID = 1;
	}


	public static enum LicenseAttributes
	{
		NO_OF_USERS;
		
		public String dbValue()
		{
			return name();
		}
	}
	
	public static enum AccountConfiguration
	{
		/**
		 * The configuration key paired with its default string, "true".
		 */
		ALLOW_SIGNUP("allow.signup", "true");
		
		private final String configName;
		private final String defaultValue;
		
		private AccountConfiguration(String configName, String defaultValue)
		{
			this.configName = configName;
			this.defaultValue = defaultValue;
		}
		
		public String getConfigName()
		{
			return configName;
		}
		
		public String getDefaultValue()
		{
			return defaultValue;
		}
	}

	public static class OrgPolicy
	{
		public static final String ALLOWED_NO_DOMAINS = "ALLOWED_NO_DOMAINS";
		public static final String ALWAYS_SECURE_ACCESS = "ALWAYS_SECURE_ACCESS";
		public static final String MAX_USERS = "MAX_USERS";
		public static final String MAX_CHILD_ACCOUNT = "MAX_CHILD_ACCOUNT";
		/**
		 * Begins with an underscore, unlike the other keys in this class.
		 */
		public static final String APP_ACCOUNT_COUNT_SUFIX = "_APP_ACCOUNT_COUNT_SUFIX";
		public static final String BLOCK_API_REQUEST = "API_ACCESS_ALLOWED";
		public static final String MAX_EMAIL_ALIAS = "MAX_EMAIL_ALIAS";
		public static final String RESTRICTED_API_ACCESS = "RESTRICTED_API_ACCESS";
		public static final String RESTRICTED_INTERNAL_APP_ACCESS = "RESTRICTED_INTERNAL_APP_ACCESS";
		public static final String ENABLE_THIRDPARTY_SIGNIN = "ENABLED_THIRDPARTY_SIGNIN";
		public static final String ENABLE_TFA_PREF_FOR_ORG = "ENABLE_TFA_PREF_FOR_ORG";
		public static final String ENABLE_TFA_EXO_PREF_FOR_ORG = "ENABLE_TFA_EXO_PREF_FOR_ORG";
		/**
		 * Integer access levels: -1 blocks access, and 0, 1 and 2 widen it from all members to
		 * super admins only.
		 */
		public static final int NOT_ALLOWED = -1;
		public static final int SUPER_ADMIN = 2;
		public static final int MODERATOR = 1; //Admin
		public static final int ALL_MEMBERS = 0;
	}
	/**
	 * Classifies each OrgType; no OrgType declared here uses NONE.
	 */
	public static enum ServiceType
	{
		APPACCOUNT,SERVICEORG,NONE;
	}
	/**
	 * Each entry pairs a numeric type with a service name and a kind. Entries built with the
	 * two-argument constructor are service orgs, so DEFAULT (16) is a service org. Several service
	 * names repeat across the two kinds, for example "ZohoPulse" for PULSE and CONNECT, and
	 * "EProtect" for ZMVAULT and ZMSPAMGATEWAY; the name lookups resolve this by also checking the
	 * kind.
	 */
	public static enum OrgType
	{
		@Deprecated BCOrgType(1000, "BCtype", ServiceType.APPACCOUNT),
		@Deprecated DEFAULT(16, "default"),
		ACCOUNTS(1001, "AaaServer", ServiceType.APPACCOUNT),
		DIRECTORY(1002, "ZohoDirectory", ServiceType.APPACCOUNT),
		ONE(1003, "ZohoOne", ServiceType.APPACCOUNT),
		@Deprecated INTERNAL(1004, "ZohoCommonservice", ServiceType.APPACCOUNT),
		MAIL(1005, "VirtualOffice", ServiceType.APPACCOUNT),
		DOCS(1006, "ZohoPC", ServiceType.APPACCOUNT),
		SDP(1007, "SDPOnDemand", ServiceType.APPACCOUNT),
		CHAT(1008, "ZohoChat", ServiceType.APPACCOUNT),
		PULSE(1009, "ZohoPulse", ServiceType.APPACCOUNT),
		LOGS(1010, "ZohoLogs", ServiceType.APPACCOUNT),
		EAR(1011, "EAR", ServiceType.APPACCOUNT),
		LOGS360(1012, "Logs360Cloud", ServiceType.APPACCOUNT),
		MDM(1013, "MDMOnDemand", ServiceType.APPACCOUNT),
		SITE24X7(1014, "Site24x7", ServiceType.APPACCOUNT),
		TRANSMAIL(1015, "TransMail", ServiceType.APPACCOUNT),
		VAULT(1016, "ZohoVault", ServiceType.APPACCOUNT),
		FORMS(1017, "ZohoForms", ServiceType.APPACCOUNT),
		PATCHMANAGER(1018, "PatchManagerPlusCloud", ServiceType.APPACCOUNT),
		ALARMSONE(1019, "AlarmsOne", ServiceType.APPACCOUNT),
		MAILAPPS(1021,"MailApps", ServiceType.APPACCOUNT),
		IDMPOD(1022,"idmpod", ServiceType.APPACCOUNT),
		ZBSM(1023,"ZBSM", ServiceType.APPACCOUNT),
		UEM(1024,"UEM", ServiceType.APPACCOUNT),
		DCCLOUD(1025,"DesktopCentralCloud", ServiceType.APPACCOUNT),
		APPSENSE(1026,"AppSense", ServiceType.APPACCOUNT),
		CLOUDSPEND(1027,"CloudSpend", ServiceType.APPACCOUNT),
		TOOLSCLOUD(1028,"RemoteAccessPlusCloud", ServiceType.APPACCOUNT),
		STATUSPAGES(1029,"StatusPages", ServiceType.APPACCOUNT),
		MAILWATCH(1030,"ZohoMailWatch", ServiceType.APPACCOUNT),
		HACKSAW(1031,"HackSaw", ServiceType.APPACCOUNT),
		COMPLY(1032,"Comply", ServiceType.APPACCOUNT),
		ZPEOPLEAPPACCOUNT(1033,"zohopeople", ServiceType.APPACCOUNT),
		CHARM(1034,"CharmHealth", ServiceType.APPACCOUNT),
		ZMVAULT(1035,"EProtect", ServiceType.APPACCOUNT),
		O365MANAGEROD(1036,"O365ManagerOD", ServiceType.APPACCOUNT),
		O365SECURITYOD(1037,"O365SecurityOD", ServiceType.APPACCOUNT),
		REMOTELY(1038,"Remotely", ServiceType.APPACCOUNT),
		DESK360(1039,"Desk360", ServiceType.APPACCOUNT),
		CLOUDSECURITYPLUS(1040,"CloudSecurityPlus", ServiceType.APPACCOUNT),
		QUEUE(1041,"ZohoQueue", ServiceType.APPACCOUNT),
		ADMPOD(1042,"ADMPOD", ServiceType.APPACCOUNT),
		PEOPLEPLUS(1043, "Peopleplus", ServiceType.APPACCOUNT),
		RECRUIT(1, "ZohoRecruit"),
		DISCUSSIONS(2, "ZohoDiscussions"),
		SITES(3, "ZohoSitesSiteSpace"),
		MEETING(4, "ZohoMeeting"),
		CRM(5, "ZohoCRM"),
		SUPPORT(8,"ZohoSupport"),
		CAMPAIGN(9,"ZohoCampaigns"),
		LIVESUPPORT(11,"LiveDesk"),
		BOOKS(13,"ZohoBooksOld"),
		WIKI(14,"ZohoWiki"),
		MAIL_SOID_GROUP(17,"MailAddOn"),
		CONTACTMANAGER(18,"ZohoContactManager"),
		ZSM(19,"ZSM"),
		CONNECT(21,"ZohoPulse"),
		PROJECTS(22,"ZohoProjects"),
		SURVEY(23,"ZohoSurvey"),
		MOTIVATOR(24,"ZohoMotivator"),
		REPORTS(25,"ZohoReports"),
		SALESBOX(26,"SalesInbox"),
		SPOTLIGHT(27,"ZohoSpotLight"),
		SOCIAL(28,"ZohoSocial"),
		CRMPLUS(29,"CRMPlus"),
		DIRECTORYSORG(30,"ZohoDirectory"),
		SHOWTIME(31,"ZohoShowtime"),
		BACKSTAGE(32,"zohobackstage"),
		ZPEOPLE(33,"zohopeople"),
		TEAMDRIVE(35, "TeamDrive"),
		SPRINTS(36, "ZohoSprints"),
		FLOW(37, "ZohoFlow"),
		CODE(38,"ZohoCode"),
		SIGN(39, "ZohoSign"),
		CREATOR(40, "ZohoCreator"),
		SITES_ONE(41, "ZohoSites"),
		TAX(42,"ZohoTax"),
		PAGESENSE(43,"PageSense"),
		ASP(44,"ZohoASP"),
		NAMESERVER(45,"Nameserver"),
		INK(46,"ZohoInk"),
		STARTWITH(47, "Startwith"),
		WORKFLOW(48, "WorkFlow"),
		ASSIST(49, "ZohoAssist"),
		PAY(50, "ZohoPay"),
		PARSER(51, "ZohoParser"),
		ORCHESTLY(52,"Orchestly"),
		NOTEBOOK(53,"NoteBook"),
		WEBINAR(54,"ZohoWebinar"),
		CLOUDWATCH(55,"CloudWatch"),
		WORKERLY(56,"ZohoWorkerly"),
		PHONEBRIDGE(57,"PhoneBridge"),
		OFFICEAPI(58,"OfficeAPI"),
		LANDINGPAGE(59,"LandingPage"),
		ZIA(60,"ZIAPlatform"),
		DATAPREP(61,"zohodataprep"),
		EMAIL_VALIDATOR(62,"EmailValidator"),
		TRENDS(63,"Trends"),
		DOMAINS(64,"ZohoDomains"),
		CIRRUS(65,"Cirrus"),
		TEAMINBOX(66,"TeamInbox"),
		MARKETPLACE(67,"ZohoMarketplace"),
		STRATUS(68,"Stratus"),
		SHOW(69, "ZohoShow"),
		CATALYST(70,"ZohoCatalyst"),
		SEARCH(71,"ZohoSearch"),
		OFFICE(72,"ZohoOffice"),
		ZANALYTICS(73,"Jproxy"),
		BOOKINGS(74,"ZohoBookings"),
		CLOUD(75,"ZohoCloud"),
		WRITERAUTOMATION(76,"WriterAutomation"),
		VIDEOPLATFORM(77, "Zohovideoplatform"),
		JEEVES(78,"ZohoJeeves"),
		MTACENTRAL(79,"MTACentral"),
		GSP(80,"ZohoGSP"),
		CONTRACTS(81,"Contracts"),
		MARKETINGHUB(82,"ZohoMarketingHub"),
		ZAPPS(83,"ZApps"),
		THRIVE(84,"Thrive"),
		IOT(85,"ZohoIOT"),
		PILOT(86,"ZohoPilot"),
		CIRCUIT(87,"ZohoCircuit"),
		CREATORPLUS(88, "ZohoCreatorPlus"),
		PUBLISH(89, "ZohoPublish"),
		TABLES(90, "ZohoTables"),
		SHORTENURL(91, "shortenurl"),
		LENS(92, "ZohoLens"),
		ZVOICE(93, "ZohoVoice"),
		MURPHY(94,"Murphy"),
		BIGIN(95, "ZohoBigin"),
		MAPS(96, "maps"),
		ZOHOIM(97, "ZohoIM"),
		SOLUTION(98, "Solution"),
		REMOTEBOARD(99, "RemoteBoard"),
		REPOSITORY(100, "ZohoRepository"),
		SHIFT(101, "ZohoShifts"),
		ZMSPAMGATEWAY(103, "EProtect"),
		SCREENPLAY(104,"SCREENPLAY"),
		LABEL(105,"LABEL"),
		ROUTEIQ(106, "ROUTEIQ"),
		ZOHOGC(107, "ZOHOGC"),
		ZIAPIPELINES(108, "ZiaPipelines"),
		ZOHOPOS(109, "ZohoPOS"),
		DOCUFILLER(110, "DocuFiller"),
		AISTRATUS(111, "AIStratus"),
		CHATSORG(112, "ZohoChat"),
		SOLOPRENEUR(113, "Solopreneur"),
		AIDEV(114, "AIDev"),
		INSIGHTS(115, "Insights"),
		CODEMINE(116, "CodeMine"),
		FEEDBACKCENTER(117, "FeedbackCenter"),
		COMMANDCENTER(118,"ZohoCommandCenter"),
		SIGNALS(119, "ZohoSignals"),
		APIGATEWAY(120, "APIGateway"),
		BLUEPENCIL(121,"BluePencil"),
		TRAINERCENTRAL(122,"TrainerCentral"),
		MEETINGBRIDGE(123,"MeetingBridge"),
		AEGIS(124, "ZohoAEGIS"),
		ZBAAS(125,"ZBAAS"),
		QUARTZ(126,"Quartz"),
		PALIIDE(127,"PaliIDE"),
		TRANSMAILSORG(128, "TransMail"),
		NIMBUS(129, "Nimbus"),
		WHITEBOARD(130, "Whiteboard"),
		PRIMEUMWEB(131, "PrimeumWeb"),
		ZIAHUB(132, "ZiaHub"),
		HACKSAWSORG(133, "HackSaw"),
		ZOHORPA(134, "ZohoRPA"),
		ZEST(135, "ZohoZEST"),
		ZOHOCOMMERCE(136, "ZohoCommerce"),
		ZOHOFSM(137, "ZohoFSM"),
		SCANNER(138, "Scanner"),
		PROPOSAL(139, "Proposal"),
		RTCPLATFORM(140, "RTCPlatform"),
		KALVI(141, "Kalvi"),
		EARSORG(142, "EAR"),
		SREAPP(143, "SREAPP"),
		ERP(144, "ERP"),
		ACCIO(145, "Accio"),
		FINANCEPLUS(146,"ZohoFinancePlus"),
		MARKETINGPLUS(147,"MarketingPlus"),
		NEWCRM(148,"NewCRM"),
		BOOKSNEW(149,"ZohoBooks"),
		EXPENSE(150,"ZohoExpense"),
		INVENTORY(151,"ZohoInventory"),
		CHECKOUT(152,"ZohoCheckout"),
		SUBSCRIPTIONS(153,"ZohoSubscriptions"),
		PAYROLL(154,"ZohoPayroll"),
		INVOICE(155,"ZohoInvoice"),
		CODEMINETESTER(156, "CodeMineTester"),
		;
		private final int type;
		private final String serviceName;
		private final ServiceType serviceType;
		/**
		 * Every entry declared without a kind becomes SERVICEORG.
		 */
		private OrgType(int type, String serviceName)
		{
			this.type = type;
			this.serviceName = serviceName;
			this.serviceType = ServiceType.SERVICEORG;
		}
		private OrgType(int type, String serviceName, ServiceType stype)
		{
			this.type = type;
			this.serviceName = serviceName;
			this.serviceType = stype;
		}
		public int getType()
		{
			return type;
		}
		/**
		 * Entries whose type is 13 (BOOKS) report BOOKSNEW's name, "ZohoBooks", instead of their
		 * own "ZohoBooksOld". As a result, getServiceOrgType("ZohoBooks") returns BOOKS, which
		 * comes first in declaration order, and "ZohoBooksOld" matches nothing.
		 */
		public String getServiceName(){
			if(type == BOOKS.type){
				return(BOOKSNEW.getServiceName());
			}
			else{
				return this.serviceName;
			}
		}
		public boolean isServiceOrg(){
			return this.serviceType == ServiceType.SERVICEORG;
		}
		public boolean isAppAccountType()
		{
			return this.serviceType == ServiceType.APPACCOUNT;
		}

		/**
		 * Returns the first app-account entry whose reported service name matches, ignoring case;
		 * "ZohoPulse" gives PULSE, not CONNECT. Null or unmatched input returns null.
		 */
		public static OrgType getAppAccountOrgType(String serviceName)
		{
			if(serviceName != null)
			{
				for(OrgType sot : OrgType.values())
				{
					if(serviceName.equalsIgnoreCase(sot.getServiceName()))
					{
						if(sot.isAppAccountType())
						{
							return sot;
						}
					}
				}
			}
			return null;
		}
		
		/**
		 * True for 1000 (BCOrgType) and 16 (DEFAULT), even though DEFAULT is a service org, and
		 * for any code that belongs to an app-account entry. So 1005 gives true, while 5 (CRM)
		 * gives false, because the three-argument lookup with appaccount true never accepts
		 * service orgs.
		 */
		public static boolean isAppAccountType(int orgType)
		{
			if(orgType != BCOrgType.getType() && orgType != DEFAULT.getType() && OrgType.valueOf(orgType, true, true) == null)
			{
				return false;
			}
			return true;
		}
		/**
		 * Returns the first entry with the matching type whose kind is one of those requested;
		 * both flags may be true. With no match it returns null when silent is true and throws
		 * IllegalArgumentException otherwise. For example, valueOf(5, false, true, false) throws,
		 * because CRM is a service org.
		 */
		public static OrgType valueOf(int type, boolean silent, boolean appaccount, boolean isServiceOrg)
		{
			for(OrgType sot : OrgType.values())
			{
				if(sot.getType() == type)
				{
					if(appaccount && sot.isAppAccountType())
					{
						return sot;
					}
					else if(isServiceOrg && sot.isServiceOrg())
					{
						return sot;
					}
				}
			}
			if(silent)
			{
				return null;
			}
			else
			{
				throw new IllegalArgumentException("No enum const type " + type);
			}
		}
		
		public static OrgType valueOf(int type, boolean silent, boolean appaccount)
		{
			// Searches exactly one kind: app accounts when appaccount is true, service orgs
			// otherwise.
			boolean isServiceOrg = !appaccount;
			return OrgType.valueOf(type, silent, appaccount, isServiceOrg);
		}

		/**
		 * The service-org counterpart of getAppAccountOrgType: "ZohoPulse" gives CONNECT and
		 * "ZohoDirectory" gives DIRECTORYSORG.
		 */
		public static OrgType getServiceOrgType(String serviceName)
		{
			if(serviceName != null)
			{
				for(OrgType sot : OrgType.values())
				{
					if(serviceName.equalsIgnoreCase(sot.getServiceName()))
					{
						if(sot.isServiceOrg())
						{
							return sot;
						}
					}
				}
			}
			return null;
		}
	}
	/**
	 * Wraps service-org OrgType entries under mostly matching names, except DIRECTORY
	 * (DIRECTORYSORG) and FIRSTPAGE (LANDINGPAGE). The getters delegate to the wrapped OrgType, so
	 * BOOKS reports "ZohoBooks".
	 */
	@Deprecated
	public static enum ServiceOrgType
	{
		RECRUIT(OrgType.RECRUIT),
		DISCUSSIONS(OrgType.DISCUSSIONS),
		SITES(OrgType.SITES),
		MEETING(OrgType.MEETING),
		CRM(OrgType.CRM),
		INVOICE(OrgType.INVOICE),
		SUPPORT(OrgType.SUPPORT),
		CAMPAIGN(OrgType.CAMPAIGN),
		LIVESUPPORT(OrgType.LIVESUPPORT),
		BOOKS(OrgType.BOOKS),
		WIKI(OrgType.WIKI),
		MAIL_SOID_GROUP(OrgType.MAIL_SOID_GROUP),
		CONTACTMANAGER(OrgType.CONTACTMANAGER),
		ZSM(OrgType.ZSM),
		CONNECT(OrgType.CONNECT),
		PROJECTS(OrgType.PROJECTS),
		SURVEY(OrgType.SURVEY),
		MOTIVATOR(OrgType.MOTIVATOR),
		REPORTS(OrgType.REPORTS),
		SALESBOX(OrgType.SALESBOX),
		SPOTLIGHT(OrgType.SPOTLIGHT),
		SOCIAL(OrgType.SOCIAL),
		CRMPLUS(OrgType.CRMPLUS),
		DIRECTORY(OrgType.DIRECTORYSORG),
		SHOWTIME(OrgType.SHOWTIME),
		BACKSTAGE(OrgType.BACKSTAGE),
		ZPEOPLE(OrgType.ZPEOPLE),
		TEAMDRIVE(OrgType.TEAMDRIVE),
		SPRINTS(OrgType.SPRINTS),
		FLOW(OrgType.FLOW),
		CODE(OrgType.CODE),
		SIGN(OrgType.SIGN),
		CREATOR(OrgType.CREATOR),
		SITES_ONE(OrgType.SITES_ONE),
		TAX(OrgType.TAX),
		PAGESENSE(OrgType.PAGESENSE),
		ASP(OrgType.ASP),
		NAMESERVER(OrgType.NAMESERVER),
		INK(OrgType.INK),
		STARTWITH(OrgType.STARTWITH),
		WORKFLOW(OrgType.WORKFLOW),
		ASSIST(OrgType.ASSIST),
		PAY(OrgType.PAY),
		PARSER(OrgType.PARSER),
		ORCHESTLY(OrgType.ORCHESTLY),
		NOTEBOOK(OrgType.NOTEBOOK),
		WEBINAR(OrgType.WEBINAR),
		CLOUDWATCH(OrgType.CLOUDWATCH),
		WORKERLY(OrgType.WORKERLY),
		PHONEBRIDGE(OrgType.PHONEBRIDGE),
		OFFICEAPI(OrgType.OFFICEAPI),
		FIRSTPAGE(OrgType.LANDINGPAGE),
		ZIA(OrgType.ZIA),
		DATAPREP(OrgType.DATAPREP),
		EMAIL_VALIDATOR(OrgType.EMAIL_VALIDATOR),
		TRENDS(OrgType.TRENDS),
		DOMAINS(OrgType.DOMAINS),
		CIRRUS(OrgType.CIRRUS),
		TEAMINBOX(OrgType.TEAMINBOX),
		MARKETPLACE(OrgType.MARKETPLACE),
		STRATUS(OrgType.STRATUS),
		SHOW(OrgType.SHOW),
		CATALYST(OrgType.CATALYST),
		SEARCH(OrgType.SEARCH),
		OFFICE(OrgType.OFFICE),
		ZANALYTICS(OrgType.ZANALYTICS),
		BOOKINGS(OrgType.BOOKINGS),
		CLOUD(OrgType.CLOUD),
		WRITERAUTOMATION(OrgType.WRITERAUTOMATION),
		VIDEOPLATFORM(OrgType.VIDEOPLATFORM),
		JEEVES(OrgType.JEEVES),
		MTACENTRAL(OrgType.MTACENTRAL),
		GSP(OrgType.GSP),
		CONTRACTS(OrgType.CONTRACTS),
		MARKETINGHUB(OrgType.MARKETINGHUB),
		ZAPPS(OrgType.ZAPPS),
		THRIVE(OrgType.THRIVE),
		IOT(OrgType.IOT),
		PILOT(OrgType.PILOT),
		CREATORPLUS(OrgType.CREATORPLUS),
		PUBLISH(OrgType.PUBLISH),
		TABLES(OrgType.TABLES),
		SHORTENURL(OrgType.SHORTENURL),
		LENS(OrgType.LENS),
		ZVOICE(OrgType.ZVOICE),
		MURPHY(OrgType.MURPHY),
		BIGIN(OrgType.BIGIN),
		MAPS(OrgType.MAPS),
		ZOHOIM(OrgType.ZOHOIM),
		SOLUTION(OrgType.SOLUTION),
		REPOSITORY(OrgType.REPOSITORY)
		;
		
		private final OrgType orgType;
		private ServiceOrgType(OrgType orgtype)
		{
			this.orgType = orgtype;
		}
		
		public int getType()
		{
			return orgType.getType();
		}
		
		public OrgType getOrgType()
		{
			return orgType;
		}

		public String getServiceName()
		{
			return orgType.getServiceName();
		}
	}
	public static class ServiceOrgSubServiceStatus
	{
		public static final int ACTIVE = 1;
		public static final int INACTIVE = 0;
		public static final int CLOSED = 2;
	}
	public static class NameFormat
	{
		public static final int FIRST_LAST_NAME = 1;
		public static final int LAST_FIRST_NAME = 2;
		public static final int FIRST_NAME = 3;
		public static final int LAST_NAME = 4;
	}
	public static class AddressType
	{
		public static final int WORK = 1;
		public static final int HOME = 2;
		public static final int PERMANENT = 4;
		public static final int KYC = 8;
	}
	public static class AppAccountAttribute
	{
		public static final String PARENTACCOUNT_RESTRICT_NEW_MEMBER = "iam.paccount.newmem.restrict";
		public static final String PARENTACCOUNT_NOTIFY_AUTOADD = "iam.paccount.notify.autoadd";
		public static final String PARENTACCOUNT_SKIP_CONFLICT_USERS = "iam.paccount.newmem.skip.conflict";
	}
	public static class AccountMemberUserType
	{
		public static final int NORMAL = 1;
		public static final int FREE_USER = 2;
		public static final int EXTERNAL_USER = 4;
		public static final int PARTNER = 5;
	}
	
	/**
	 * Each kind pairs a numeric type with whether it is exposed; NORMAL_ORG and BUNDLED_ORG are
	 * exposed, the two integration kinds are not.
	 */
	public static enum OrgExposedTypes
	{
		NORMAL_ORG(1, true),
		INTERNAL_INTEGRATION_ORG(2,false),
		BUNDLED_ORG(3, true),
		EXTERNAL_INTEGRATION_ORG(4, false);
		
		private boolean isExposed;
		private int type;
		private OrgExposedTypes(int type, boolean isExposed)
		{
			this.type=type;
			this.isExposed = isExposed;
		}
		
		public boolean getIsExposed()
		{
			return this.isExposed;
		}
		public int getType() 
		{
			return this.type;
		}
		
		/**
		 * Returns null rather than an empty list when nothing matches. With the four constants
		 * here both flags match two entries: true gives [NORMAL_ORG, BUNDLED_ORG] and false gives
		 * [INTERNAL_INTEGRATION_ORG, EXTERNAL_INTEGRATION_ORG].
		 */
		public static List<OrgExposedTypes> getExposedOrgType(boolean isExposed)
		{
			List<OrgExposedTypes> exposedOrgType = new ArrayList<>();
			for(OrgExposedTypes org: OrgExposedTypes.values())
			{
				if(org.getIsExposed()==isExposed)
				{
					exposedOrgType.add(org);
				}
			}
			return exposedOrgType.isEmpty() ? null : exposedOrgType;
		}
		
		/**
		 * Linear scan by type; unknown types return null.
		 */
		public static OrgExposedTypes getOrgExposedTypes(int type)
		{
			for(OrgExposedTypes oa:OrgExposedTypes.values())
			{
				if(oa.getType() == type)
				{
					return oa;
				}
			}
			return null;
		}
		
		
	}
	 /**
	  * Buckets numeric client types into four categories. The arrays do not overlap, so each
	  * listed number belongs to exactly one category.
	  */
	 public static enum OAuthClientCategory
	 {
		 EXTERNAL(new int[]{1,6,8,9,10,13,14,16,18}),
		 MOBILE_APP(new int[] {2,3}),
		 INTERNAL(new int[] {4,5,7,15,19}),
		 EXTERNAL_JS(new int[]{11,12,17});
		 int[] clientTypes;
		 private OAuthClientCategory(int[] clientTypes)
		 {
			 this.clientTypes = clientTypes;
		 }

		/**
		 * Scans each category's array; for example, 3 gives MOBILE_APP and 15 gives INTERNAL. Any
		 * number not listed, such as 20, falls back to EXTERNAL rather than null.
		 */
		public static OAuthClientCategory getOAuthClientCategory(int clientType)
		 {
			 for(OAuthClientCategory oa : OAuthClientCategory.values())
			 {
				 for(int type:oa.clientTypes)
				 {
					 if(type == clientType)
					 {
						 return oa;
					 }
				 }
			 }
			 return EXTERNAL;
		 }
		 
		 public boolean isJSBased()
		 {
			 return this == OAuthClientCategory.EXTERNAL_JS;
		 }
		 
		 /**
		  * Only INTERNAL skips the check; every other category, the EXTERNAL fallback included,
		  * requires it.
		  */
		 public boolean isIPCheckRequired(){
			 return this != OAuthClientCategory.INTERNAL;
		 }
		 
		 /**
		  * INTERNAL and MOBILE_APP need the refresh-token check, while only INTERNAL needs the
		  * access-token check below.
		  */
		 public boolean isRTcheckneeded() {
			 return this == OAuthClientCategory.INTERNAL || this == OAuthClientCategory.MOBILE_APP;
		 }
		 public boolean isATcheckneeded() {
			 return this == OAuthClientCategory.INTERNAL ;
		 }
	 }
	 public static class UserDPAStatus
	 {
		 public static final int REQUEST_NOT_INITIATED = 0;
		 public static final int REQUEST_INITIATED_BY_USER = 1;
		 public static final int USER_VIEWED = 2;
		 public static final int USER_SIGNED = 3;
		 public static final int USER_DECLINED = 4;
		 public static final int LEGAL_UNOPENED = 5;
		 public static final int LEGAL_VIEWED = 6;
		 public static final int LEGAL_SIGNED = 7;
		 public static final int LEGAL_DECLINED = 8;
	 }
	 public static enum Environment
	 {
		 PRODUCTION (1,"PRODUCTION"),
		 SANDBOX (2,"SANDBOX"),
		 DEVELOPERACCOUNT (3,"DEVELOPERACCOUNT");
		 
		 String envname;
		 int envvalue;
		 private Environment(int envvalue,String envname)
		 {
			 this.envname = envname;
			 this.envvalue = envvalue;
		 }
		 /**
		  * Only 2 (SANDBOX) and 3 (DEVELOPERACCOUNT) pass through unchanged; every other number,
		  * such as 0 or 7, becomes PRODUCTION's 1.
		  */
		 public static int getValidEnvironment(int environment)
		 {
			 if(environment != SANDBOX.envvalue && environment != DEVELOPERACCOUNT.envvalue)
			 {
				 return PRODUCTION.envvalue;
			 }
			 return environment;
		 }
		 public int getasInt()
		 {
			 return this.envvalue;
		 }
		 /**
		  * Unlike getValidEnvironment, an unknown number returns null instead of falling back to
		  * PRODUCTION.
		  */
		 public static String getValidEnvironmentName(int environment)
		 {
			 for(Environment env:Environment.values())
			 {				 
				 if(env.envvalue == environment)
				 {
					 return env.envname;
				 }
			 }
			 return null;
		 }
		 /**
		  * Compares names ignoring case, so "sandbox" gives 2. Null or unknown names give -1,
		  * because equalsIgnoreCase(null) is false.
		  */
		 public static int getValidEnvironmentId(String envname)
		 {
			 for(Environment env:Environment.values())
			 {	
				 if(env.envname.equalsIgnoreCase(envname))
				 {
					 return env.envvalue;
				 }
			 }
			 return -1;
		 }
	 }
	 public static enum DeviceTokenStatus
	 {
		 ACTIVE(1),
		 TEMPORARLY_BLOCKED(2),
		 PERMANENT_BLOCKED(3);
		 
		 int status;
		 private DeviceTokenStatus(int status)
		 {
			 this.status = status;
		 }
		 public int getStatus()
		 {
			 return this.status;
		 }
		 
		 /**
		  * Linear scan by status code; unknown codes return null.
		  */
		 public static DeviceTokenStatus getDeviceTokenStatus(int status)
		 {
			 for(DeviceTokenStatus s : values())
			 {
				 if(s.getStatus()==status)
				 {
					 return s;
				 }
			 }
			 return null;
		 }
		 
	 }
	 
	 public static class PortalMappingType
	 {
		 public static final String DOMAIN="DOMAIN";
		 public static final String ZAID="ZAID";
	 }
	 public static enum AppRoleOperation
	 {
		 DEFAULT_MANAGEMENT(0),
		 APPACCOUNT_MANAGEMENT(1),
		 GROUP_MANAGEMENT(2),
		 USER_MANAGEMENT(3),
		 DOMAIN_MANAGEMENT(4),
		 USER_PROVISION(5),
		 USER_INVITATION(6);
		 
		 private int dbValue;
		 private AppRoleOperation(int dbValue)
		 {
			 this.dbValue = dbValue;
		 }
		 
		 public int getDbValue()
		 {
			 return this.dbValue;
		 }
		 
		 /**
		  * Unknown codes fall back to DEFAULT_MANAGEMENT, code 0, rather than null.
		  */
		 public static AppRoleOperation getAppRoleOperation(int dbValue)
		 {
			 for(AppRoleOperation roleOperations : values())
			 {
				 if(roleOperations.getDbValue() == dbValue)
				 {
					 return roleOperations;
				 }
			 }	 
			 return AppRoleOperation.DEFAULT_MANAGEMENT;
		 }
	 }
	 
	 /**
	  * Codes are explicit and skip 3, so valueOfInt(3) returns null. The one-argument constructor
	  * makes a mode federated. PASSWORD, OTP, DEVICE, EMAIL_OTP and QR_CODE are ZOHO modes, SAML
	  * is SAML and JWT is JWT. These constants refer only to the nested SignInType enum, which
	  * initializes separately from IdentityProvider's own constants.
	  */
	 public static enum SignInPrimaryModes
	 {
		 SAML(0,IdentityProvider.SignInType.SAML),
		 GOOGLE(1),
		 YAHOO(2),
		 FACEBOOK(4),
		 LINKEDIN(5),
		 TWITTER(6),
		 WEIBO(7),
		 BAIDU(8),
		 QQ(9),
		 DOUBAN(10),
		 AZURE(11),
		 ICLOUD(12),
		 TQ(13),
		 INTUIT(14),
		 WECHAT(15),
		 SLACK(16),
		 PASSWORD(17, IdentityProvider.SignInType.ZOHO),
		 OTP(18, IdentityProvider.SignInType.ZOHO),
		 DEVICE(19, IdentityProvider.SignInType.ZOHO),
		 APPLE(20),
		 ADP(21),
		 JWT(22, IdentityProvider.SignInType.JWT),
		 EMAIL_OTP(23, IdentityProvider.SignInType.ZOHO),
		 QR_CODE(24,IdentityProvider.SignInType.ZOHO);
		 
		 private int primaryMode = 0;
		 private IdentityProvider.SignInType signinType = null;
		 /**
		  * Modes declared with just a code are federated sign-ins.
		  */
		 private SignInPrimaryModes(int primaryMode)
		 {
			 this(primaryMode, IdentityProvider.SignInType.FEDERATED_SIGNIN);
		 }
		 
		 private SignInPrimaryModes(int primaryMode, IdentityProvider.SignInType signinType)
		 {
			 this.primaryMode = primaryMode;
			 this.signinType = signinType;
		 }
		 
		 public int getPrimaryMode()
		 {
			 return this.primaryMode;
		 }
		 
		 /**
		  * True for the five modes declared with SignInType.ZOHO.
		  */
		 public boolean isIDPZoho()
		 {
			return this.signinType == IdentityProvider.SignInType.ZOHO;
		 }
		 
		 public IdentityProvider.SignInType getSigninType()
		 {
			 return this.signinType;
		 }
		 
		 /**
		  * Linear scan by code; unknown codes return null.
		  */
		 public static SignInPrimaryModes valueOfInt(int primaryMode){
				for(SignInPrimaryModes mode : SignInPrimaryModes.values()){
					if(mode.getPrimaryMode() == primaryMode){
						return mode;
					}
				}
				return null;
			}
	 }
	 
	 /**
	  * Each mode carries a fixed preference number from 1 to 14, read with getOrderPref;
	  * lower-case names are the constants' identity and appear in configuration keys built by
	  * MFAPreference.isEnabled.
	  */
	 public static enum AuthModes
	 {
		 lookup_id(1),
		 mzadevice(2),
		 password(3),
		 email(4),
		 otp(5),
		 federated(6),
		 saml(7),
		 jwt(8),
		 oadevice(9),
		 totp(10),
		 exo(11),
		 yubikey(12),
		 recoverycode(13),
		 passphrase(14);
		 private int orderPref = -1;
		 AuthModes(int orderPref)
		 {
			 this.orderPref = orderPref;
		 }
		 public int getOrderPref()
		 {
			 return this.orderPref;
		 }
	 }
	 
	 /**
	  * The first three modes carry no error code; the last four each carry the IAMException error
	  * code returned by getIAMErrorCode.
	  */
	 public static enum DeviceVerificationMode{
		 IP_ADDRESS,
		 AUTHORIZEDDEVICE,
		 CLIENT_WHITELISTED,
		 UNAUTHORIZEDDEVICE(IAMException.IAMErrorCode.MDM002),
		 UNTRUSTEDDEVICE(IAMException.IAMErrorCode.MDM003),
		 ONLYDEVICEACCESS(IAMException.IAMErrorCode.MDM001),
		 DEVICEBLOCKED(IAMException.IAMErrorCode.MDM004);
		 IAMException.IAMErrorCode iamErrorCode =null;
		 /**
		  * Leaves iamErrorCode null.
		  */
		 private DeviceVerificationMode(){
			 
		 }
		 
		 private DeviceVerificationMode(IAMException.IAMErrorCode iamErrorCode) {
			this.iamErrorCode = iamErrorCode;
		 }
		 
		 /**
		  * Matches names ignoring case, so "ip_address" gives IP_ADDRESS. Null or unknown input
		  * returns null.
		  */
		 public static DeviceVerificationMode getMode(String vMode) {
			for( DeviceVerificationMode m:values() ) {
				if( m.name().equalsIgnoreCase(vMode)) {
					return m;
				}
			}
			return null ;
		 }
		 
		 /**
		  * Null for IP_ADDRESS, AUTHORIZEDDEVICE and CLIENT_WHITELISTED, so callers must check
		  * before using the result.
		  */
		 public IAMException.IAMErrorCode getIAMErrorCode() {
			 return iamErrorCode ;
		 }

	 }
	 public static enum PushDeviceType{
			
		 VOIP("acs.token.voip"), 
		 PUSH("acs.token") ;
			
		 String pushDeviceKey;
		private PushDeviceType(String pushDeviceKey) {
			this.pushDeviceKey = pushDeviceKey;
		}
		
		public String getKeyName() {
			return this.pushDeviceKey;
		}
		
		/**
		 * Matches the key exactly and case-sensitively: "acs.token" gives PUSH and
		 * "acs.token.voip" gives VOIP. Null or unknown keys return null.
		 */
		public static PushDeviceType getPushDeviceType(String pushDeviceKey) {
			for(PushDeviceType pushType : values()) {
				if( pushType.getKeyName().equals(pushDeviceKey) ) {
					return pushType;
				}
			}
			return null ;
		}
		
	 }
	 
	 /**
	  * Each kind of data push carries a numeric code from 1 to 6, read with getType.
	  */
	 public static enum CRMDataPushType
	 {
		 PUSH_SIGNUP_DATA(1),
		 PUSH_SERVICE_CREATION_DATA_TO_CRM(2),
		 UPDATE_SERVICE_MIGRATION_DATA_TO_CRM(3),
		 UPDATE_USER_STATUS(4),
		 UPDATE_ORG_INFO(5),
		 UPDATE_CUSTOM_INFO(6);
		 
		 private int type = -1;
		 private CRMDataPushType(int type)
		 {
			this.type = type;
		 }
		 public int getType()
		 {
			 return this.type;
		 }
		 
	 }
	 
	 public static enum ClientWhiteListedType
	 {
		 NONE(0),
		 WHITELISTED(1),
		 RESTRICTED(2);
		 
		 int type;
		 
		 private ClientWhiteListedType(int type)
		 {
			 this.type=type;
		 }
		 public int getType()
		 {
			 return this.type;
		 }
		 /**
		  * Unknown codes fall back to NONE, code 0, rather than null.
		  */
		 public static ClientWhiteListedType getWLType(int type)
		 {
			 for(ClientWhiteListedType t: values())
			 {
				 if(t.getType() == type)
				 {
					return t;
				 }
			 }
			 return NONE;
		 }
	 }
	 
	 public static enum PortalAccountConfiguration
	 {
		 ADMIN_EMAILID("admin.emailid"),
		 /**
		  * Uses the same key text as AccountConfiguration.ALLOW_SIGNUP but carries no default
		  * value.
		  */
		 ALLOW_SIGNUP("allow.signup"),
		 MAX_USERS("max.users");
		 
		 private String configName;
		 private PortalAccountConfiguration(String configName)
		 {
			 this.configName = configName;
		 }
		 
		 public String getConfigName()
		 {
			 return this.configName;
		 }
	 }
	 
	 /**
	  * Each status carries a code from 0 to 5; the static isX helpers compare a raw code against
	  * one constant without building the enum.
	  */
	 public static enum UserDirectoryStatus
	 {
		 NO_ACTION(0),
		 USER_UNCONFIRMED(1),
		 ANOTHER_ORG_USER(2),
		 INVITED_TO_APP_ACCOUNT(3),
		 ADDED_AS_EXTERNAL_MEMBER(4),
		 ADDED_TO_APP_ACCOUNT(5),	 
		 ;
		 
		 private final int status;
		 private UserDirectoryStatus(int status)
		 {
			 this.status = status;
		 }
		 
		 public int getStatus()
		 {
			 return this.status;
		 }
		 
		 /**
		  * Linear scan by code; unknown codes return null.
		  */
		 public static UserDirectoryStatus getUserDirectoryStatus(int status)
		 {
			 for(UserDirectoryStatus directoryStatus : values())
			 {
				 if(directoryStatus.getStatus() == status)
				 {
					 return directoryStatus;
				 }
			 }
			 return null;
		 }
		 /**
		  * Each helper returns true only for the single code it names; for example,
		  * isUserUnconfirmed(1) is true and isUserUnconfirmed(2) is false.
		  */
		 public static boolean isNoAction(int status)
		 {
			 return NO_ACTION.getStatus() == status;
		 }
		 public static boolean isUserUnconfirmed(int status)
		 {
			 return USER_UNCONFIRMED.getStatus() == status;
		 }
		 public static boolean isAnotherOrgUser(int status)
		 {
			 return ANOTHER_ORG_USER.getStatus() == status;
		 }
		 public static boolean isInvitedToAppAccount(int status)
		 {
			 return INVITED_TO_APP_ACCOUNT.getStatus() == status;
		 }
		 public static boolean isAddedAsExternalMember(int status)
		 {
			 return ADDED_AS_EXTERNAL_MEMBER.getStatus() == status;
		 }
		 public static boolean isAddedToAppAccount(int status)
		 {
			 return ADDED_TO_APP_ACCOUNT.getStatus() == status;
		 }
	 }
	 
	 public static enum CRMASalesAccountModule {
		ACCOUNTS(0),
		CONTACTS(1),
		POTENTIALS(2);

		private final int moduleCode;
		private CRMASalesAccountModule(int moduleCode) {
			this.moduleCode = moduleCode;
		}
		
		public int dbValue()
		{
			return moduleCode;
		}

		/**
		 * Linear scan by code; unknown codes return null.
		 */
		public static CRMASalesAccountModule valueOfInt(int moduleCode) {
			for(CRMASalesAccountModule module : CRMASalesAccountModule.values()){
				if(module.dbValue() == moduleCode) {
					return module;
				}
			}
			return null;
		}
	 }
	 
	 public static enum FeatureStatisticsAudit 
	 {
		/**
		 * The only constant, with numeric value 1, read with getAsInt.
		 */
		AccountRecoveryAudit(1);
		
		private int type;
		
		private FeatureStatisticsAudit(int type) {
			this.type = type;
		}

		public int getAsInt()
		{
			return this.type;
		}
	 }
	 /**
	  * As a member of an interface this enum is implicitly public and static despite having no
	  * modifier. Template values skip 2, so valueOfInt(2) returns null.
	  */
	 enum ClientPortalTemplate
	 {
		 SIGNIN(0,"signin"), NEW_CONFIRM(1,"confirm_new"), SIGNUP_MAIL(3,"client_partner_welcome_account_confirm_mail"), RESET_PASSWORD_MAIL(4,"client_new_reset_password_mail"), MFA_MAIL(5,"client_mfa_status_mail");
		 private int templateValue;
		 private String dbName;
		 private ClientPortalTemplate(int templateValue, String dbName)
		 {
			 this.templateValue = templateValue;
			 this.dbName = dbName;
		 }
		 
		 public String getDbName()
		 {
			 return this.dbName;
		 }
		 
		 public int getTemplateValue()
		 {
			 return this.templateValue;
		 }
		 /**
		  * Linear scan by template value; unknown values return null.
		  */
		 public static ClientPortalTemplate valueOfInt(int value)
		 {
			 for(ClientPortalTemplate template : values())
			 {
				 if(template.getTemplateValue() == value)
				 {
					 return template;
				 }
			 }
			 return null;
		 }
	 }
	 
	 /**
	  * The stored numbers currently equal the declaration ordinals, but lookups use the stored
	  * number, so reordering the constants does not change codes.
	  */
	 public static enum OAuthAgentHandlerAction
	 {
		 cross_org(0),
		 token_status(1),
		 id_token(2),
		 access_token(3),
		 custom_scopes(4);
		 int actionOrdinal;
		 private OAuthAgentHandlerAction(int actionOrdinal)
		 {
			 this.actionOrdinal=actionOrdinal;
		 }
		 public int getActionOrdinal()
		 {
			 return this.actionOrdinal;
		 }
		/**
		 * Linear scan by stored number; unknown numbers return null.
		 */
		public static OAuthAgentHandlerAction getHandlerAction(int handlerAction)
		{
			for(OAuthAgentHandlerAction act:OAuthAgentHandlerAction.values())
			{
				if(act.getActionOrdinal() == handlerAction)
				{
					return act;
				}
			}
			return null;
		}
		 
	 }
	 public static enum RecoveryRequestTypes
	 {
		 /**
		  * NONE uses -1 so that it stays apart from the real request types, which run from 0 to 4.
		  */
		 NONE(-1),
		 LOOKUP(0),
		 RECOVERY_SIGNIN(1),
		 PRIMARYAUTH(2),
		 SECONDARYAUTH(3),
		 RESET(4);
		 
		 private int requestType;
		 private RecoveryRequestTypes(int requestType)
		 {
			 this.requestType = requestType;
		 }
		 
		 public int getType()
		 {
			 return this.requestType;
		 }
	 }
	 /**
	  * Single-argument entries record one mode and keep requestVerifiedMode at -1. The
	  * two-argument entries record a sent mode and a verified mode, for example EMAIL with 5 and
	  * 6.
	  */
	 public static enum RecoveryAuditData
	 {
		 NONE(-1),
		 LOOKUP_DIGEST(0),
		 LOOKUP_LOGINID(1),
		 LOOKUP_CAPTCHA(2),
		 OLD_PWD_AUTH(3),
		 RECOVERY_SIGNIN(4),
		 EMAIL(5,6),
		 MOBILE(7,8),
		 DEVICE(9,10),
		 YUBIKEY(11,12),
		 /**
		  * Uses NONE.getMode(), -1, as the sent mode. NONE is declared first, so it is already
		  * built when this argument is evaluated, and TOTP records only the verified mode 13.
		  */
		 TOTP(NONE.getMode(),13),
		 PASSWORD_RESET(14),
		 TERMINATE_SESSION(15);
		 
		 private int requestMode;
		 
		 /**
		  * Result codes stored with recovery audit entries: 0 for failure, 1 for success.
		  */
		 public static final int RES_FAILURE = 0;
		 public static final int RES_SUCCESS = 1;
		 /**
		  * Stays -1 for every entry built with the single-argument constructor.
		  */
		 private int requestVerifiedMode = -1;
		 
		 
		 private RecoveryAuditData(int requestMode)
		 {
			 this.requestMode = requestMode;
		 }
		 
		 /**
		  * Stores the mode recorded when a request is sent and the mode recorded when it is
		  * verified; getMode and getVerifiedMode return them.
		  */
		 private RecoveryAuditData(int requestSentMode,int requestVerifiedMode)
		 {
			 this.requestMode = requestSentMode;
			 this.requestVerifiedMode = requestVerifiedMode;
		 }
		 
		 public int getMode()
		 {
			 return this.requestMode;
		 }
		 public int getVerifiedMode()
		 {
			 return this.requestVerifiedMode;
		 }
	 }
}
