/*
 * Turns permission sets from a SimplePermissionProvider into XACML policy sets and serves them to
 * a Sun XACML PDP as its top-level policies. setProvider must be called before init. init then
 * builds one PolicySet per permission set, with one Policy per sub-permission, and caches them in
 * m_policySets. findPolicy matches each request against that cached list and returns the single
 * matching set. Targets come from resource, action and subject values, each joined with its
 * domain, and any one listed value is enough to match.
 */
package org.n52.security.service.pdp.xacml.policyfinder;

import com.sun.xacml.EvaluationCtx;
import com.sun.xacml.MatchResult;
import com.sun.xacml.ParsingException;
import com.sun.xacml.Policy;
import com.sun.xacml.PolicySet;
import com.sun.xacml.Rule;
import com.sun.xacml.Target;
import com.sun.xacml.TargetMatch;
import com.sun.xacml.UnknownIdentifierException;
import com.sun.xacml.attr.AttributeDesignator;
import com.sun.xacml.attr.AttributeFactory;
import com.sun.xacml.attr.AttributeValue;
import com.sun.xacml.attr.StringAttribute;
import com.sun.xacml.combine.FirstApplicablePolicyAlg;
import com.sun.xacml.combine.FirstApplicableRuleAlg;
import com.sun.xacml.ctx.Result;
import com.sun.xacml.ctx.Status;
import com.sun.xacml.finder.PolicyFinder;
import com.sun.xacml.finder.PolicyFinderModule;
import com.sun.xacml.finder.PolicyFinderResult;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.n52.security.service.pdp.simplepermission.Attribute;
import org.n52.security.service.pdp.simplepermission.Obligation;
import org.n52.security.service.pdp.simplepermission.Permission;
import org.n52.security.service.pdp.simplepermission.PermissionSet;
import org.n52.security.service.pdp.simplepermission.SimplePermissionProvider;
import org.n52.security.service.pdp.simplepermission.TargetValue;
import org.n52.security.service.pdp.xacml.functions.URLEqualsWildcardFunction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SimplePermissionsPolicyFinderModule extends PolicyFinderModule {
    private static final Logger LOG = LoggerFactory.getLogger(SimplePermissionsPolicyFinderModule.class);
    /**
     * The debug level is read once, when the class loads, so a logging level changed later does
     * not switch the debug messages in findPolicy on or off.
     */
    private static final boolean LOG_IS_DEBUG = LOG.isDebugEnabled();
    
    /**
     * Every generated rule gets this same id; rules are told apart only by the policy that holds
     * them.
     */
    private static final URI m_ruleId = URI.create("urn:52n:security:simplepermissions:rule:permit");
    private static final URI m_stringType = URI.create("http://www.w3.org/2001/XMLSchema#string");
    private static final URI m_resourceAttributeId = URI.create("urn:oasis:names:tc:xacml:1.0:resource:resource-id");
    private static final URI m_actionAttributeId = URI.create("urn:oasis:names:tc:xacml:1.0:action:action-id");
    private static final URI DATATYPE_URI_ANY = URI.create("http://www.w3.org/2001/XMLSchema#any");

    /**
     * The final true marks resource-id as required in the request, so its absence cannot simply
     * count as no match.
     */
    private final AttributeDesignator m_resourceDesignator =
        new AttributeDesignator(AttributeDesignator.RESOURCE_TARGET,
                                m_stringType,
                                m_resourceAttributeId,
                                true);

    private final AttributeDesignator m_actionDesignator =
        new AttributeDesignator(AttributeDesignator.ACTION_TARGET,
                                m_stringType,
                                m_actionAttributeId,
                                true);

    /**
     * Must be set before init runs, because init dereferences it straight away to read the
     * permission sets.
     */
    private SimplePermissionProvider m_provider;

    @SuppressWarnings("unused")
    private PolicyFinder m_policyFinder;

    /**
     * Filled by init and then only read by findPolicy and getPolicySets; it stays null until init
     * has run.
     */
    private List m_policySets;
    
    /**
     * Called to initialize this module's data. The given finder may be used to walk through
     * children in the policy tree, although care should be taken in doing this.
     *
     * @param finder The PolicyFinder that this module should use to obtain sub-policies during
     *               recursive searches.
     */
    public void init(PolicyFinder finder) {
        m_policyFinder = finder;
        // A fresh list on each init call, so calling init again rebuilds every policy set from the
        // provider's current permission sets instead of appending to the old ones.
        m_policySets = new ArrayList();
        List permissionSets = m_provider.getPermissionSets();
        for (Iterator iterator = permissionSets.iterator(); iterator.hasNext();) {
            PermissionSet permissionSet = (PermissionSet) iterator.next();
            m_policySets.add(buildXACMLPolicySet(permissionSet));
        }
    }

    /**
     * Returns this module's unique identifier.
     */
    public String getIdentifier() {
        return getClass().getName();
    }
    
    /**
     * Tries to find a policy set that matches the given request.
     *
     * @param context the representation of the request data
     *
     * @return the result of trying to find a matching policy
     */
    public PolicyFinderResult findPolicy(EvaluationCtx context) {
        PolicyFinderResult result = null;

        if (LOG_IS_DEBUG) LOG.debug("Looking for matching policy set");

        for (Iterator iterator = m_policySets.iterator(); iterator.hasNext();) {
            PolicySet policySet = (PolicySet) iterator.next();
            if (LOG_IS_DEBUG) LOG.debug("Trying to match policy set '" + policySet.getId() + "'");
            MatchResult match = policySet.match(context);
            // A no-match result has no case here, so that policy set is just skipped and the loop
            // goes on to the next.
            switch (match.getResult()) {
                case MatchResult.MATCH:
                    //an applicable policy set has been found, look for more
                    if (result != null) {
                        //there can only be one top-level policy, so this is an error
                        ArrayList code = new ArrayList();
                        code.add(Status.STATUS_PROCESSING_ERROR);
                        Status status = new Status(code, "too many applicable top-level policies");                        
                        return new PolicyFinderResult(status);
                    } else
                        result = new PolicyFinderResult(policySet);
                    break;
                case MatchResult.INDETERMINATE:
                    // An indeterminate match stops the search at once and passes its status on,
                    // even if an earlier set has already matched.
                    return new PolicyFinderResult(match.getStatus());
            }
        }
        // Either no policy set was stored or the list was empty, and both are reported as a
        // processing error rather than as not applicable.
        if (result == null) {
            // we found nothing...we could optionally return a result that
            // represents a not applicable, but for now we return an error
            ArrayList code = new ArrayList();
            code.add(Status.STATUS_PROCESSING_ERROR);
            Status status = new Status(code, "no matching policy found");
            return new PolicyFinderResult(status);
        }

        if (LOG.isInfoEnabled()) LOG.info("Found matching policy set '" + result.getPolicy().getId() + "'");
        return result;
    }

    /**
     * Returns whether this module supports finding policies based on a request.
     *
     * @return always true
     */
    public boolean isRequestSupported() {
        return true;
    }                

    public SimplePermissionProvider getProvider() {
        return m_provider;
    }

    public void setProvider(SimplePermissionProvider provider) {
        m_provider = provider;
    }

    private PolicySet buildXACMLPolicySet(PermissionSet permissionSet) {
        // The name is URL-encoded before it is appended, so a permission set named "my perms" gets
        // the id urn:52n:security:simplepermissions:permissionset:name:my+perms.
        URI policySetId = makeUri("urn:52n:security:simplepermissions:permissionset:name:", permissionSet.getName());
        List policies = new ArrayList();
        List subPermissions = permissionSet.getSubPermissions();
        for (Iterator iterator = subPermissions.iterator(); iterator.hasNext();) {
            Permission permission = (Permission) iterator.next();
            policies.add(buildXACMLPolicy(permission));
        }
        // Sub-policies are tried in list order and the first one that applies decides. The set's
        // own target is the union of all its permissions' resources and actions.
        return new PolicySet(policySetId, new FirstApplicablePolicyAlg(), getTarget(permissionSet), policies);
    }    

    private Policy buildXACMLPolicy(Permission permission) {
        URI policyId = makeUri("urn:52n:security:simplepermissions:permission:name:", permission.getName());
        // The policy's target carries all of the matching logic. The single rule below is built
        // with no target and no condition, so it permits whenever this policy's target matches.
        Target target = getTarget(permission);
        // only one Rule for each Policy in our case
        Rule rule = new Rule(m_ruleId,
                             Result.DECISION_PERMIT,
                             null,
                             null,
                             null);
        List rules = new ArrayList(1);
        rules.add(rule);
        // Obligations are gathered into a set, so obligations the XACML Obligation class counts as
        // equal are kept only once.
        Set obligations = new HashSet();
        obligations.addAll(getObligations(permission));
        // With one rule and first-applicable rule combining, the policy's decision is Permit
        // whenever it applies.
        return new Policy(policyId,
                          new FirstApplicableRuleAlg(),
                          "",
                          target,
                          "http://www.w3.org/TR/1999/Rec-xpath-19991116",
                          rules,
                          obligations);
    }    

    /**
     * Each match is put in its own one-element list. An inner list needs all of its matches and
     * the outer list needs only one inner list, so any single listed value satisfies the section.
     * An empty input gives an empty list.
     */
    private List makeSeparateTargetElements(List targetMatches) {
        //from a list of target matches create a list of list of target matches
        // => not all identifiers in target matches need to match (OR)
        List listOfLists = new ArrayList(targetMatches.size());
        for (Iterator iterator = targetMatches.iterator(); iterator.hasNext();) {
            listOfLists.add(Collections.singletonList(iterator.next()));
        }
        return listOfLists;
    }
        
    /**
     * The id is used exactly as given, so text that is not valid URI syntax stops building with an
     * unchecked exception.
     */
    private URI makeUri(String idUrn) {
		try {
			return new URI(idUrn);
		} catch (URISyntaxException e) {
            throw new RuntimeException("Could not create policy id uri from " + idUrn);
        }
    }

    /**
     * Only the second part is encoded, as UTF-8 by URLEncoder, which turns spaces into + and
     * escapes reserved characters. The literal prefix is passed through unchanged.
     */
    private URI makeUri(String literalPart, String partToBeEncoded) {
        try {
            return makeUri(literalPart + URLEncoder.encode(partToBeEncoded, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }    

    private List getObligations(Permission permission) {
        List xacmlObligations = new ArrayList();
        List obligations = permission.getObligations();
       for (Iterator iterator = obligations.iterator(); iterator.hasNext();) {
            Obligation obligation = (Obligation) iterator.next();
            // Obligation and attribute names are not encoded, unlike policy ids, so they must
            // already be valid URIs.
            URI oblId = makeUri(obligation.getName());
            List obligationAttributes = obligation.getAttributes();
            List xacmlOblAttributes = new ArrayList();
            for (Iterator iterator1 = obligationAttributes.iterator(); iterator1.hasNext();) {
                Attribute attribute = (Attribute) iterator1.next();
                URI xacmlAttributeId = makeUri(attribute.getName());
                AttributeValue xacmlAttributeValue = null;
                try {
                    // The value's string form is parsed by the attribute factory for the declared
                    // type URI. An unknown type or a value that will not parse aborts the whole
                    // build with an unchecked exception.
                    xacmlAttributeValue =
                        AttributeFactory.getInstance().createValue(attribute.getTypeURI(),
                                                                   attribute.getValue().toString());
                } catch (UnknownIdentifierException e) {
                    throw new RuntimeException("");
                } catch (ParsingException e) {
                    throw new RuntimeException("");
                }
                com.sun.xacml.ctx.Attribute xacmlOblAttr =
                    new com.sun.xacml.ctx.Attribute(xacmlAttributeId,
                                                    null, // no Subject Cat.
                                                    null,
                                                    xacmlAttributeValue);
                xacmlOblAttributes.add(xacmlOblAttr);
            }
            // Each obligation is tied to Permit, the only decision these policies can produce.
            com.sun.xacml.Obligation xacmlObligation =
                new com.sun.xacml.Obligation(oblId, Result.DECISION_PERMIT, xacmlOblAttributes);
            xacmlObligations.add(xacmlObligation);
        }
        return xacmlObligations;
    }

    /**
     * Resources and actions use the fixed resource-id and action-id designators. Subjects get a
     * designator per domain, so a subject's domain names the attribute, while a resource's domain
     * is prefixed to the value.
     */
    private Target getTarget(Permission permission) {
    	List resources = permission.getResources();
		Map resourceTargetMatches = getTargetMatches(resources, TargetMatch.RESOURCE, m_resourceDesignator);
    	
        List actions = permission.getActions();
        Map actionTargetMatches = getTargetMatches(actions, TargetMatch.ACTION, m_actionDesignator);
        
        List subjects = permission.getSubjects();
        Map subjectTargetMatches = getTargetMatches(subjects, TargetMatch.SUBJECT, AttributeDesignator.SUBJECT_TARGET);

        // Map values are copied in hash order, which does not affect the result because the
        // elements are alternatives.
        List subjectListOfLists = makeSeparateTargetElements(new ArrayList(subjectTargetMatches.values()));
        List resourceListOfLists = makeSeparateTargetElements(new ArrayList(resourceTargetMatches.values()));
        List actionListOfLists = makeSeparateTargetElements(new ArrayList(actionTargetMatches.values()));
        
        return new Target(subjectListOfLists, resourceListOfLists, actionListOfLists);
    }
    
    /**
     * The set-level target makes the set match a request only if one of its permissions could. The
     * resource and action maps are keyed by domain plus value, so a value repeated across
     * permissions yields a single match.
     */
    private Target getTarget(PermissionSet permissionSet) {
        List permissions = permissionSet.getSubPermissions();
        Map resourceTargetMatches = new HashMap();
        Map actionTargetMatches = new HashMap();
        for (Iterator iterator = permissions.iterator(); iterator.hasNext();) {
            Permission permission = (Permission) iterator.next();
    	    List resources = permission.getResources();
            resourceTargetMatches.putAll(getTargetMatches(resources, TargetMatch.RESOURCE, m_resourceDesignator));
        
    	    List actions = permission.getActions();
            actionTargetMatches.putAll(getTargetMatches(actions, TargetMatch.ACTION, m_actionDesignator));
        }

        List resourceListOfLists = makeSeparateTargetElements(new ArrayList(resourceTargetMatches.values()));
        List actionsListOfLists = makeSeparateTargetElements(new ArrayList(actionTargetMatches.values()));
        
        // No subject list is given, so the set does not filter on subjects; subject checks are
        // left to each contained policy.
        return new Target(null, resourceListOfLists, actionsListOfLists);
    }

    private Map getTargetMatches(List values, int matchType, AttributeDesignator designator) {
        Map targetMatches = new HashMap();
        for (Iterator iterator = values.iterator(); iterator.hasNext();) {
            TargetValue value = (TargetValue) iterator.next();
            List domains = value.getDomains();
            for (Iterator iterator1 = domains.iterator(); iterator1.hasNext();) {
                String domain = (String) iterator1.next();
                String domainAndValue = domain + value.getValue();
                StringAttribute attrValue = new StringAttribute(domainAndValue);
                targetMatches.put(domainAndValue, getTargetMatch(designator, attrValue, matchType));
            }
        }
        return targetMatches;
    }

    /**
     * Here the domain must parse as a URI and becomes the attribute id, while the value alone is
     * the expected value. For example, domain urn:role with value admin matches attribute urn:role
     * against admin under the key urn:roleadmin.
     */
    private Map getTargetMatches(List values, int matchType, int targetType) {
        Map targetMatches = new HashMap();
        for (Iterator iterator = values.iterator(); iterator.hasNext();) {
            TargetValue value = (TargetValue) iterator.next();
            List domains = value.getDomains();
            for (Iterator iterator1 = domains.iterator(); iterator1.hasNext();) {
                String domain = (String) iterator1.next();
                URI attributeId;
				try {
					attributeId = new URI(domain);
				} catch (URISyntaxException e) {
                    throw new RuntimeException("Could not create AttributeDesignator for domain " + domain, e);
				}
				AttributeDesignator designator = new AttributeDesignator(targetType, m_stringType, attributeId, true);
                // Only subject designators get a category, access-subject, so they read attributes
                // of the subject making the request.
                if (targetType == AttributeDesignator.SUBJECT_TARGET) {
                	designator.setSubjectCategory(URI.create("urn:oasis:names:tc:xacml:1.0:subject-category:access-subject"));
                }
                StringAttribute attrValue = new StringAttribute(value.getValue());
                targetMatches.put(domain+value.getValue(), getTargetMatch(designator, attrValue, matchType));
            }
        }
        return targetMatches;
    }

    /**
     * Every target match in this module compares the request attribute with the expected value
     * through URLEqualsWildcardFunction rather than a plain string equality function.
     */
    private TargetMatch getTargetMatch(AttributeDesignator designator, AttributeValue value, int matchType) {
        return new TargetMatch(matchType, new URLEqualsWildcardFunction(null), designator, value);
    }
    
    /**
     * Returns the list that findPolicy reads itself, not a copy, so changes made through it change
     * which sets can match.
     */
    public List getPolicySets() {
        return m_policySets;
    }

}
