package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connection;

/**
 * Opens the input of a connection within a time limit.
 */
public final class OpenIO {
    public static InputStream openInputStream(Connection connection, int timeoutMs) throws IOException {
        return (InputStream) new ConnectionFactory(null, connection).await(timeoutMs);
    }

    private OpenIO() {
    }
}
