/*
 * Checks that DeterministicEd25519 turns a fixed 32-byte seed into a known key pair, refuses seeds
 * of other lengths, and throws ProviderException when the key pair generator it drives misuses the
 * random source it hands over. For that last case, TestGenerator acts as the generator:
 * DeterministicEd25519 calls initialize with its random source, TestGenerator keeps it, and
 * generateKeyPair passes it to a Generation lambda. Each lambda calls the real SunEC generator
 * after one deviation, and assertRejected checks that the message names that fault.
 */
package io.airlift.security.mtls;

import org.junit.jupiter.api.Test;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.interfaces.EdECPrivateKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.NamedParameterSpec;
import java.util.HexFormat;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DeterministicEd25519Test
{
    private static final String SEED = "4ccd089b28ff96da9db6c346ec114e0f5b8a319f35aba624da8cf6ed4fb8a6fb";

    @Test
    void generatesKeyPairOfSeed()
            throws GeneralSecurityException
    {
        byte[] seed = HexFormat.of().parseHex(SEED);
        KeyPair keyPair = DeterministicEd25519.generateKeyPair(seed);
        assertEquals("302a300506032b65700321003d4017c3e843895a92b70aa74d1b7ebc9c982ccf2ec4968cc0cd55f12af4660c", HexFormat.of().formatHex(keyPair.getPublic().getEncoded()));
        // The private key's raw bytes must be the seed itself, so the seed is used as-is and not
        // derived into something else.
        assertArrayEquals(seed, ((EdECPrivateKey) keyPair.getPrivate()).getBytes().orElseThrow());
        // Confirms the call left the caller's seed array unchanged.
        assertEquals(SEED, HexFormat.of().formatHex(seed));
    }

    @Test
    void rejectsSeedOfWrongLength()
    {
        // One byte short and one byte long, each side of the required 32.
        for (int length : new int[] {31, 33}) {
            IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> DeterministicEd25519.generateKeyPair(new byte[length]));
            assertEquals("Ed25519 seed must be 32 bytes", e.getMessage());
        }
        // A null seed fails with NullPointerException, not with the length message.
        assertThrows(NullPointerException.class, () -> DeterministicEd25519.generateKeyPair(null));
    }

    @Test
    void rejectsChangedGenerator()
    {
        assertRejected("reseed", random -> {
            random.setSeed(new byte[1]);
            return generate("Ed25519", random);
        });
        assertRejected("other than a single 32-byte seed", random -> {
            random.nextBytes(new byte[32]);
            return generate("Ed25519", random);
        });
        assertRejected("additional entropy", random -> {
            random.generateSeed(32);
            return generate("Ed25519", random);
        });
        assertRejected("swallowed a seed source failure", random -> {
            try {
                random.generateSeed(32);
            }
            catch (ProviderException ignored) {
            }
            return generate("Ed25519", random);
        });
        // Draws from a fresh SecureRandom, so the supplied source is never read.
        assertRejected("did not consume", random -> generate("Ed25519", new SecureRandom()));
        // A correctly seeded X25519 pair has the wrong key type and must still be refused.
        assertRejected("did not return an Ed25519 private key", random -> generate("X25519", random));
        // Reads the 32 bytes but builds the key from other randomness, so the key no longer
        // matches the seed.
        assertRejected("transformed the supplied seed", random -> {
            random.nextBytes(new byte[32]);
            return generate("Ed25519", new SecureRandom());
        });
    }

    private static void assertRejected(String fault, Generation generation)
    {
        ProviderException e = assertThrows(ProviderException.class, () -> DeterministicEd25519.generateKeyPair(HexFormat.of().parseHex(SEED), new TestGenerator(generation)));
        // Matches a fragment of the message and prints the full message if the check fails.
        assertTrue(e.getMessage().contains(fault), e.getMessage());
    }

    private static KeyPair generate(String algorithm, SecureRandom random)
            throws GeneralSecurityException
    {
        KeyPairGenerator generator = KeyPairGenerator.getInstance(algorithm, "SunEC");
        generator.initialize(new NamedParameterSpec(algorithm), random);
        return generator.generateKeyPair();
    }

    private interface Generation
    {
        KeyPair generate(SecureRandom random)
                throws GeneralSecurityException;
    }

    private static final class TestGenerator
            extends KeyPairGenerator
    {
        private final Generation generation;
        private SecureRandom random;

        private TestGenerator(Generation generation)
        {
            super("Ed25519");
            this.generation = generation;
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random)
        {
            // The parameter spec is ignored; only the random source matters to these tests.
            this.random = random;
        }

        @Override
        public KeyPair generateKeyPair()
        {
            try {
                return generation.generate(random);
            }
            catch (GeneralSecurityException e) {
                // A checked failure becomes AssertionError, which is not a ProviderException, so
                // assertRejected fails instead of passing by accident.
                throw new AssertionError(e);
            }
        }
    }
}
