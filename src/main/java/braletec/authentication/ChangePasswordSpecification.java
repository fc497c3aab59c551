/*
 * Declares a Direct to Web component for the change-password specification; its constructor only
 * forwards the context, so all behaviour is inherited from D2WComponent.
 */
package braletec.authentication;

import com.webobjects.appserver.WOContext;
import com.webobjects.directtoweb.D2WComponent;

/**
 * ChangePasswordSpecification is a Direct to Web component of the
 * authentication sub-system used for changing the password
 * of an authenticated user.
 *
 * @see ChangePassword
 */
public class ChangePasswordSpecification extends D2WComponent {

	/**
	 * Public constructor.
	 * @param aContext component context
	 */
    public ChangePasswordSpecification(WOContext aContext) {
        super(aContext);
    }

}
