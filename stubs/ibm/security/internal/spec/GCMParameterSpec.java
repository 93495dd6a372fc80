/*
 * Stand-in for the outside class ibm.security.internal.spec.GCMParameterSpec:
 * the JDK's GCM parameters (tag length and nonce) plus the additional
 * authenticated data of a record.
 */
package ibm.security.internal.spec;

public class GCMParameterSpec extends javax.crypto.spec.GCMParameterSpec {

    private byte[] aad;

    public GCMParameterSpec(int tagLengthBits, byte[] nonce) {
        super(tagLengthBits, nonce);
    }

    public void setAAD(byte[] src, int offset, int len) {
        byte[] copy = new byte[len];
        System.arraycopy(src, offset, copy, 0, len);
        aad = copy;
    }

    /*
     * A copy of the additional authenticated data, or null if none is set.
     */
    public byte[] getAAD() {
        return aad == null ? null : aad.clone();
    }
}
