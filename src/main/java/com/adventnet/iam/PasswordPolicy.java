/*
 * Holds a password policy's limits, filled from a map by initialize and written back by getData
 * under the same keys. The two length limits use -1 to mean the system default, which the getters
 * resolve from IAMProxy properties. All other limits are returned exactly as stored.
 */
package com.adventnet.iam;

import java.util.HashMap;
import java.util.Map;

public class PasswordPolicy extends VO
{
        /**
         * Stays -1 when initialize gets no ZID value, because the current field value is passed as
         * the fallback.
         */
        private long ZID = -1;
        /**
         * -1 means the property default; see getMinimumPasswordLength.
         */
        private int minPasswordLength = -1;
        private int maxPasswordLength = -1;
        private int noOfMinSpecialChars = 0;
        private int noOfMinNumericChars = 0;
        private boolean enforceMixedCase = false;
        private int passExpiryDays = -1;
		private int maxInvalidLoginAttempts = -1;
		private int accountLockPeriod = -1;
		private int noOfPasswordsToRember = -1;
		/**
		 * These four start at -1 here, but initialize falls back to 0 for them. So an object from
		 * the no-argument constructor and one built from a map without these keys differ.
		 */
		private int dictionaryWordLength = -1;
		private int minLengthToIgnoreDict = -1;
		private int minSequenceLength = -1;
		private int minContinuousChars = -1;
		private long passwordMinAge = 0;

        /**
         * Leaves every field at its declared value, so both length getters resolve through the
         * property defaults.
         */
        public PasswordPolicy() 
        {
        }

        public PasswordPolicy(Map<String, Object> map)
        {
		initialize(map);
	}

	@Override
	public void initialize(Map<String,Object> map)
	{
		// The superclass receives the map first; then each field reads its key, with the third
		// argument as the fallback.
		super.initialize(map);
                this.ZID = getLong(map, "ZID", this.ZID);
                // When MIN_LEN is absent, the default is read now and stored, so later property
                // changes no longer affect this object.
                this.minPasswordLength = getInteger(map, "MIN_LEN", getDefaultPasswordMinLength());
                this.maxPasswordLength = getInteger(map, "MAX_LEN", getDefaultPasswordMaxLength());
                this.noOfMinSpecialChars = getInteger(map, "MIN_SPECIAL_CHARS", 0);
                this.noOfMinNumericChars = getInteger(map, "MIN_NUMERIC_CHARS", 0);
                this.enforceMixedCase = getBoolean(map, "MIXED_CASE", false);
                this.passExpiryDays = getInteger(map, "PASS_EXPIRY", -1);
				this.maxInvalidLoginAttempts = getInteger(map, "MAX_INVALID_LOGINATTEMPT", -1);
				this.accountLockPeriod = getInteger(map, "ACCOUNT_LOCK_PERIOD", -1);
				this.noOfPasswordsToRember = getInteger(map, "PASSWORD_HISTORY", -1);
				this.dictionaryWordLength = getInteger(map, "DICTIONARY_WORD_LENGTH", 0);
				this.minSequenceLength = getInteger(map, "MIN_SEQUENCE_LENGTH", 0);
				this.minContinuousChars = getInteger(map, "MIN_CONTINUOUS_CHARS", 0);
				this.minLengthToIgnoreDict = getInteger(map, "MIN_LENGTH_TO_IGNORE_DICT", 0);
				this.passwordMinAge = getLong(map, "PASSWORD_MIN_AGE", 0L);
	}

	public long getZID() 
	{
		return ZID;
	}

	public void setZID(long zID) 
	{
		this.ZID = zID;
	}

	public int getMinimumPasswordLength() 
	{
		// For example, a stored -1 returns the iam.user.defaultpassword.minlength property, or 8
		// when it is unset; any other value, including 0, is returned unchanged.
		return ((minPasswordLength == -1) ? getDefaultPasswordMinLength() : minPasswordLength);
	}

	public void setMinimumPasswordLength(int minimumPasswordLength) 
	{
		this.minPasswordLength = minimumPasswordLength;
	}

	public int getPasswordExpiryDays() 
	{
		return passExpiryDays;
	}

	public void setPasswordExpiryDays(int passwordExpiryDays) 
	{
		this.passExpiryDays = passwordExpiryDays;
	}

	public int getMaxInvalidLoginAttempts() 
	{
		return maxInvalidLoginAttempts;
	}

	public void setMaxInvalidLoginAttempts(int maxInvalidLoginAttempts) 
	{
		this.maxInvalidLoginAttempts= maxInvalidLoginAttempts;
	}

	public int getAccountLockPeriod() 
	{
		return accountLockPeriod;
	}

