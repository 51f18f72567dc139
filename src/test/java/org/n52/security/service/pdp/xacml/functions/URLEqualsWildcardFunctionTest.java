/*
 * Checks the wildcard matcher by calling it directly with two literal strings, policy value first
 * and request value second, and reading the Boolean result.
 */
package org.n52.security.service.pdp.xacml.functions;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.xacml.attr.BooleanAttribute;
import com.sun.xacml.attr.StringAttribute;
import com.sun.xacml.cond.EvaluationResult;

import java.util.Arrays;

import org.junit.Test;

public class URLEqualsWildcardFunctionTest {
    private boolean matches(String policyValue, String requestValue) {
        // The function name and the context are both null, because the inputs are literal values.
        EvaluationResult result = new URLEqualsWildcardFunction(null).evaluate(
            Arrays.asList(new Object[] {new StringAttribute(policyValue), new StringAttribute(requestValue)}), null);
        return ((BooleanAttribute) result.getAttributeValue()).getValue();
    }

    @Test
    public void starStandsForAnyRunInThePolicyValueOnly() {
        // The star also matches the empty run after "wms/".
        assertTrue(matches("http://host/wms/*", "http://host/wms/"));
        assertTrue(matches("http://host/*/layers/*", "http://host/wms/layers/roads"));
        assertTrue(matches("http://host/wms", "http://host/wms"));
        assertFalse(matches("http://host/wms", "http://host/wfs"));
        assertFalse(matches("http://host/wms", "http://host/wms/layers"));
        // A star in the request value is an ordinary character, so it matches nothing but itself.
        assertFalse(matches("http://host/wms/layers", "http://host/wms/*"));
        // The dot is quoted, so it is not a regex wildcard.
        assertFalse(matches("http://host/w.s", "http://host/wms"));
    }
}
