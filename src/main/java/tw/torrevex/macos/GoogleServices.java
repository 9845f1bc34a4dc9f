/*
 * Signs a user in to Google with the installed-app OAuth flow, then uses the credential to fetch
 * the profile and the display names of the user's contacts. Both public entry points first rebuild
 * the shared static HTTP transport and the file-backed token store, and only then call authorize,
 * which reads those statics. Tokens are kept in the application support directory under the
 * StoredCredential file, which clearCredential deletes. When the googleApiRootUrl setting is
 * present, the two atApiRoot overloads send both the sign-in endpoints and the service calls to
 * that root.
 */
package tw.torrevex.macos;

import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.auth.oauth2.TokenResponseException;
import com.google.api.client.extensions.java6.auth.oauth2.AuthorizationCodeInstalledApp;
import com.google.api.client.extensions.jetty.auth.oauth2.LocalServerReceiver;
import com.google.api.client.googleapis.auth.oauth2.GoogleAuthorizationCodeFlow;
import com.google.api.client.googleapis.auth.oauth2.GoogleClientSecrets;
import com.google.api.client.googleapis.services.AbstractGoogleClient;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.util.store.FileDataStoreFactory;
import com.google.api.services.oauth2.Oauth2;
import com.google.api.services.oauth2.model.Userinfo;
import com.google.api.services.people.v1.PeopleService;
import com.google.api.services.people.v1.model.ListConnectionsResponse;
import com.google.api.services.people.v1.model.Name;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class GoogleServices {
    /** Global instance of the JSON factory. */
    private static final JsonFactory jsonFactory = com.google.api.client.googleapis.util.Utils.getDefaultJsonFactory();
    /**
     * Replaced by each public entry point before authorize or any builder reads it, so it stays
     * null until one of them has run.
     */
    private static com.google.api.client.http.javanet.NetHttpTransport httpTransport;

    /**
     * Reopened on every sign-in so the flow reads the token file as it is at that moment.
     */
    private static FileDataStoreFactory dataStore;
    /**
     * Built after authorize. fetchUserInfo depends on it, so it must be set before that call.
     */
    private static Oauth2 userInfoService;
    /**
     * The sign-in asks for three permissions: the basic profile, the email address and read-only
     * access to contacts.
     */
    private static final List<String> scopes = Arrays.asList(
            "https://www.googleapis.com/auth/userinfo.profile",
            "https://www.googleapis.com/auth/userinfo.email",
            "https://www.googleapis.com/auth/contacts.readonly");

    // -----------------------------------------------------------------------------------------------------------------
    private static Credential authorize() throws IOException {
        FileLogger.INSTANCE.info("GoogleServices", "authorize 1");

        // If the client_secrets.json resource is missing, getResourceAsStream returns null and
        // building the reader throws NullPointerException. The log lines below report only whether
        // each part is present, hide the secret, and print the client id.
        GoogleClientSecrets clientSecrets = GoogleClientSecrets.load(jsonFactory, new InputStreamReader(SettingsApp.class.getResourceAsStream("/client_secrets.json")));
        FileLogger.INSTANCE.info("GoogleServices", "authorize 2, clientSecrets=" + (clientSecrets != null ? "[set]" : "null"));
        FileLogger.INSTANCE.info("GoogleServices", "clientSecrets.getInstalled()=" + (clientSecrets.getInstalled() != null ? "[set]" : "null"));
        FileLogger.INSTANCE.info("GoogleServices", "clientSecrets.getWeb()=" + (clientSecrets.getWeb() != null ? "[set]" : "null"));
        FileLogger.INSTANCE.info("GoogleServices", "clientSecrets.getDetails()=" + (clientSecrets.getDetails() != null ? "[set]" : "null"));
        FileLogger.INSTANCE.info("GoogleServices", "clientSecrets.getDetails().getClientId()=" + clientSecrets.getDetails().getClientId());
        FileLogger.INSTANCE.info("GoogleServices", "clientSecrets.getDetails().getClientSecret()=" + (clientSecrets.getDetails().getClientSecret() != null ? "[hidden]" : "null"));

        // Client details that still begin with the "Enter" placeholder text end the whole process
        // with status 1, before any sign-in starts.
        if (clientSecrets.getDetails().getClientId().startsWith("Enter")
                || clientSecrets.getDetails().getClientSecret().startsWith("Enter ")) {
            System.exit(1);
        }

        FileLogger.INSTANCE.info("GoogleServices", "Before build GoogleAuthorizationCodeFlow");
        // The flow saves and reloads tokens through dataStore. A stored credential is therefore
        // returned without a browser step while it still has a refresh token or time left.
        GoogleAuthorizationCodeFlow flow = atApiRoot(new GoogleAuthorizationCodeFlow.Builder(httpTransport, jsonFactory, clientSecrets, scopes)).setDataStoreFactory(dataStore).build();
        FileLogger.INSTANCE.info("GoogleServices", "After build GoogleAuthorizationCodeFlow");
        // Starts a local receiver that catches the browser's redirect. Tokens are stored under the
        // fixed user id "user", so each data store holds only one account.
        return new AuthorizationCodeInstalledApp(flow, new LocalServerReceiver()).authorize("user");
    }

    /** With the googleApiRootUrl setting, the sign-in's authorization and token addresses are under that root. */
    private static GoogleAuthorizationCodeFlow.Builder atApiRoot(GoogleAuthorizationCodeFlow.Builder builder) {
        // The root is joined to the paths by plain concatenation, so it must end with '/'. For
        // example, a root ending "/api/" gives "/api/o/oauth2/auth" and "/api/token". A null root
        // leaves the library's own endpoints in place.
        String root = TorrevexService.getInstance().getGoogleApiRootUrl();
        if (root != null) {
            builder.setAuthorizationServerEncodedUrl(root + "o/oauth2/auth").setTokenServerUrl(new GenericUrl(root + "token"));
        }
        return builder;
    }

    /** With the googleApiRootUrl setting, the service is called under that root. */
    private static <T extends AbstractGoogleClient.Builder> T atApiRoot(T builder) {
        // A null root keeps the client's default. Otherwise the setting is passed to setRootUrl
        // unchanged.
        String root = TorrevexService.getInstance().getGoogleApiRootUrl();
        if (root != null) {
            builder.setRootUrl(root);
        }
        return builder;
    }

    private static Userinfo fetchUserInfo() throws IOException {
        // Throws NullPointerException unless a public method has already built userInfoService.
        Oauth2.Userinfo userinfoRequest = userInfoService.userinfo();
        return userinfoRequest.get().execute();
    }

    public static void clearCredential() {
        File credentialFile = new File(TorrevexService.getInstance().getApplicationSupportDirectory(), "StoredCredential");
        // The result of delete is not checked, so a missing file and a failed delete look the same
        // to the caller.
        credentialFile.delete();
    }

    public static Userinfo loginAndGetUserInfo() throws IOException, java.security.GeneralSecurityException {
        try {
            FileLogger.INSTANCE.warn("GoogleServices", "Enter loginGoogleAndGetUserInfo");

            // The transport and token store are recreated on every call, so this method does not
            // depend on an earlier getContactNames call.
            File authStore = new File(TorrevexService.getInstance().getApplicationSupportDirectory());
            httpTransport = com.google.api.client.googleapis.javanet.GoogleNetHttpTransport.newTrustedTransport();
            dataStore = new FileDataStoreFactory(authStore);

            FileLogger.INSTANCE.warn("GoogleServices", "Before authorize");
            Credential credential = authorize();
            FileLogger.INSTANCE.warn("GoogleServices", "After authorize");

            userInfoService = atApiRoot(new Oauth2.Builder(httpTransport, jsonFactory, credential)).setApplicationName("").build();

            // A revoked or expired refresh token first shows up here, as a TokenResponseException
            // thrown by the first request.
            try {
                return fetchUserInfo();
            } catch (TokenResponseException tokenEx) {
                String error = (tokenEx.getDetails() != null) ? tokenEx.getDetails().getError()
                                                              : null;
                // Only invalid_grant leads to a single fresh sign-in and one retry. Any other
                // token error, or a failure of the retry itself, propagates.
                if ("invalid_grant".equals(error)) {
                    FileLogger.warnLog("GoogleServices", "invalid_grant detected — clearing stale StoredCredential and re-authorizing");
                    clearCredential();
                    // FileDataStoreFactory keeps what it read in memory. It is rebuilt after the
                    // file is deleted so that authorize does not get back the rejected credential.
                    dataStore = new FileDataStoreFactory(authStore);
                    credential = authorize();
                    userInfoService = atApiRoot(new Oauth2.Builder(httpTransport, jsonFactory, credential)).setApplicationName("").build();
                    return fetchUserInfo();
                }

                throw tokenEx;
            }
        } catch (Exception e) {
            FileLogger.errorLog("GoogleServices", e.getMessage());
            throw e;
        }
    }

    // -----------------------------------------------------------------------------------------------------------------
    public static Set<String> getContactNames() throws IOException, java.security.GeneralSecurityException {
        // Names are collected in a set, so two contacts with the same display name produce one
        // entry.
        Set<String> results = new HashSet<>();

        File authStore = new File(TorrevexService.getInstance().getApplicationSupportDirectory());
        httpTransport = com.google.api.client.googleapis.javanet.GoogleNetHttpTransport.newTrustedTransport();
        dataStore = new FileDataStoreFactory(authStore);

        Credential credential = authorize();
        // Rebuilt here too, so a later fetchUserInfo uses this credential.
        userInfoService = atApiRoot(new Oauth2.Builder(httpTransport, jsonFactory, credential)).setApplicationName("").build();

        PeopleService peopleService
                = atApiRoot(new PeopleService.Builder(httpTransport, jsonFactory, credential)).setApplicationName("").build();

        PeopleService.People peopleRequests = peopleService.people();
        // Only person.names is requested, so connections come back with their names and nothing
        // else.
        PeopleService.People.Connections.List request = peopleRequests.connections()
                .list("people/me")
                .setRequestMaskIncludeField("person.names");

        String nextPageToken = null;
        ListConnectionsResponse response;
        do {
            // The first pass sends no page token. Each later pass asks for the page after the one
            // just read.
            if (nextPageToken != null && nextPageToken.length() > 0) {
               request.setPageToken(nextPageToken);
            }

            // Asks for up to 500 contacts per request. For example, 1200 contacts take three
            // requests returning 500, 500 and 200.
            response = request.setPageSize(500).execute();
            // a page without contacts carries no connection list
            if (response.getConnections() != null) {
                response.getConnections().forEach(person -> {
                    List<Name> names = person.getNames();
                    if (names != null) {
                        for (Name name : names) {
                            results.add(name.getDisplayName());
                        }
                    }
                });
            }
        } while ((nextPageToken = response.getNextPageToken()) != null && nextPageToken.length() > 0);

        return results;
    }
}
