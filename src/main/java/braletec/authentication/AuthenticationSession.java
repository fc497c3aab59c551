/*
 * Abstract WebObjects session that logs users in against enterprise objects and grants distributed
 * clients access according to login state. Subclasses supply the user entity, the name and
 * password keys and the role. Login, registration and password change all work in one lazily
 * created editing context, which is locked around every use, and on success _setUser caches the
 * user, its global ID and its role. Passwords are stored as a Base64 salt, a '$' and a PBKDF2
 * hash. The session also becomes the delegate of its own distribution context, gating client
 * calls, fetches and saves on user() being non-null, and it loads and saves user defaults on that
 * context's notifications.
 */
package braletec.authentication;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import com.webobjects.appserver.WOSession;
import com.webobjects.directtoweb.D2WFastModel;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOClassDescription;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOEnterpriseObject;
import com.webobjects.eocontrol.EOFetchSpecification;
import com.webobjects.eocontrol.EOGlobalID;
import com.webobjects.eocontrol.EOKeyValueQualifier;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.eodistribution.EODistributionContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSLog;
import com.webobjects.foundation.NSMutableDictionary;
import com.webobjects.foundation.NSNotification;
import com.webobjects.foundation.NSNotificationCenter;
import com.webobjects.foundation.NSPropertyListSerialization;
import com.webobjects.foundation.NSSelector;

import braletec.authentication.common.AuthenticationInfo;
import braletec.authentication.common.RegistrationInfo;

/*
  Session class for authentication-enabled Direct to Web applications.
  To use it, make your session class extend AuthenticationSession and:

  <ol>
  <li>
  Implement the method <em>userRole(EOEditingContext, EOEnterpriseObject)</em>,
  which should return a java String that corresponds to
  the role of the user. The role is available to the D2W rules
  through the key <em>session.authenticatedUserRole</em>.
  </li>
  <li>
  Implement the following methods to return the user entity name
  and the keys for the user name and password:
  <ul>
  <li><em>userEntityName()</em></li>
  <li><em>userNameKey()</em></li>
  <li><em>userPasswordKey()</em></li>
  </ul>
  The session stores a salted hash of the password under the
  password key, not the password itself.
  </li>
  <li>
  For the Registration feature, implement or override the following
  methods:
  <ul>
  <li><em>newUserWithRole()</em>, which should
  return a newly-inserted user.
  </li>
  <li><em>registrationAdditionalKeys</em>, which
  should return the names of any keys to collect, in
  addition to the user's name and password, when a new user
  registers.
  </li>
  <li><em>registrationRoles</em>, which should
  return the roles a newly-registered user may choose from.
  </li>
  </ul>
  </li>
  <li>
  Optionally, override the <em>userDefaultsKey</em> and
  <em>userDefaultsObject</em> methods to implement saving and
  loading of user defaults on the server.
  </li>
  </ol>
*/

public abstract class AuthenticationSession extends WOSession {

    /** key used to retrieve whether user is authenticated in D2W rules */
    public static final String IsUserAuthenticatedKey = "session.isUserAuthenticated";
    /** key used to retrieve authenticated user's role in D2W rules */
    public static final String AuthenticatedUserRoleKey = "session.authenticatedUserRole";

    static {
	// Registers both session keys as significant to the D2W rule model, so rules can take login
	// state and role into account when choosing their results.
	D2WFastModel.newSignificantKey(IsUserAuthenticatedKey);
	D2WFastModel.newSignificantKey(AuthenticatedUserRoleKey);
    }

    /**
     * NSSelector finds the target method by this name and these parameter types, so the three
     * names must stay equal to the public NSNotification handlers below, or the observers no
     * longer match them.
     */
    private static final NSSelector _DistributionContextInstantiatedSelector =
	new NSSelector("_distributionContextInstantiated",
		       new Class[] { NSNotification.class });

    private static final NSSelector _LoadDefaultsSelector =
        new NSSelector("_loadDefaults",
		       new Class[] { NSNotification.class });

    private static final NSSelector _SaveDefaultsSelector =
        new NSSelector("_saveDefaults",
		       new Class[] { NSNotification.class });

