/*
 * Exposes create-session, connect, disconnect and find-connected-games requests for linking games.
 * Each public method builds a new ConnectApi through buildApiClient, calls the matching endpoint
 * and passes the resulting call to b, along with an ApiCallback that wraps the caller's callback.
 * The client is rebuilt on every call, so the base URL is read from Environment at that moment. A
 * setEndpoint change therefore applies to the next request.
 */
package com.garnevo.skewer.connect;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.garnevo.skewer.account.XflagAuthHeaderInterceptor;
import com.garnevo.skewer.json.XflagGson;
import com.garnevo.skewer.net.Environment;
import com.garnevo.skewer.net.HttpClientProvider;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;

/**
 * Allows games to request/establish connections with other games.
 */
@Keep
public class Connect {
    /**
     * Derives a client from the shared OkHttp client with newBuilder, so the shared instance
     * itself gains no interceptors. The logging interceptor is added after the auth interceptor,
     * so it sees the request as that interceptor left it. Level BODY logs headers and bodies.
     */
    private ConnectApi buildApiClient() {
        final OkHttpClient sharedOkHttpClient = HttpClientProvider.getSharedHttpClient();
        final HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
        loggingInterceptor.level(HttpLoggingInterceptor.Level.BODY);
        OkHttpClient okClient = sharedOkHttpClient.newBuilder()
                .addInterceptor(new XflagAuthHeaderInterceptor())
                .addInterceptor(loggingInterceptor).build();
        final Retrofit restAdapter = new Retrofit.Builder()
                .client(okClient)
                .baseUrl(Environment.getApiEndpoint())
                .addConverterFactory(XflagGson.getConverterFactory())
                .build();
        return restAdapter.create(ConnectApi.class);
    }

    /**
     * Create a connect session.
     *
     * @param callback callback
     *
     * @see CreateSessionCallback
     */
    public void createSession(@NonNull String gameId, @NonNull CreateSessionCallback callback) {
        buildApiClient().createSession(gameId).b(new ApiCallback(callback));
    }

    /**
     * Request a connection to another game.
     *
     * @param callback callback
     *
     * @see ConnectCallback
     */
    public void connect(@NonNull String sessionId, boolean reverse, @NonNull ConnectCallback callback) {
        buildApiClient().connect(sessionId, reverse).b(new ApiCallback(callback));
    }

    /**
     * Disconnect your game from another game
     *
     * @param callback callback
     *
     * @see DisconnectCallback
     */
    public void disconnect(@NonNull String connectionId, @NonNull DisconnectCallback callback) {
        buildApiClient().disconnect(connectionId).b(new ApiCallback(callback));
    }

    /**
     * Enumerate all games connected to your game
     *
     * @param callback callback
     */
    public void findConnectedGames(@NonNull FindConnectedGamesCallback callback) {
        buildApiClient().findConnectedGames().b(new ApiCallback(callback));
    }
}
