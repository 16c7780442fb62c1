/*
 * Reads cookies whose values are encoded CryptoMessages and returns their payload maps. Both
 * lookups share decode: one reads a request's cookie, the other a cookie about to be set. A value
 * set on a response can therefore be read back before the client returns it.
 */
package oracle.dbtools.http.cookies.crypto;

import jakarta.inject.Inject;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.auth.crypto.CryptoMessage;
import oracle.dbtools.auth.crypto.CryptoMessages;
import oracle.dbtools.common.util.MultiAssociativeArray;
import oracle.dbtools.http.cookies.HttpCookies;
import oracle.dbtools.http.cookies.HttpResponseCookie;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Reads the values of cookies whose value is a {@link CryptoMessage}.
 */
@Provides
public class CryptoCookies {
    private final CryptoMessages crypto;
    private final HttpCookies cookies;

    @Inject
    CryptoCookies(CryptoMessages crypto, HttpCookies cookies) {
        this.crypto = crypto;
        this.cookies = cookies;
    }

    /**
     * The values of the request's cookie of the given name; null when it is absent or not a
     * message of this program.
     */
    public MultiAssociativeArray<String, String> get(HttpServletRequest request, String name) {
        return decode(cookies.value(request, name));
    }

    /**
     * The values of a cookie being set.
     */
    public MultiAssociativeArray<String, String> get(HttpResponseCookie cookie) {
        return decode(cookie.value());
    }

    private MultiAssociativeArray<String, String> decode(String value) {
        // A null value never reaches crypto.decode, and a null decode result also yields null.
        // Callers get the same answer for an absent cookie and an unreadable one.
        CryptoMessage message = value == null ? null : crypto.decode(value);
        return message == null ? null : message.payload();
    }
}