    /**
     * Null while logged out; _setUser keeps _user, _userGlobalID and _userRole consistent with
     * each other, so these fields should only be changed through it.
     */
    private EOEnterpriseObject _user = null;
    /**
     * Global ID of _user in the shared editing context; it is handed back to clients inside
     * AuthenticationInfo after login, registration and password change.
     */
    private EOGlobalID _userGlobalID = null;
    /**
     * Computed once by userRole when the user is set; it is not recomputed if the user's data
     * changes later in the session.
     */
    private String _userRole = null;
    /**
     * Created on first use by _userEditingContext(); every fetch, save and user-defaults access in
     * this class shares this single context and locks it first.
     */
    private EOEditingContext _userEditingContext = null;

    public AuthenticationSession() {

        super();

        _user = null;
        _userEditingContext = null;


	// A null object means notifications from every distribution context in the application are
	// observed; _distributionContextInstantiated then picks out the one that belongs to this
	// session.
	NSNotificationCenter.defaultCenter().addObserver(this,
							 _DistributionContextInstantiatedSelector,
							 "EODistributionContextInstantiatedNotification",
							 null);

    }

    //----------------[ Customization methods for D2WAuthentication ]

    /** Registers this session for the load and save user defaults
     *  notifications of the given distribution context, and makes it
     *  the delegate of that distribution context.
     *  It is called from the _distributionContextInstantiated method.
     */
    protected void registerWithDistributionContext (EODistributionContext distributionContext) {
	NSNotificationCenter notificationCenter = NSNotificationCenter.defaultCenter();
	// As delegate, this session receives the distributionContextShould... callbacks below, which
	// allow or refuse client requests depending on whether a user is logged in.
	distributionContext.setDelegate(this);
	// Passing this distribution context as the object limits both observers to its own defaults
	// notifications, not those posted by other sessions' contexts.
	notificationCenter.addObserver(this,
				       _LoadDefaultsSelector,
				       "EOLoadUserDefaultsNotification",
				       distributionContext);
	notificationCenter.addObserver(this,
				       _SaveDefaultsSelector,
				       "EOSaveUserDefaultsNotification",
				       distributionContext);
    }

    /**
     * This method is selected when a distribution context is instantiated in this application.
     * If this session is the session of that distribution context, the session is
     * registered with it.
     * <P>
     * @param notification notification for instantiating a DC.
     */
    public void _distributionContextInstantiated(NSNotification notification) {
        EODistributionContext distributionContext = (EODistributionContext)notification.object();

	//
	// If this session is the session of the sender of the notification,
	// then register this session with that DC.
        //
	if (distributionContext.session() == this) {

            //
            // Stop observing the instantiation notification and
            // register for notifications on this new distributionContext.
            //
            NSNotificationCenter.defaultCenter().removeObserver(this,
								"EODistributionContextInstantiatedNotification",
								null);

	    // Only the first distribution context of this session gets registered, because the
	    // instantiation observer has just been removed; contexts of other sessions fail the
	    // identity check and are ignored.
	    registerWithDistributionContext(distributionContext);
        }
    }

    /**
     * Answers whether the distribution context may follow the given key path.
     * <P>
     * @param distributionContext originator of this action.
     * @param keyValuePath route of this action.
     * @return true only for the key path "session".
     */
    public boolean distributionContextShouldFollowKeyPath(EODistributionContext distributionContext, String keyValuePath) {
        //
        // Only the key path "session" may be followed.
        //
	return (keyValuePath.equals("session"));
    }

    /**
     * This method defines the access allowed to various methods on this, the authenticationSession.
     * If the user is logged in, then only clearUser (logout) and changePassword
     * are allowed, if the user is not logged in only authenticateUser, the two registration methods
     * (registrationRoles and registrationAdditionalKeys), and registerUser, are allowed.
     *<P>
     * @param distributionContext originator of this action.
     * @param target target object where method invocation is happening.
     * @param method to invoke.
     * @param arguments to method call.
     * @return true if this action should be allowed.
     */
    public boolean distributionContextShouldAllowInvocation(EODistributionContext distributionContext,
							    Object target,
							    NSSelector method,
							    Object[] arguments) {
        // For example, with nobody logged in, a client call to clearUser is refused, while login,
        // registration and the two registration lookups pass; after login only clearUser and
        // changePassword pass.
        String selectorName = method.name();

        // Calls aimed at any object other than this session, or with no selector name, are refused
        // outright.
        if ((target != this) || (selectorName == null)) {
            return false;
        }
        else {
            // The allowed methods depend on whether a user is logged in
            return (user() == null ? selectorName.equals("authenticateUserWithNameAndPassword") || selectorName.equals("registerUserWithRegistrationInfo") || selectorName.equals("registrationRoles") || selectorName.equals("registrationAdditionalKeys") : selectorName.equals("clearUser") || selectorName.equals("changePassword"));
        }
    }

