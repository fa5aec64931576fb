package demo;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;

import tech.evronor.sdk.openapi.token.TokenStorage;

/** A host application: the SDK's beans come from its auto-configuration, taken here by name. */
@SpringBootApplication
public class ExampleApplication {
    public static void main(String[] args) {
        try (ConfigurableApplicationContext context = SpringApplication.run(ExampleApplication.class, args)) {
            for (String name : new String[] {"tokenStorage", "billingTokenStorage"}) {
                TokenStorage storage = context.getBean(name, TokenStorage.class);
                // the second call returns the cached token
                System.out.println(name + ": " + storage.getToken());
                System.out.println(name + ": " + storage.getToken());
            }
        }
    }
}
