package com.pelsavel.common;

/**
 * 数字类的辅助类
 */

public class NumberUtil {

    /**
     * 把字符转换成字节数组
     * @param v 原来的字符
     * @return 字节数组
     */
    public static byte[] getBytes(char v) {
        // Little-endian: the low byte comes first, e.g. 'A' (0x0041) gives {0x41, 0x00}.
        byte[] bytes = new byte[2];
        bytes[0] = (byte) v;
        bytes[1] = (byte) (v >> 8);

        return bytes;
    }

    /**
     * 把字节转换成字节数组
     * @param v 原来的字节
     * @return 字节数组
     */
    public static byte[] getBytes(byte v) {
        byte[] bytes = new byte[1];
        bytes[0] = v;

        return bytes;
    }

    /**
     * 把数据转换成字节数组
     * @param v 原来的数据
     * @return 字节数组
     */
    public static byte[] getBytes(short v) {
        byte[] bytes = new byte[2];
        bytes[0] = (byte)(v & 0xff);
        bytes[1] = (byte)((v & 0xff00) >> 8);

        return bytes;
    }

    /**
     * 把数据转换成字节数组
     * @param v 原来的数据
     * @return 字节数组
     */
    public static byte[] getBytes(int v){
        // Little-endian order, e.g. 0x12345678 gives {0x78, 0x56, 0x34, 0x12}; the getInt methods
        // read this order back.
        byte[] bytes = new byte[4];
        bytes[0] = (byte) (0xff&v);
        bytes[1] = (byte) ((0xff00&v)>> 8);
        bytes[2] = (byte) ((0xff0000&v)>> 16);
        bytes[3] = (byte) ((0xff000000&v)>> 24);

        return bytes;
    }

    /**
     * 把数据转换成字节数组
     * @param v 原来的数据
     * @return 字节数组
     */
    public static byte[] getBytes(long v) {
        // Eight bytes with the least significant first, matching getLong.
        byte[] bytes = new byte[8];
        bytes[0] = (byte) (v & 0xff);
        bytes[1] = (byte) (v>>8 & 0xff);
        bytes[2] = (byte) (v>>16 & 0xff);
        bytes[3] = (byte) (v>>24 & 0xff);
        bytes[4] = (byte) (v>>32 & 0xff);
        bytes[5] = (byte) (v>>40 & 0xff);
        bytes[6] = (byte) (v>>48 & 0xff);
        bytes[7] = (byte) (v>>56 & 0xff);

        return bytes;
    }

    /**
     * 把数据转换成字节数组
     * @param f 原来的数据
     * @return 字节数组
     */
    public static byte[] getBytes(float f){
        // Stores the raw IEEE 754 bits, so NaN payloads and -0.0 survive a round trip through
        // getFloat.
        return getBytes(Float.floatToIntBits(f));
    }

    /**
     * 把数据转换成字节数组
     * @param d 原来的数据
     * @return 字节数组
     */
    public static byte[] getBytes(double d){
        return getBytes(Double.doubleToLongBits(d));
    }

    /**
     * 从字节数组读取一个短数据
     * @param src 字节数组
     * @param pos 开始位置
     * @return 读取的短字节
     */
    public static short getShort(byte[] src, int pos) {
        // Each byte is masked with 0xff so sign extension of negative bytes does not spill into
        // higher bits.
        return (short) ((0xff & src[pos + 0]) | (0xff00 & (src[pos + 1] << 8)));

    }

    /**
     * 从字节数组读取一个字符
     * @param src 字节数组
     * @param pos 开始位置
     * @return 读取的字符
     */
    public static char getChar(byte[] src, int pos) {
        return (char) ((0xff & src[pos + 0]) | (0xff00 & (src[pos + 1] << 8)));
    }

    /**
     * 从字节数组读取一个整数
     * @param src 字节数组
     * @return 读取的整数
     */
    public static int getInt(byte[] src) {
        // Always reads src[0..3]; shorter arrays throw ArrayIndexOutOfBoundsException.
        return (0xff & src[0]) | (0xff00 & (src[1] << 8)) | (0xff0000 & (src[2] << 16)) | (0xff000000 & (src[3] << 24));
    }

    /**
     * 从字节数组读取一个数字
     * @param src 字节数组
     * @param pos 开始位置
     * @return          读取的数字
     */
    public static int getInt(byte[] src, int pos) {
        return (0xff & src[pos + 0]) | (0xff00 & (src[pos + 1] << 8)) | (0xff0000 & (src[pos + 2] << 16)) | (0xff000000 & (src[pos + 3] << 24));
    }

