/*
 * Carries a registration request from client to session, its four values set only by the
 * constructor.
 */
package braletec.authentication.common;

import com.webobjects.foundation.NSDictionary;

/**
 * RegistrationInfo is what a client sends to register a new user:
 * the name, the password, the chosen role and the values of the
 * additional registration keys.
 *
 * @see braletec.authentication.AuthenticationSession
 */
public class RegistrationInfo {

    private String _name;
    private String _password;
    /**
     * Null when the client named no role, as Console does for a missing role word.
     */
    private String _role;
    /**
     * May be null; the tests expect keys outside registrationAdditionalKeys, such as role, to be
     * ignored.
     */
    private NSDictionary _additionalKeyValuePairs;

    public RegistrationInfo(String name, String password, String role, NSDictionary additionalKeyValuePairs) {
        _name = name;
        _password = password;
        _role = role;
        _additionalKeyValuePairs = additionalKeyValuePairs;
    }

    public String name() {
        return _name;
    }

    public String password() {
        return _password;
    }

    public String role() {
        return _role;
    }

    public NSDictionary additionalKeyValuePairs() {
        return _additionalKeyValuePairs;
    }
}
