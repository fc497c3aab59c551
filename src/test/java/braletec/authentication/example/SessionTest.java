/*
 * Tests Session as a Java Client would use it: each test gets a new Session and an
 * EODistributionContext over it, calls session methods by name through the context and checks the
 * AuthenticationInfo answers and the session's state. connect is also called mid-test to act as a
 * second client. All EOEditingContext instances share one static store, so users saved by earlier
 * tests stay visible, which is why every test registers its own user name.
 */
package braletec.authentication.example;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOFetchSpecification;
import com.webobjects.eocontrol.EOKeyValueQualifier;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.eodistribution.EODistributionContext;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableDictionary;
import com.webobjects.foundation.NSSelector;

import braletec.authentication.common.AuthenticationInfo;
import braletec.authentication.common.RegistrationInfo;

/** The jobs of the authentication session, through the example's Session and its distribution context. */
class SessionTest {

    private static final Class[] TwoStrings = new Class[] { String.class, String.class };
    /**
     * A null qualifier fetches every User.
     */
    private static final EOFetchSpecification AllUsers = new EOFetchSpecification("User", null, null, false, false, null);

    private Session session;
    private EODistributionContext client;

    @BeforeEach
    void connect() {
        session = new Session();
        client = new EODistributionContext(session);
    }

    /**
     * Goes through the context's delegate checks, so a refused call throws IllegalStateException
     * instead of answering.
     */
    private Object invoke(String methodName, Class[] types, Object... arguments) {
        return client.invokeRemoteMethodWithKeyPath("session", methodName, types, arguments);
    }

    private AuthenticationInfo register(String name, String password, String role, NSDictionary pairs) {
        return (AuthenticationInfo)invoke("registerUserWithRegistrationInfo", new Class[] { RegistrationInfo.class }, new RegistrationInfo(name, password, role, pairs));
    }

    private AuthenticationInfo login(String name, String password) {
        return (AuthenticationInfo)invoke("authenticateUserWithNameAndPassword", TwoStrings, name, password);
    }

    private AuthenticationInfo changePassword(String oldPassword, String newPassword) {
        return (AuthenticationInfo)invoke("changePassword", TwoStrings, oldPassword, newPassword);
    }

    private static NSMutableDictionary pairs(String key, Object value) {
        NSMutableDictionary pairs = new NSMutableDictionary();

        pairs.setObjectForKey(value, key);
        return pairs;
    }

    @Test
    void registrationSavesTheUserWithItsAdditionalKeysOnlyAndLogsItIn() {
        NSMutableDictionary values = pairs("email", "reg@example.com");
        // A role key among the pairs must not override the role argument: the test expects
        // Customer.
        values.setObjectForKey("Staff", "role");

        AuthenticationInfo info = register("reg", "pw", "Customer", values);

        assertTrue(info.success());
        assertEquals("Registration complete", info.message());
        assertEquals(session.userGlobalID(), info.userGlobalID());
        assertEquals("Customer", session.authenticatedUserRole());
        assertEquals("reg@example.com", session.user().valueForKey("email"));
        // The stored password must not be the plain text given.
        assertNotEquals("pw", session.user().valueForKey("password"));
    }

    @Test
    void registrationRefusesAnIllegalRoleATakenNameAndAnEmptyNameOrPassword() {
        assertEquals("An illegal role was specified", register("role", "pw", "Admin", null).message());
        assertEquals("Either the name or the password is not specified", register("", "pw", "Staff", null).message());
        assertEquals("Either the name or the password is not specified", register("role", "", "Staff", null).message());
        // None of the three refusals logs the session in.
        assertFalse(session.isUserAuthenticated());
        assertTrue(register("taken", "pw", "Staff", null).success());
        // A new client is needed because a logged-in session refuses
        // registerUserWithRegistrationInfo, which would throw rather than answer the taken-name
        // message.
        connect();
        AuthenticationInfo info = register("taken", "other", "Customer", null);
        assertFalse(info.success());
        assertEquals("Sorry, that name is already taken", info.message());
        assertNull(info.userGlobalID());
        assertFalse(session.isUserAuthenticated());
    }

