/*
 * Declares the Direct to Web component for logging in with a name and password; it holds no logic
 * and only passes its context to D2WComponent.
 */
package braletec.authentication;

import com.webobjects.appserver.WOContext;
import com.webobjects.directtoweb.D2WComponent;

/**
 * Login is the Direct to Web component of the authentication
 * sub-system which lets users log into the application
 * using their name and password.
 *
 * @see AuthenticationSession
 */
public class Login extends D2WComponent {

	/** Creates new Login component.
	 * <P>
	 * @param aContext component context
	 */
    public Login(WOContext aContext) {
        super(aContext);
    }
}
