/*
 * Parses one service entry from a service description table into a service type label, a provider
 * name, a service name, a four-digit hex SID and a paid flag, and formats them for display. The
 * byte constructor walks the entry with one position cursor. It passes each length-prefixed name
 * to decode_A2_string, which picks a character set from an optional leading selector byte. Each
 * field is parsed in its own try block, so a short entry still keeps the fields read before the
 * failure and gets placeholder text for the rest. The no-argument constructor gives empty strings
 * and false, which the two formatters treat as absent.
 */
package com.eltenex.finder500.base;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.util.Arrays;
import java.util.Locale;

public class SdtDescriptor {
    public static final String TAG = SdtDescriptor.class.getSimpleName();
    /**
     * Name of the channel
     */
    private String serviceName;
    /**
     * service provider name
     */
    private String serviceProviderName;

    private String serviceType;
    /**
     * Holds the two SID bytes as four uppercase hex digits, or "??" when they could not be read;
     * SdtList uses it as its duplicate key.
     */
    private String SID;
    /**
     * This is a boxed Boolean, but both constructors set it, so the unboxing in toString and
     * toShortString always sees a value.
     */
    private Boolean paid;

    public SdtDescriptor() {
        serviceName = "";
        serviceProviderName = "";
        serviceType = "";
        SID = "";
        paid = false;
    }


    /**
     * Reads the entry as a type byte, then provider name length and bytes, then service name
     * length and bytes, then two SID bytes and a flags byte. Unknown type codes fall to "Data",
     * and several codes share a label: 0x11 and 0x19 both give "HDTV".
     */
    public SdtDescriptor(byte[] data) {
        String descr = "";
        switch (data[0]) {
            case 0x1:
                setServiceType("TV");
                break;
            case 0x19:
                setServiceType("HDTV");
                break;
            case 0x16:
                setServiceType("SDTV");
                break;
            case 0xB:
                setServiceType("Mosaic");
                break;
            case 0xA:
                setServiceType("Radio");
                break;
            case 0x11:
                setServiceType("HDTV");
                break;
            case 0x02:
            case 0x07:
                setServiceType("Radio");
                break;
            case 0x03:
                setServiceType("Teletext");
                break;
            case 0x04:
            case 0x05:
                setServiceType("NVOD");
                break;
            case 0x06:
                setServiceType("Mosaic");
                break;
            default:
                setServiceType("Data");
        }

        // pos always points at the next unread byte; each length is masked with 0xff so that
        // values from 128 to 255 are not read as negative.
        int pos = 1;
        {
            int serviceProviderNameLength = data[pos++] & 0xff;
            if (serviceProviderNameLength > 0) {
                try {
                    // copyOfRange pads with zero bytes when the declared length runs past the
                    // array end, so a short entry decodes trailing zeros instead of failing; it
                    // throws only when the start lies beyond the end.
                    byte[] providerNameBytes = Arrays.copyOfRange(data, pos, pos + serviceProviderNameLength);
                    descr = decode_A2_string(providerNameBytes);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    descr = "provider name error";
                } finally {
                    // The finally block stores whichever text was reached: the decoded name or the
                    // error placeholder.
                    setServiceProviderName(descr);
                }
            } else {
                setServiceProviderName("");
            }
            {
                pos += serviceProviderNameLength;
                int serviceNameLength = 0;
                descr = "";
                try {
                    // pos++ advances before the array read, so if this read throws, the length
                    // stays 0 and the later SID read also fails, which gives "??".
                    serviceNameLength = data[pos++] & 0xff;
                    if (serviceNameLength > 0) {
                        byte[] serviceNameBytes = Arrays.copyOfRange(data, pos, pos + serviceNameLength);
                        descr = decode_A2_string(serviceNameBytes);
                    }
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    descr = "service name error";
                } finally {
                    setServiceName(descr);
                }
                pos += serviceNameLength;
            }
        }
        try {
            // Bytes 0x12 0xAB give the SID "12AB"; %02X keeps leading zeros, so 0x01 0x02 gives
            // "0102".
            String s1 = String.format("%02X", data[pos++]);
            String s2 = String.format("%02X", data[pos++]);
            SID = s1 + s2;
        } catch (RuntimeException e) {
            SID = "??";
            e.printStackTrace();
        }

        try {
            // Only bit 0 of the flags byte is used; a missing byte leaves the service marked
            // unpaid.
            paid = (data[pos++] & 1) == 1;
        }
        catch (Exception e) {
            paid = false;
            e.printStackTrace();
        }
    }

