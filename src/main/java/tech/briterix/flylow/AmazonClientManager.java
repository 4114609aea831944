package tech.briterix.flylow;

import android.content.Context;
import android.util.Log;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AnonymousAWSCredentials;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.cognito.CognitoSyncManager;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.cognitoidentity.AmazonCognitoIdentityClient;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;

import java.util.Arrays;
import java.util.List;

import tech.briterix.Config;

/**
 * Holds the app's Amazon clients. DynamoDB and Cognito Sync share one Cognito credentials
 * provider, whose identity comes from the Cognito Identity service at Config.getCognitoUrl().
 */
public class AmazonClientManager {

    private static final String TAG = "AmazonClientManager";

    private static final String ACCOUNT_ID = "000000000000";
    private static final String IDENTITY_POOL_ID = "us-east-1:00000000-0000-0000-0000-000000000000";

    /**
     * Error codes that mean the cached credentials were refused.
     */
    private static final List<String> AUTH_ERRORS = Arrays.asList("IncompleteSignature",
            "InvalidClientTokenId", "MissingAuthenticationToken", "AccessDeniedException",
            "ExpiredTokenException", "UnrecognizedClientException", "InvalidSignatureException",
            "NotAuthorizedException");

    private CognitoCachingCredentialsProvider credentialsProvider;
    private AmazonDynamoDBClient ddbClient;
    private CognitoSyncManager syncClient;

    public AmazonClientManager(Context context) {

        AmazonCognitoIdentityClient identityClient = new AmazonCognitoIdentityClient(
                new AnonymousAWSCredentials(), new ClientConfiguration());
        identityClient.setEndpoint(Config.getCognitoUrl());

        credentialsProvider = new CognitoCachingCredentialsProvider(context, ACCOUNT_ID,
                IDENTITY_POOL_ID, null, null, identityClient, null);

        ddbClient = new AmazonDynamoDBClient(credentialsProvider);
        ddbClient.setEndpoint(Config.getDynamoDbUrl());

        syncClient = new CognitoSyncManager(context, Regions.US_EAST_1, credentialsProvider);
    }

    public AmazonDynamoDBClient ddb() {
        return ddbClient;
    }

    public CognitoSyncManager sync() {
        return syncClient;
    }

    /**
     * Asks the identity service on first use, so call it off the main thread.
     */
    public String getIdentityId() {
        return credentialsProvider.getIdentityId();
    }

    /**
     * Clears the cached credentials when the error says they were refused, so the next call gets
     * new ones. Returns whether it did.
     */
    public boolean wipeCredentialsOnAuthError(AmazonServiceException ex) {
        Log.e(TAG, "Error, wipeCredentialsOnAuthError called: " + ex);
        if (AUTH_ERRORS.contains(ex.getErrorCode())) {
            credentialsProvider.clearCredentials();
            return true;
        }
        return false;
    }
}
