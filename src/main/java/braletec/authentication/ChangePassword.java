/*
 * Declares a Direct to Web component for changing a session user's password; it has no code beyond
 * passing its context to D2WComponent.
 */
package braletec.authentication;

import com.webobjects.appserver.WOContext;
import com.webobjects.directtoweb.D2WComponent;

/**
 * ChangePassword allows a session user to change
 * their password.
 *
 * @see ChangePasswordSpecification
 */
public class ChangePassword extends D2WComponent {

	/**
	 * Public constructor.
	 * @param aContext component context
	 */
    public ChangePassword(WOContext aContext) {
        super(aContext);
    }

}