    /**
     * Convert byte array in DVB text format (optional leading charset
     * selector byte) to string.
     *
     * @param b natural byte array
     * @return converted string
     */
    String decode_A2_string(byte[] b) {
        StringBuilder sb = new StringBuilder();
        if (b.length == 0)
            return sb.toString();

        // A first byte below 0x20 is a charset selector and is not decoded. Selectors not listed
        // below (0x00, 0x08, 0x0A-0x0F, 0x11-0x14, 0x16-0x1F) keep ISO-8859-15 and still skip that
        // first byte.
        if ((b[0] & 0xff) < 0x20) {

            Charset charset = Charset.forName("ISO-8859-15"); // default charset
            int startIndex = 1;

            switch (b[0]) {
                case 0x01:
                    charset = Charset.forName("ISO-8859-5");
                    break;
                case 0x02:
                    charset = Charset.forName("ISO-8859-6");
                    break;
                case 0x03:
                    charset = Charset.forName("ISO-8859-7");
                    break;
                case 0x04:
                    charset = Charset.forName("ISO-8859-8");
                    break;
                case 0x05:
                    charset = Charset.forName("ISO-8859-9");
                    break;
                case 0x06:
                case 0x07:
                    charset = Charset.forName("ISO-8859-11");
                    break;
                case 0x09:
                    charset = Charset.forName("ISO-8859-13");
                    break;

                case 0x10: // escape: 3 bytes
                    // check signature
                    if (b.length >= 3 && b[1] == 0 && b[2] > 0x00 && b[2] < 0x0a) {
                        // For the three-byte form, such as 10 00 02, the third byte gives the
                        // ISO-8859 part number (here ISO-8859-2), and decoding starts after all
                        // three bytes. A bad signature keeps ISO-8859-15 and skips only the first
                        // byte.
                        charset = Charset.forName(String.format(Locale.US, "ISO-8859-%d", b[2]));
                        startIndex = 3;
                    }
                    break;

                case 0x15:
                    charset = Charset.forName("UTF-8");
                    break;
            }

            // A decoder from newDecoder reports malformed input instead of replacing it, so a bad
            // byte sequence ends in the catch below and the method returns an empty string.
            CharsetDecoder cd = charset.newDecoder();

            ByteBuffer bb = ByteBuffer.wrap(b, startIndex, b.length - startIndex);

            try {
                sb = new StringBuilder((cd.decode(bb)).toString());
            } catch (CharacterCodingException e) {
                e.printStackTrace();
            }
        } else {
            // With no selector, each byte becomes the char with the same code from 0 to 255; for
            // example, 0xE9 becomes 'é'.
            for (byte value : b) {
                sb.append((char) (value & 0xff));
            }
        }
        return sb.toString();
    }

    public String getServiceType() {
        return serviceType;
    }

    public void setServiceType(String serviceType) {
        this.serviceType = serviceType;
    }

    public String getServiceProviderName() {
        return serviceProviderName;
    }

    public void setServiceProviderName(String serviceProviderName) {
        this.serviceProviderName = serviceProviderName;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getSID() {
        return SID;
    }

    public Boolean getPaid() {
        return paid;
    }

    @Override
    public String toString() {
        // Parts appear in the order SID, type, provider, name. With SID 12AB, type TV, provider X,
        // name Y and no payment, the result is "[12AB][TV][X] Y".
        String result = "";
        if(getPaid())
            result = "$ ";

        if (!SID.isEmpty())
            result = "[" + getSID() + "]";

        if (!serviceType.isEmpty())
            result = result + "[" + getServiceType() + "]";

        if (!serviceProviderName.isEmpty())
        result =result + "[" + getServiceProviderName() + "] ";

        if (!serviceName.isEmpty())
            result = result + getServiceName();

        if (getPaid())
            result += " [$]";
        return result;
    }


    public String toShortString() {
        // Works like toString but leaves out the SID and does not bracket the type; a paid service
        // gives, for example, "TV [X] Y [$]".
        String result = "";
        if (!serviceType.isEmpty())
            result = getServiceType() + " ";

        if (!serviceProviderName.isEmpty())
        result =result + "[" + getServiceProviderName() + "] ";

        if (!serviceName.isEmpty())
            result = result + getServiceName();

        if (getPaid())
            result += " [$]";
        return result;
    }

}
