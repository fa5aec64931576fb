/*
 * Builds token holders for Spring from bound properties: one default bean from the top-level
 * values, plus one extra singleton for each entry in the configs map, registered after
 * construction. Spring calls setApplicationContext before the PostConstruct init, so the stored
 * context is set by the time init reads it. Neither path calls the holder's init, so each holder
 * fetches its first token on its first getToken call.
 */
package tech.evronor.sdk.openapi.config;

import jakarta.annotation.PostConstruct;

import lombok.RequiredArgsConstructor;

import org.nutz.lang.Lang;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.lang.NonNull;

import tech.evronor.sdk.openapi.token.TokenStorage;

@Configuration
@EnableConfigurationProperties({TokenStorageConfigurationProperties.class})
@RequiredArgsConstructor
public class TokenStorageConfiguration implements ApplicationContextAware {
    private final TokenStorageConfigurationProperties config;

    ConfigurableApplicationContext configurableApplicationContext;

    @Bean
    TokenStorage tokenStorage() {
        // The default holder uses only the top-level credentials; named entries in configs never
        // affect it.
        return new TokenStorage(config.getTokenUrl(), config.getClientId(), config.getClientSecret());
    }

    @PostConstruct
    public void init() {
        // When configs is null or empty, only the default bean exists.
        if (Lang.isNotEmpty(config.getConfigs())) {
            // The cast requires the context's autowire-capable factory to be a
            // DefaultListableBeanFactory, otherwise init fails with a ClassCastException.
            DefaultListableBeanFactory beanFactory = (DefaultListableBeanFactory) configurableApplicationContext.getAutowireCapableBeanFactory();
            // one extra TokenStorage singleton per named config, registered as "<name>TokenStorage"
            config.getConfigs()
                    .entrySet()
                    .stream()
                    .forEach(
                            e -> {
                                String key = e.getKey();
                                if (key == null) {
                                    throw new IllegalArgumentException("Key in configs cannot be null");
                                }
                                // For example, a key "payment" yields the bean name
                                // "paymentTokenStorage"; a name already bound to a singleton makes
                                // registerSingleton fail and aborts startup.
                                String beanName = String.format("%sTokenStorage", key);
                                beanFactory.registerSingleton(
                                        beanName,
                                        new TokenStorage(
                                                e.getValue().getTokenUrl(),
                                                e.getValue().getClientId(),
                                                e.getValue().getClientSecret()));
                            });
        }
    }

    @Override
    public void setApplicationContext(@NonNull ApplicationContext applicationContext)
            throws BeansException {
        // The cast requires a configurable context; init depends on this field being set first.
        this.configurableApplicationContext = (ConfigurableApplicationContext) applicationContext;
    }
}
