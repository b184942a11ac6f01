/*
 * Maps each numeric device code to an enum constant and a display name, and resolves a code back
 * to its constant. Lookup is a linear scan over all constants, and an unknown code yields null
 * rather than an exception.
 */
package ua.zalvovik.control_core.models;

/**
 * Constants are not declared in numeric order, and the codes have gaps. No two share a code, so
 * each code resolves to at most one constant.
 */
public enum DeviceType {
    ORION_NOVA_L(195, "Orion NOVA L"),
    ORION_NOVA_M(194, "Orion NOVA M"),
    ORION_NOVA_S(193, "Orion NOVA S"),
    ORION_NOVA_XS(192, "Orion NOVA XS"),
    ORION_NOVA_XL(196, "Orion NOVA XL"),
    ORION_NOVA_XSI(197, "Orion NOVA XSi"),
    ORION_NOVA_SI(198, "Orion NOVA Si"),
    ORION_NOVA_MI(199, "Orion NOVA Mi"),
    ORION_NOVA_LI(200, "Orion NOVA Li"),
    ORION_NOVA_4I(186, "Orion NOVA 4i"),
    ORION_NOVA_4(157, "Orion NOVA 4"),
    ORION_NOVA_8I(187, "Orion NOVA 8i"),
    ORION_NOVA_8(158, "Orion NOVA 8"),
    ORION_NOVA_16I(188, "Orion NOVA 16i"),
    ORION_NOVA_16(182, "Orion NOVA 16"),
    M_NET(145, "M-NET"),
    K_GLCD(156, "K-GLCD"),
    M_OUT8R(165, "M-OUT8R"),
    K_LCD(172, "K-LCD"),
    M_Z_BOX(173, "M-Z box"),
    M_ZP_BOX(174, "M-ZP box"),
    P_IND32(175, "P-IND32"),
    K_LED16(176, "K-LED16"),
    K_LED8(177, "K-LED8"),
    K_LED4(178, "K-LED4"),
    M_Z(181, "M-Z"),
    M_NET_PLUS(202, "M-NET+"),
    M_WIFI(203, "M-WiFi"),
    M_WRL_A(204, "M-WRL(A)"),
    K_PAD4(206, "K-PAD4"),
    K_PAD8(207, "K-PAD8"),
    K_PAD16(208, "K-PAD16"),
    K_PAD_OLED(209, "K-PAD OLED"),
    M_OUT2R(210, "M-OUT2R"),
    M_OUT2R_BOX(211, "M-OUT2R box"),
    K_PAD4_PLUS(212, "K-PAD4+"),
    K_PAD8_PLUS(214, "K-PAD8+"),
    K_PAD16_PLUS(215, "K-PAD16+"),
    K_PAD_OLED_PLUS(216, "K-PAD OLED+"),
    M_ZP_MBOX(217, "M-ZP mBox"),
    M_ZP_SBOX(218, "M-ZP sBox"),
    M_X(220, "M-X"),
    X_MOTION(222, "X-Motion"),
    X_SHIFT(223, "X-Shift"),
    X_KEY(224, "X-Key"),
    X_PAD(225, "X-Pad"),
    ORION_NOVA_X(221, "Orion NOVA X"),
    X_MOTION_PLUS(228, "X-Motion+"),
    X_SHIFT_PLUS(229, "X-Shift+"),
    X_SIREN(227, "X-Siren"),
    X_WATER(231, "X-Water"),
    ORION_NOVA_S_LTE(236, "Orion NOVA S (LTE)"),
    ORION_NOVA_M_LTE(237, "Orion NOVA M (LTE)"),
    ORION_NOVA_L_LTE(238, "Orion NOVA L (LTE)");

    /**
     * Numeric code that getById compares against.
     */
    public final int deviceId;
    /**
     * Display label only; lookup never uses it.
     */
    public final String deviceName;

    DeviceType(int id, String deviceName) {
        deviceId = id;
        this.deviceName = deviceName;
    }

    /**
     * If two constants ever shared a code, the earlier-declared one would win. For example, 221
     * returns ORION_NOVA_X, and 201 returns null, so callers must check for null.
     */
    public static DeviceType getById(int id) {
        for (DeviceType type : DeviceType.values()) {
            if (id == type.deviceId) return type;
        }
        return null;
    }
}