    /**
     * Answers whether the specified class description can be returned across the distribution boundary.
     * <P>
     * @param context originator of this action.
     * @param entityRequested entity requested.
     * @return true if the specified class description can be returned across the distribution boundary.
     */
    public boolean distributionContextShouldAllowAccessToClassDescription(EODistributionContext context, EOClassDescription entityRequested) {
        //
        // Allow classDescriptions to be returned if user is logged in.
        //
	return (user() != null);
    }

    /**
     * Answers whether the specified fetchSpecification can be returned across the distribution boundary.
     * <P>
     * @param context originator of this action.
     * @param fetchSepecification fetch specification requested.
     * @return true if the specified fetchSepecification can be returned across the distribution boundary.
     */
    public boolean distributionContextShouldFetchObjectsWithFetchSpecification(EODistributionContext context, EOFetchSpecification fetchSepecification) {
        //
        // Only allow fetches if user is logged in.
        //
	return (user() != null);
    }

    /**
     * Answers whether the object with the specified EOGlobalID can be returned across the distribution boundary.
     <P>
     * @param context originator of this action.
     * @param globalID globalID of the object to fetch.
     * @param entityRequested class description related to globalID.
     * @return true if the object can be returned across the distribution boundary.
     */
    public boolean distributionContextShouldFetchObjectWithGlobalID(EODistributionContext context, EOGlobalID globalID, EOClassDescription entityRequested) {
        //
        // Only allow fetches if user is logged in.
        //
	return (user() != null);
    }

    /**
     * Answers whether the specified EOEditingContext can have objects saved.
     * Objects can only be saved if a user is logged in.
     * <P>
     * @param context originator of this action.
     * @param editingContext receiver of this action to allow.
     * @return whether the specified EOEditingContext can have objects saved.
     */
    public boolean distributionContextShouldSave(EODistributionContext context, EOEditingContext editingContext) {
        //
        // Only allow saves if user is logged in so we can be sure that the changes
        // originate from an authenticated session.
        //
	return (user() != null);
    }

    //----------------[ Customization methods for user objects ]

    /** Override this method to get authentication working
     *  <P>
     *  e.g. Person, User
     */
    protected abstract String userEntityName();

    /** Override this method to provide a key to get from an
     *  enterprise object to a username-ish String
     */
    protected abstract String userNameKey();

    /** Override this method to provide a key to get from an
     *  enterprise object to a password String, which holds
     *  the salted hash of the password
     */
    protected abstract String userPasswordKey();

    /** Override this method to return the role String of
     *  the given user enterprise object.
     *  <p>
     * The role is available to the D2W rules through the key
     * <code>session.authenticatedUserRole</code>.
     */
    protected abstract String userRole(EOEditingContext editingContext, EOEnterpriseObject object);

    /** Override this method to perform any custom newUser logic and
     *  to return a newly-created and inserted User enterprise object.
     *  <p>
     * The default implementation is:
     * <pre>
     *      { return EOUtilities.createAndInsertInstance(editingContext, userEntityName()); }
     * </pre>
     * The role is null if registrationRoles returns null or an empty array.
     */
    protected EOEnterpriseObject newUserWithRole(EOEditingContext editingContext,
						 String role) {
        // The default inserts a fresh instance of userEntityName() and ignores role;
        // registerUserWithRegistrationInfo then fills in the name, the password hash and the
        // additional values.
        return EOUtilities.createAndInsertInstance(editingContext, userEntityName());
    }

    //----------------[ Customization methods for user defaults ]

    /** Override this method to provide a key for storing the user defaults
     *  on the user defaults enterprise object.
     *  <p>
     * The defaults are stored there as a serialized property list string.
     * <strong> Default value is null </strong>
     */
    protected String userDefaultsKey() {
        // Null turns off server-side user defaults: _loadDefaults and _saveDefaults both return
        // without doing anything.
        return null;
    }

