/*
 * Holds the shared prefix that configuration property classes prepend to their binding prefixes.
 */
package tech.evronor.sdk.openapi;

import lombok.experimental.UtilityClass;

@UtilityClass
public class Constants {
    public final String CONGIF_PREFIX = "etp.";
}
