/*
 * Binds properties under the shared prefix plus "openapi.token": top-level credentials for the
 * default token holder, and a map of named credential sets, each of which becomes its own holder
 * bean.
 */
package tech.evronor.sdk.openapi.config;

import java.util.Map;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

import tech.evronor.sdk.openapi.Constants;

@Data
@ConfigurationProperties(prefix = Constants.CONGIF_PREFIX + "openapi.token")
public class TokenStorageConfigurationProperties {
    private String tokenUrl;
    private String clientId;
    private String clientSecret;
    private Map<String, Config> configs;

    @Data
    public static class Config {
        private String tokenUrl;
        private String clientId;
        private String clientSecret;
    }
}
