/*
 * Computes MD5 digests and returns them as lowercase hexadecimal, either of a byte array or of an
 * optional secret followed by a file's contents.
 */
package app.power;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Util
{
    public static String md5(byte[] source) throws NoSuchAlgorithmException {
        // 用来将字节转换成 16 进制表示的字符
        StringBuffer sb = new StringBuffer();
        MessageDigest md = MessageDigest.getInstance("MD5");
        md.update(source);
        byte tmp[] = md.digest();
        // 把每一个 byte 做一个与运算 0xff;
        for (int i = 0; i < tmp.length; i++) {
            int n = tmp[i];
            // Adding 0x100 forces three hex digits and substring(1) drops the leading 1, so 0x0A
            // becomes "10a" and then "0a", and every byte gives exactly two digits.
            String rr = Integer.toString((n & 0xFF) + 0x100, 16).substring(1);
            // 每个字节用 16 进制表示的话，使用两个字符，
            // 所以表示成 16进制需要 32 个字符
            sb.append(rr);  // 转换成 16 进制字符的转换
        }
        return sb.toString().toLowerCase();
    }

    public static String md5File(byte[] secret,String fName) throws IOException, NoSuchAlgorithmException {
        InputStream byteStream = new FileInputStream(fName);
        // 用来将字节转换成 16 进制表示的字符
        StringBuffer sb = new StringBuffer();
        MessageDigest md = MessageDigest.getInstance("MD5");
        // The secret is hashed before the file, so the digest covers the secret bytes followed by
        // the file bytes; a null or empty secret leaves a plain file hash.
        if(secret!=null && secret.length>0)
            md.update(secret);
        byte[] buffer = new byte[1024];
        int i = 0;
        try {
            // Reads in 1024-byte chunks and hashes only the i bytes read each time, so a short
            // final chunk adds no stale bytes; the finally block closes the stream even if a read
            // fails.
            while ((i = byteStream.read(buffer)) != -1) {
                md.update(buffer, 0, i);
            }
        } finally {
            byteStream.close();
        }
        // 获得摘要
        byte tmp[] = md.digest();
        // 把每一个 byte 做一个与运算 0xff;
        for (int j = 0; j < tmp.length; j++) {
            int n = tmp[j];
            String rr = Integer.toString((n & 0xFF) + 0x100, 16).substring(1);
            // 每个字节用 16 进制表示的话，使用两个字符，
            // 所以表示成 16进制需要 32 个字符
            sb.append(rr);  // 转换成 16 进制字符的转换
        }
        return sb.toString().toLowerCase();
    }
}
