package org.n52.security.service.pdp.simplepermission;

import java.util.List;

/**
 * A named, ordered list of permissions: the first that applies to a request decides.
 */
public class PermissionSet {
    /**
     * The name, form-encoded, ends the policy set id, so "my set" gives an id ending in
     * "name:my+set".
     */
    private String m_name;
    private List m_subPermissions;

    public PermissionSet(String name, List subPermissions) {
        m_name = name;
        m_subPermissions = subPermissions;
    }

    public String getName() {
        return m_name;
    }

    /**
     * @return a List of Permission
     */
    public List getSubPermissions() {
        return m_subPermissions;
    }
}
