package org.n52.security.service.pdp.simplepermission;

import java.util.List;

/**
 * An obligation returned with a Permit: its id (a URI) and its attributes.
 */
public class Obligation {
    private String m_name;
    private List m_attributes;

    /**
     * The list is stored as given, not copied, so later changes by the caller show through
     * getAttributes().
     */
    public Obligation(String name, List attributes) {
        m_name = name;
        m_attributes = attributes;
    }

    public String getName() {
        return m_name;
    }

    /**
     * @return a List of Attribute
     */
    public List getAttributes() {
        return m_attributes;
    }
}
