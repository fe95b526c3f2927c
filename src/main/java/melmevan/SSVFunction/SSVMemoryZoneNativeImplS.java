package melmevan.SSVFunction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Zones de sortie d'un appel natif : la librairie native les vide (detachAllZones) puis ajoute
 * chaque zone produite (attachZone), sans limite de capacite.
 */
public class SSVMemoryZoneNativeImplS extends SSVMemoryZone {
	private List<byte[]> dataZone = new ArrayList<byte[]>();

	public SSVMemoryZoneNativeImplS() {
		super(0);
	}

	public SSVMemoryZoneNativeImplS(int cap) {
		super(cap);
	}

	public int attachZone(byte[] src) {
		dataZone.add(src);
		sizeZone = Arrays.copyOf(sizeZone, nbZonesAllocated + 1);
		sizeZone[nbZonesAllocated++] = src.length;
		nbBytesAllocated += src.length;
		return nbZonesAllocated;
	}

	public int detachAllZones() {
		dataZone.clear();
		sizeZone = new int[0];
		nbZonesAllocated = 0;
		nbBytesAllocated = 0;
		return 0;
	}

	/**
	 * @return les octets de la zone, ou null si elle n'existe pas
	 */
	@Override
	public byte[] getZone(int zoneNumber) {
		return (zoneNumber >= 0 && zoneNumber < nbZonesAllocated) ? dataZone.get(zoneNumber) : null;
	}
}
