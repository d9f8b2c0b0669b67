/*
 * An IOException that also carries the HTTP status code as a public final field.
 */
package unnamed;

import java.io.IOException;

/**
 * 通信の失敗 (HTTP ステータス付き)。
 */
public final class HttpException extends IOException {
    public final int status;

    public HttpException(String message, int status) {
        super(message);
        this.status = status;
    }
}