    @Test
    void loginAcceptsTheRightPasswordOnly() {
        register("log", "pw", "Staff", null);
        // Likewise, login is refused while the registration's login holds.
        connect();
        // A wrong password, an unknown name and an empty name all get the same message.
        for (AuthenticationInfo info : new AuthenticationInfo[] { login("log", "wrong"), login("nobody", "pw"), login("", "pw") }) {
            assertFalse(info.success());
            assertEquals("Wrong name or password", info.message());
            assertNull(info.userGlobalID());
        }
        assertFalse(session.isUserAuthenticated());
        AuthenticationInfo info = login("log", "pw");
        assertTrue(info.success());
        assertNotNull(info.userGlobalID());
        assertEquals("Staff", session.authenticatedUserRole());
    }

    @Test
    void loginRefusesTwoUsersWithOneName() {
        EOEditingContext editingContext = new EOEditingContext();
        for (int i = 0; i < 2; i++) {
            // Inserted directly, bypassing the registration's check for a taken name, and saved
            // without passwords; login is expected to throw on finding two users.
            EOUtilities.createAndInsertInstance(editingContext, "User").takeValuesFromDictionary(pairs("name", "twin"));
        }
        editingContext.saveChanges();
        assertThrows(IllegalStateException.class, () -> login("twin", "pw"));
    }

    @Test
    void changePasswordReplacesTheOldPassword() {
        register("pass", "old", "Staff", null);
        AuthenticationInfo info = changePassword("old", "new");
        assertTrue(info.success());
        assertEquals("Password updated", info.message());
        // As at registration, the new password is not stored as plain text.
        assertNotEquals("new", session.user().valueForKey("password"));
        // A new client checks that only the new password logs in.
        connect();
        assertFalse(login("pass", "old").success());
        assertTrue(login("pass", "new").success());
    }

    @Test
    void changePasswordRefusesAWrongOrEmptyPasswordAndNobodyLoggedIn() {
        // Called on the session directly, since the context refuses changePassword before a login.
        assertEquals("No user is authenticated", session.changePassword("a", "b").message());
        register("wrong", "old", "Staff", null);
        Object stored = session.user().valueForKey("password");
        assertEquals("Password incorrect", changePassword("bad", "new").message());
        assertEquals("Either the old or new password is not specified", changePassword("", "new").message());
        // Neither refused change may touch the stored password.
        assertEquals(stored, session.user().valueForKey("password"));
    }

    @Test
    void aFailedSaveRevertsTheChange() {
        register("both", "a", "Staff", null);
        // Two sessions hold the same user: first changes the password and saves, while the second
        // still holds the values it loaded at its login, so its save conflicts with the store and
        // must fail and be reverted.
        Session first = session;
        connect();
        login("both", "a");
        Object stored = session.user().valueForKey("password");
        assertTrue(first.changePassword("a", "b").success());
        AuthenticationInfo info = changePassword("a", "c");
        assertFalse(info.success());
        assertEquals("Error while updating password", info.message());
        assertEquals(stored, session.user().valueForKey("password"));
        // A fresh client finds b, the first session's change, saved and c not.
        connect();
        assertFalse(login("both", "c").success());
        assertTrue(login("both", "b").success());
    }

    @Test
    void logoutClearsTheUser() {
        register("out", "pw", "Staff", null);
        // clearUser answers nothing, and the session must then hold no user, global ID or role.
        assertNull(invoke("clearUser", new Class[0]));
        assertFalse(session.isUserAuthenticated());
        assertNull(session.userGlobalID());
        assertNull(session.authenticatedUserRole());
        assertTrue(login("out", "pw").success());
    }