    /** Override this method to return the enterprise object on which
     *  the user defaults of the given user are stored, creating it
     *  if createFlag is true and it doesn't exist yet.
     *  <p>
     * This may simply be the user itself:
     * <pre>
     *           return user ;
     * </pre>
     * <strong> Default value is null </strong>
     */
    protected EOEnterpriseObject userDefaultsObject(EOEditingContext editingContext,
						    EOEnterpriseObject user,
						    boolean createFlag) {
        // A null object also turns defaults off: with a key set, both handlers still skip the read
        // or write.
        return null;
    }

    //----------------[ Private Utilities ]

    private EOEditingContext _userEditingContext() {
        // Kept for the whole life of the session, so objects fetched for one login stay registered
        // here; callers must lock it around every use, as the methods of this class do.
        if (_userEditingContext == null) {
            _userEditingContext = new EOEditingContext();
        }
        return _userEditingContext;
    }

    private void _setUser(EOEnterpriseObject user) {
        // For null, the global ID and role are cleared as well, so isUserAuthenticated and
        // authenticatedUserRole both report logged out.
        _user = user;

        if (user == null) {
            _userGlobalID = null;
            _userRole = null;
        }
        else {
            EOEditingContext editingContext = _userEditingContext();

            editingContext.lock();
            try {
                // Both callers pass objects they fetched from or inserted into this same context,
                // so their global ID can be looked up here.
                _userGlobalID = editingContext.globalIDForObject(user);
                // userRole is called only here, once per login or registration, while the context
                // is locked.
                _userRole = userRole(editingContext, user);
            }
            finally {
                editingContext.unlock();
            }
        }
    }

