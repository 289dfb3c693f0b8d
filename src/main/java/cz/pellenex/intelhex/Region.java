/*
 * Inclusive address range, stored as its first and last address and ordered by start, then end.
 */
package cz.pellenex.intelhex;

public class Region implements Comparable<Region>{

    private int addressStart;
    private int addressEnd;

    /**
     * The end is inclusive: start 0x100 with length 16 gives end 0x10F. Length 0 gives end = start
     * - 1 and getLength 0.
     */
    public Region(int start, int length) {
        this.addressStart = start;
        this.addressEnd = start + length - 1;
    }

    /**
     * Length of region
     * @return length of region in bytes
     */
    public int getLength() {
        return addressEnd - addressStart + 1;
    }

    /**
     * Get last address of region
     * @return  end of region
     */
    public int getAddressEnd() {
        return addressEnd;
    }

    public void setAddressEnd(int addressEnd) {
        this.addressEnd = addressEnd;
    }

    public int getAddressStart() {
        return addressStart;
    }

    public void setAddressStart(int addressStart) {
        this.addressStart = addressStart;
    }

    /**
     * Moves only the end, so the length grows by value while the start stays put.
     */
    void incLength(int value) {
        this.addressEnd += value;
    }

    @Override
    public String toString() {
        return String.format("0x%08x:0x%08x (%d bytes 0x%08X)", addressStart, addressEnd, getLength(), getLength());
    }

    /**
     * Regions with an equal start sort by end, so 0x100:0x10F comes before 0x100:0x1FF.
     */
    @Override
    public int compareTo(Region o) {
        if (this.addressStart == o.addressStart)
            return Integer.compare(this.addressEnd, o.addressEnd);
        return Integer.compare(this.addressStart, o.addressStart);
    }
}
