package oracle.dbtools.installer;

import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.common.util.NullOrEmpty;

/**
 * Controls whether a failed generic database feature writes an error state.
 */
public enum GenericFailureStatePolicy {
	/** Leave the previous feature state unchanged. This is the default when the parameter is not set. */
	ORDS_COMPATIBLE,

	/** Write a failure state only when the stored state is still the working state of the failed command. */
	WRITE_AND_ENFORCE_ERROR_STATE;

	/** Parameter name that selects the policy. */
	public static final String PARAMETER = "feature.failure.state.policy";

	/**
	 * A null or empty value selects ORDS_COMPATIBLE. Any other value must match a constant name
	 * exactly, including case, because valueOf is case-sensitive.
	 */
	public static GenericFailureStatePolicy from(SecureConfiguration params) {
		String value = params.get(PARAMETER);
		if (NullOrEmpty.nullOrEmpty(value)) {
			return ORDS_COMPATIBLE;
		}
		try {
			return valueOf(value);
		} catch (IllegalArgumentException e) {
			// Reports the parameter name and the rejected value, and keeps the original exception
			// as the cause.
			throw new IllegalArgumentException(InstallerMessages.format("ERR_GENERIC_INVALID_FAILURE_STATE_POLICY",
					PARAMETER, value), e);
		}
	}
}