    /**
     * Returns the string stored for the password: the salt and the PBKDF2
     * hash of the password with that salt, in Base64, separated by '$'.
     * A new random salt is made if salt is null.
     */
    private static String _passwordHash(String password, byte[] salt) {
        // A null salt means a new password is being stored, so 16 random bytes are drawn; for
        // verification the stored salt is passed in, so the same salt reproduces the same hash.
        if (salt == null) {
            salt = new byte[16];
            new SecureRandom().nextBytes(salt);
        }
        try {
            // PBKDF2 with HMAC-SHA256, 600000 iterations and a derived key of 256 bits, that is 32
            // bytes.
            byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(new PBEKeySpec(password.toCharArray(), salt, 600000, 256)).getEncoded();

            // Example layout: 16 salt bytes encode to 24 Base64 characters and 32 hash bytes to
            // 44, giving a stored value of 69 characters. Base64 never contains '$', so the first
            // '$' always splits the salt from the hash.
            return Base64.getEncoder().encodeToString(salt) + "$" + Base64.getEncoder().encodeToString(hash);
        }
        catch (GeneralSecurityException e) {
            // An unavailable algorithm or a rejected key spec becomes an unchecked exception;
            // registration and password change catch it and report failure, while during login it
            // propagates to the caller.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Answers whether the password is the one whose hash is stored.
     */
    private static boolean _passwordMatches(String password, String storedPassword) {
        // A null stored value, or one without a '$', never matches any password.
        int separator = (storedPassword == null) ? -1 : storedPassword.indexOf('$');

        if (separator < 0) {
            return false;
        }
        // The salt is recovered from the stored value and the candidate password is hashed again
        // with it; invalid Base64 in the salt part makes the decoder throw
        // IllegalArgumentException.
        byte[] salt = Base64.getDecoder().decode(storedPassword.substring(0, separator));

        // The whole rebuilt string, salt included, is compared with MessageDigest.isEqual, whose
        // running time does not depend on where the bytes first differ.
        return MessageDigest.isEqual(storedPassword.getBytes(), _passwordHash(password, salt).getBytes());
    }

    //----------------[ API: user, userGlobalID, authenticatedUserRole ]----------------

    /**
     * Answers the receiver's user.
     * <P>
     * @return the receiver's user.
     */
    public EOEnterpriseObject user() {
        return _user;
    }

    /**
     *Answers the userGlobalID
     * <P>
     * @return the userGlobalID
     * @see EOGlobalID
     */
    public EOGlobalID userGlobalID() {
        return _userGlobalID;
    }

    /**
     * Answers authenticated user role, which is dependent on userRole method
     * <P>
     * @return authenticated user role
     */
    public String authenticatedUserRole() {
        // Null when logged out, and also when userRole returned null for the current user.
        return _userRole;
    }

    /**
     * Answers true if the user has been authenticated or false otherwise
     * <P>
     * @return if the user has been authenticated
     */
    public boolean isUserAuthenticated() {
        // This is the same test the delegate callbacks use; D2W rules read it through
        // IsUserAuthenticatedKey.
        return (user() != null);
    }

    //----------------[ User defaults notifications ]

    /**
     * Implemented to observe the "EOLoadUserDefaultsNotification"
     * of the distribution context.
     * <P>
     * @param notification load user defaults notification
     */
    public void _loadDefaults(NSNotification notification) {
        EOEnterpriseObject user = user();
        String key = userDefaultsKey();

        // Nothing is loaded while logged out or while userDefaultsKey returns null.
        if (user != null && key != null) {
            // The notification carries a mutable dictionary under "defaults"; stored entries are
            // merged into it, replacing any entries with the same keys.
            NSMutableDictionary defaults = (NSMutableDictionary)(notification.userInfo().objectForKey("defaults"));
            EOEditingContext editingContext = _userEditingContext();

            editingContext.lock();
            try {
                // With createFlag false, loading never creates the defaults object; a user without
                // one simply gets nothing merged.
                EOEnterpriseObject object = userDefaultsObject(editingContext, user, false);

                if (object != null) {
                    String serializedDefaults = (String)object.valueForKeyPath(key);

                    if (serializedDefaults != null) {
                        // The stored value is a property-list string; if it parses to null,
                        // nothing is merged.
                        NSDictionary partialDefaults = (NSDictionary)NSPropertyListSerialization.propertyListFromString(serializedDefaults);

                        if (partialDefaults != null) {
                            defaults.addEntriesFromDictionary(partialDefaults);
                        }
                    }
                }
            }
            finally {
                editingContext.unlock();
            }
        }
    }

    /**
     * Implemented to observe the "EOSaveUserDefaultsNotification"
     * of the distribution context.
     * <P>
     * @param notification save user defaults notification
     */
    public void _saveDefaults(NSNotification notification) {
        EOEnterpriseObject user = user();
        String key = userDefaultsKey();

        // As when loading, nothing is saved while logged out or while no defaults key is defined.
        if (user != null && key != null) {
            NSDictionary defaults = (NSDictionary)notification.userInfo().objectForKey("defaults");
            EOEditingContext editingContext = _userEditingContext();

            editingContext.lock();
            try {
                // With createFlag true, the first save may insert the defaults object, which
                // saveChanges below then persists.
                EOEnterpriseObject object = userDefaultsObject(editingContext, user, true);

                if (object != null) {
                    // The whole defaults dictionary replaces the stored string; it is not merged
                    // with the previous value.
                    String serializedDefaults = NSPropertyListSerialization.stringFromPropertyList(defaults);

                    object.takeValueForKeyPath(serializedDefaults, key);
                    try {
                        editingContext.saveChanges();
                    }
                    catch (Throwable t) {
                        // A failed save is logged and reverted so that the shared context holds no
                        // half-applied change; the failure is not rethrown to the notification
                        // sender.
                        NSLog.debug.appendln("Error while saving user defaults:");
                        NSLog.debug.appendln(t);
                        editingContext.revert();
                    }
                }
            }
            finally {
                editingContext.unlock();
            }
        }
    }


    //-------[ Private: _userObjectsWithName ]-------

    /**
     * Returns user enterprise objects with matching user name
     * <P>
     * @param editingContext editing context for fetching
     * @param userName identifier for user
     * @return user enterprise objects with matching user name
     */
    private NSArray _userObjectsWithName(EOEditingContext editingContext, String userName) {
        // Exact-match qualifier on the subclass's name key; the two true arguments ask for
        // distinct results and a deep fetch that includes subentities.
        EOQualifier qualifier = new EOKeyValueQualifier(userNameKey(),
                                                        EOQualifier.QualifierOperatorEqual,
                                                        userName);
        EOFetchSpecification fetchSpec = new EOFetchSpecification(userEntityName(), qualifier, null,
                                                                  true, true, null);

        return editingContext.objectsWithFetchSpecification(fetchSpec);
    }

    //----------------[ Authenticating User ]----------------

    /**
     * This method authenticates User in terms of name and password
     * returning AuthenticationInfo indicating result.
     * <P>
     * @param name of user to authenticate
     * @param password password of user to authenticate
     */
    public AuthenticationInfo authenticateUserWithNameAndPassword(String name, String password) {
        //
        // (name and password should be non-null)
        //
	if ((name == null) || (name.length() == 0) || (password == null)) {
            // An empty name or a null password fails without fetching anything; an empty but
            // non-null password still goes through the hash check.
            return new AuthenticationInfo("Wrong name or password", null, false);
        }
        else {
            //
	    // Fetch all User objects with userNameKey == name, making
            // sure that there's only one of them
            //
	    EOEditingContext editingContext = _userEditingContext();

            editingContext.lock();
            try {
                NSArray users = _userObjectsWithName(editingContext, name);

                // No match and a wrong password both fall through to the same failure message, so
                // the caller cannot tell which of the two was wrong.
                switch (users.count()) {
                      case (0) :
			//
			// Nobody by that name
			//
			break;
                      case (1) :
			//
			// It's a user -- check its password
			//
			{
			    EOEnterpriseObject user = (EOEnterpriseObject)users.objectAtIndex(0);

			    // Example: for a stored value "<salt>$<hash>", the salt is reused to hash the
			    // supplied password, and only an identical result logs the user in.
			    if (_passwordMatches(password, (String)user.valueForKey(userPasswordKey()))) {
				// Login state changes only after a successful match; a failed attempt leaves any
				// earlier user in place.
				_setUser(user);
				return new AuthenticationInfo(null, this.userGlobalID(), true);
			    }
			}
			break;
                      // Two or more users with this name throw instead of choosing one; the
                      // finally block still unlocks the context.
                      default :
			//
			// More than one user with same name
			//
			throw new IllegalStateException("There should be only one user named " + name);
                }
                //
                // Username or Password wrong
                //
                return new AuthenticationInfo("Wrong name or password", null, false);
            }
            finally {
                editingContext.unlock();
            }
        }
    }

    //----------------[ Registering User ]----------------

    /**
     * This method registers user information. It uses
     * the registrationRoles() method to validate the role information.
     * <P>
     * @param registrationInfo for new user.
     */
    public AuthenticationInfo registerUserWithRegistrationInfo(RegistrationInfo registrationInfo) {
	// A null registrationInfo throws NullPointerException here, before any check.
	String name = registrationInfo.name();
        String password = registrationInfo.password();

        // Unlike login, registration rejects an empty password.
        if ((name != null) && (password != null) && (name.length() != 0) && (password.length() != 0)) {
            String role;
            NSArray roles;

            //
            // If there are registration roles, the submitted role must be one of them.
            // Otherwise the role is null.
            //
            role = null;
            // Roles are validated before the context is locked or any object is inserted.
            roles = registrationRoles();
            if ((roles != null) && (roles.count() > 0)) {
                //
                // Don't trust the submitted role
                //
		role = registrationInfo.role();
                // The submitted role must be one of the listed roles; for example, with roles
                // ["admin", "guest"], the role "root" gets the illegal-role reply.
                if (roles.indexOfObject(role) == -1) {
                    return new AuthenticationInfo("An illegal role was specified", null, false);
                }
            }

	    EOEditingContext editingContext = _userEditingContext();

            editingContext.lock();
            try {
                // Names must be unique: any existing match ends registration before anything is
                // inserted.
                NSArray existingUsers = _userObjectsWithName(editingContext, name);

                if (existingUsers.count() > 0) {
                    return new AuthenticationInfo("Sorry, that name is already taken", null, false);
                }
                else {
                    // The role passed here is null whenever registrationRoles returns null or an
                    // empty array.
                    EOEnterpriseObject user = newUserWithRole(editingContext, role);

                    user.takeValueForKeyPath(name, userNameKey());
                    // Only the salted hash is stored, with a new random salt for each user.
                    user.takeValueForKeyPath(_passwordHash(password, null), userPasswordKey());
                    // Client-supplied extras are filtered through registrationAdditionalKeys
                    // before they are set on the new user.
                    user.takeValuesFromDictionary(_registrationAdditionalValues(registrationInfo.additionalKeyValuePairs()));
                    editingContext.saveChanges();
                    // The new user is logged in only after saveChanges succeeds; if saving throws,
                    // the catch reverts and the session's user stays as it was.
                    _setUser(user);
                    return new AuthenticationInfo("Registration complete", this.userGlobalID(), true);
                }
            }
            catch (Throwable t) {
                NSLog.debug.appendln("Error while registering user:");
                NSLog.debug.appendln(t);
                // revert discards the inserted user and its values from the shared context, so a
                // later save cannot persist them.
                editingContext.revert();
                return new AuthenticationInfo("Error while registering password", null, false);
            }
            finally {
                editingContext.unlock();
            }
        }
        else {
            return new AuthenticationInfo("Either the name or the password is not specified", null, false);
        }
    }

    /**
     * Returns the submitted values for the keys named by registrationAdditionalKeys().
     */
    private NSDictionary _registrationAdditionalValues(NSDictionary keyValuePairs) {
        NSMutableDictionary values = new NSMutableDictionary();
        // Only keys named by registrationAdditionalKeys are copied. Example: keys [firstName] with
        // submitted pairs {firstName: A, role: x} give {firstName: A}.
        NSArray keys = registrationAdditionalKeys();

        // With no submitted pairs or no keys, the result is empty and takeValuesFromDictionary
        // then sets nothing.
        if ((keyValuePairs != null) && (keys != null)) {
            for (int i = 0; i < keys.count(); i++) {
                Object key = keys.objectAtIndex(i);
                Object value = keyValuePairs.objectForKey(key);

                // Keys without a submitted value are left out rather than set to null.
                if (value != null) {
                    values.setObjectForKey(value, key);
                }
            }
        }
        return values;
    }

    //----------------[ Logout User ]----------------

    /**
     * This method nils out the user.
     */
    public void clearUser() {
        // Logging out clears the user, its global ID and its role; the shared editing context and
        // the objects already in it are kept.
        _setUser(null);
    }

    //----------------[ Change Password ]----------------

    /**
     * This method changes the authenticated user's password to a given new password.
     * <P>
     * @param oldPassword
     * @param newPassword
     */
    public AuthenticationInfo changePassword(String oldPassword, String newPassword) {
        EOEnterpriseObject user = user();

        if (user == null) {
	    return new AuthenticationInfo("No user is authenticated", null, false);
        }
        else {
            // Both passwords must be non-empty; the new one is not compared with the old one.
            if ((oldPassword != null) && (newPassword != null) && (oldPassword.length() != 0) && (newPassword.length() != 0)) {
                String userPasswordKey = userPasswordKey();
                EOEditingContext editingContext = _userEditingContext();

                editingContext.lock();
                try {
                    // The stored value is read from the session's user object, which lives in the
                    // shared context locked just above.
                    String userPassword = (String)(user.valueForKeyPath(userPasswordKey));

                    if ((userPassword == null) || (!(_passwordMatches(oldPassword, userPassword)))) {
			//
			// Old password is wrong (don't need to revert)
			//
			return new AuthenticationInfo("Password incorrect", this.userGlobalID(), false);
                    }
                    else {
                        //
                        // The old password was correct, so the password can be changed.
                        //
			user.takeValueForKeyPath(_passwordHash(newPassword, null), userPasswordKey);
                        // Persists the new hash set just above, which carries a fresh salt; if
                        // saving fails, the catch reverts it so the object keeps the old hash.
                        editingContext.saveChanges();
                        return new AuthenticationInfo("Password updated", this.userGlobalID(), true);
                    }
                }
                catch (Throwable t) {
                    // Failures are logged and reverted, and the user stays logged in.
                    NSLog.debug.appendln("Error while updating password for user " + user + ":");
                    NSLog.debug.appendln(t);
                    editingContext.revert();
                    return new AuthenticationInfo("Error while updating password", this.userGlobalID(), false);
                }
                finally {
                    editingContext.unlock();
                }
            }
            else {
		return new AuthenticationInfo("Either the old or new password is not specified", this.userGlobalID(), false);
            }
        }
    }

    //----------------[ Customization methods for registration roles ]

    /**
     * Override this method to return the set of roles that users
     * may assign themselves when they register.
     * <p>
     * If null or an empty array is returned, new users get a null role.
     * Otherwise the role submitted on registration must be contained
     * in the returned array.
     */
    public abstract NSArray registrationRoles();

    /**
     * Override this method if you want to be able to collect
     * additional, user-enterable keys to store with the new
     * user upon registration.
     * <p>
     * Typically something like:
     * <pre>
     *  {
     *      return new NSArray(new Object[] {"firstName", "lastName"});
     *  }
     * </pre>
     * Don't include the user name and password keys --
     * those are handled separately.
     * <strong> Default value is null </strong>
     */
    public NSArray registrationAdditionalKeys() {
        // Null means no additional values are stored; _registrationAdditionalValues then returns
        // an empty dictionary.
        return null;
    }
}
