/*
 * Declares a Direct to Web component for the default specification components; apart from
 * forwarding the context to D2WComponent in its constructor, it adds no behaviour.
 */
package braletec.authentication;

import com.webobjects.appserver.WOContext;
import com.webobjects.directtoweb.D2WComponent;

/**
 * AuthenticationDefaultSpecifications is a Direct to Web component
 * of the authentication sub-system which presents the default
 * specification components.
 */

public class AuthenticationDefaultSpecifications  extends D2WComponent {

	/**
	 * Creates new AuthenticationDefaultSpecifications component.
	 * @param aContext component context
	 */
    public AuthenticationDefaultSpecifications(WOContext aContext) {
        super(aContext);
    }

}
