package oracle.dbtools.oauth;

import java.util.Arrays;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;

import oracle.dbtools.auth.AuthenticationResult;
import oracle.dbtools.auth.Authenticator;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * TEST FIXTURE, in test sources only: the program holds no store of users, so the tests' resource
 * owners are these users, {@value #USER}, and {@value #ROLE_HOLDER} with the role {@value #ROLE},
 * each with the password {@value #PASSWORD}, given as Basic credentials or as a password grant's
 * username and password. Every test JVM finds it; for any other credentials it answers unknown, as
 * if it were not there.
 */
@Provides
public class TestUserAuthenticator implements Authenticator {
    public static final String USER = "test-user";
    public static final String ROLE_HOLDER = "test-manager";
    public static final String ROLE = "test-role";
    public static final String PASSWORD = "test-password";

    @Override
    public AuthenticationResult authenticate(CallbackHandler handler) {
        NameCallback name = new NameCallback("username");
        PasswordCallback password = new PasswordCallback("password", false);
        try {
            handler.handle(new Callback[] {name, password});
        } catch (Exception e) {
            return AuthenticationResult.unknown();
        }
        boolean valid = (USER.equals(name.getName()) || ROLE_HOLDER.equals(name.getName())) && password.getPassword() != null
                && Arrays.equals(PASSWORD.toCharArray(), password.getPassword());
        if (!valid) {
            return AuthenticationResult.unknown();
        }
        AuthenticationResult.Builder result = AuthenticationResult.valid(name.getName());
        return ROLE_HOLDER.equals(name.getName()) ? result.add(ROLE).build() : result.build();
    }
}
