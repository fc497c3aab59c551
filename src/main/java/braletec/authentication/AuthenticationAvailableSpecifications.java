/*
 * Declares a Direct to Web component for the available specification components whose only code is
 * a constructor handing the context to D2WComponent, so all its behaviour is inherited.
 */
package braletec.authentication;

import com.webobjects.appserver.WOContext;
import com.webobjects.directtoweb.D2WComponent;

/**
 * AuthenticationAvailableSpecifications is a Direct to Web component
 * of the authentication sub-system which presents the available
 * specification components.
 */

public class AuthenticationAvailableSpecifications extends D2WComponent  {

	/**
	 * Public constructor.
	 * @param aContext component context
	 */
    public AuthenticationAvailableSpecifications(WOContext aContext) {
        super(aContext);
    }

}
