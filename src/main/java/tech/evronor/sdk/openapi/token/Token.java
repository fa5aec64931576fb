/*
 * Models a token endpoint's JSON response, mapping snake_case keys through JsonField, and records
 * its creation time so expiry can be computed.
 */
package tech.evronor.sdk.openapi.token;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.nutz.json.JsonField;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class Token {
    @JsonField("access_token")
    String accessToken;

    @JsonField("refresh_token")
    String refreshToken;
    String scope;

    @JsonField("id_token")
    String idToken;

    @JsonField("token_type")
    String tokenType;

    @JsonField("expires_in")
    int expiresIn;

    @Builder.Default
    LocalDateTime created = LocalDateTime.now();

    // treated as expired 5 seconds early to leave a safety margin
    public boolean expiresed() {
        // For example, created at 10:00:00 with expiresIn 3600, this turns true after 10:59:55; an
        // expiresIn of 5 or less counts as expired almost at once.
        return LocalDateTime.now().isAfter(this.created.plusSeconds(this.expiresIn - 5L));
    }
}