	public void setAccountLockPeriod(int accountLockPeriod) 
	{
		this.accountLockPeriod= accountLockPeriod;
	}

	public int getNumberOfPasswordsToRember() 
	{
		return noOfPasswordsToRember;
	}

	public void setNumberOfPasswordsToRember(int numberOfPasswordsToRember) 
	{
		this.noOfPasswordsToRember = numberOfPasswordsToRember;
	}
	
	public int getDictionaryWordLength() 
	{
		return dictionaryWordLength;
	}

	public void setDictionaryWordLength(int dictionaryWordLength) 
	{
		this.dictionaryWordLength = dictionaryWordLength;
	}	
	
	public int getMinLengthToIgnoreDict() 
	{
		return minLengthToIgnoreDict;
	}

	public void setMinLengthToIgnoreDict(int minLengthToIgnoreDict) 
	{
		this.minLengthToIgnoreDict = minLengthToIgnoreDict;
	}
	
	public int getMinSequenceLength() 
	{
		return minSequenceLength;
	}

	public void setMinSequenceLength(int minSequenceLength) 
	{
		this.minSequenceLength= minSequenceLength;
	}
	
	public int getMinContinuousChars() 
	{
		return minContinuousChars;
	}

	public void setMinContinuousChars(int minContinuousChars) 
	{
		this.minContinuousChars = minContinuousChars;
	}

	/**
	 * Writes the raw fields rather than getter results, so a stored -1 length is written as -1 and
	 * reads back as the default through the getters.
	 */
	@Override
	public Map<String, Object> getData() 
	{
		Map<String, Object> m = new HashMap<String, Object>();
		m.put("ZID", this.ZID);
		m.put("MIN_LEN", this.minPasswordLength);
		m.put("MAX_LEN", this.maxPasswordLength);
		m.put("MIN_SPECIAL_CHARS", this.noOfMinSpecialChars);
		m.put("MIN_NUMERIC_CHARS", this.noOfMinNumericChars);
		m.put("MIXED_CASE", this.enforceMixedCase);
		m.put("PASS_EXPIRY", this.passExpiryDays);
		m.put("MAX_INVALID_LOGINATTEMPT", this.maxInvalidLoginAttempts);  
		m.put("ACCOUNT_LOCK_PERIOD", this.accountLockPeriod);
		m.put("PASSWORD_HISTORY", this.noOfPasswordsToRember);
		m.put("MIN_SEQUENCE_LENGTH", this.minSequenceLength);
		m.put("MIN_CONTINUOUS_CHARS", this.minContinuousChars);
		m.put("MIN_LENGTH_TO_IGNORE_DICT", this.minLengthToIgnoreDict);
		m.put("DICTIONARY_WORD_LENGTH", this.dictionaryWordLength);
		m.put("PASSWORD_MIN_AGE", this.passwordMinAge);
		return m;
	}

	public int getMaximumPasswordLength() 
	{
		// Follows the same -1 rule as the minimum, with 250 as the fallback.
		return ((maxPasswordLength == -1) ? getDefaultPasswordMaxLength() : maxPasswordLength);
	}

	public void setMaximumPasswordLength(int maximumPasswordLength) 
	{
		this.maxPasswordLength = maximumPasswordLength;
	}

	public int getMinimumSpecialChars() 
	{
		return noOfMinSpecialChars;
	}

	public void setMinimumSpecialChars(int minimumSpecialChars) 
	{
		this.noOfMinSpecialChars = minimumSpecialChars;
	}

	public int getMinimumNumericChars() 
	{
		return noOfMinNumericChars;
	}

	public void setMinimumNumericChars(int minimumNumericChars) 
	{
		this.noOfMinNumericChars = minimumNumericChars;
	}

	public boolean isMixedCaseEnforced() 
	{
		return enforceMixedCase;
	}

	public void setEnforceMixedCase(boolean enforceMixedCase) 
	{
		this.enforceMixedCase = enforceMixedCase;
	}
	
	private static int getDefaultPasswordMinLength()
	{
		// Read on every call, so a changed property takes effect for objects still holding -1.
		return IAMUtil.getInt(IAMProxy.getProperty("iam.user.defaultpassword.minlength", "8"));
	}
	
	private static int getDefaultPasswordMaxLength()
	{
		return IAMUtil.getInt(IAMProxy.getProperty("iam.user.defaultpassword.maxlength", "250"));
	}
	
	/**
	 * Held as a long and defaulting to 0 in both constructors, unlike the int limits.
	 */
	public long getPasswordMinAge() 
	{
		return passwordMinAge;
	}

	public void setPasswordMinAge(long passwordMinAge)
	{
		this.passwordMinAge = passwordMinAge;
	}
	

}
