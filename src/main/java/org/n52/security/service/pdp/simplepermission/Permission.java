package org.n52.security.service.pdp.simplepermission;

import java.util.List;

/**
 * Permits the given subjects the given actions on the given resources, with obligations.
 */
public class Permission {
    private String m_name;
    private List m_resources;
    private List m_actions;
    private List m_subjects;
    private List m_obligations;

    /**
     * Every list is stored as given, not copied. Obligations may be an empty list: such a
     * permission yields a Permit that carries no obligations.
     */
    public Permission(String name, List resources, List actions, List subjects, List obligations) {
        m_name = name;
        m_resources = resources;
        m_actions = actions;
        m_subjects = subjects;
        m_obligations = obligations;
    }

    public String getName() {
        return m_name;
    }

    /**
     * @return a List of TargetValue
     */
    public List getResources() {
        return m_resources;
    }

    /**
     * @return a List of TargetValue
     */
    public List getActions() {
        return m_actions;
    }

    /**
     * @return a List of TargetValue
     */
    public List getSubjects() {
        return m_subjects;
    }

    /**
     * @return a List of Obligation
     */
    public List getObligations() {
        return m_obligations;
    }
}
