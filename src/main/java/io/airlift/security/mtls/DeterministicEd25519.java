/*
 * Produces an Ed25519 key pair whose private key is exactly a caller-supplied 32-byte seed, by
 * feeding that seed to a standard key pair generator through a one-shot random source. The public
 * entry point first obtains a provider that has passed a known-answer check, then delegates to the
 * overload that does the work. That overload hands the generator a SecureRandom backed by
 * SeedRandomSpi, whose consumed and failed flags are read after generation to confirm the seed was
 * taken exactly once and nothing else was asked for.
 */
package io.airlift.security.mtls;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Suppliers;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.SecureRandomParameters;
import java.security.SecureRandomSpi;
import java.security.interfaces.EdECPrivateKey;
import java.security.spec.NamedParameterSpec;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.function.Supplier;

/**
 * Deterministically generates an Ed25519 key pair from a 32-byte seed.
 * <p>
 * The seed is injected through a {@link SecureRandom} whose SPI allows exactly one
 * 32-byte request and fails on any other use. The generated private key is checked to
 * carry the supplied seed unchanged, and the SunEC provider is verified once against
 * an RFC 8032 test vector before use. Seed copies are zeroized after use.
 */
final class DeterministicEd25519
{
    private static final int SEED_LENGTH = 32;
    /**
     * The first get() runs the known-answer check, and later calls reuse the provider it returned.
     */
    private static final Supplier<Provider> VERIFIED_PROVIDER = Suppliers.memoize(DeterministicEd25519::verifyProvider);

    private DeterministicEd25519() {}

    static KeyPair generateKeyPair(byte[] seed)
            throws GeneralSecurityException
    {
        return generateKeyPair(seed, KeyPairGenerator.getInstance("Ed25519", VERIFIED_PROVIDER.get()));
    }

    @VisibleForTesting
    static KeyPair generateKeyPair(byte[] seed, KeyPairGenerator generator)
            throws GeneralSecurityException
    {
        // A null seed fails here with a NullPointerException from the length read.
        Preconditions.checkArgument(seed.length == SEED_LENGTH, "Ed25519 seed must be %s bytes", SEED_LENGTH);

        // The SPI works on its own clone, so the caller's array is never zeroed or changed by this
        // method.
        SeedRandomSpi seedSource = new SeedRandomSpi(seed);
        try {
            generator.initialize(NamedParameterSpec.ED25519, new SeedRandom(seedSource));
            KeyPair keyPair = generator.generateKeyPair();
            // The SPI sets failed before throwing, so this catches a case where the generator
            // caught that exception and carried on.
            if (seedSource.failed) {
                throw implementationChanged("generator swallowed a seed source failure");
            }
            if (!seedSource.consumed) {
                throw implementationChanged("generator did not consume the 32-byte seed");
            }
            // The curve name is checked as well, so a private key on another curve is rejected.
            if (!(keyPair.getPrivate() instanceof EdECPrivateKey privateKey) || privateKey.getParams() == null || !privateKey.getParams().getName().equals(NamedParameterSpec.ED25519.getName())) {
                throw implementationChanged("generator did not return an Ed25519 private key");
            }
            byte[] actualSeed = privateKey.getBytes().orElseThrow(() -> implementationChanged("private key does not expose its seed"));
            try {
                // MessageDigest.isEqual compares the whole arrays without stopping at the first
                // differing byte.
                if (!MessageDigest.isEqual(seed, actualSeed)) {
                    throw implementationChanged("generator transformed the supplied seed");
                }
            }
            finally {
                Arrays.fill(actualSeed, (byte) 0);
            }
            return keyPair;
        }
        finally {
            // On success the SPI has already zeroed the clone. This covers paths where the
            // generator throws before it reads the seed.
            Arrays.fill(seedSource.seed, (byte) 0);
        }
    }

    /**
     * This calls the two-argument overload with a SunEC generator directly, so the check never
     * goes back through VERIFIED_PROVIDER.
     */
    private static Provider verifyProvider()
    {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("Ed25519", "SunEC");
            byte[] seed = HexFormat.of().parseHex("9d61b19deffd5a60ba844af492ec2cc44449c5697b326919703bac031cae7f60");
            byte[] expectedPublicKey = HexFormat.of().parseHex("302a300506032b6570032100d75a980182b10ab7d54bfed3c964073a0ee172f3daa62325af021a68f707511a");
            KeyPair keyPair = generateKeyPair(seed, generator);
            if (!Arrays.equals(keyPair.getPublic().getEncoded(), expectedPublicKey)) {
                throw implementationChanged("RFC 8032 public key does not match");
            }
            // The provider is taken from the generator that passed, so later generators come from
            // the same implementation.
            return generator.getProvider();
        }
        catch (GeneralSecurityException e) {
            // Only checked exceptions are wrapped here. A ProviderException from a failed check
            // propagates as it is.
            throw new ProviderException("Automatic mTLS requires the SunEC Ed25519 key pair generator", e);
        }
    }

    private static ProviderException implementationChanged(String detail)
    {
        return new ProviderException("SunEC Ed25519 implementation changed: " + detail);
    }

    private static final class SeedRandom
            extends SecureRandom
    {
        private SeedRandom(SeedRandomSpi seedSource)
        {
            // The provider argument is null, so all randomness calls go straight to the given SPI.
            super(seedSource, null);
        }
    }

    private static final class SeedRandomSpi
            extends SecureRandomSpi
    {
        private final byte[] seed;
        private boolean consumed;
        private boolean failed;

        private SeedRandomSpi(byte[] seed)
        {
            this.seed = seed.clone();
        }

        @Override
        protected void engineSetSeed(byte[] seed)
        {
            // The flag is set before throwing so the outer check still fails if the generator
            // catches this exception.
            failed = true;
            throw implementationChanged("generator attempted to reseed the seed source");
        }

        @Override
        protected void engineNextBytes(byte[] bytes)
        {
            // Only the first request, and only one of exactly 32 bytes, is served. A second call,
            // or a first call asking for 64 bytes, fails.
            if (consumed || bytes.length != SEED_LENGTH) {
                failed = true;
                throw implementationChanged("generator requested randomness other than a single 32-byte seed");
            }
            System.arraycopy(seed, 0, bytes, 0, SEED_LENGTH);
            // The SPI's copy is cleared as soon as it has been handed out, and consumed marks the
            // source as used up.
            Arrays.fill(seed, (byte) 0);
            consumed = true;
        }

        @Override
        protected byte[] engineGenerateSeed(int length)
        {
            failed = true;
            throw implementationChanged("generator requested additional entropy");
        }

        @Override
        protected void engineNextBytes(byte[] bytes, SecureRandomParameters parameters)
        {
            failed = true;
            throw implementationChanged("generator requested parameterized randomness");
        }

        @Override
        protected void engineReseed(SecureRandomParameters parameters)
        {
            failed = true;
            throw implementationChanged("generator attempted to reseed the seed source");
        }
    }
}
