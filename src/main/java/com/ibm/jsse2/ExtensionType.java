/*
 * Names a hello extension type by its wire id. The known types are shared constants, and an
 * unknown id gets a fresh instance.
 */
package com.ibm.jsse2;

/**
 * The type of a hello extension: its id on the wire and a name.
 */
final class ExtensionType {

    static final ExtensionType EC_ID = new ExtensionType(10, "elliptic_curves");
    static final ExtensionType EC_POINT_FORMATS = new ExtensionType(11, "ec_point_formats");
    static final ExtensionType SIGNATURE_ALGORITHMS = new ExtensionType(13, "signature_algorithms");
    static final ExtensionType RENEGOTIATION_INFO = new ExtensionType(0xff01, "renegotiation_info");

    /**
     * The constants that valueOf returns by id; a type missing here is treated as unknown.
     */
    private static final ExtensionType[] known = {
        EC_ID, EC_POINT_FORMATS, SIGNATURE_ALGORITHMS, RENEGOTIATION_INFO
    };

    final int id;
    final String name;

    private ExtensionType(int id, String name) {
        this.id = id;
        this.name = name;
    }

    /*
     * The type of this id: a constant, or a new type that nothing here reads.
     */
    static ExtensionType valueOf(int id) {
        // A new instance is created for each unknown id, so types must be compared by id, as
        // Extensions.get does, and not by reference.
        for (ExtensionType type : known) {
            if (type.id == id) {
                return type;
            }
        }
        return new ExtensionType(id, "type_" + id);
    }

    @Override
    public String toString() {
        return name;
    }
}
