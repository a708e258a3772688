package belrabex;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.log4j.Logger;

/**
 * Useful utility methods.
 */
public class Utility
{
    private static Logger log = Logger.getLogger(Utility.class);

    /**
     * Converts an integer value to byte array. The endianness used is big-endian.
     *
     * @param value the value to convert
     * @return
     */
    public final static byte[] intToByteArray(int value)
    {
    	// Big-endian, with the top byte first. 0x01020304 becomes {1, 2, 3, 4}. The >>> shift
    	// together with the byte cast keeps the low 8 bits of each shift.
    	return new byte[]
    	{
    	(byte)(value >>> 24),
    	(byte)(value >>> 16),
    	(byte)(value >>> 8),
    	(byte)value
    	};
    }

    /**
     * Converts the byte array value to int. The endianness used is big-endian.
     *
     * @param b the value to convert
     * @return
     */
    public final static long byteArrayToInt(byte[] b)
    {
        // The int result is widened to long. With 4 bytes and the first at 0x80 or above, the
        // value is negative.
        return byteArrayToInt(b, 0, b.length);
    }

    /**
     * Converts the bytes in the range [pos; pos + length) to int. The endianness used is big-endian.
     *
     * @param b the byte array with the information
     * @param pos the position where to start the conversion (inclusive)
     * @param length the length to take from the byte array
     * @return
     */
    public final static int byteArrayToInt(byte[] b, int pos, int length)
    {
    	int result = 0;

    	for(int i = 0; i < length; i ++)
    	{
    		// Length must be at most 4. An int shift uses only the low 5 bits of its count, so a
    		// shift of 32 acts as 0. Example: {0x01, 0x00} gives 1 << 8 = 256.
    		result += (b[pos + i] & 0xFF) << (8 * (length - i - 1));
    	}

    	return result;
    }

    /**
     * Basically converts a string read as hex value and converts it to byte array
     *
     * @param s the string with hex value
     * @return
     */
    public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];

        // The string needs an even length; with an odd length, charAt(i + 1) throws. Example:
        // "0aFF" gives {0x0A, (byte) 0xFF}.
        for (int i = 0; i < len; i += 2)
        {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                                 + Character.digit(s.charAt(i+1), 16));
        }

        return data;
    }

    /**
     * Converts an array of byte to string
     *
     * @param data the data to be converted
     * @param delim the separator between the different values
     * @return the resulting string
     */
    private final static String byteArrayToString(byte[] data, int offset, int size, String delim, boolean hex)
    {
        String result = new String();

        for (int i = offset; i < offset + size; i++)
        {
            int value;

            // Adding 256 maps signed bytes to 0 to 255, so (byte) 0xFF prints as 255, or as "FF"
            // in hex.
            if (data[i] < 0)
                value = data[i] + 256;
            else
                value = data[i];

            if (hex)
            {
                result += String.format("%02X", value);
            }
            else
                result += Integer.toString(value);

            // Append the delimiter
            if (i != offset + size - 1)
                result += delim;
        }

        return result;
    }

    /**
     * Converts an array of byte to string, with specified terminating symbol.
     *
     * @param data
     * @param offset
     * @param size
     * @param delim
     * @return
     */
    public final static String byteArrayASCIIToString(byte[] data, int offset, int size, char delim)
    {
        String result = new String();

        //Get the string up to the terminating char
        for (int i = offset; i < offset + size; i++)
        {
            int value; //The integer value

            if (data[i] < 0)
                value = data[i] + 256;
            else
                value = data[i];

            //If the character is the same as the delim chracter, then break
            if (delim != '\0' && ((char) value) == delim)
                break;

            //Append the character
            result += (char) value;
        }

        return result;
    }

    /**
     * Converts an array of byte to string, starting at the given offset
     *
     * @param data
     * @param offset
     * @return
     */
    public final static String byteArrayASCIIToString(byte[] data, int offset)
    {
        return byteArrayASCIIToString(data, offset, data.length - offset, '\0');
    }

    /**
     * Converts an array of byte to string
     *
     * @param data the data to be converted
     * @return the resulting string
     */
    public final static String byteArrayASCIIToString(byte[] data)
    {
        return byteArrayASCIIToString(data, 0);
    }

    /**
     * Converts an array of byte to string
     *
     * @param data the data to be converted
     * @param delim the separator between the different values
     * @return the resulting string
     */
    public final static String byteArrayToString(byte[] data, String delim)
    {
        return byteArrayToString(data, 0, data.length, delim, false);
    }

    /**
     * Converts an array of byte to string
     *
     * @param data the data to be converted
     * @param delim the separator between the different values
     * @return the resulting string
     */
    public final static String byteArrayToString(byte[] data, int offset, int size, String delim)
    {
        return byteArrayToString(data, offset, size, delim, false);
    }

    /**
     * Converts an array of byte to hex string
     *
     * @param data the data to be converted
     * @param delim the separator between the different values
     * @return the resulting string
     */
    public final static String byteArrayToHexString(byte[] data, int offset, int size, String delim)
    {
        return byteArrayToString(data, offset, size, delim, true);
    }

	/**
     * Converts a string to byte array
     *
     * @param message
     * @return
     */
    public static byte[] stringToByteArray(String message) {
        byte[] result = new byte[message.length()];

        for (int i = 0; i < message.length(); i++) {
            // Keeps only the low 8 bits of each char, so characters above 0xFF lose their high
            // byte.
            result[i] =(byte) message.charAt(i);
        }
        return result;
    }

    public static String generateMD5(String input) {
        String md5 = null;

        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.reset();
            messageDigest.update(input.getBytes());
            byte[] md5hash = messageDigest.digest();

            BigInteger number = new BigInteger(1, md5hash);
            // Padded with leading zeros to the 32 hex digits of an MD5 string.
            // getBytes() uses the platform default charset.
            md5 = String.format("%032x", number);
        } catch (NoSuchAlgorithmException ex) {
            log.error("Cannot find digest algorithm");
            return null;
        }

        return md5;
    }

    public static byte[] ipAddressToByteArray(String ipAddress) {

        byte[] result = new byte[4];

        // Needs at least four dot-separated parts; fewer throws, and any extra parts are ignored.
        // The byte cast keeps only the low 8 bits, so "256" becomes 0.
        String[] octets = ipAddress.split("\\.");

        for (int i = 0; i < 4; i++) {

            int octet = Integer.parseInt(octets[i]);

            result[i] = (byte)octet;

        }

        return result;

    }
    
    public static String byteArrayASCIIToString(byte[] data, int offset, int size)
    {
    	return byteArrayASCIIToString(data, offset, size, '\0');
    }
}
