/*
 * Builds framed command packets for an ESP32 link and turns the firmware version reply into one
 * number. Esp32CommandData lays out a 9-byte header, the parameter bytes and a 4-byte CRC computed
 * over everything before it; its second constructor only copies received bytes. QueryEsp32Version
 * clears the shared static responseList, sends the frame through Common with the static out and in
 * Messengers, then reads the reply that Common returns. setMessenger assigns those Messengers, and
 * both are null until it runs.
 */
package com.braleren.s100;

import android.os.Messenger;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Esp32Command {

    /**
     * QueryEsp32Version clears this list before each send and passes it to
     * Common.GetEsp32Response; getResponseList returns this same object, not a copy.
     */
    private static ArrayList<Esp32CommandData> responseList = new ArrayList<>();

    private static Messenger in = null;
    private static Messenger out = null;

    public static class Esp32CommandData {
        /**
         * Holds the whole frame when built for sending, or only the copied reply bytes when built
         * from a response.
         */
        byte[] parameters;

        int CRC;
        int majorMinorTypeLength;
        /**
         * Lookup table indexed by the top four bits of the CRC register; crc32 consumes four bits
         * per step.
         */
        int[] crc_tab = { 0x00000000, 0x04c11db7, 0x09823b6e, 0x0d4326d9, 0x130476dc, 0x17c56b6b, 0x1a864db2, 0x1e475005, 0x2608edb8, 0x22c9f00f, 0x2f8ad6d6, 0x2b4bcb61, 0x350c9b64, 0x31cd86d3, 0x3c8ea00a, 0x384fbdbd };

        /**
         * Precondition: parameters holds at least length bytes, or the copy loop throws. Only the
         * low 16 bits of major and length reach the header, high byte first. The frame is 9 +
         * length + 4 bytes, so 13 bytes when length is 0.
         */
        Esp32CommandData(int major, byte minor, int length, byte[] parameters) {
            int len = 0;

            byte[] header = new byte[9];

            header[len++] = (byte)0x73;
            header[len++] = (byte)0x74;
            header[len++] = (byte)0x72;
            header[len++] = (byte)0x71;

            header[len++] = (byte)(major >> 8);
            header[len++] = (byte)(major);
            header[len++] = minor;

            header[len++] = (byte)(length >> 8);
            header[len++] = (byte)(length);

            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            for (int i = 0; i < header.length; i++)
                outputStream.write(header[i]);

            for (int i = 0; i < length; i++)
                outputStream.write(parameters[i]);

            // write padding;
            outputStream.write(0);
            outputStream.write(0);
            outputStream.write(0);
            outputStream.write(0);

            this.parameters = outputStream.toByteArray();

            // The four zero bytes only reserve the CRC slot; they are left out of the CRC input
            // and overwritten below.
            int originalLength = this.parameters.length - 4;
            ArrayList<Integer> int32ByteArray = new ArrayList<>();
            // Packs the frame into little-endian 32-bit words, so bytes b0..b3 become b0 | b1<<8 |
            // b2<<16 | b3<<24; the masks drop sign extension from byte to int.
            for (int i = 0; i < originalLength / 4; i++) {
                int currentWord = 0;

                currentWord |= ((int)(this.parameters[i * 4])) & 0xFF;
                currentWord |= ((int)(this.parameters[i * 4 + 1]) << 8) & 0xFF00;
                currentWord |= ((int)(this.parameters[i * 4 + 2]) << 16) & 0xFF0000;
                currentWord |= ((int)(this.parameters[i * 4 + 3]) << 24) & 0xFF000000;

                int32ByteArray.add(currentWord);
            }
            // A trailing partial word keeps its bytes in the low positions with zero high bytes.
            // For the version query, 9 bytes give two full words plus one word holding byte 8 (13
            // - 5).
            if (originalLength % 4 == 1)
                int32ByteArray.add(((int)(this.parameters[this.parameters.length - 5])) & 0xFF);
            else if (originalLength % 4 == 2) {
                int currentWord = 0;
                currentWord |= ((int)(this.parameters[this.parameters.length - 6])) & 0xFF;
                currentWord |= ((int)(this.parameters[this.parameters.length - 5]) << 8) & 0xFF00;
                int32ByteArray.add(currentWord);
            } else if (originalLength % 4 == 3) {
                int currentWord = 0;
                currentWord |= ((int)(this.parameters[this.parameters.length - 7])) & 0xFF;
                currentWord |= ((int)(this.parameters[this.parameters.length - 6]) << 8) & 0xFF00;
                currentWord |= ((int)(this.parameters[this.parameters.length - 5]) << 16) & 0xFF0000;
                int32ByteArray.add(currentWord);
            }

            // write CRC;
            int crc = crc32(convertIntegers(int32ByteArray), int32ByteArray.size());
            // The CRC is stored high byte first, although the words were read low byte first.
            this.parameters[this.parameters.length - 4] = (byte)((crc >> 24) & 0xFF);
            this.parameters[this.parameters.length - 3] = (byte)((crc >> 16) & 0xFF);
            this.parameters[this.parameters.length - 2] = (byte)((crc >> 8) & 0xFF);
            this.parameters[this.parameters.length - 1] = (byte)((crc >> 0) & 0xFF);
        }

        /**
         * Copies the first length bytes of response with no header parsing and no CRC check;
         * response must hold at least length bytes.
         */
        Esp32CommandData(byte[] response, int length) {
            parameters = new byte[length];
            System.arraycopy(response, 0, parameters, 0, length);
        }

        /**
         * Starts the register at all ones and folds in each word, eight nibbles per word, top
         * nibble first. It returns the register without a final inversion; len is the number of
         * words read.
         */
        int crc32(int[] input, int len) {
            int r = 0xFFFFFFFF;

            for(int i = 0; i < len; i++) {
                r = r ^ input[i];                                       // 缓冲区值与CRC寄存器进行异或

                //计算8次
                r = (r << 4) ^ crc_tab[(r >> 28) & 0x0f];               // 右移28位，保留高4位，和查表结果crc_tab[]进行异或
                r = (r << 4) ^ crc_tab[(r >> 28) & 0x0f];
                r = (r << 4) ^ crc_tab[(r >> 28) & 0x0f];
                r = (r << 4) ^ crc_tab[(r >> 28) & 0x0f];
                r = (r << 4) ^ crc_tab[(r >> 28) & 0x0f];
                r = (r << 4) ^ crc_tab[(r >> 28) & 0x0f];
                r = (r << 4) ^ crc_tab[(r >> 28) & 0x0f];
                r = (r << 4) ^ crc_tab[(r >> 28) & 0x0f];

            }
            return r;
        }

        /**
         * Unboxes the values in iteration order; a null element would throw on intValue.
         */
        int[] convertIntegers(List<Integer> integers) {
            int[] ret = new int[integers.size()];
            Iterator<Integer> iterator = integers.iterator();
            for (int i = 0; i < ret.length; i++)
            {
                ret[i] = iterator.next().intValue();
            }
            return ret;
        }
    }


    public static int QueryEsp32Version() {
        Esp32CommandData queryVersion = new Esp32CommandData(0x05, (byte)0x02, 0, new byte[0]);
        responseList.clear();
        Common.SendCommandToBt(queryVersion.parameters, out, in);
        // A null reply makes this method return 0.
        byte[] response = Common.GetEsp32Response(queryVersion, responseList);
        if (response == null)
            return 0;
        else {
            // Reads the four bytes right after the 9-byte header as unsigned values.
            Integer major = (int)(response[9]) & 0xFF;
            Integer minor = (int)(response[10]) & 0xFF;
            Integer patch = (int)(response[11]) & 0xFF;
            Integer build = (int)(response[12]) & 0xFF;
            return major * 1000 * 1000 + minor * 10 * 1000 + patch * 100 + build;
        }
    }

    //region GetterSetters

    public static ArrayList<Esp32CommandData> getResponseList() {
        return responseList;
    }

    /**
     * Later QueryEsp32Version calls pass these as out and in to Common.SendCommandToBt.
     */
    public static void setMessenger(Messenger bltin, Messenger bltout) {
        in = bltin;
        out = bltout;
    }

    //endregion

}
