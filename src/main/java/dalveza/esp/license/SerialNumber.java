package dalveza.esp.license;

import dalveza.esp.exception.SerialNumberException;

/**
 * The serial number decoder.
 * <p>
 * The decoding algorithm (and its checksum) is not part of this source and is not
 * known, so this decoder cannot tell a valid serial number from an invalid one: it
 * refuses every serial number with a SerialNumberException. No serial number is
 * accepted and nothing passes a licence check through it.
 */
public class SerialNumber {

    /**
     * The serial number syntaxes: the Onyx syntax, the original specification, or
     * either of them.
     */
    public enum Toolbox4Implementation { eOnyx, eOriginalSpec, eEither }

    private int numberOfSeats;
    private boolean demoMode;
    private ProductId productId;
    private Platform platform;
    private String version;

    public SerialNumber(String serialNumber) throws SerialNumberException {
        this(serialNumber, Toolbox4Implementation.eEither);
    }

    public SerialNumber(String serialNumber, Toolbox4Implementation implementation)
            throws SerialNumberException {
        throw new SerialNumberException("Serial number " + serialNumber
                + " cannot be decoded: the serial number decoder is not available.");
    }

    public int getNumberOfSeats() { return numberOfSeats; }

    public boolean isDemoMode() { return demoMode; }

    public ProductId getProductId() { return productId; }

    public Platform getPlatform() { return platform; }

    public String getVersion() { return version; }
}