    @Test
    void userDefaultsAreSavedWithTheUserAndLoadedAfterLoggingInAgain() {
        NSMutableDictionary defaults = pairs("color", "blue");
        // A nested dictionary checks that defaults keep their structure when saved and loaded.
        defaults.setObjectForKey(pairs("size", "12"), "window");

        register("defaults", "pw", "Staff", null);
        client.saveUserDefaults(defaults);
        connect();
        // A client with no login loads empty defaults.
        assertEquals(new NSDictionary(), client.loadUserDefaults());
        login("defaults", "pw");
        assertEquals(defaults, client.loadUserDefaults());
    }

    @Test
    void theDistributionContextServesOnlyWhatTheLoginAllows() {
        // registrationRoles is served only before a login, and clearUser and fetches only after.
        assertEquals(session.registrationRoles(), invoke("registrationRoles", new Class[0]));
        assertThrows(IllegalStateException.class, () -> invoke("clearUser", new Class[0]));
        assertThrows(IllegalStateException.class, () -> client.objectsWithFetchSpecification(AllUsers));
        register("access", "pw", "Staff", null);
        assertThrows(IllegalStateException.class, () -> invoke("registrationRoles", new Class[0]));
        // The key path to the user is refused, so its password cannot be read remotely.
        assertThrows(IllegalStateException.class, () -> client.invokeRemoteMethodWithKeyPath("session.user", "valueForKey", new Class[] { String.class }, new Object[] { "password" }));
        EOQualifier named = new EOKeyValueQualifier("name", EOQualifier.QualifierOperatorEqual, "access");
        // The qualifier limits the count to this test's user among those left by other tests.
        assertEquals(1, client.objectsWithFetchSpecification(new EOFetchSpecification("User", named, null, false, false, null)).count());
    }

    /**
     * Asks the delegate method directly, with the session as target; the method name labels a
     * failing assertion.
     */
    private void assertAllowed(boolean allowed, String... methodNames) {
        for (String name : methodNames) {
            assertEquals(allowed, session.distributionContextShouldAllowInvocation(client, session, new NSSelector(name, null), null), name);
        }
    }

    @Test
    void invocationsOfTheSessionAndItsKeyPathAreAllowedByTheLogin() {
        String[] beforeLogin = { "authenticateUserWithNameAndPassword", "registerUserWithRegistrationInfo", "registrationRoles", "registrationAdditionalKeys" };

        assertAllowed(true, beforeLogin);
        assertAllowed(false, "clearUser", "changePassword", "user");
        register("invoke", "pw", "Staff", null);
        assertAllowed(false, beforeLogin);
        // user and userGlobalID stay refused even after login.
        assertAllowed(false, "user", "userGlobalID");
        assertAllowed(true, "clearUser", "changePassword");
        // Another Session as target is refused even for a method allowed on this one.
        assertFalse(session.distributionContextShouldAllowInvocation(client, new Session(), new NSSelector("clearUser", null), null));
        assertTrue(session.distributionContextShouldFollowKeyPath(client, "session"));
        // Only the bare session key path is followed.
        assertFalse(session.distributionContextShouldFollowKeyPath(client, "session.user"));
        assertFalse(session.distributionContextShouldFollowKeyPath(client, "editingContext"));
    }

    @Test
    void fetchSaveClassDescriptionAndGlobalIDNeedALogin() {
        // The same four checks run before and after a login and must answer whether one is held;
        // before it, userGlobalID is null.
        for (boolean loggedIn : new boolean[] { false, true }) {
            if (loggedIn) {
                register("fetch", "pw", "Staff", null);
            }
            assertEquals(loggedIn, session.distributionContextShouldFetchObjectsWithFetchSpecification(client, AllUsers));
            assertEquals(loggedIn, session.distributionContextShouldFetchObjectWithGlobalID(client, session.userGlobalID(), null));
            assertEquals(loggedIn, session.distributionContextShouldAllowAccessToClassDescription(client, null));
            assertEquals(loggedIn, session.distributionContextShouldSave(client, new EOEditingContext()));
        }
    }
}
