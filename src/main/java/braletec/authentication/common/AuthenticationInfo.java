/*
 * Holds an answer of the authentication session to a client: a message, the user's global ID and a
 * success flag, set only by the constructor.
 */
package braletec.authentication.common;

import com.webobjects.eocontrol.EOGlobalID;

/**
 * AuthenticationInfo is what the authentication session answers a
 * client: a message, the authenticated user's global ID and whether
 * the request succeeded.
 *
 * @see braletec.authentication.AuthenticationSession
 */
public class AuthenticationInfo {

    private String _message;
    /**
     * The tests expect null whenever the request failed.
     */
    private EOGlobalID _userGlobalID;
    private boolean _success;

    public AuthenticationInfo(String message, EOGlobalID userGlobalID, boolean success) {
        _message = message;
        _userGlobalID = userGlobalID;
        _success = success;
    }

    public String message() {
        return _message;
    }

    public EOGlobalID userGlobalID() {
        return _userGlobalID;
    }

    public boolean success() {
        return _success;
    }
}
