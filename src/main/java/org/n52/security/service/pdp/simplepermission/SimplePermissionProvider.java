package org.n52.security.service.pdp.simplepermission;

import java.util.List;

/**
 * Holds the permission sets that the policy finder module turns into XACML policy sets.
 */
public class SimplePermissionProvider {
    private List m_permissionSets;

    /**
     * Each permission set becomes one policy set, in list order; the list is stored as given.
     */
    public SimplePermissionProvider(List permissionSets) {
        m_permissionSets = permissionSets;
    }

    /**
     * @return a List of PermissionSet
     */
    public List getPermissionSets() {
        return m_permissionSets;
    }
}
