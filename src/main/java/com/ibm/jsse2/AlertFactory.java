/*
 * Maps a one-byte TLS alert code to its name and builds the SSLException subclass that reports it.
 * createException calls alertDescription for the message text and picks the class from the same
 * code, so both methods rely on one code numbering.
 */
package com.ibm.jsse2;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLProtocolException;

/**
 * Alert names (RFC 5246 7.2) and the exceptions that stand for them.
 */
final class AlertFactory {

    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private AlertFactory() {
    }

    static String alertDescription(byte code) {
        switch (code) {
            case 0: return "close_notify";
            case 10: return "unexpected_message";
            case 20: return "bad_record_mac";
            case 21: return "decryption_failed";
            case 22: return "record_overflow";
            case 30: return "decompression_failure";
            case 40: return "handshake_failure";
            case 41: return "no_certificate";
            case 42: return "bad_certificate";
            case 43: return "unsupported_certificate";
            case 44: return "certificate_revoked";
            case 45: return "certificate_expired";
            case 46: return "certificate_unknown";
            case 47: return "illegal_parameter";
            case 48: return "unknown_ca";
            case 49: return "access_denied";
            case 50: return "decode_error";
            case 51: return "decrypt_error";
            case 60: return "export_restriction";
            case 70: return "protocol_version";
            case 71: return "insufficient_security";
            case 80: return "internal_error";
            case 90: return "user_canceled";
            case 100: return "no_renegotiation";
            case 110: return "unsupported_extension";
            // Masking with 0xff prints the code unsigned, so the byte -56 shows as "<UNKNOWN
            // ALERT: 200>" rather than as a negative number.
            default: return "<UNKNOWN ALERT: " + (code & 0xff) + ">";
        }
    }

    static SSLException createException(byte code, String reason) {
        // With no cause to chain, the message and the exception class come from the code and
        // reason alone.
        return createException(code, null, reason);
    }

    /*
     * The exception for an alert: handshake failures and certificate
     * problems are SSLHandshakeExceptions, message and decoding faults
     * SSLProtocolExceptions.
     */
    static SSLException createException(byte code, Throwable cause, String reason) {
        // A null reason leaves only the name: code 42 with reason "expired" gives
        // "bad_certificate: expired", and with null just "bad_certificate".
        String message = alertDescription(code) + ((reason == null) ? "" : ": " + reason);
        SSLException e;
        // code is a signed byte, so a value above 127 arrives negative, matches none of these
        // ranges and falls through to a plain SSLException.
        if (code == 40 || (code >= 41 && code <= 49) || code == 70 || code == 71) {
            e = new SSLHandshakeException(message);
        } else if (code == 10 || code == 22 || code == 50 || code == 47) {
            e = new SSLProtocolException(message);
        } else {
            e = new SSLException(message);
        }
        // The exception was built from a message alone, so its cause is still unset and initCause
        // can run once here.
        if (cause != null) {
            e.initCause(cause);
        }
        return e;
    }
}
