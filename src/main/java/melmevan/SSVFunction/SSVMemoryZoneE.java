package melmevan.SSVFunction;

import java.nio.ByteBuffer;
import java.util.Iterator;

/**
 * Zones d'entree d'un appel natif, preparees puis attachees cote Java.
 */
public interface SSVMemoryZoneE {
	int split(int singleZoneSize);

	int prepare(int nbZones);

	int attachZone(byte[] src);

	int attachZone(ByteBuffer src);

	int detachAllZones();

	byte[] getZone(int zoneNumber);

	int[] getSizes();

	Iterator<ByteBuffer> getBufferIt();
}
