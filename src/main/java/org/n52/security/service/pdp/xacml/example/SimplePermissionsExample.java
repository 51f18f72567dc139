/*
 * Builds one permission set in code, hands it to the policy finder module through a provider and
 * runs Sun's XACML PDP on it. A request document is read from the file named by the first
 * argument, and the response document is printed to standard output. The provider is set on the
 * module before the PDP is built, because Sun's PDP starts the finder's modules in its
 * constructor.
 */
package org.n52.security.service.pdp.xacml.example;

import com.sun.xacml.Indenter;
import com.sun.xacml.PDP;
import com.sun.xacml.PDPConfig;
import com.sun.xacml.attr.StringAttribute;
import com.sun.xacml.ctx.RequestCtx;
import com.sun.xacml.finder.AttributeFinder;
import com.sun.xacml.finder.PolicyFinder;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.n52.security.service.pdp.simplepermission.Attribute;
import org.n52.security.service.pdp.simplepermission.Obligation;
import org.n52.security.service.pdp.simplepermission.Permission;
import org.n52.security.service.pdp.simplepermission.PermissionSet;
import org.n52.security.service.pdp.simplepermission.SimplePermissionProvider;
import org.n52.security.service.pdp.simplepermission.TargetValue;
import org.n52.security.service.pdp.xacml.policyfinder.SimplePermissionsPolicyFinderModule;

/**
 * Runs the module in Sun's XACML PDP: evaluates the request document named by the one argument
 * against the permission set built below and prints the response document.
 */
public class SimplePermissionsExample {
    /**
     * The subject domain is an attribute id, so the value "alice" is compared with the request's
     * subject-id as it stands.
     */
    private static final String SUBJECT_ID = "urn:oasis:names:tc:xacml:1.0:subject:subject-id";

    public static void main(String[] args) throws Exception {
        List subjectDomain = Collections.singletonList(SUBJECT_ID);
        List resourceDomain = Collections.singletonList("http://localhost/wms");
        // The action values are joined to this domain, so the permitted actions become
        // "urn:ogc:wms:GetMap" and "urn:ogc:wms:GetCapabilities".
        List actionDomain = Collections.singletonList("urn:ogc:wms:");

        // The type is the XACML string type, which parses the value's toString(), here "full".
        Attribute level = new Attribute("urn:n52:security:obligation:log:level",
                                        URI.create(StringAttribute.identifier), "full");
        Obligation log = new Obligation("urn:n52:security:obligation:log", Collections.singletonList(level));
        Permission alice = new Permission("alice reads all",
                                          Collections.singletonList(new TargetValue(resourceDomain, "/*")),
                                          Arrays.asList(new Object[] {new TargetValue(actionDomain, "GetMap"),
                                                                      new TargetValue(actionDomain, "GetCapabilities")}),
                                          Collections.singletonList(new TargetValue(subjectDomain, "alice")),
                                          Collections.singletonList(log));
        // Bob gets an empty list rather than null, so a Permit for him carries no obligation.
        Permission bob = new Permission("bob reads roads",
                                        Collections.singletonList(new TargetValue(resourceDomain, "/layers/roads")),
                                        Collections.singletonList(new TargetValue(actionDomain, "GetMap")),
                                        Collections.singletonList(new TargetValue(subjectDomain, "bob")),
                                        new ArrayList());
        // Alice comes first, so a request both permissions fit gets her log obligation.
        PermissionSet maps = new PermissionSet("map viewers", Arrays.asList(new Object[] {alice, bob}));

        SimplePermissionsPolicyFinderModule module = new SimplePermissionsPolicyFinderModule();
        module.setProvider(new SimplePermissionProvider(Collections.singletonList(maps)));
        PolicyFinder policyFinder = new PolicyFinder();
        policyFinder.setModules(Collections.singleton(module));
        // The attribute finder has no modules and the resource finder is null, so only attributes
        // inside the request document are available.
        PDP pdp = new PDP(new PDPConfig(new AttributeFinder(), policyFinder, null));

        // Without an argument this throws ArrayIndexOutOfBoundsException before any file is
        // opened.
        InputStream in = new FileInputStream(args[0]);
        try {
            pdp.evaluate(RequestCtx.getInstance(in)).encode(System.out, new Indenter());
        } finally {
            in.close();
        }
    }
}
