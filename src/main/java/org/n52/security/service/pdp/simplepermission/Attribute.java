package org.n52.security.service.pdp.simplepermission;

import java.net.URI;

/**
 * An obligation attribute: its id, the URI of its XACML data type and a value whose toString()
 * that type parses.
 */
public class Attribute {
    private String m_name;
    private URI m_typeURI;
    private Object m_value;

    /**
     * Nothing is checked here; an unknown type URI is only rejected when the module builds its
     * policy sets.
     */
    public Attribute(String name, URI typeURI, Object value) {
        m_name = name;
        m_typeURI = typeURI;
        m_value = value;
    }

    public String getName() {
        return m_name;
    }

    public URI getTypeURI() {
        return m_typeURI;
    }

    public Object getValue() {
        return m_value;
    }
}
