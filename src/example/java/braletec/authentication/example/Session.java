/*
 * Fits the authentication session to a User entity: the superclass calls these hooks for the
 * entity name, the name and password keys, reading and setting a user's role, the roles and extra
 * keys registration offers, and where user defaults live, which is the user object itself under
 * defaults.
 */
package braletec.authentication.example;

import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOEnterpriseObject;
import com.webobjects.foundation.NSArray;

import braletec.authentication.AuthenticationSession;

/**
 * The session of the example application. Its users are User objects
 * with a name, a password, a role, an email and their user defaults.
 */
public class Session extends AuthenticationSession {

    protected String userEntityName() {
        return "User";
    }

    protected String userNameKey() {
        return "name";
    }

    protected String userPasswordKey() {
        return "password";
    }

    protected String userRole(EOEditingContext editingContext, EOEnterpriseObject object) {
        return (String)object.valueForKey("role");
    }

    protected EOEnterpriseObject newUserWithRole(EOEditingContext editingContext, String role) {
        EOEnterpriseObject user = super.newUserWithRole(editingContext, role);

        // Set after super creates the user, so the role is stored on the new object.
        user.takeValueForKeyPath(role, "role");
        return user;
    }

    public NSArray registrationRoles() {
        return new NSArray(new Object[] {"Customer", "Staff"});
    }

    public NSArray registrationAdditionalKeys() {
        return new NSArray(new Object[] {"email"});
    }

    protected String userDefaultsKey() {
        return "defaults";
    }

    protected EOEnterpriseObject userDefaultsObject(EOEditingContext editingContext, EOEnterpriseObject user, boolean createFlag) {
        return user;
    }
}
