/*
 * Holds the inputs for an Oracle VDB provisioning step: a TDE name, a VDB name and a new database
 * password. Bean Validation bounds each value, toString hides the raw password, and equals and
 * hashCode compare all three fields by value.
 */
package com.valnetra.server.model.representation.self_service;

import com.valnetra.server.utils.Utils;

import javax.validation.constraints.Size;

public class ProvisionOracleVdbStep {
    @Size(min = 1, max = 50)
    private String tdeName;
    @Size(min = 1, max = 50)
    private String vdbName;
    @Size(min = 1, max = 50)
    private String newDbPassword;

    @Override
    public String toString() {
        // The password goes through Utils.displayPassword rather than being concatenated directly;
        // the other two fields print as they are, including the text "null".
        return "ProvisionOracleVdbStep{" +
                "tdeName='" + tdeName + '\'' +
                ", vdbName='" + vdbName + '\'' +
                ", newDbPassword='" + Utils.displayPassword(newDbPassword) + '\'' +
                '}';
    }

    /**
     * Leaves all three fields null; being private, code outside this class must use the
     * three-argument constructor.
     */
    private ProvisionOracleVdbStep() {
    }

    public ProvisionOracleVdbStep(String tdeName, String vdbName, String newDbPassword) {
        this.tdeName = tdeName;
        this.vdbName = vdbName;
        this.newDbPassword = newDbPassword;
    }

    public String getTdeName() {
        return tdeName;
    }

    public String getVdbName() {
        return vdbName;
    }

    public String getNewDbPassword() {
        return newDbPassword;
    }

	/**
	 * Two steps are equal only when all three fields match, with null equal only to null; the
	 * password counts, so steps differing only in password are unequal.
	 */
	@java.lang.Override
	public boolean equals(final java.lang.Object o) {
		if (o == this) return true;
		if (!(o instanceof ProvisionOracleVdbStep)) return false;
		final ProvisionOracleVdbStep other = (ProvisionOracleVdbStep) o;
		// Asking the other object's canEqual lets a subclass that overrides it refuse equality,
		// which keeps equals symmetric.
		if (!other.canEqual((java.lang.Object) this)) return false;
		final java.lang.Object this$tdeName = this.getTdeName();
		final java.lang.Object other$tdeName = other.getTdeName();
		if (this$tdeName == null ? other$tdeName != null : !this$tdeName.equals(other$tdeName)) return false;
		final java.lang.Object this$vdbName = this.getVdbName();
		final java.lang.Object other$vdbName = other.getVdbName();
		if (this$vdbName == null ? other$vdbName != null : !this$vdbName.equals(other$vdbName)) return false;
		final java.lang.Object this$newDbPassword = this.getNewDbPassword();
		final java.lang.Object other$newDbPassword = other.getNewDbPassword();
		if (this$newDbPassword == null ? other$newDbPassword != null : !this$newDbPassword.equals(other$newDbPassword))
			return false;
		return true;
	}

	protected boolean canEqual(final java.lang.Object other) {
		return other instanceof ProvisionOracleVdbStep;
	}

	@java.lang.Override
	public int hashCode() {
		// Each field folds in as result * 59 + its hash, using 43 for null; all-null gives
		// ((1*59+43)*59+43)*59+43 = 357642, and larger values wrap on int overflow.
		final int PRIME = 59;
		int result = 1;
		final java.lang.Object $tdeName = this.getTdeName();
		result = result * PRIME + ($tdeName == null ? 43 : $tdeName.hashCode());
		final java.lang.Object $vdbName = this.getVdbName();
		result = result * PRIME + ($vdbName == null ? 43 : $vdbName.hashCode());
		final java.lang.Object $newDbPassword = this.getNewDbPassword();
		result = result * PRIME + ($newDbPassword == null ? 43 : $newDbPassword.hashCode());
		return result;
	}
}
