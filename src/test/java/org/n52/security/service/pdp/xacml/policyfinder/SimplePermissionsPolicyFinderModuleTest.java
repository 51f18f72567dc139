/*
 * Runs whole requests through Sun's PDP, with the policy finder module as its only policy source,
 * and checks the decisions, status codes and obligations that come back. A second group of tests
 * calls init on the module directly and inspects the policy sets it builds. One set, MAPS, shared
 * by several tests, gives alice a wildcard resource with a log obligation and gives bob a single
 * layer with none.
 */
package org.n52.security.service.pdp.xacml.policyfinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.sun.xacml.PDP;
import com.sun.xacml.PDPConfig;
import com.sun.xacml.PolicySet;
import com.sun.xacml.attr.AnyURIAttribute;
import com.sun.xacml.attr.AttributeValue;
import com.sun.xacml.attr.StringAttribute;
import com.sun.xacml.ctx.Attribute;
import com.sun.xacml.ctx.RequestCtx;
import com.sun.xacml.ctx.Result;
import com.sun.xacml.ctx.Status;
import com.sun.xacml.ctx.Subject;
import com.sun.xacml.finder.AttributeFinder;
import com.sun.xacml.finder.PolicyFinder;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.n52.security.service.pdp.simplepermission.Obligation;
import org.n52.security.service.pdp.simplepermission.Permission;
import org.n52.security.service.pdp.simplepermission.PermissionSet;
import org.n52.security.service.pdp.simplepermission.SimplePermissionProvider;
import org.n52.security.service.pdp.simplepermission.TargetValue;

public class SimplePermissionsPolicyFinderModuleTest {
    private static final String SUBJECT_ID = "urn:oasis:names:tc:xacml:1.0:subject:subject-id";
    private static final URI RESOURCE_ID = URI.create("urn:oasis:names:tc:xacml:1.0:resource:resource-id");
    private static final URI ACTION_ID = URI.create("urn:oasis:names:tc:xacml:1.0:action:action-id");
    private static final String LOG = "urn:test:obligation:log";
    private static final String LEVEL = "urn:test:obligation:log:level";

    private static Permission permission(String subject, String resource, List obligations) {
        return new Permission(subject + " on " + resource,
                              Collections.singletonList(new TargetValue(Collections.singletonList("http://host/"), resource)),
                              Collections.singletonList(new TargetValue(Collections.singletonList("wms:"), "GetMap")),
                              Collections.singletonList(new TargetValue(Collections.singletonList(SUBJECT_ID), subject)),
                              obligations);
    }

    /**
     * Builds one log obligation holding one level attribute, so a test can vary its type URI and
     * value.
     */
    private static List logObligation(URI type, String value) {
        org.n52.security.service.pdp.simplepermission.Attribute level =
            new org.n52.security.service.pdp.simplepermission.Attribute(LEVEL, type, value);
        return Collections.singletonList(new Obligation(LOG, Collections.singletonList(level)));
    }

    private static SimplePermissionsPolicyFinderModule module(PermissionSet[] sets) {
        SimplePermissionsPolicyFinderModule module = new SimplePermissionsPolicyFinderModule();
        module.setProvider(new SimplePermissionProvider(Arrays.asList(sets)));
        return module;
    }

    /**
     * Builds a request with exactly one subject-id, one resource-id and the action "wms:GetMap",
     * and no environment attributes. Only the first result is returned, because these requests
     * yield a single one.
     */
    private static Result evaluate(PermissionSet[] sets, String subject, AttributeValue resource) throws Exception {
        PolicyFinder policyFinder = new PolicyFinder();
        policyFinder.setModules(Collections.singleton(module(sets)));
        PDP pdp = new PDP(new PDPConfig(new AttributeFinder(), policyFinder, null));
        Set subjects = Collections.singleton(new Subject(Collections.singleton(
            new Attribute(URI.create(SUBJECT_ID), null, null, new StringAttribute(subject)))));
        Set resources = Collections.singleton(new Attribute(RESOURCE_ID, null, null, resource));
        Set actions = Collections.singleton(new Attribute(ACTION_ID, null, null, new StringAttribute("wms:GetMap")));
        RequestCtx request = new RequestCtx(subjects, resources, actions, new HashSet());
        return (Result) pdp.evaluate(request).getResults().iterator().next();
    }

    private static Result evaluate(PermissionSet[] sets, String subject, String resource) throws Exception {
        return evaluate(sets, subject, new StringAttribute(resource));
    }

    private static final PermissionSet MAPS = new PermissionSet("maps", Arrays.asList(new Object[] {
        permission("alice", "wms/*", logObligation(URI.create(StringAttribute.identifier), "full")),
        permission("bob", "wms/layers/roads", new ArrayList())}));

