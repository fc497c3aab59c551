/*
 * Declares a Direct to Web component for the authentication actions that has no logic of its own;
 * its constructor only passes the context on to D2WComponent.
 */
package braletec.authentication;

import com.webobjects.appserver.WOContext;
import com.webobjects.directtoweb.D2WComponent;

/**
 * AuthenticationActions is a Direct to Web component used by the
 * authentication sub-system for presenting the authentication actions.
 */

public class AuthenticationActions extends D2WComponent {

	/**
	 * Public constructor.
	 * @param aContext component context
	 */
    public AuthenticationActions(WOContext aContext) {
        super(aContext);
    }

}
