package melmevan.SSVFunction;

/**
 * Zones memoire echangees avec les librairies natives SSV/STS/SRT : nombre, tailles et octets des zones.
 */
public abstract class SSVMemoryZone {
	protected int capacity;
	protected int nbBytesAllocated = 0;
	protected int nbZonesAllocated = 0;
	protected int[] sizeZone = new int[0];
	protected long[] addressZone = new long[0];

	protected SSVMemoryZone(int capacity) {
		this.capacity = capacity;
	}

	public int[] getSizes() {
		return sizeZone;
	}

	public int getNbZone() {
		return nbZonesAllocated;
	}

	public int getAllocatedMem() {
		return nbBytesAllocated;
	}

	public abstract byte[] getZone(int zoneNumber);
}
