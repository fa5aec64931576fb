/*
 * Boots a minimal Spring host that has only auto-configuration, the way an application pulls in
 * the SDK, and checks the TokenStorage beans it gets against a local token server. Each test first
 * calls host(), which starts the server on a free port and binds the SDK properties to it. The
 * server fields it shares are stopped after each test. The tests cover two configured clients,
 * caching, early replacement, rejected credentials and init.
 */
package tech.evronor.sdk.openapi.token;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.io.IOException;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.context.annotation.Configuration;

import tech.evronor.sdk.openapi.config.TokenStorageConfigurationProperties;
import tokenserver.TokenServer;

/** Runs the SDK as a host application loads it, against the token endpoint stand-in. */
class TokenStorageTest {
    /** A host application: the SDK comes in only through its auto-configuration registration. */
    @Configuration
    @EnableAutoConfiguration
    static class Host {}

    /**
     * host() sets server in every test, but billingServer is set only in the two-client test. That
     * is why stop() checks billingServer for null: by default JUnit makes a fresh instance per
     * test.
     */
    private HttpServer server;
    private HttpServer billingServer;

    @AfterEach
    void stop() {
        server.stop(0);
        if (billingServer != null) {
            billingServer.stop(0);
        }
    }

    private ApplicationContextRunner host(int expiresIn, String clientSecret) throws IOException {
        // The server knows only client app with secret s3cret, so any other clientSecret gets a
        // 401 from it.
        server = TokenServer.start(0, expiresIn, "app:s3cret");
        return new ApplicationContextRunner()
                .withUserConfiguration(Host.class)
                .withPropertyValues(
                        "etp.openapi.token.token-url=" + url(server),
                        "etp.openapi.token.client-id=app",
                        "etp.openapi.token.client-secret=" + clientSecret);
    }

    private static String url(HttpServer server) {
        // Any path works here, because the server's single handler is mounted at the root.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/oauth/token";
    }

    @Test
    void defaultAndNamedBeansGetTokensWithTheirOwnCredentials() throws IOException {
        // the billing client is known only to its own endpoint, so any mix-up of entries fails
        billingServer = TokenServer.start(0, 3600, "billing:b1ll");
        // The default client is bound from etp.openapi.token.* and the billing one from
        // configs.billing.*. The test expects a bean named billingTokenStorage for the billing
        // client.
        host(3600, "s3cret")
                .withPropertyValues(
                        "etp.openapi.token.configs.billing.token-url=" + url(billingServer),
                        "etp.openapi.token.configs.billing.client-id=billing",
                        "etp.openapi.token.configs.billing.client-secret=b1ll")
                .run(ctx -> {
                    // the properties bean is named after the prefix: "etp.openapi.token", one dot
                    assertThat(ctx).hasBean("etp.openapi.token-" + TokenStorageConfigurationProperties.class.getName());
                    assertThat(ctx.getBean("tokenStorage", TokenStorage.class).getToken()).isNotBlank();
                    assertThat(ctx.getBean("billingTokenStorage", TokenStorage.class).getToken()).isNotBlank();
                });
    }

    @Test
    void tokenIsCachedUntilNearExpiry() throws IOException {
        host(3600, "s3cret").run(ctx -> {
            TokenStorage storage = ctx.getBean(TokenStorage.class);
            assertThat(storage.getToken()).isEqualTo(storage.getToken());
        });
    }

    @Test
    void tokenExpiringWithinFiveSecondsIsReplaced() throws IOException {
        host(5, "s3cret").run(ctx -> {
            TokenStorage storage = ctx.getBean(TokenStorage.class);
            // Every successful grant carries a new random UUID. Two unequal tokens therefore show
            // that the five-second token was fetched again rather than reused.
            assertThat(storage.getToken()).isNotEqualTo(storage.getToken());
        });
    }

    @Test
    void rejectedCredentialsMakeGetTokenThrow() throws IOException {
        // The wrong secret gets a 401 from the server. The test expects getToken to throw with the
        // SDK's refresh-failure message prefix.
        host(3600, "wrong").run(ctx -> assertThatThrownBy(ctx.getBean(TokenStorage.class)::getToken)
                .hasMessageStartingWith("刷新access token 失败"));
    }

    @Test
    void initFetchesTheTokenThatGetTokenReturns() throws IOException {
        host(3600, "s3cret").run(ctx -> {
            TokenStorage storage = ctx.getBean(TokenStorage.class);
            storage.init();
            // This reads the package-private token field directly, which the test can do because
            // it shares the SDK's package.
            assertThat(storage.token).isNotNull();
            assertThat(storage.getToken()).isEqualTo(storage.token.getAccessToken());
        });
    }
}
