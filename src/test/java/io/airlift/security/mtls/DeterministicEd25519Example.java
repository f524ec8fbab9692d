/*
 * The library's example: prints, for each 32-byte seed given in hex, the X.509 encoding of the
 * Ed25519 public key derived from it, or the message with which the seed was refused.
 */
package io.airlift.security.mtls;

import java.security.GeneralSecurityException;
import java.util.HexFormat;

public final class DeterministicEd25519Example
{
    private DeterministicEd25519Example() {}

    public static void main(String[] args)
            throws GeneralSecurityException
    {
        HexFormat hex = HexFormat.of();
        for (String argument : args) {
            try {
                byte[] publicKey = DeterministicEd25519.generateKeyPair(hex.parseHex(argument)).getPublic().getEncoded();
                System.out.println(argument + " " + hex.formatHex(publicKey));
            }
            catch (IllegalArgumentException e) {
                System.out.println(argument + " " + e.getMessage());
            }
        }
    }
}
