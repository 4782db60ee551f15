/*
 * Describes one datagram as a window into a caller-owned byte array, given by offset and length,
 * plus an optional address. Every path that changes the window checks that offset and length are
 * non-negative and that their sum fits the array.
 */
package javax.net.datagram;

public class Datagram {
    
    byte[] iBuffer;
    
    int iOffset;
    int iLength;
    
    Address iAddress;
    
    public Datagram(byte[] iBuffer, int iOffset, int iLength, Address iAddress) {
        setData(iBuffer, iOffset, iLength);
        setAddress(iAddress);
    }
    
    /**
     * The window covers the whole array. The null check comes first because iBuffer.length is read
     * before setData could reject a null buffer.
     */
    public Datagram(byte[] iBuffer, Address iAddress) {
        if(iBuffer==null) {
            throw new IllegalArgumentException("Datagram data buffer cannot be null");
        }
        setData(iBuffer, 0, iBuffer.length);
        setAddress(iAddress);
    }
    
    public Datagram(byte[] iBuffer) {
        this(iBuffer, (Address)null);
    }
    
    public byte[] getData() {
        return iBuffer;
    }
    
    public void setData(byte[] iBuffer, int iOffset, int iLength) {
        if(iBuffer==null) {
            throw new IllegalArgumentException("Datagram data buffer cannot be null");
        }
        if(iOffset<0 || iLength<0 || iOffset+iLength>iBuffer.length) {
            throw new IllegalArgumentException("Invalid combination of offset "+iOffset+
                    " and length "+iLength+" for buffer size "+iBuffer.length);
        }
        // The array is kept by reference, so later changes to it show in the datagram.
        this.iBuffer = iBuffer;
        this.iOffset = iOffset;
        this.iLength = iLength;
    }
    
    public int getOffset() {
        return iOffset;
    }
    
    public void setOffset(int iOffset) {
        // Checked against the current length, so shrinking and moving the window must set the
        // length first. With a 10-byte buffer at offset 2 and length 8, setOffset(5) fails since
        // 5+8>10, but setLength(5) followed by setOffset(5) works.
        if(iOffset<0 || iOffset+iLength>iBuffer.length) {
            throw new IllegalArgumentException("Invalid combination of offset "+iOffset+
                    " and length "+iLength+" for buffer size "+iBuffer.length);
        }
        this.iOffset = iOffset;
    }
    
    public int getLength() {
        return iLength;
    }
    
    public void setLength(int iLength) {
        if(iLength<0 || iOffset+iLength>iBuffer.length) {
            throw new IllegalArgumentException("Invalid combination of offset "+iOffset+
                    " and length "+iLength+" for buffer size "+iBuffer.length);
        }
        this.iLength = iLength;
    }
    
    public Address getAddress() {
        return iAddress;
    }
    
    public void setAddress(Address iAddress) {
        this.iAddress = iAddress;
    }
}
