/*
 * Holds one client's credentials and caches an access token obtained through the
 * client-credentials grant. getToken is synchronized, so concurrent callers wait on a single
 * refresh; it refreshes when nothing is cached or the cached token is within five seconds of
 * expiry, then returns the access token string. init fetches eagerly instead. A failed request
 * leaves the cache null, so the next call retries.
 */
package tech.evronor.sdk.openapi.token;

import lombok.Data;
import lombok.RequiredArgsConstructor;

import org.nutz.http.Http;
import org.nutz.http.Response;
import org.nutz.json.Json;
import org.nutz.lang.Lang;
import org.nutz.lang.util.NutMap;
import org.nutz.log.Logs;

@Data
@RequiredArgsConstructor
public class TokenStorage {
    private final String tokenUrl;
    private final String clientId;
    private final String clientSecret;

    Token token;

    public void init() {
        this.token = this.refreshToken();
    }

    public synchronized String getToken() {
        // Lang.isEmpty is true for a null cache, covering both the first call and a previous
        // failure.
        if (Lang.isEmpty(this.token) || this.token.expiresed()) {
            this.token = this.refreshToken();
        }
        if (this.token == null) {
            // Reached when the refresh got a non-OK response or a body that parsed to null.
            throw Lang.makeThrow("刷新access token 失败,请检查配置或者稍后重试!");
        }
        return this.token.getAccessToken();
    }

    private Token refreshToken() {
        // The credentials go as form fields with a 5000 ms timeout.
        Response response =
                Http.post2(
                        tokenUrl,
                        NutMap.NEW()
                                .addv("grant_type", "client_credentials")
                                .addv("client_id", clientId)
                                .addv("client_secret", clientSecret),
                        5000);

        if (response.isOK()) {
            Token t = Json.fromJson(Token.class, response.getContent());
            Logs.get().debugf("获取token成功, token有效期(秒): %s", t == null ? null : t.getExpiresIn());
            return t;
        } else {
            Logs.get()
                    .debugf(
                            "请求access token 失败,响应状态码: %d ,响应信息: %s",
                            response.getStatus(), response.getDetail());
            // Returning null instead of throwing lets getToken report the failure and lets a later
            // call retry.
            return null;
        }
    }
}