    /**
     * The status must hold exactly one code; the message is compared only when one is given.
     */
    private static void assertIndeterminate(Result result, String code, String message) {
        assertEquals(Result.DECISION_INDETERMINATE, result.getDecision());
        assertEquals(Collections.singletonList(code), result.getStatus().getCode());
        if (message != null) {
            assertEquals(message, result.getStatus().getMessage());
        }
    }

    @Test
    public void permitsWithTheObligationOfTheFirstFittingPermission() throws Exception {
        // Alice's wildcard fits, so she is permitted and gets exactly one obligation, whose first
        // assignment is the level "full" as a string.
        Result result = evaluate(new PermissionSet[] {MAPS}, "alice", "http://host/wms/layers/roads");
        assertEquals(Result.DECISION_PERMIT, result.getDecision());
        assertEquals(1, result.getObligations().size());
        com.sun.xacml.Obligation obligation = (com.sun.xacml.Obligation) result.getObligations().iterator().next();
        assertEquals(URI.create(LOG), obligation.getId());
        Attribute level = (Attribute) obligation.getAssignments().get(0);
        assertEquals(URI.create(LEVEL), level.getId());
        assertEquals(new StringAttribute("full"), level.getValue());

        // Bob fits only the exact roads path, and his empty obligation list gives zero
        // obligations.
        result = evaluate(new PermissionSet[] {MAPS}, "bob", "http://host/wms/layers/roads");
        assertEquals(Result.DECISION_PERMIT, result.getDecision());
        assertEquals(0, result.getObligations().size());
    }

    @Test
    public void subjectThatNoPermissionNamesIsNotApplicable() throws Exception {
        // No permission names carol, and the expected decision is NotApplicable, not
        // Indeterminate.
        assertEquals(Result.DECISION_NOT_APPLICABLE,
                     evaluate(new PermissionSet[] {MAPS}, "carol", "http://host/wms/layers/roads").getDecision());
    }

    @Test
    public void requestsThatNoSingleSetFitsAreIndeterminate() throws Exception {
        // Alice is named but "wfs" is outside her wildcard, and the expected result is
        // Indeterminate with a processing error.
        assertIndeterminate(evaluate(new PermissionSet[] {MAPS}, "alice", "http://host/wfs/layers/roads"),
                            Status.STATUS_PROCESSING_ERROR, "no matching policy found");
        PermissionSet roads = new PermissionSet("roads", Collections.singletonList(
            permission("alice", "wms/layers/roads", new ArrayList())));
        // Both MAPS and roads fit alice on the roads layer, and two fitting top-level sets give
        // Indeterminate.
        assertIndeterminate(evaluate(new PermissionSet[] {MAPS, roads}, "alice", "http://host/wms/layers/roads"),
                            Status.STATUS_PROCESSING_ERROR, "too many applicable top-level policies");
        // the sets' targets require resource-id as a string
        assertIndeterminate(evaluate(new PermissionSet[] {MAPS}, "alice",
                                     new AnyURIAttribute(URI.create("http://host/wms/layers/roads"))),
                            Status.STATUS_MISSING_ATTRIBUTE, null);
    }

    @Test
    public void initBuildsOnePolicySetPerPermissionSet() {
        // A set with no permissions still gets its own policy set, which makes two in all.
        PermissionSet mySet = new PermissionSet("my set", new ArrayList());
        SimplePermissionsPolicyFinderModule module = module(new PermissionSet[] {MAPS, mySet});
        module.init(new PolicyFinder());
        List policySets = module.getPolicySets();
        assertEquals(2, policySets.size());
        // The set's name goes into the id with its space encoded as "+".
        assertEquals(URI.create("urn:52n:security:simplepermissions:permissionset:name:my+set"),
                     ((PolicySet) policySets.get(1)).getId());
        // Each permission of MAPS becomes one child of its policy set.
        assertEquals(2, ((PolicySet) policySets.get(0)).getChildren().size());
    }

    @Test
    public void obligationAttributeOfUnknownTypeStopsInit() {
        // The level attribute names a type URI that XACML does not know.
        PermissionSet bad = new PermissionSet("bad", Collections.singletonList(
            permission("alice", "wms/*", logObligation(URI.create("urn:test:no-such-type"), "full"))));
        try {
            module(new PermissionSet[] {bad}).init(new PolicyFinder());
            // Reached only if init returns normally; the expected path is a RuntimeException
            // thrown from init.
            fail("init accepted an unknown attribute type");
        } catch (RuntimeException expected) {
        }
    }
}
