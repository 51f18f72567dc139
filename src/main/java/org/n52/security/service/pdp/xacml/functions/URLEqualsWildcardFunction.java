package org.n52.security.service.pdp.xacml.functions;

import com.sun.xacml.EvaluationCtx;
import com.sun.xacml.attr.AttributeValue;
import com.sun.xacml.attr.BooleanAttribute;
import com.sun.xacml.attr.StringAttribute;
import com.sun.xacml.cond.EvaluationResult;
import com.sun.xacml.cond.FunctionBase;

import java.util.List;
import java.util.regex.Pattern;

/**
 * Compares two strings, the policy's first and the request's second. They match when they are
 * equal, where each '*' in the policy's value stands for any run of characters, none included.
 */
public class URLEqualsWildcardFunction extends FunctionBase {

    public URLEqualsWildcardFunction(String functionName) {
        // Exactly two non-bag string arguments and one non-bag boolean result.
        super(functionName, 0, StringAttribute.identifier, false, 2, BooleanAttribute.identifier, false);
    }

    public EvaluationResult evaluate(List inputs, EvaluationCtx context) {
        AttributeValue[] argValues = new AttributeValue[inputs.size()];
        EvaluationResult result = evalArgs(inputs, context, argValues);
        // A non-null result means an argument was Indeterminate; it is passed on unchanged.
        if (result != null) {
            return result;
        }
        String[] parts = ((StringAttribute) argValues[0]).getValue().split("\\*", -1);
        // Quoting keeps '.' and other regex characters literal.
        StringBuffer regex = new StringBuffer(Pattern.quote(parts[0]));
        for (int i = 1; i < parts.length; i++) {
            regex.append(".*").append(Pattern.quote(parts[i]));
        }
        String requestValue = ((StringAttribute) argValues[1]).getValue();
        // matches() requires the whole request value to fit; DOTALL lets '*' span line breaks.
        return EvaluationResult.getInstance(Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(requestValue).matches());
    }
}
