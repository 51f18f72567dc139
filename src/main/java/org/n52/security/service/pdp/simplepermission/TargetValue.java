package org.n52.security.service.pdp.simplepermission;

import java.util.List;

/**
 * A value with the domains it applies in. For resources and actions each domain is joined with
 * the value into one string; for subjects the domain is the attribute id and the value is matched
 * bare.
 */
public class TargetValue {
    private List m_domains;
    private String m_value;

    public TargetValue(List domains, String value) {
        m_domains = domains;
        m_value = value;
    }

    /**
     * @return a List of String
     */
    public List getDomains() {
        return m_domains;
    }

    public String getValue() {
        return m_value;
    }
}
