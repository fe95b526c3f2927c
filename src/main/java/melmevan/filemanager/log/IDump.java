package melmevan.filemanager.log;

import java.io.IOException;

/**
 * Trace d'un echange, terminee par close().
 */
public interface IDump {

	void close() throws IOException;
}
