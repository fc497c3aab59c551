/*
 * Declares the Direct to Web component for registering new users; apart from handing its context
 * to D2WComponent, it adds no code.
 */
package braletec.authentication;

import com.webobjects.appserver.WOContext;
import com.webobjects.directtoweb.D2WComponent;

/**
 * Registration is the Direct to Web component of the authentication
 * sub-system used for registering new users.
 *
 * @see AuthenticationSession
 */
public class Registration extends D2WComponent {

	/**
	 * Public constructor.
	 * @param aContext component context.
	 */
    public Registration(WOContext aContext) {
        super(aContext);
    }

}
