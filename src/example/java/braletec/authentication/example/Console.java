/*
 * Reads requests from standard input a line at a time and turns the first word of each into a
 * remote session call, a fetch, a user-defaults load or save, or a page creation, all through the
 * EODistributionContext over the current Session. connect builds the two together, and the client
 * request calls it again to start over with a new session. A RuntimeException from any request,
 * such as a refusal by the context, is printed as its message and reading goes on.
 */
package braletec.authentication.example;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import com.webobjects.appserver.WOContext;
import com.webobjects.directtoweb.D2WComponent;
import com.webobjects.eocontrol.EOEnterpriseObject;
import com.webobjects.eocontrol.EOFetchSpecification;
import com.webobjects.eodistribution.EODistributionContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableDictionary;

import braletec.authentication.AuthenticationSession;
import braletec.authentication.common.AuthenticationInfo;
import braletec.authentication.common.RegistrationInfo;

/**
 * Console plays the Java Client of the example application: it reads
 * one request a line and sends it through the distribution context
 * of its session, as the client would.
 */
public class Console {

    /**
     * Printed at start and answered for unknown words or wrong argument counts.
     */
    private static final String Requests = String.join("\n",
        "requests:",
        "  register NAME PASSWORD [ROLE] [KEY=VALUE ...]",
        "  login NAME PASSWORD",
        "  password OLD NEW",
        "  logout",
        "  roles | keys",
        "  users",
        "  defaults [KEY=VALUE ...]",
        "  page NAME",
        "  client");

    private Session _session;
    private EODistributionContext _distributionContext;

    public static void main(String[] args) throws IOException {
        Console console = new Console();
        BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));

        console.connect();
        System.out.println(Requests);
        // Trimming first keeps leading spaces from yielding an empty first word; an empty line
        // still gives one empty word, which matches no case and prints the request list.
        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
            try {
                System.out.println(console.answer(line.trim().split("\\s+")));
            }
            catch (RuntimeException e) {
                System.out.println(e.getMessage());
            }
        }
    }

    /** Connects as a new client: a new session and its distribution context. */
    private void connect() {
        _session = new Session();
        _distributionContext = new EODistributionContext(_session);
    }

    private Object answer(String[] words) {
        switch (words[0]) {
        case "register":
            if (words.length >= 3) {
                // The fourth word is the role only without '=': register ann pw email=a@b gives a
                // null role, while register ann pw Staff email=a@b gives Staff, which
                // _keyValuePairs then skips for lacking '='.
                String role = (words.length > 3 && !words[3].contains("=")) ? words[3] : null;
                RegistrationInfo info = new RegistrationInfo(words[1], words[2], role, _keyValuePairs(words, 3));

                // The Class array must match the session method's parameter types, by which the
                // method is looked up.
                return _invoke("registerUserWithRegistrationInfo", new Class[] { RegistrationInfo.class }, info);
            }
            break;
        case "login":
            if (words.length == 3) {
                return _invoke("authenticateUserWithNameAndPassword", new Class[] { String.class, String.class }, words[1], words[2]);
            }
            break;
        case "password":
            if (words.length == 3) {
                return _invoke("changePassword", new Class[] { String.class, String.class }, words[1], words[2]);
            }
            break;
        case "logout":
            return _invoke("clearUser", new Class[0]);
        case "roles":
            return _invoke("registrationRoles", new Class[0]);
        case "keys":
            return _invoke("registrationAdditionalKeys", new Class[0]);
        case "users": {
            NSArray users = _distributionContext.objectsWithFetchSpecification(new EOFetchSpecification("User", null, null, false, false, null));
            StringBuilder answer = new StringBuilder(users.count() + " users");

            for (int i = 0; i < users.count(); i++) {
                EOEnterpriseObject user = (EOEnterpriseObject)users.objectAtIndex(i);

                answer.append("\n  " + user.valueForKey("name") + " (" + user.valueForKey("role") + ")");
            }
            return answer;
        }
        case "defaults":
            // Alone it loads; with words it saves only those holding '=', so defaults foo sends an
            // empty dictionary.
            if (words.length == 1) {
                return _distributionContext.loadUserDefaults();
            }
            _distributionContext.saveUserDefaults(_keyValuePairs(words, 1));
            return "sent";
        case "page":
            if (words.length == 2) {
                return _page(words[1]);
            }
            break;
        case "client":
            connect();
            return "connected as a new client";
        }
        return Requests;
    }

    private Object _invoke(String methodName, Class[] argumentTypes, Object... arguments) {
        // The key path session resolves on the context to its session, so the method runs on
        // _session.
        Object answer = _distributionContext.invokeRemoteMethodWithKeyPath("session", methodName, argumentTypes, arguments);

        if (answer instanceof AuthenticationInfo info) {
            return info.message() + " (success: " + info.success() + ", user: " + info.userGlobalID() + ")";
        }
        // Methods that answer nothing, such as clearUser, give null, shown as done.
        return (answer == null) ? "done" : answer;
    }

    /** Creates the named component of the framework in a context of the session, as Direct to Web does for a page. */
    private String _page(String name) {
        try {
            // The class needs a public WOContext constructor; the context is built over _session,
            // so page.session() is the Session the remote calls use.
            D2WComponent page = (D2WComponent)Class.forName("braletec.authentication." + name).getConstructor(WOContext.class).newInstance(new WOContext(_session));
            AuthenticationSession session = (AuthenticationSession)page.session();

            return name + ": " + AuthenticationSession.IsUserAuthenticatedKey + " = " + session.isUserAuthenticated()
                + ", " + AuthenticationSession.AuthenticatedUserRoleKey + " = " + session.authenticatedUserRole();
        }
        catch (ReflectiveOperationException | ClassCastException e) {
            // Also reached when the constructor throws, as that arrives as
            // InvocationTargetException.
            return "No page named " + name;
        }
    }

    /**
     * Splits at the first '=': a=b=c gives key a and value b=c; words without '=' or starting with
     * it, such as =x, are skipped.
     */
    private static NSMutableDictionary _keyValuePairs(String[] words, int start) {
        NSMutableDictionary pairs = new NSMutableDictionary();

        for (int i = start; i < words.length; i++) {
            int equals = words[i].indexOf('=');

            if (equals > 0) {
                pairs.setObjectForKey(words[i].substring(equals + 1), words[i].substring(0, equals));
            }
        }
        return pairs;
    }
}
