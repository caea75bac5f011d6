/*
 * Holds the settings for a repository to be created and checks them before they are used. The
 * setters store each value unchecked, and validate reports the first required value that is
 * missing. Visibility and multi-tenancy start with defaults, so setting the unique name alone is
 * enough for validate to pass.
 */
package com.sap.ecm.api;

/**
 * Options of a repository to be created with {@link EcmFactory#createRepository(RepositoryOptions)}. All
 * properties apart from the unique name are optional.
 */
public class RepositoryOptions {

    /** Who may see the repository. */
    public enum Visibility {
        PROTECTED, PRIVATE
    }

    private String uniqueName;

    private String repositoryKey;

    private String displayName;

    private String description;

    /**
     * Defaults to PROTECTED; if a caller sets null here, validate fails with "visibility missing".
     */
    private Visibility visibility = Visibility.PROTECTED;

    /**
     * A Boolean, not a boolean, so null can be stored and is returned as is by
     * isMultiTenantCapable; validate rejects null, while the default FALSE passes.
     */
    private Boolean multiTenantCapable = Boolean.FALSE;

    private boolean virusScannerEnabled;

    public String getUniqueName() {
        return uniqueName;
    }

    public void setUniqueName(String uniqueName) {
        this.uniqueName = uniqueName;
    }

    public String getRepositoryKey() {
        return repositoryKey;
    }

    public void setRepositoryKey(String repositoryKey) {
        this.repositoryKey = repositoryKey;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Visibility getVisibility() {
        return visibility;
    }

    public void setVisibility(Visibility visibility) {
        this.visibility = visibility;
    }

    public Boolean isMultiTenantCapable() {
        return multiTenantCapable;
    }

    public void setMultiTenantCapable(Boolean multiTenantCapable) {
        this.multiTenantCapable = multiTenantCapable;
    }

    public boolean isVirusScannerEnabled() {
        return virusScannerEnabled;
    }

    public void setVirusScannerEnabled(boolean virusScannerEnabled) {
        this.virusScannerEnabled = virusScannerEnabled;
    }

    /**
     * @return a description of what is wrong with these options, or <code>null</code> if they can be sent
     */
    public String validate() {
        // The checks run in this order and only the first failure is returned. For example, with
        // no unique name and a null visibility the result is "uniqueName missing". A name made
        // only of spaces has a nonzero length and passes.
        if (uniqueName == null || uniqueName.length() == 0) {
            return "uniqueName missing";
        }
        if (visibility == null) {
            return "visibility missing";
        }
        if (multiTenantCapable == null) {
            return "multiTenantCapable missing";
        }
        return null;
    }
}
