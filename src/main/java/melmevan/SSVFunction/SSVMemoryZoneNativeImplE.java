/*
 * Input memory zone that keeps caller byte arrays as heap ByteBuffers, together with the per-zone
 * sizes and the byte and zone counters inherited from SSVMemoryZone. The static initializer loads
 * the native library and reads the native address and size_t widths once, when the class is
 * loaded. Callers must run prepare or split before attachZone, because prepare creates the buffer
 * list and the size array. attachZone then accepts arrays until either the byte capacity or the
 * prepared zone count would be exceeded.
 */
package melmevan.SSVFunction;

import melmevan.core.Console;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;

public class SSVMemoryZoneNativeImplE extends SSVMemoryZone implements SSVMemoryZoneE {

    protected static final short size_t_address;
    protected static final short size_t_size;

    static {
        LoadDLL.loadDLL();
        LoadDLL.scanClass(SSVMemoryZoneNativeImplE.class);
        size_t_address = sizeOfAddress();
        size_t_size = sizeOfSizeT();

    }

    public static native short sizeOfAddress();

    public static native short sizeOfSizeT();

    private ArrayList<ByteBuffer> dataZone;

    /**
     * Constructeur avec une capacite zero
     */
    public SSVMemoryZoneNativeImplE() {
        super(0);
    }

    /**
     * @param cap
     *            Capacité de la mémoire
     */
    public SSVMemoryZoneNativeImplE(int cap) {
        super(cap);
    }

    @Override
    public int split(int singleZoneSize) {
        // Rounds up so that a partial tail gets its own zone. For example, capacity 10 with
        // singleZoneSize 4 gives 2 full zones plus a remainder of 2, so 3 zones are prepared.
        int nbZones = capacity / singleZoneSize;
        int lastSizeZone = (capacity % singleZoneSize);
        if (lastSizeZone > 0) {
            nbZones++;
        }
        prepare(nbZones);
        return nbZones;
    }

    @Override
    public int prepare(int nbZones) {
        // A count of zero or less leaves the existing list and arrays as they were.
        if (nbZones > 0) {
            dataZone = new ArrayList<ByteBuffer>(nbZones);
            addressZone = new long[nbZones];
            sizeZone = new int[nbZones];
        }
        return 0;
    }

    @Override
    public int attachZone(byte[] src) {
        // A rejected array is dropped without notice, and the method returns 0 in both cases.
        boolean bAcceptNewZone = preAttachZone(src);
        if (bAcceptNewZone) {
            // wrap shares the caller's array rather than copying it.
            ByteBuffer newbuf = ByteBuffer.wrap(src);
            dataZone.add(newbuf);
            nbBytesAllocated += src.length;
            // The slot index is the count before it is incremented, so zones take slots in attach
            // order.
            sizeZone[nbZonesAllocated] = src.length;
            nbZonesAllocated++;
        }

        return 0;
    }

    @Override
    public int attachZone(ByteBuffer src) {
        // Only array-backed buffers are stored. Any other buffer is just reported on the console.
        if (src.hasArray()) {
            attachZone(src.array());
        } else {
            Console.printSSV("No backing array");
        }
        return 0;
    }

    @Override
    public int detachAllZones() {
        // Rebuilds empty structures with the same number of slots, so the same number of zones can
        // be attached again.
        int nbZones = sizeZone.length;
        dataZone.clear();
        prepare(nbZones);
        nbZonesAllocated = 0;
        nbBytesAllocated = 0;
        return 0;
    }

    @Override
    public byte[] getZone(int zoneNumber) {
        ByteBuffer src = dataZone.get(zoneNumber);
        byte[] dest;
        if (src.hasArray()) {
            dest = src.array();
        } else {
            int zoneSize = sizeZone[zoneNumber];
            dest = new byte[zoneSize];
            src.get(dest);
        }
        return dest;
    }

    @Override
    public int[] getSizes() {
        return super.getSizes();
    }

    @Override
    public Iterator<ByteBuffer> getBufferIt() {
        return dataZone.iterator();
    }

    private boolean preAttachZone(byte[] src) {
        // Both limits must hold. For example, with capacity 100 and 60 bytes already attached, a
        // 50-byte array is refused.
        boolean sizeOk = (nbBytesAllocated + src.length) <= capacity;
        boolean nbZonesOk = nbZonesAllocated < sizeZone.length;
        if (sizeOk && nbZonesOk) {
            return true;
        } else
            return false;
    }

}