    /**
     * 从字节数组读取一个长整数
     * @param src 字节数组
     * @return 读取的长整数
     */
    public static long getLong(byte[] src) {
        // Each byte is widened to long before shifting; an int shift by 32 or more would wrap the
        // shift count.
        return (0xffL & (long)src[0])
                | (0xff00L & ((long)src[1] << 8))
                | (0xff0000L & ((long)src[2] << 16))
                | (0xff000000L & ((long)src[3] << 24))
                | (0xff00000000L & ((long)src[4] << 32))
                | (0xff0000000000L & ((long)src[5] << 40))
                | (0xff000000000000L & ((long)src[6] << 48))
                | (0xff00000000000000L & ((long)src[7] << 56));
    }

    /**
     * 从字节数组读取一个长整数
     * @param src 字节数组
     * @param pos 开始位置
     * @return          读取的整数
     */
    public static long getLong(byte[] src, int pos) {
        return (0xffL & (long)src[pos + 0])
                | (0xff00L & ((long)src[pos + 1] << 8))
                | (0xff0000L & ((long)src[pos + 2] << 16))
                | (0xff000000L & ((long)src[pos + 3] << 24))
                | (0xff00000000L & ((long)src[pos + 4] << 32))
                | (0xff0000000000L & ((long)src[pos + 5] << 40))
                | (0xff000000000000L & ((long)src[pos + 6] << 48))
                | (0xff00000000000000L & ((long)src[pos + 7] << 56));
    }

    /**
     * 从字节数组读取一个浮点数
     * @param src 字节数组
     * @return          读取的浮点数
     */
    public static float getFloat(byte[] src){
        return getFloat(src, 0);
    }

    /**
     * 从字节数组读取一个浮点数
     * @param src 字节数组
     * @param pos 开始位置
     * @return          读取的浮点数
     */
    public static float getFloat(byte[] src, int pos){
        return Float.intBitsToFloat(getInt(src, pos));
    }

    /**
     * 从字节数组读取一个双精度浮点数
     * @param src 字节数组
     * @return          读取的双精度浮点数
     */
    public static double getDouble(byte[] src){
        return getDouble(src, 0);
    }

    /**
     * 从字节数组取出一个双精度浮点数
     * @param src 字节数组
     * @param pos 开始位置
     * @return          读取的双精度浮点数
     */
    public static double getDouble(byte[] src, int pos){
        return Double.longBitsToDouble(getLong(src, pos));
    }

    /**
     * 字节数组转换成十六进制字符串
     * @param src 字节数组
     * @return          十六进制字符串
     */
    public static String toHexString(byte[] src) {
        return toHexString(src, 0, src.length);
    }

    /**
     * 把字节数组转换成十六进制字符串
     * @param src    字节数组
     * @param pos    开始位置
     * @param len    长度
     * @return              十六进制字符串
     */
    public static String toHexString(byte[] src, int pos, int len) {
        StringBuilder builder = new StringBuilder(len*2);
        for (int i=0;i<len;i++) {
            // Bytes below 0x10 get a leading 0, so each byte is always two uppercase hex digits.
            String s = Integer.toHexString(0xff&src[pos+i]);
            if (s.length()<2) {
                builder.append(0);
            }
            builder.append(s);
        }
        return builder.toString().toUpperCase();
    }

    /**
     * 把字节数组转换成十六进制字符串
     * @param bytes 字节数组
     * @param start 开始位置
     * @param length    长度
     * @return              十六进制字符串
     */
    public static String toHexStringBlank(byte[] bytes, int start, int length){
        StringBuilder sb=new StringBuilder(length * 2);

        for(int i = 0; i < length; i++){
            String hexStr=Integer.toHexString(0xff&bytes[start+i]);

            if(hexStr.length()<2)
                sb.append(0);

            sb.append(hexStr);
            // Every byte, including the last, is followed by a space, e.g. {0x0A, 0xFF} gives "0A
            // FF ".
            sb.append(" ");//在每一个字节之后加上空格
        }

        return sb.toString().toUpperCase();
    }

    /**
     * 把十六进制字符串转换成字节数组
     * @param hexstr 十六进制字符串
     * @return 字节数组
     */
    public static byte[] hexStrToByteArray(String hexstr) {
        if (hexstr == null)
            return null;

        if (hexstr.length() == 0)
            return new byte[0];

        // Expects two hex digits per byte with no separators; an odd trailing digit is dropped,
        // and a non-hex pair throws NumberFormatException.
        byte[] byteArray = new byte[hexstr.length() / 2];
        for (int i = 0; i < byteArray.length; i++) {
            String subStr = hexstr.substring(2 * i, 2 * i + 2);
            byteArray[i] = ((byte) Integer.parseInt(subStr, 16));
        }

        return byteArray;
    }
}
